/*
 * Parses quoted-printable fields out of vCard text held as a list of lines.
 * extractQuotedPrintableValue finds the first line carrying one of the two UTF-8 quoted-printable
 * parameter prefixes, joins its continuation lines and hands the joined text to
 * decodeQuotedPrintable; the two removeLine helpers pull a plain value instead. Each extract or
 * remove call deletes the lines it consumes from the caller's list, so repeated calls on one list
 * work through its fields in turn.
 */
package com.talletia.backup.vcard;

import com.talletia.backup.util.BackupLog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.List;

public class VCardUtils {
    private static final String CONTACT_QUOTED_PRINTABLE_UTF8 = "CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:";
    private static final String CONTACT_QUOTED_PRINTABLE_UTF8_COLON = "ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:";

    /**
     * Each '=' must be followed by two hex digits, which become one byte, and every other byte is
     * copied unchanged, so "=41b" gives 0x41 then 'b', i.e. "Ab". A truncated escape such as a
     * trailing "=4" runs off the array, and a non-hex pair such as "=G1" fails the digit check;
     * both log an error and return null. A soft line break ('=' then a line end) fails the same
     * way, so continuation lines must be joined before calling this.
     */
    public static final String decodeQuotedPrintable(String quotedPrintable) {
        if (quotedPrintable == null) {
            return null;
        }
        byte[] bytes = quotedPrintable.getBytes(Charset.defaultCharset());
        if (bytes == null) {
            return null;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int i = 0;
        while (i < bytes.length) {
            byte b = bytes[i];
            if (b == 61) {
                i++;
                try {
                    int high = Character.digit((char) bytes[i], 16);
                    i++;
                    int low = Character.digit((char) bytes[i], 16);
                    if (high == -1 || low == -1) {
                        BackupLog.error("Invalid quoted-printable encoding");
                        return null;
                    }
                    buffer.write((high << 4) + low);
                } catch (ArrayIndexOutOfBoundsException e) {
                    BackupLog.error("Invalid quoted-printable encoding");
                    return null;
                }
            } else {
                buffer.write(b);
            }
            // Steps past the plain byte, or past the second hex digit of an escape.
            i++;
        }
        return buffer.toString();
    }

    /**
     * Returns the text after the prefix on the first line that starts with it and removes that
     * line; later matches stay in the list, and null means no line matched.
     */
    public static String removeLineStartingWith(List<String> lines, String startingSubstring) {
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.startsWith(startingSubstring)) {
                String result = line.substring(startingSubstring.length());
                lines.remove(i);
                return result;
            }
        }
        return null;
    }

    public static String removeLineContaining(List<String> lines, String containedString) {
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            int index = line.indexOf(containedString);
            if (-1 != index) {
                // Takes what follows the first occurrence, e.g. "TEL;CELL:555" searched for ":"
                // gives "555".
                String result = line.substring(containedString.length() + index);
                lines.remove(i);
                return result;
            }
        }
        return null;
    }

    /**
     * A line holding containedString but neither prefix is skipped and the search goes on. After
     * the start line, following lines are appended while the value ends with '=' (that '=' is
     * dropped) or the next line starts with '='; the first other line ends the scan. E.g.
     * "NOTE;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:=41=" then "=42", searched for "NOTE", joins
     * to "=41=42" and decodes to "AB". Returns null when nothing matches.
     */
    public static String extractQuotedPrintableValue(List<String> lines, String containedString) {
        boolean foundStart = false;
        String result = null;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (foundStart) {
                // Join the continuation lines of the encoded value
                if (result.endsWith("=")) {
                    result = result.substring(0, result.length() - 1) + line;
                    lines.remove(i);
                    // Removing the line shifts the next one into slot i, so the index steps back
                    // to read it on the next pass.
                    i--;
                } else if (line.startsWith("=")) {
                    result = result + line;
                    lines.remove(i);
                    i--;
                } else {
                    break;
                }
            } else if (-1 != line.indexOf(containedString)) {
                int index = line.indexOf(CONTACT_QUOTED_PRINTABLE_UTF8_COLON);
                if (index < 0) {
                    index = line.indexOf(CONTACT_QUOTED_PRINTABLE_UTF8);
                }
                if (-1 != index) {
                    // Both prefixes hold the same two parameters in swapped order and have the
                    // same length of 40, so one length skips whichever was found.
                    result = line.substring(CONTACT_QUOTED_PRINTABLE_UTF8.length() + index);
                    lines.remove(i);
                    i--;
                    foundStart = true;
                }
            }
        }
        // An empty value is returned as the empty string without decoding.
        if (foundStart && result != null && result.length() > 0) {
            return decodeQuotedPrintable(result);
        }
        return result;
    }
}
