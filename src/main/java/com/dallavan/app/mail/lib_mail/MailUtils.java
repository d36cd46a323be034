package com.dallavan.app.mail.lib_mail;

import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeUtility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MailUtils {

    /**
     * Equals the opening tag that getText and getTextPlain wrap around non-HTML text.
     */
    public static final String TAG_HEADER_INFOR_SUPPLY = "<div class=\"bsoftmail_quote\">";
    /**
     * A relative path; downloadEmailAttachmentsPart resolves it under the external storage root
     * and creates it when it is absent.
     */
    public static final String FOLDER_ATTACHMENT =  Environment.DIRECTORY_DOWNLOADS + "/attachments";
    private static final String TAG = "MailUtils";
    /**
     * Keys of the map returned by parseMessageData; all three are always present, though TEXT may
     * map to null.
     */
    public enum MessageData{
        TEXT,INLINE,FILENAME
    }
    /**
     * Looks only at the direct children of a top-level multipart, so an attachment nested in a
     * deeper multipart, or a message that is not multipart, gives false.
     */
    public static boolean hasAttachments(Message msg) throws Exception {
        if (msg.getContent() instanceof Multipart) {
            Multipart multiPart = (Multipart) msg.getContent();
            for (int i = 0; i < multiPart.getCount(); i++) {
                Part part = multiPart.getBodyPart(i);
                if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Returns a JSON array of {fileName, fileSize} for direct child parts whose disposition is
     * attachment, or "[]" for input that is not multipart; nested multiparts are not searched.
     */
    public static String getFilesName(Part p) throws Exception {
        long size  = 0;
        JSONArray jArray =  new JSONArray();
        if (p.getContentType().contains("multipart")) {
            Multipart multiPart = (Multipart) p.getContent();
            int numberOfParts = multiPart.getCount();
            for (int partCount = 0; partCount < numberOfParts; partCount++) {
                MimeBodyPart part = (MimeBodyPart) multiPart.getBodyPart(partCount);
                if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
                    String fileName = MimeUtility.decodeText(part.getFileName());
                    InputStream is = part.getRawInputStream();
                    // The size is the byte count available() reports on the raw stream, which
                    // still carries its transfer encoding (such as base64).
                    size = is.available();
                    JSONObject js = new JSONObject();
                    js.put("fileName",fileName);
                    js.put("fileSize",size);
                    LibFlog.d("fileSize:"+size);
                    jArray.put(js);
                }
            }
        }
        return jArray.toString();
    }
    /**
     * Collects descriptors of inline or image parts at any depth by recursing into nested
     * multiparts and flattening their results into one array. Each element is a JSON object
     * already serialised to a string, holding id (the Content-ID), the decoded name (or null) and
     * state.
     */
    public static String getInLine(Part p) throws Exception {
        JSONArray list = new JSONArray();
        if (p.getContentType().contains("multipart")) {
            Multipart multiPart = (Multipart) p.getContent();
            int numberOfParts = multiPart.getCount();
            for (int partCount = 0; partCount < numberOfParts; partCount++) {
                LibFlog.d("multiPart.getContentType()="+multiPart.getContentType());
                MimeBodyPart part = (MimeBodyPart) multiPart.getBodyPart(partCount);
                if(part.getContentType().contains("multipart"))
                {
                    // The recursive call returns JSON text, so it is parsed back and its string
                    // elements are appended one by one to keep the list flat.
                    JSONArray jArray = new JSONArray(getInLine(part));
                    for(int i=0;i<jArray.length();i++)
                    {
                        list.put(jArray.getString(i));
                    }
                }
                // A part qualifies either by an inline disposition or by any image content type,
                // so an image sent as an attachment is listed here too.
                if ((Part.INLINE.equalsIgnoreCase(part.getDisposition()))||part.isMimeType("image/*") || part.getContentType().contains("image")) {
                    String state ="inline";
                    if (!Part.INLINE.equalsIgnoreCase(part.getDisposition())) {
                        state = "image/*";
                    }
                    // A failure while building one descriptor skips only that part.
                    try {
                        JSONObject object = new JSONObject();
                        object.put("id",part.getContentID());
                        object.put("name",part.getFileName() == null ? null : MimeUtility.decodeText(part.getFileName()));
                        object.put("state",state);
                        list.put(object.toString());
                    }catch (Exception e){e.printStackTrace();}
                }
            }
        }

        return list.toString();
    }
    /**
     *  get Full body text of email
     * */
    public static String getBodyText(String html)  {
        // Null gives an empty string; otherwise Jsoup returns the visible text with tags dropped
        // and whitespace normalised.
        if(html== null) return "";
        return Jsoup.parse(html).text();
    }
    public static String getText(Part p) {
        try{
            if (p.isMimeType("text/*")) {
                String s = (String)p.getContent();
                if(s!=null&&!p.isMimeType("text/html"))
                    s = "<div class=\"bsoftmail_quote\">"+s.replace("\n","<br>").replace(" ","&nbsp;")+"</div>";
                return s;
            }
            // In an alternative, the first HTML rendering that yields text is returned at once,
            // and the first plain one is kept only as a fallback, so HTML is preferred whatever
            // the part order.
            if (p.isMimeType("multipart/alternative")) {
                String m = null;
                Multipart mp = (Multipart)p.getContent();
                for (int i = 0; i < mp.getCount(); i++) {
                    Part bp = mp.getBodyPart(i);
                    if (bp.isMimeType("text/plain")) {
                        if (m == null)
                            m = getText(bp);

                    } else if (bp.isMimeType("text/html")) {
                        String s = getText(bp);
                        if (s != null)
                            return s;
                    }
                }
                return m;
            } else if (p.isMimeType("multipart/*")) {
                String content = "";
                Multipart mp = (Multipart)p.getContent();
                for (int i = 0; i < mp.getCount(); i++) {
                    Part bp = mp.getBodyPart(i);
                    try {
                        String disposition = bp.getDisposition();
                        // getDisposition can throw on a malformed header; the exception is only
                        // printed, and the part is then judged by its type alone.
                        if (disposition != null){
                            if(disposition.equalsIgnoreCase(Part.ATTACHMENT))
                                continue;
                            if(disposition.equalsIgnoreCase(Part.INLINE))
                                continue;
                        }
                    }catch (Exception e){e.printStackTrace();}
                    if(bp.isMimeType("image/*")|| bp.isMimeType(Part.ATTACHMENT)||bp.isMimeType(Part.INLINE))
                        continue;
                    String s = getText(bp);
                    if(s!=null)
                        content+=s;
                }
                // An empty concatenation is reported as null, matching the no-text result of the
                // other branches.
                if(content.equals(""))
                    return null;
                return content;
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }


    private static String getTextPlain(Part p) {
        String text = null;
        try{
            Object content = p.getContent();
            if (content instanceof String) {
                String s = (String)content;
                if(s!=null&&!p.isMimeType("text/html"))
                    s = "<div class=\"bsoftmail_quote\">"+s.replace("\n","<br>").replace(" ","&nbsp;")+"</div>";
                text = s;
            }
            return text;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
    public static HashMap<MessageData,String> parseMessageData(Part message) throws Exception{
        String text = null;
        JSONArray inline = new JSONArray();
        JSONArray filename = new JSONArray();
        if (message.isMimeType("text/*")) {
            text = getTextPlain(message);
        }
        String contentType = message.getContentType();
        LibFlog.d(TAG,"contentType123="+contentType);
        if (contentType.contains("multipart")) {
            Multipart multiPart = (Multipart) message.getContent();
            int numberOfParts = multiPart.getCount();
            if (message.isMimeType("multipart/alternative")) {
                String m = null;
                for (int i = 0; i < numberOfParts; i++) {
                    Part bp = multiPart.getBodyPart(i);
                    if (bp.isMimeType("text/plain")) {
                        if (m == null)
                            m = getTextPlain(bp);

                    } else if (bp.isMimeType("text/html")) {
                        String s = (String)bp.getContent();
                        if (s != null && text==null) {
                            text = s;
                            break;
                        }
                    }
                }
                if(m!= null && text==null)
                {
                    text = m;
                }
            }
            // Each direct child is checked in turn for an attachment entry, for nested inline
            // images, for its own inline or image entry, and finally as a text source.
            if (message.isMimeType("multipart/*")) {
                String content = "";
                for (int partCount = 0; partCount < numberOfParts; partCount++) {
                    MimeBodyPart part = (MimeBodyPart) multiPart.getBodyPart(partCount);
                    String disposition = part.getDisposition();
                    if (Part.ATTACHMENT.equalsIgnoreCase(disposition)) {
                        String fileName = MimeUtility.decodeText(part.getFileName());
                        // The size comes from the raw, still-encoded stream and is cast to long,
                        // matching the fileSize type in getFilesName.
                        int size = part.getRawInputStream().available();
                        JSONObject object = new JSONObject();
                        object.put("fileName",fileName);
                        object.put("fileSize",(long) size);
                        filename.put(object);
                    }
                    // Nested multiparts contribute only inline descriptors, through getInLine.
                    // Attachments and text inside them are not gathered here, and getTextPlain
                    // returns null for them.
                    if(part.getContentType().contains("multipart"))
                    {
                        JSONArray jArray = new JSONArray(getInLine(part));
                        for(int i=0;i<jArray.length();i++)
                        {
                            // The two arrays differ in element type: inline holds JSON serialised
                            // as strings, while filename holds JSON objects.
                            inline.put(jArray.getString(i));
                        }
                    }
                    if ((Part.INLINE.equalsIgnoreCase(disposition))||part.isMimeType("image/*") || part.getContentType().contains("image")) {
                        String state ="inline";
                        if (!Part.INLINE.equalsIgnoreCase(disposition)) {
                            state = "image/*";
                        }
                        try {
                            JSONObject object = new JSONObject();
                            object.put("id",part.getContentID());
                            object.put("name",part.getFileName() == null ? null : MimeUtility.decodeText(part.getFileName()));
                            object.put("state",state);
                            inline.put(object.toString());
                        }catch (Exception e){e.printStackTrace();}
                    }
                    // Parts already marked as attachment or inline are kept out of the body text,
                    // and so are images.
                    if(disposition != null){
                        if(disposition.equalsIgnoreCase(Part.ATTACHMENT))
                            continue;
                        if(disposition.equalsIgnoreCase(Part.INLINE))
                            continue;
                    }
                    if(part.isMimeType("image/*")|| part.isMimeType(Part.ATTACHMENT)||part.isMimeType(Part.INLINE))
                        continue;
                    String s = getTextPlain(part);
                    if(s!=null)
                        content+=s;
                }
                // Concatenated child text fills TEXT only if the alternative block found none, and
                // an empty result stays null.
                if(text==null) {
                    text = content;
                    if(content.equals(""))
                        text=null;

                }
            }
        }
        HashMap<MessageData,String> hashMap = new HashMap<>();
        hashMap.put(MessageData.TEXT,text);
        hashMap.put(MessageData.INLINE,inline.toString());
        hashMap.put(MessageData.FILENAME,filename.toString());
        return hashMap;
    }

    /**
     * Opens the message's folder read-write if it is closed, then re-fetches the message by its
     * number from that folder before searching it; a failure to open the folder propagates as an
     * exception.
     */
    public static void downloadEmailAttachments(Message message,
                                                String attachName, long size, String mimetype, AttachmentsListener listener) throws Exception {
        Folder folder = message.getFolder();
        if (!folder.isOpen()){
            folder.open(Folder.READ_WRITE);
        }
        downloadEmailAttachmentsPart(folder.getMessage(message.getMessageNumber()), attachName, size, mimetype, listener);
    }
    /**
     * Returns the absolute src of the first img element, or null if there is none. The body is
     * parsed without a base URI, so a relative src comes back as an empty string.
     */
    public static String getUrlImage(String body){
        Document document = Jsoup.parse(body);
        Element img = document.select("img").first();
        if (img == null) return null;
        return img.absUrl("src");
    }
    private static boolean downloadEmailAttachmentsPart(Part part,
                                                        String attachName, long size, String mimetype, AttachmentsListener listener) throws Exception {
        // The cancel check runs at every recursion level and after each chunk is written, so a
        // cancel stops the search as well as a copy in progress.
        if (listener != null){
            if (listener.onCancel())
                return false;
        }
        String contentType = part.getContentType();
        OutputStream os = null;
        InputStream is = null;
        // The folder is created on any call if it is absent; a failed mkdirs throws an IOException
        // with no message.
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), FOLDER_ATTACHMENT);
        if (!dir.exists())
            if (!dir.mkdirs())
                throw new IOException();
        String folderName = dir.getAbsolutePath();

        if (contentType.contains("multipart")) {
            Multipart multiPart = (Multipart) part.getContent();
            int numberOfParts = multiPart.getCount();
            for (int partCount = 0; partCount < numberOfParts; partCount++) {
                MimeBodyPart bodyPart = (MimeBodyPart) multiPart.getBodyPart(partCount);
                // A nested hit returns true at once. On a miss, the nested part itself is still
                // tested against the match rule below.
                if (bodyPart.getContentType().contains("multipart")){
                    if (downloadEmailAttachmentsPart(bodyPart, attachName, size, mimetype, listener))
                        return true;
                }
                LibFlog.d("mimetypeee="+mimetype);

                if (mimetype.equalsIgnoreCase(bodyPart.getDisposition()) || (bodyPart.isMimeType(mimetype) && mimetype.equalsIgnoreCase("image/*"))) {
                    String fileName = bodyPart.getFileName() == null ? null : MimeUtility.decodeText(bodyPart.getFileName());
                    if (fileName != null && fileName.equalsIgnoreCase(attachName)) {
                        try {
                            File file = new File(folderName+ File.separator + fileName);
                            // Rejects names that resolve outside the attachments folder, such as
                            // "../x", before any file is opened.
                            if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
                                throw new IOException("Invalid attachment name: " + fileName);
                            os = new BufferedOutputStream(
                                    new FileOutputStream(file));
                            // cnt counts the bytes written; because it is a float, the percent
                            // division below is not integer division.
                            float cnt = 0f;
                            is = bodyPart.getInputStream();
                            LibFlog.d("fileSize : " + size);
                            byte[] buffer = new byte[65536];
                            int len = 0;
                            while ((len = is.read(buffer)) > 0) {
                                if (listener != null && listener.onCancel()) {
                                    return false;
                                }
                                os.write(buffer, 0, len);
                                cnt+=len;
                                System.out.println("cnt="+cnt);
                                if (listener != null) {
                                    // Progress is cnt/size*100, reported after each chunk of up to
                                    // 64 KiB. With size 200000, after the first 65536 bytes it
                                    // reports 32. A size of zero or less reports 100 on every
                                    // chunk, which avoids dividing by zero.
                                    if (0 >= size) {
                                        listener.onUpdated(100, file);
                                    } else {
                                        listener.onUpdated((int) (cnt / size * 100f), file);
                                    }
                                }
                            }
                            if (listener != null)
                                listener.onDownloaded(file);
                            return true;
                        } finally {
                            if (is != null) {
                                try {is.close();} catch (IOException e) {}
                            }
                            if (os != null) {
                                try {os.close();} catch (IOException e) {}
                            }
                        }
                    }
                }
            }
        }
        return false;
    }
    public static boolean isAddressValid(String address){
        if(address == null)
            return false;
        try{
            Pattern p = Pattern.compile("^[a-zA-Z0-9_+&*-]+(?:\\." +
                    "[a-zA-Z0-9_+&*-]+)*@" +
                    "(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,7}$");
            Matcher m = p.matcher(address.trim());
            return m.matches();
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }
    public static String getDomain(String address){
        if(!MailUtils.isAddressValid(address))
            return null;
        String domain = null;
        try{
            domain = address.substring(address.lastIndexOf("@")+1);
        }catch (Exception e){
            e.printStackTrace();
        }
        return domain;
    }
    public static String getUsername(String address){
        if(!MailUtils.isAddressValid(address))
            return null;
        String username = null;
        try{
            // Takes everything before the last @; the pattern allows exactly one @, so the first
            // and last @ are the same one.
            username = address.substring(0,address.lastIndexOf("@"));
        }catch (Exception e){
            e.printStackTrace();
        }
        return username;
    }

    /**
     * Classifies by substring of the domain, tested in the order shown. "mail.yahoo.co.uk" gives
     * YAHOO, and any domain containing "gmail" gives GMAIL. Invalid addresses and domains that
     * match none of these give OTHER.
     */
    public static Mail.MAIL getAddressType(String address){
        String domain = MailUtils.getDomain(address);
        if(domain == null)
            return Mail.MAIL.OTHER;
        if(domain.contains("gmail"))
            return Mail.MAIL.GMAIL;
        if(domain.contains("yahoo"))
            return Mail.MAIL.YAHOO;
        if(domain.contains("outlook"))
            return Mail.MAIL.OUTLOOK;
        if(domain.contains("hotmail"))
            return Mail.MAIL.HOTMAIL;
        return Mail.MAIL.OTHER;
    }

    /**
     * url detector
     * */
    public static String detectURL(String body) {
        Document doc = Jsoup.parse(body);
        Element e = doc.body();
        HashSet<String> linked = new HashSet<>();
        for (Element el : e.select("*")) {
            if (el.is("a")) {
                continue;
            }
            for (String item : el.ownText().split("\\s+")) {
                LibFlog.d(TAG, "item : " + item);
                // replaceAll links every occurrence at once, so a URL seen again is not wrapped twice;
                // a $ or \ in it stays literal.
                if (!linked.add(item)) continue;
                try {
                    URL url = new URL(item);
                    String s = "<a href=\"" + url + "\">" + url + "</a>";
                    body = body.replaceAll(Pattern.quote(item), Matcher.quoteReplacement(s));
                } catch (MalformedURLException ignored) {
                }
            }
        }
        return body;
    }
    /**
     * change body, use viewport to set width device for webview
     * * {word-wrap: break-word; font-size: 100%;}
     * */
    public static String changedHeaderHtml(String html, boolean isNightMode) {
        // Removes any viewport meta, then inserts a fixed viewport and word-wrap style: right
        // after </title> if present, else right after <head>, else by wrapping the page in a new
        // document. White text for night mode is added only in the last two cases, and in the
        // <head> case only when the page has no <style> yet.
        Document document = Jsoup.parse(html);
        Elements elementsMeta = document.select("meta");
        for (int i = 0; i < elementsMeta.size(); i++) {
            Element elementMet = elementsMeta.get(i);
            String name = elementMet.attributes().get("name");
            // Jsoup returns an empty string for a missing attribute, so a meta without a name does
            // not throw here.
            if (name.equals("viewport")) //viewport
                elementMet.remove();
        }
        LibFlog.d("MailUtils","header="+document.outerHtml());
        String page = document.outerHtml();
        String viewport = "<meta name=\"viewport\" content=\"width=device-width, user-scalable=yes\" />";
        String style = "<style>* {word-wrap: break-word; font-size: 100%;} img { display: block; padding-bottom: 0.5em; padding-right: 0.5em;} </style>";
        String headTags = viewport + style;
        if (page.contains("</title>")) {
            // 8 is the length of "</title>", so the tags go just after the closing title tag; the
            // 6 below is the length of "<head>".
            int index = page.indexOf("</title>") + 8;
            return page.substring(0, index) + headTags + page.substring(index, page.length());
        } else if (page.contains("<head>")) {
            if(isNightMode && !page.contains("<style>")){
                viewport = "<meta name=\"viewport\" content=\"width=device-width, user-scalable=yes\" />";
                style = "<style>* {word-wrap: break-word; font-size: 100%; color: white;} img { display: block; padding-bottom: 0.5em; padding-right: 0.5em;} </style>";
                headTags = viewport + style;
            }

            int index = page.indexOf("<head>") + 6;
            return page.substring(0, index) + headTags + page.substring(index, page.length());
        } else {
            viewport = "<meta name=\"viewport\" content=\"width=device-width, user-scalable=yes\" />";
            style = "<style>* {word-wrap: break-word; font-size: 100%; color: white;} img { display: block; padding-bottom: 0.5em; padding-right: 0.5em;} </style>";
            if(!isNightMode)
                style = "<style>* {word-wrap: break-word; font-size: 100%;} img { display: block; padding-bottom: 0.5em; padding-right: 0.5em;} </style>";
            headTags = viewport + style;
            // Reached only when the serialised page has neither marker; the whole serialised page,
            // including its own html element, is then nested inside the new body.
            page = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional //EN\"" + " \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">" + "<html>" + "<head>" + headTags + "</head>" + "<body>" + page + "</body>" + "</html>";
            return page;
        }
    }


}
