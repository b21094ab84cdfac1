package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.browser;

/*
 * Utility class for tracking list styles & appending numbers to them
 */
final class ListInfo {
    String type;
    int value;
    int xpos;

    private StringBuffer sb;
    /**
     * Both tables run in descending order: even indices hold powers of ten (M, C, X, I) and odd
     * indices hold fives. toRoman depends on this layout.
     */
    private static ListInfo[] upperSyms =
            {new ListInfo("M", 1000),
             new ListInfo("D", 500),
             new ListInfo("C", 100),
             new ListInfo("L", 50),
             new ListInfo("X", 10),
             new ListInfo("V", 5),
             new ListInfo("I", 1)};
    private static ListInfo[] lowerSyms =
            {new ListInfo("m", 1000),
             new ListInfo("d", 500),
             new ListInfo("c", 100),
             new ListInfo("l", 50),
             new ListInfo("x", 10),
             new ListInfo("v", 5),
             new ListInfo("i", 1)};

    ListInfo(String type, int value) {
        this.type = type;
        this.value = value;
        this.sb = new StringBuffer(10);
    }
    
    ListInfo(String type, int value, int xpos) {
        this(type, value);
        this.xpos = xpos;
    }

    /**
     * Reuses one StringBuffer per instance, so results are built one call at a time. For example,
     * type "a" with n = 28 gives "ab. ".
     */
    String getListNumber(String type, int n) {
        sb.setLength(0);
        toNumber(type, n, true);
        sb.append(' ');

        return sb.toString();
    }

    void toNumber(String type, int n, boolean appendPeriod) {
        if (type != null && type.length() > 0) {
            char tag = type.charAt(0);

            switch (tag) {
                case '1':
                    sb.append(n);
                    break;

                case 'a':
                case 'A':
                    if (n > 26) {
                        // Past 26 a second letter is added: 27 gives "aa", 52 gives "az", 53 gives
                        // "ba".
                        sb.append((char) (tag - 1 + (n - 1) / 26));
                    }
                    sb.append((char) (tag + (n - 1) % 26));
                    break;

                case 'i':
                    toRoman(n, true);
                    break;

                case 'I':
                    toRoman(n, false);
                    break;

                case '(':
                    // A type starting with "(" wraps the number in parentheses with no period,
                    // e.g. "(i" with 4 gives "(iv)". A type of just "(" appends nothing.
                    if (type.length() > 1) {  // use recursion to process the rest of the string
                        sb.append('(');
                        toNumber(type.substring(1), n, false);
                        sb.append(')');
                    }
                    return;

                default:
                    // Any other type, such as a bullet glyph, is copied as-is with no number and
                    // no period.
                    sb.append(type);
                    return;
            }
        } else
            sb.append(n);  // default to 1 (no type specified)

        if (appendPeriod)
            sb.append('.');
    }

    void toRoman(int n, boolean lower) {
        ListInfo[] syms = lower ? lowerSyms : upperSyms;

        // Process 1 digit at a time
        while (n > 0) {
            int len = syms.length;
            for (int i = 0; i < len; i++) {
                if (syms[i].value <= n) {
                    // Rounds i up to an even index, which is the power of ten that could be
                    // subtracted from the symbol above.
                    int pos = i + i % 2;

                    /*
                     * Subtractive notation is used on odd-numbered array indices,
                     * the corresponding even-numbered index tells us what to
                     * subtract from the following digit.  We use subtractive
                     * notation when the match value is less than the currently
                     * active scale level (i > 0).  
                     */
                    if (i > 0 && pos < syms.length &&
                            syms[i - 1].value - syms[pos].value <= n) {
                        // For example, 9 matches V, and 10 - 1 <= 9, so "IX" is written and n
                        // becomes 9 - 10 + 1 = 0. Likewise, 1950 becomes "CM" with 50 left over,
                        // which then gives "L".
                        sb.append(syms[pos].type);
                        sb.append(syms[i - 1].type);

                        /*
                         * Handle cases like 1900, 90, 9 -- whose digits require
                         * subtractive notation but where the following digit
                         * is not substractive
                         */
                        n = n - syms[i - 1].value + syms[pos].value;
                    } else {
                        sb.append(syms[i].type);
                        n -= syms[i].value;
                    }

                    // Advance to the next digit
                    i = -1;
                }
            }
        }
    }
}
