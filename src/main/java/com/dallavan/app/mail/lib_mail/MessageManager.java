/*
 * Maps IMAP folders to app categories using their special-use attributes, and falls back to the
 * folder name for the inbox. getFolderByType classifies each folder with parseDefaultFolder and
 * returns the first whose category equals the requested one, or null if none does. Every folder
 * passed in must be an IMAPFolder, because parseDefaultFolder casts it.
 */
package com.dallavan.app.mail.lib_mail;

import com.sun.mail.imap.IMAPFolder;

import javax.mail.Folder;
import javax.mail.MessagingException;

/**
 * manager message type of say label in gmail
 *
 */
public class MessageManager {
    private static final String TAG = "MessageManager";

    public static Folder getFolderByType(Folder[] folders, CATEGORY category){
        for (Folder folder : folders){
            CATEGORY folderCategory = parseDefaultFolder(folder);
            if (folderCategory == category){
                return folder;
            }
        }
        return null;
    }

    /**
     * Attributes are read in server order and the first recognised one decides. So [\HasChildren,
     * \Sent] gives null, while [\Sent, \HasChildren] gives SENT. If reading the attributes fails,
     * only the Inbox name test applies. FLAGGED is never returned here, because \Flagged maps to
     * STARRED.
     */
    public static CATEGORY parseDefaultFolder(Folder folder) {
        IMAPFolder imapFolder = (IMAPFolder) folder;
        try {
            String[] attributes = imapFolder.getAttributes();
            for (String attr : attributes){
                switch (attr){
                    case "\\HasChildren":
                        return null;
                    case "\\Sent":
                        return CATEGORY.SENT;
                    case "\\Junk":
                        return CATEGORY.SPAM;
                    case "\\Trash":
                        return CATEGORY.TRASH;
                    case "\\Important":
                        return CATEGORY.IMPORTANT;
                    case "\\Flagged":
                        return CATEGORY.STARRED;
                    case "\\Drafts":
                        return CATEGORY.DRAFT;
                    case "\\All":
                        return CATEGORY.ALL_MAIL;
                }
            }
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        if (folder.getName().equalsIgnoreCase("Inbox")) {
            return CATEGORY.INBOX;
        }

        return CATEGORY.NONE;
    }

    public enum CATEGORY{
        INBOX,
        STARRED,
        IMPORTANT,
        SENT,
        DRAFT,
        ALL_MAIL,
        SPAM,
        TRASH,
        FLAGGED,
        NONE
    }
}
