package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util;

import java.util.Vector;

/**
 * Splits a string at any of the delimiter characters. Unlike StringTokenizer, the empty tokens
 * between adjacent delimiters are kept: n delimiters give n + 1 tokens. Null or "" gives none.
 */
public class StringParser {
    private static final String WHITESPACE = " \t\r\n";

    private final Vector tokens;
    private int position;

    public StringParser(String s) {
        this(s, WHITESPACE);
    }

    public StringParser(String s, String delimiters) {
        tokens = splitIntoVector(s, delimiters);
    }

    public boolean hasMoreTokens() {
        return position < tokens.size();
    }

    public String nextToken() {
        return (String) tokens.elementAt(position++);
    }

    /**
     * The total number of tokens, whether read or not.
     */
    public int countTokens() {
        return tokens.size();
    }

    public String[] tokens() {
        String[] array = new String[tokens.size()];
        tokens.copyInto(array);
        return array;
    }

    public static String[] split(String s, String delimiters) {
        return new StringParser(s, delimiters).tokens();
    }

    public static Vector splitIntoVector(String s, String delimiters) {
        Vector v = new Vector();
        if (s != null && s.length() > 0) {
            int start = 0;
            for (int i = 0; i < s.length(); i++) {
                if (delimiters.indexOf(s.charAt(i)) >= 0) {
                    v.addElement(s.substring(start, i));
                    start = i + 1;
                }
            }
            v.addElement(s.substring(start));
        }
        return v;
    }
}
