/*
 * Static helpers for console output, filling a byte buffer from a stream, case-insensitive suffix
 * checks, byte-range comparison, and simple file-name and quoted-string handling.
 */
package se.syrevio.util;

import java.io.IOException;
import java.io.InputStream;

public class Util {
    public static void print(String str) {
        System.out.println(str);
    }

    // Reads until buf is full or the stream ends; true if buf was filled.
    public static boolean readFully(InputStream is, byte[] buf) throws IOException {
        int off = 0;
        int bytesRead = 0;
        while (bytesRead != -1 && off < buf.length) {
            bytesRead = is.read(buf, off, buf.length - off);
            off += bytesRead;
        }
        return off == buf.length;
    }

    public static boolean endsWithIgnoreCase(String str, String postfix) {
        return str.toLowerCase().endsWith(postfix.toLowerCase());
    }

    /**
     * Returns true at the first matching suffix, and false for an empty array.
     */
    public static boolean endsWithAnyIgnoreCase(String str, String[] posts) {
        String strLower = str.toLowerCase();
        for (String postfix : posts) {
            if (strLower.endsWith(postfix.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * No bounds checks are made: an index past either array throws ArrayIndexOutOfBoundsException,
     * and length 0 returns true.
     */
    public static boolean regionEquals(byte[] a1, int offset1, byte[] a2, int offset2, int length) {
        for (int i = 0; i < length; i++) {
            if (a1[offset1 + i] != a2[offset2 + i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares the first magicLength bytes of block with those of magic.
     */
    public static boolean prefixEquals(byte[] block, byte[] magic, int magicLength) {
        for (int i = 0; i < magicLength; i++) {
            if (block[i] != magic[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Cuts at the last dot, so "a.tar.gz" gives "a.tar". A name without a dot comes back
     * unchanged, and null gives null.
     */
    public static String stripExtension(String fn) {
        if (fn == null) {
            return null;
        }
        int dotPos = fn.lastIndexOf(".");
        if (dotPos != -1) {
            return fn.substring(0, dotPos);
        }
        return fn;
    }

    /**
     * Keeps the part after the last '/', so "a/b/c.txt" gives "c.txt" and "a/b/" gives "".
     */
    public static String baseName(String fn) {
        int slashPos = fn.lastIndexOf('/');
        if (slashPos != -1 && slashPos < fn.length() + 1) {
            fn = fn.substring(slashPos + 1);
        }
        return fn;
    }

    /**
     * Returns the suffix from the last dot, dot included, when that dot lies after the last '/'.
     * So "x/y.tar.gz" gives ".gz" and "x.d/y" gives "".
     */
    public static String extension(String fn) {
        int dotPos = fn.lastIndexOf(".");
        int slashPos = fn.lastIndexOf("/");
        if (dotPos != -1 && dotPos != fn.length() && (slashPos == -1 || dotPos >= slashPos)) {
            return fn.substring(dotPos);
        }
        return "";
    }

    /**
     * For a trimmed value that starts and ends with a double quote, drops those two quotes and
     * turns each backslash-quote pair into a plain quote. Any other input, including a lone quote,
     * is returned as given and untrimmed.
     */
    public static String unquote(String s) {
        String ret = s.trim();
        int first = ret.indexOf("\"");
        int last = ret.lastIndexOf("\"");
        if (first != last && first == 0 && last == ret.length() - 1) {
            return ret.substring(1, last).replace("\\\"", "\"");
        }
        return s;
    }
}
