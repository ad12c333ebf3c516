/*
 * Turns a long file name into a DosName that is not among the names already in use. generate
 * upper-cases and trims the name, strips leading dots and splits at the last dot. It then replaces
 * characters outside the allowed set with underscores and cuts the extension to three characters.
 * A numbered tail is tried when a replacement happened in the base, the base is longer than eight
 * characters, or the plain result is already taken. The check for names in use relies on
 * DosName.equals through existingNames.contains.
 */
package app.fs.dosname;

import java.util.Collection;
import java.util.Locale;

public abstract class ShortNameGenerator {

    private static boolean containsInvalidChar(String name) {
        int len = name.length();
        for(int i = 0; i < len; i++) {
            if(!isValidChar(name.charAt(i))) {
                return true;
            }
        }

        return false;
    }

    public static DosName generate(String fileName, Collection<DosName> existingNames) {
        // Locale.ROOT keeps upper-casing independent of the device locale; a letter it turns into
        // a non-ASCII capital, such as É, fails isValidChar and becomes an underscore.
        String name = fileName.toUpperCase(Locale.ROOT).trim();
        int nameLength = name.length();

        int startIndex = 0;
        // Leading dots are dropped, so .profile becomes base PROFILE with no extension rather than
        // an empty base.
        while(startIndex < nameLength && name.charAt(startIndex) == '.') {
            startIndex++;
        }
        name = name.substring(startIndex);
        int lastIndex = name.lastIndexOf('.');
        String baseName;
        String extension;
        boolean manualReplace = false;
        if(lastIndex == -1) {
            baseName = name;
            extension = "";

            if(containsInvalidChar(baseName)) {
                manualReplace = true;
                baseName = replaceInvalidChars(baseName);
            }
        } else {
            // Only the last dot separates the extension; earlier dots stay in the base, where they
            // are invalid and get replaced, so MY FILE.TAR.GZ gives base MY_FILE_TAR and extension
            // GZ.
            baseName = name.substring(0, lastIndex);
            String ext = name.substring(lastIndex + 1);
            if(containsInvalidChar(baseName)) {
                manualReplace = true;
                baseName = replaceInvalidChars(baseName);
            }

            // The extension is always sanitised, but changes here do not set manualReplace, so on
            // their own they never force a numbered tail.
            ext = replaceInvalidChars(ext);
            if(ext.length() > 3) {
                ext = ext.substring(0, 3);
            }

            extension = ext;
        }

        baseName = baseName.replace(" ", "");
        extension = extension.replace(" ", "");

        DosName dosName = new DosName(baseName, extension);
        // A base of up to eight valid characters whose record is not yet taken is returned without
        // a tail.
        if(manualReplace || baseName.length() > 8 || existingNames.contains(dosName)) {
            // Append a "~N" tail until the name is not taken yet.
            int autoIncrement = 1;
            int autoIncrementTop = Math.min(baseName.length(), 8);
            // If every tail below 999999 is taken, the loop ends and the last candidate tried is
            // returned.
            while(autoIncrement < 999999) {
                String suffix = "~" + autoIncrement;
                // The kept prefix shrinks as the number grows, so the base plus the tail fits in
                // eight bytes: MY_FILE_TAR with ~1 keeps six characters, giving MY_FIL~1, and with
                // ~10 keeps five, giving MY_FI~10.
                String newBaseName = baseName.substring(0, Math.min(autoIncrementTop, 8 - suffix.length()));
                newBaseName += suffix;

                dosName = new DosName(newBaseName, extension);
                if(!existingNames.contains(dosName)) {
                    break;
                }
                autoIncrement++;
            }
        }

        return dosName;
    }

    /**
     * Allowed characters are ASCII digits, capital letters and the listed punctuation; lower case
     * never passes, which generate avoids by upper-casing first, and spaces and dots are rejected.
     */
    private static boolean isValidChar(char c) {
        if(c >= '0' && c <= '9') {
            return true;
        }

        if(c >= 'A' && c <= 'Z') {
            return true;
        }

        return  (c == '$') || (c == '%') || (c == '\'') || (c == '-') || (c == '_') || (c == '@')
                || (c == '~') ||(c == '`') ||(c == '!') ||(c == '(') ||(c == ')') ||(c == '{')
                || (c == '}') ||(c == '^') ||(c == '#') ||(c == '&');
    }

    private static String replaceInvalidChars(String name) {
        int len = name.length();
        StringBuilder builder = new StringBuilder(len);
        for(int i = 0; i < len; i++) {
            char c = name.charAt(i);
            if(!isValidChar(c)) {
                builder.append("_");
            } else {
                builder.append(c);
            }
        }

        return builder.toString();
    }
}
