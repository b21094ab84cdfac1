package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util;

/**
 * The collation of names in titles, indices and tables of contents: letters compare without
 * regard to case or Latin-1 accents ("e", "E" and "\u00e9" weigh the same), other characters by
 * their code, and a string sorts before any longer string it starts. Byte arrays are read as
 * ISO-8859-1.
 */
public class WeightedStringComparator {
    // Weights of the Latin-1 letters 0xC0-0xDF; '*' keeps the character's own code.
    private static final String LATIN1_WEIGHTS = "AAAAAAACEEEEIIIIDNOOOOO*OUUUUY*S";

    private static final WeightedStringComparator instance = new WeightedStringComparator();

    public static WeightedStringComparator getInstance() {
        return instance;
    }

    public static int compare(byte[] a, byte[] b, int maxLen) {
        return instance.compare(a, b, maxLen, false);
    }

    public int compare(String a, String b) {
        return compare(a, b, -1);
    }

    /**
     * Compares at most maxLen characters; -1 compares all.
     */
    public int compare(String a, String b, int maxLen) {
        return compare(a, b, maxLen, false);
    }

    /**
     * 0 when a starts with the search string b.
     */
    public int comparePartial(String a, String b) {
        return compare(a, b, -1, true);
    }

    /**
     * With partial set, b is a search string, and a name a that goes on past its end still
     * matches.
     */
    public int compare(byte[] a, byte[] b, int maxLen, boolean partial) {
        return compare(toString(a), toString(b), maxLen, partial);
    }

    /**
     * Byte arrays as ISO-8859-1 text, other objects through toString.
     */
    public int compare(Object a, Object b) {
        String sa = (a instanceof byte[]) ? toString((byte[]) a) : a.toString();
        String sb = (b instanceof byte[]) ? toString((byte[]) b) : b.toString();
        return compare(sa, sb);
    }

    private static String toString(byte[] bytes) {
        return new String(EncodingConversions.iso8859ToUnicode(bytes, 0, bytes.length));
    }

    private int compare(String a, String b, int maxLen, boolean partial) {
        int n = Math.min(a.length(), b.length());
        if (maxLen >= 0 && maxLen < n) {
            n = maxLen;
        }
        for (int i = 0; i < n; i++) {
            int d = weight(a.charAt(i)) - weight(b.charAt(i));
            if (d != 0) {
                return d;
            }
        }
        if (n == maxLen || (partial && n == b.length())) {
            return 0;
        }
        return a.length() - b.length();
    }

    static int weight(char c) {
        if (c >= 'a' && c <= 'z') {
            return c - 'a' + 'A';
        }
        if (c >= 0xC0 && c <= 0xFF && c != 0xF7) {
            char w = LATIN1_WEIGHTS.charAt((c == 0xFF ? 0xDD : c) & 0x1F);
            return w == '*' ? (c & 0xDF) : w;
        }
        return c;
    }
}
