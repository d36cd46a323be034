/*
 * Base class for one mail account that reads and changes messages over IMAP and builds and sends
 * MIME messages over SMTP, with POP3 opened as well when requested. The constructor has the
 * subclass create the protocol objects, mail type and root folder prefix, then fills the shared
 * folder-name map from that root. Most read and flag methods open an IMAP folder for one call and
 * close it with expunge, reconnecting the store first if it has dropped. Sending builds a
 * multipart message whose recipient headers are folded by the static Unicode helpers before the
 * message goes through the library transport.
 */
package com.dallavan.app.mail.lib_mail;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.util.PropUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.BodyPart;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessageRemovedException;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.UIDFolder;
import javax.mail.event.MessageCountAdapter;
import javax.mail.event.StoreEvent;
import javax.mail.event.StoreListener;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.NewsAddress;

public abstract class Mail implements StoreListener {
	/* MAIL */
	public static enum FOLDER_EMAIL {Inbox, Notes, AllMail, Drafts, Important, SentMail, Spam, Starred, Trash}
	public static enum MAIL { GMAIL, YAHOO, OUTLOOK, HOTMAIL, OFFICE365, OTHER}
	/**
	 * Static, so every Mail shares this map, and each constructor overwrites all nine entries with
	 * paths under its own root.
	 */
	public static final HashMap<FOLDER_EMAIL, String> folder = new HashMap<FOLDER_EMAIL, String>();
	public String user = null, pass = null;
	public MAIL type = MAIL.OTHER;

	private static final String TAG = Mail.class.getSimpleName();

	/**
	 * Results of checkAscii; only ALL_ASCII is tested in this class.
	 */
	static final int
			ALL_ASCII = 1,
			MOSTLY_ASCII = 2,
			MOSTLY_NONASCII = 3;

	/**
	 * Created by the abstract init methods during construction; connect, the folder methods and
	 * send all read these.
	 */
	protected IMAPProtocol imapProtocol = null;
	protected POP3Protocol pop3Protocol = null;
	protected SMTPProtocol smtpProtocol = null;
	protected String root = "";
	/**
	 * When true, POP3 is initialised in the constructor and also connected and disconnected
	 * together with IMAP.
	 */
	protected boolean usePOP3;

	/**
	 * At most one folder listener runs per Mail; bindListener stops the previous one before
	 * starting another.
	 */
	private BindingListener listener = null;
	private static final int MAX_CONNECTION=7;
	private static final long MAX_SLEEP=60*5*1000;//5 phút
	private int count=0;

	/**
	 * The constructor chains these calls, each on the Mail the previous one returned, so
	 * implementations return this to keep every step on the same object.
	 */
	public abstract Mail initIMAP() throws Exception;

	public abstract Mail initPOP3() throws Exception;

	public abstract Mail initSMTP() throws MailException;

	public abstract Mail setMailType();

	public abstract Mail setRootMail();

	/**
	 * Convert array Address to Unicode string format.
	 * We force a line over 76 characters line.
	 * @param addresses is array Address
	 * @param used is used the number of character
	 * @return Unicode string
	 */
	public static String toUnicodeString(Address[] addresses, int used) {
		// An empty or null array gives null, which addAddressHeader treats as no header to set.
		if (addresses == null || addresses.length == 0)
			return null;
		boolean utf8 = false;
		String s = "";
		for (int i = 0; i < addresses.length; i++) {
			if (i != 0) {
				s += ", ";
				used += 2;
			}
			// Each entry is cast to InternetAddress, so a different Address subtype here throws
			// ClassCastException.
			String address = ((InternetAddress) addresses[i]).toUnicodeString();
			if (checkAscii(address) != ALL_ASCII) {
				// Re-reading the UTF-8 bytes as ISO-8859-1 gives one char per byte, so the
				// line-length counts below measure encoded bytes; the reverse conversion at the
				// end restores the text.
				address = new String(address.getBytes(Charset.forName("UTF-8")),Charset.forName("ISO-8859-1"));
				utf8 = true;
			}
			String fs = MimeUtility.fold(0, address);
			// Wrap when the next address would push the line past 76; with header "To" used starts
			// at 4, so a 75-char address wraps to its own line.
			if (lengthOfFirstSegment(fs)+used > 76) {
				int slen = s.length();
				// strip blank so wrapping looks nicer
				if (slen > 0 && s.charAt(slen-1) == ' ')
					s = s.substring(0, slen -1);
				s += "\r\n\t";	// .... and wrap
				// After CRLF and tab, the tab is counted as eight columns.
				used = 8;	// <TAB>
			}
			s += fs;
			used = lengthOfLastSegment(fs, used);
		}
		// The reverse conversion runs only if some address was converted, so all-ASCII output is
		// returned as built.
		if (utf8)
			return new String(s.getBytes(Charset.forName("ISO-8859-1")),Charset.forName("UTF-8"));
		else
			return s;
	}
	/**
	 * Characters before the first CRLF, or the whole length when there is none.
	 */
	private static int lengthOfFirstSegment(String s) {
		int pos;
		if ((pos = s.indexOf("\r\n")) != -1)
			return pos;
		else
			return s.length();
	}
	/**
	 * After a CRLF the count restarts from the last segment, so "abc\r\nde" gives 2; with no CRLF
	 * the length is added to used.
	 */
	private static int lengthOfLastSegment(String s, int used) {
		int pos;
		if ((pos = s.lastIndexOf("\r\n")) != -1)
			return s.length() - pos - 2;
		else
			return s.length() + used;
	}
	/**
	 * Octal 0177 is 127, so DEL and above count as non-ASCII, as do control chars below 32 except
	 * CR, LF and TAB.
	 */
	static final boolean nonascii(int b) {
		return b >= 0177 || (b < 040 && b != '\r' && b != '\n' && b != '\t');
	}
	static int checkAscii(String s) {
		int ascii = 0, non_ascii = 0;
		int l = s.length();
		for (int i=0; i < l; i++) {
			if (nonascii(s.charAt(i)))
				non_ascii++;
			else
				ascii++;
		}
		if (non_ascii == 0)
			return ALL_ASCII;
		if (ascii > non_ascii)
			return MOSTLY_ASCII;
		return MOSTLY_NONASCII;
	}

	public Mail(String user,String pass,boolean usePOP3) throws MailException {
		this.user=user;
		this.pass=pass;
		this.usePOP3=usePOP3;
		try {
			// Order is IMAP, SMTP, mail type, root, then POP3 only when usePOP3; any exception
			// from these steps is wrapped in MailException.
			initIMAP()
					.initSMTP()
					.setMailType()
					.setRootMail();
			if(this.usePOP3) initPOP3();
		} catch (Exception e) {
			throw new MailException(e);
		}
		// Inbox is the bare name; every other folder sits under root, so root "R" gives "R/Sent
		// Mail" and an empty root gives "/Sent Mail".
		for(FOLDER_EMAIL f: FOLDER_EMAIL.values()){
			switch (f){
				case AllMail: folder.put(f, root+"/All Mail"); break;
				case Important: folder.put(f, root+"/Important"); break;
				case Notes: folder.put(f, root+"/Notes"); break;
				case Drafts: folder.put(f, root+"/Drafts"); break;
				case Inbox: folder.put(f, "Inbox"); break;
				case SentMail: folder.put(f, root+"/Sent Mail"); break;
				case Spam: folder.put(f, root+"/Spam"); break;
				case Starred: folder.put(f, root+"/Starred"); break;
				case Trash: folder.put(f, root+"/Trash"); break;
			}
		}
	}

	/**
	 * The folder is opened read-write so expunge can remove deleted messages before the
	 * new-message count is read, then it is closed.
	 */
	public long getNewMessageCount(String path) throws Exception{
		Folder imapFolder = openFolder(path,IMAPFolder.READ_WRITE);
		imapFolder.expunge();
		long count=imapFolder.getNewMessageCount();
		imapFolder.close(true);
		return count;
	}

	public Thread bindListener(String folder, MessageCountAdapter messageCountAdapter){
		LibFlog.d(TAG,"bindListener: "+listener);
		// Asks the running listener to stop; the new listener then runs on its own thread, which
		// is returned to the caller.
		if(listener!=null) listener.setRun(false);
		listener=new BindingListener(folder,messageCountAdapter,this);
		Thread thread = new Thread(listener);
		thread.start();
		return thread;
	}
	/**
	 * Builds a second Mail with the same credentials and connects it: GMAIL, OUTLOOK and HOTMAIL
	 * use their own subclasses, and any other type gets an anonymous subclass that copies root,
	 * type and protocol properties from this instance.
	 */
	public Mail newConnect() throws Exception {
		if(type==MAIL.GMAIL) return new Gmail(user, pass).setListener(((Gmail)this).getListener()).connect();
		else if(type==MAIL.OUTLOOK) return new Outlook(user, pass,usePOP3).connect();
		else if(type==MAIL.HOTMAIL) return new Hotmail(user, pass,usePOP3).connect();
		//OTHER
		return new Mail(user, pass,usePOP3){
			@Override
			public Mail setRootMail() {
				root=Mail.this.root;
				return this;
			}
			@Override
			public Mail setMailType() {
				type=Mail.this.type;
				return this;
			}
			@Override
			public Mail initIMAP() throws Exception {
				// New protocol objects are built from this instance's properties, so the copy
				// reaches the same servers over its own connections.
				this.imapProtocol=new IMAPProtocol(false,Mail.this.imapProtocol.properties);
				return this;
			}
			@Override
			public Mail initPOP3() throws Exception {
				this.pop3Protocol=new POP3Protocol(false,Mail.this.pop3Protocol.properties);
				return this;
			}
			@Override
			public Mail initSMTP() throws MailException {
				this.smtpProtocol=new SMTPProtocol(false,Mail.this.smtpProtocol.properties);
				return this;
			}
			@Override
			public void notification(StoreEvent event) {
				// Store events on the copy are handled by this instance's notification.
				Mail.this.notification(event);
			}
		}.connect();
	}
	/**
	 * Returns false when no listener was ever bound or when stopping it throws; the field keeps
	 * its reference afterwards.
	 */
	public boolean unbindListener(String folder, MessageCountAdapter messageCountAdapter){
		LibFlog.d(TAG,"unbindlistener="+listener);
		if(listener==null) return false;
		try {listener.setRun(false);}
		catch (Exception e) {e.printStackTrace(); return false;}
		return true;
	}

	/**
	 * IMAP connects first; if POP3 then fails, IMAP is left connected and the failure is wrapped.
	 */
	public Mail connect() throws MailException {
		try {
			imapProtocol.connect();
			if(usePOP3) pop3Protocol.connect();
		}catch (Exception e){
			e.printStackTrace();
			throw new MailException(e);
		}
		return this;
	}
	public boolean isConnectedIMAP(){
		// The store is null until the protocol has created it, which counts as not connected.
		if(imapProtocol.store==null) return false;
		return imapProtocol.store.isConnected();
	}
	public boolean isConnectedPOP3(){
		if(pop3Protocol.store==null) return false;
		return pop3Protocol.store.isConnected();
	}
	public Folder[] getListAvailableFolders(){
		try {
			if(!isConnectedIMAP()) connect();
			Store store=imapProtocol.store;
			if(!store.isConnected()) store.connect();
			// The pattern "*" lists folders at every level below the default folder; any failure
			// is printed and gives null.
			return store.getDefaultFolder().list("*");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * The folder is closed before returning, so these messages belong to a closed folder; fetch,
	 * getUID and actions reopen it when needed.
	 */
	public Message[] getListMessagesFromFolder(Folder folder){
		try {
			folder.open(IMAPFolder.READ_WRITE);
			Message[] messages = folder.getMessages();
			folder.close(true);
			return messages;
		} catch (MessagingException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Removes this object as a store listener after disconnecting IMAP; any failure is wrapped in
	 * MailException.
	 */
	public Mail disconnect() throws MailException {
		try {
			imapProtocol.disconnect();
			imapProtocol.store.removeStoreListener(this);
			if(usePOP3) pop3Protocol.disconnect();
			LibFlog.d("Mail Connect : ","size Dis : "+ --count );
		}catch (Exception e){
			throw new MailException(e);
		}
		return this;
	}

	/**
	 * Optional prefetch loads envelope, flags, content info and UID for all messages in one
	 * request before the folder is closed.
	 */
	public ArrayList<Message> getMessages(String folderPath, boolean fetch) throws MailException {
		ArrayList<Message> list=new ArrayList<Message>();
		try {
			IMAPFolder imapFolder = (IMAPFolder) openFolder(folderPath, IMAPFolder.READ_WRITE);
			Message[] messages = imapFolder.getMessages();
			if (fetch) {
				FetchProfile fp = new FetchProfile();
				fp.add(FetchProfile.Item.ENVELOPE);
				fp.add(FetchProfile.Item.FLAGS);
				fp.add(FetchProfile.Item.CONTENT_INFO);
				fp.add(UIDFolder.FetchProfileItem.UID);
				imapFolder.fetch(messages, fp);
			}
			list = new ArrayList<Message>(Arrays.asList(messages));
			imapFolder.close(true);
		} catch (Exception e) {
			throw new MailException(e);
		}
		return list;
	}
	/**
	 * The folder must already be open; start and end are 1-based inclusive message numbers, and
	 * the folder is left open.
	 */
	public Message[] getMessages(Folder imapFolder, int start, int end, boolean fetch) throws MailException {
		try {
			Message[] messages = imapFolder.getMessages(start, end);
			if (fetch) {
				FetchProfile fp = new FetchProfile();
				fp.add(FetchProfile.Item.ENVELOPE);
				fp.add(FetchProfile.Item.FLAGS);
				fp.add(FetchProfile.Item.CONTENT_INFO);
				fp.add(UIDFolder.FetchProfileItem.UID);
				imapFolder.fetch(messages, fp);
			}
			return messages;
		} catch (Exception e) {
			throw new MailException(e);
		}
	}
	/**
	 * Same as the path overload, but the caller's folder must be open and stays open.
	 */
	public ArrayList<Message> getMessages(Folder imapFolder, boolean fetch) throws MailException {
		ArrayList<Message> list=new ArrayList<Message>();
		try {
			Message[] messages = imapFolder.getMessages();
			if (fetch) {
				FetchProfile fp = new FetchProfile();
				fp.add(FetchProfile.Item.ENVELOPE);
				fp.add(FetchProfile.Item.FLAGS);
				fp.add(FetchProfile.Item.CONTENT_INFO);
				fp.add(UIDFolder.FetchProfileItem.UID);
				imapFolder.fetch(messages, fp);
			}
			list = new ArrayList<Message>(Arrays.asList(messages));
		} catch (Exception e) {
			throw new MailException(e);
		}
		return list;
	}
	/**
	 * Opens the folder, looks up by UID and closes it; the library gives null when no message has
	 * that UID.
	 */
	public Message getMessageUID(String path,long uid) throws MessageRemovedException, MailException {
		Message msg=null;
		try {
			IMAPFolder imapFolder=(IMAPFolder) openFolder(path,IMAPFolder.READ_WRITE);
			msg=imapFolder.getMessageByUID(uid);
			imapFolder.close(true);
		} catch (MessageRemovedException e){
			throw e;
		} catch (Exception e) {
			throw new MailException(e);
		}
		return msg;
	}
	public Message[] getMessageUIDs(IMAPFolder imapFolder,long[] uidList) throws MessageRemovedException, MailException {
		Message[] msgs=new Message[uidList.length];
		try {
			// The folder must be open; the result has a null entry for each UID with no message.
			msgs=imapFolder.getMessagesByUID(uidList);
		} catch (MessageRemovedException e){
			throw e;
		} catch (Exception e) {
			throw new MailException(e);
		}
		return msgs;
	}
	/**
	 * number is the 1-based message number in the folder at the moment it is opened.
	 */
	public Message getMessage(String path,int number) throws MailException {
		Message msg=null;
		try {
			IMAPFolder imapFolder=(IMAPFolder) openFolder(path,IMAPFolder.READ_WRITE);
			msg=imapFolder.getMessage(number);
			imapFolder.close(true);
		} catch (Exception e) {
			throw new MailException(e);
		}
		return msg;
	}

	/**
	 * Opens the message's own folder if closed, prefetches a wide profile including the whole
	 * message, and closes the folder even if it was open on entry.
	 */
	public Message fetch(Message message) throws Exception {
		IMAPFolder imapFolder=(IMAPFolder) message.getFolder();
		if(!imapFolder.isOpen()) imapFolder.open(IMAPFolder.READ_WRITE);
		FetchProfile fp = new FetchProfile();
		fp.add(FetchProfile.Item.ENVELOPE);
		fp.add(FetchProfile.Item.FLAGS);
		fp.add(FetchProfile.Item.CONTENT_INFO);
		fp.add(IMAPFolder.FetchProfileItem.MESSAGE);
		fp.add(IMAPFolder.FetchProfileItem.INTERNALDATE);
		fp.add(IMAPFolder.FetchProfileItem.HEADERS);
		fp.add(UIDFolder.FetchProfileItem.UID);
		Message[] msgs =new Message[]{message};
		imapFolder.fetch(msgs, fp);
		imapFolder.close(true);
		return msgs[0];
	}
	public long getUID(Message message) throws MailException {
		long id =-1;
		try {
			IMAPFolder imapFolder=(IMAPFolder) message.getFolder();
			// The folder opened here is not closed, so it stays open after the UID is read.
			if(!imapFolder.isOpen()) openFolder(message,IMAPFolder.READ_WRITE);
			id = imapFolder.getUID(message);
		}catch (Exception e){
			throw new MailException(e);
		}
		return id;
	}
	/**
	 * add true sets the flag and false clears it; closing with expunge means setting DELETED
	 * removes the message at once.
	 */
	public Mail actions(Flags.Flag flag, Message message,boolean add) throws MailException{
		try {
			Folder imapFolder=message.getFolder();
			if(!imapFolder.isOpen()) openFolder(message,IMAPFolder.READ_WRITE);
			message.setFlag(flag, add);
			imapFolder.close(true);
		}catch (Exception e){
			throw new MailException(e);
		}
		return this;
	}
	public Mail actions(Flags flags, Message message,boolean add) throws MailException{
		try {
			Folder imapFolder=message.getFolder();
			if(!imapFolder.isOpen()) openFolder(message,IMAPFolder.READ_WRITE);
			message.setFlags(flags, add);
			imapFolder.close(true);
		}catch (Exception e){
			throw new MailException(e);
		}
		return this;
	}
	/**
	 * An empty array returns immediately without opening either folder; failures are rethrown as a
	 * plain Exception.
	 */
	public Mail move(Message[] msgs, String srcPath, String desPath) throws Exception {
		try {
			if(msgs.length==0) return this;
			Folder fromFolder = openFolder(srcPath, Folder.READ_WRITE);
			fromFolder.expunge();
			// After the expunge, the messages passed are re-read by their UIDs, so exactly those are
			// moved whatever their numbers now are.
			long[] uids = new long[msgs.length];
			for (int i = 0; i < msgs.length; i++) uids[i] = getUID(msgs[i]);
			msgs = getMessageUIDs((IMAPFolder) fromFolder, uids);
			IMAPFolder toFolder = (IMAPFolder) openFolder(desPath, Folder.READ_WRITE);
			// Only an IMAP source folder moves messages; both folders are then closed with
			// expunge.
			if (fromFolder instanceof IMAPFolder)
				((IMAPFolder) fromFolder).moveMessages(msgs, toFolder);
			toFolder.close(true);
			fromFolder.close(true);
			return this;
		}catch (Exception e){
			throw new Exception(e);
		}
	}
	/**
	 * Accounts are equal when mail type, user and password all match.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean isEqual=false;
		if(obj instanceof Mail){
			Mail mail=(Mail) obj;
			isEqual=mail.type.equals(this.type) && mail.user.equals(this.user) && mail.pass.equals(this.pass);
		}
		return isEqual;
	}

	/**
	 * The caller gets an open folder and must close it; failures are printed before being wrapped.
	 */
	public Folder openFolder(String path, int mode) throws MailException {
		Folder folder=null;
		try {
			if(!imapProtocol.store.isConnected()) connect();
			folder = imapProtocol.store.getFolder(path);
			// mode takes Folder.READ_ONLY or Folder.READ_WRITE. A dropped store is
			// reconnected first.
			folder.open(mode);
		} catch (Exception e) {
			e.printStackTrace();
			throw new MailException(e);
		}
		return folder;
	}
	/**
	 * Opens the folder the message belongs to; callers check isOpen first, since the library does
	 * not allow opening an open folder again.
	 */
	public Folder openFolder(Message message, int mode) throws MailException {
		Folder folder=null;
		try {
			if(!imapProtocol.store.isConnected()) connect();
			folder = message.getFolder();
			folder.open(mode);
		} catch (Exception e) {
			throw new MailException(e);
		}
		return folder;
	}

	/**
	 * Credentials passed here, not the fields, authenticate the transport; an authentication
	 * failure is rethrown as AuthenticationFailedException and anything else as MailException.
	 */
	public void send(String[] to,String[] cc,String[] bcc,File[] files,String title,String content,String footer,String user, String pass,Message lastMessage,String[] attachNames,boolean deleteLastMsg) throws Exception{
		try {
			MimeMessage mimeMessage=getMimeMessage(to,cc,bcc,files,title,content,footer,lastMessage,deleteLastMsg,attachNames);
			Transport.send(mimeMessage, user, pass);
		} catch (Exception e) {
			if(e instanceof AuthenticationFailedException) throw new AuthenticationFailedException();
			throw new MailException(e);
		}
	}
	/**
	 * The sender is always the user field; to, cc and bcc must be non-null, and an empty array
	 * adds no header.
	 */
	public MimeMessage getMimeMessage(String[] to,String[] cc,String[] bcc,File[] files,String title,String content,String footer,Message lastMessage,boolean deleteLastMsg,String[] attachNames) throws MailException {
		MimeMessage message=null;
		try {
			Session session=smtpProtocol.session;
			message = smtpProtocol.createMime(session);
			message.setFrom(new InternetAddress(user));
			addRecipientsWrapper(message,Message.RecipientType.TO, getInternetAddressByType(to));
			addRecipientsWrapper(message,Message.RecipientType.CC, getInternetAddressByType(cc));
			addRecipientsWrapper(message,Message.RecipientType.BCC, getInternetAddressByType(bcc));
			message.setSubject(title);
			Multipart multipart = new MimeMultipart();
			// Parts are added in this order: attachments, content, footer, then parts taken from
			// the earlier message.
			addContentAsAttachment(multipart, files);
			addContentAsContent(multipart, content);
			addContentAsContent(multipart,footer);
			addLastEmail(multipart,lastMessage,attachNames,deleteLastMsg);
			// A message with no parts gets one plain-text part holding a single space.
			if(multipart.getCount()==0) addContentAsText(multipart," ");
			message.setContent(multipart);
		}catch (Exception e){
			e.printStackTrace();
			throw new MailException(e);
		}
		return message;
	}

	/**
	 * Copies parts of an earlier message into the new multipart; attachNames is changed in place,
	 * as each name that matches a part is set to null.
	 */
	private void addLastEmail(Multipart mulpart, Message lastMessage,String[] attachNames,boolean deleteLastMsg) throws IOException, MessagingException {
		if(lastMessage==null) return;
		// A text message is added as one HTML part unless deleteLastMsg is set; anything else is
		// treated as multipart.
		if(lastMessage.isMimeType("text/*")){
			if(!deleteLastMsg) addContentAsContent(mulpart,(String) lastMessage.getContent());
		}else{//isMimeType("multipart/*")
			Multipart multipart= (Multipart) lastMessage.getContent();
			for(int i=0;i<multipart.getCount();i++){
				boolean isAttachment=false;
				BodyPart bodyPart=multipart.getBodyPart(i);
				if(attachNames!=null){
					for(String fileName: attachNames){
						if(bodyPart.getFileName()!=null && bodyPart.getFileName().equals(fileName)){
							isAttachment=true; break;
						}
					}
					// consume the matched name so it is counted only once
					for(int j=attachNames.length-1; j>=0;j--){
						String fileName=attachNames[j];
						if(bodyPart.getFileName()!=null && fileName!=null && bodyPart.getFileName().equals(fileName)){
							attachNames[j]=null;
							break;
						}
					}
				}
				if(deleteLastMsg && isAttachment){}
				else if((!isAttachment && bodyPart.getFileName()!=null) || (bodyPart.isMimeType("text/html") && !deleteLastMsg)){
					mulpart.addBodyPart(bodyPart);
				}
			}
		}
	}
	/**
	 * Newsgroups join into a single header; every other type merges with existing addresses
	 * through addAddressHeader.
	 */
	public void addRecipientsWrapper(MimeMessage message, Message.RecipientType type,Address[] addresses) throws MessagingException {
		if (type == MimeMessage.RecipientType.NEWSGROUPS) {
			String s=NewsAddress.toString(addresses);
			if (s != null)
				message.addHeader("Newsgroups", s);
		} else {
			addAddressHeader(message, getHeaderName(type), addresses);
		}
	}
	/**
	 * 0 reads strict address parsing, default true; any other value reads the UTF-8 address flag,
	 * default false.
	 */
	private boolean getSessionFlag(int value) {
		Session session=smtpProtocol.session;
		if(value==0) return PropUtil.getBooleanSessionProperty(session,"mail.mime.address.strict",true);
		else return PropUtil.getBooleanSessionProperty(session,"mail.mime.allowutf8",false);
	}

	private String getHeaderName(Message.RecipientType type) throws MessagingException {
		String header;
		if (type == Message.RecipientType.TO)
			header = "To";
		else if (type == Message.RecipientType.CC)
			header = "Cc";
		else if (type == Message.RecipientType.BCC)
			header = "Bcc";
		else if (type == MimeMessage.RecipientType.NEWSGROUPS)
			header = "Newsgroups";
		else
			throw new MessagingException("Invalid Recipient Type");
		return header;
	}
	/**
	 * New addresses go after any already in the header, and the whole header is then replaced with
	 * one folded value.
	 */
	private void addAddressHeader(MimeMessage message, String header,Address[] addresses) throws MessagingException {
		if (addresses == null || addresses.length == 0)
			return;
		Address[] a = getAddressHeader(message, header);
		if (a != null && a.length != 0) {
			Address[] aa = new Address[a.length + addresses.length];
			System.arraycopy(a, 0, aa, 0, a.length);
			System.arraycopy(addresses, 0, aa, a.length, addresses.length);
			addresses = aa;
		}
		int used = header.length() + 2; // +2 is ": "
		// used starts after the name and colon, so "Cc" starts at 4 and "Bcc" at 5.
		String value = toUnicodeString(addresses, used);
		if (value == null)
			return;
		message.setHeader(header, value);
	}

	/**
	 * Several headers with this name are joined with commas; null when none exists.
	 */
	private Address[] getAddressHeader(MimeMessage message, String header) throws MessagingException {
		String s = message.getHeader(header, ",");
		boolean strict = getSessionFlag(0);
		return s == null ? null : InternetAddress.parseHeader(s, strict);
	}
	/**
	 * Each string is parsed separately, so one malformed address throws AddressException for the
	 * whole call.
	 */
	private InternetAddress[] getInternetAddressByType(String[] addresses) throws AddressException {
		ArrayList<InternetAddress> list=new ArrayList<>();
		for(String str:addresses) list.add(new InternetAddress(str));
		return list.toArray(new InternetAddress[list.size()]);
	}

	/**
	 * Null or empty text adds nothing; otherwise it always becomes a UTF-8 HTML part.
	 */
	private void addContentAsContent(Multipart multipart, String content) throws MessagingException {
		if(content==null || content.isEmpty()) return;
		BodyPart messageTextPart=new MimeBodyPart();
		messageTextPart.setContent(content, "text/html; charset=UTF-8");
		multipart.addBodyPart(messageTextPart);
	}

	/**
	 * Null entries are skipped, and addAttachment prints and drops any file it cannot attach, so
	 * send goes on without it.
	 */
	private void addContentAsAttachment(Multipart multipart, File[] files) throws MailException {
		if(files==null || files.length<=0 ) return;
		for(File f:files){
			if(f==null) continue;
			addAttachment(multipart, f);
		}
	}
	/**
	 * Angle brackets are removed before the text is set as a plain-text part.
	 */
	private void addContentAsText(Multipart multipart, String content) throws MessagingException {
		BodyPart messageTextPart=new MimeBodyPart();
		messageTextPart.setText(content.replace("<","").replace(">",""));
		multipart.addBodyPart(messageTextPart);
	}

	/**
	 * The folder must be open and is left open; the profile also asks for the X-mailer header.
	 */
	public Message[] fetches(Message[] messages,Folder folder) throws Exception {
		if(messages.length==0) return messages;
		FetchProfile fetchProfile = new FetchProfile();
		fetchProfile.add(FetchProfile.Item.ENVELOPE);
		fetchProfile.add(FetchProfile.Item.FLAGS);
		fetchProfile.add(IMAPFolder.FetchProfileItem.MESSAGE);
		fetchProfile.add("X-mailer");
		folder.fetch(messages, fetchProfile);
		return messages;
	}

	/**
	 * Looks up one message by UID, prefetches its full content, then closes the folder.
	 */
	public Message getAllInformation(long id,String path) throws Exception {
		IMAPFolder imapFolder=(IMAPFolder) openFolder(path, IMAPFolder.READ_WRITE);
	    Message[] msgs=new Message[]{imapFolder.getMessageByUID(id)};
		FetchProfile fetchProfile=new FetchProfile();
		fetchProfile.add(IMAPFolder.FetchProfileItem.MESSAGE);
		imapFolder.fetch(msgs,fetchProfile);
		Message message=msgs[0];
		imapFolder.close(true);
		return message;
	}

	/**
	 * Any failure is printed and the file is left out instead of failing the message.
	 */
	private void addAttachment(Multipart multipart, File file) {
		try {
			MimeBodyPart messageBodyPart = new MimeBodyPart();
			messageBodyPart.attachFile(file);
			LibFlog.d(TAG,"fileName : "+file.getName());
			multipart.addBodyPart(messageBodyPart);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public IMAPProtocol getImapProtocol() {
		return imapProtocol;
	}
	public POP3Protocol getPop3Protocol() {
		return pop3Protocol;
	}
	public SMTPProtocol getSmtpProtocol() {
		return smtpProtocol;
	}
}
