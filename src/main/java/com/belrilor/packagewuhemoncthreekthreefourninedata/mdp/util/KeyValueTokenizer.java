package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util;

/**
 * Reads comma-separated key=value pairs. A pair splits at its first '='; keys are trimmed and
 * matched without regard to case, values are kept as written.
 */
public class KeyValueTokenizer {
    private final String[] pairs;

    public KeyValueTokenizer(String s) {
        pairs = StringParser.split(s, ",");
    }

    /**
     * Returns the value of the first pair with this key, or null.
     */
    public String getValue(String key) {
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq >= 0 && pairs[i].substring(0, eq).trim().equalsIgnoreCase(key)) {
                return pairs[i].substring(eq + 1);
            }
        }
        return null;
    }
}
