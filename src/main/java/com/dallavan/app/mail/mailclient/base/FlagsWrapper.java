/*
 * Copy of a javax.mail Flags whose toString writes the flags in IMAP text form. Each set system
 * flag becomes a backslash name followed by a space, and user flags come after, separated by
 * single spaces.
 */
package com.dallavan.app.mail.mailclient.base;

import javax.mail.Flags;

public class FlagsWrapper extends Flags {
    public FlagsWrapper(Flags flags) {
        super(flags);
    }

    @Override
    public String toString() {
        Flag[] systemFlag = this.getSystemFlags();
        String result = "";
        for (Flag flag : systemFlag) {
            if (flag == Flag.ANSWERED) {
                result = result + "\\Answered ";
            }
            if (flag == Flag.DELETED) {
                result = result + "\\Deleted ";
            }
            if (flag == Flag.DRAFT) {
                result = result + "\\Draft ";
            }
            if (flag == Flag.FLAGGED) {
                result = result + "\\Flagged ";
            }
            if (flag == Flag.RECENT) {
                result = result + "\\Recent ";
            }
            if (flag == Flag.SEEN) {
                result = result + "\\Seen ";
            }
            // Flag.USER is written as the wildcard "\*", which means user-defined flags are
            // permitted.
            if (flag == Flag.USER) {
                result = result + "\\* ";
            }
        }
        String[] userFlags = this.getUserFlags();
        for (int i = 0; i < userFlags.length; i++) {
            if (i != 0) {
                result += " ";
            }
            String userFlag = userFlags[i];
            result += userFlag;
        }
        // Removes the trailing space left by the system-flag loop when there are no user flags.
        // Example: SEEN alone gives "\Seen " and then "\Seen". With no flags at all the result
        // stays "".
        if (userFlags.length == 0 && result.length() > 0) {
            result = result.substring(0, (result.length() - 1));
        }
        return result;
    }
}
