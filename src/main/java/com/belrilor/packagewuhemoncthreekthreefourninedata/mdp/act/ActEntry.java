/*
 * Holds the position fields of one entry and orders entries by ascending offset through a single
 * shared comparator.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.act;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.impl.ComparatorImpl;

class ActEntry {
    String name;
    int offset;
    int size;
    int ordinal;
    int position;
    int countOrFlags;

    protected void init(int type) {
        throw new RuntimeException(getClass() + ": Unexpected lazy initialization: " + type);
    }

    public static ComparatorImpl getComparator() {
        return instance;
    }

    private static ActEntryComparator instance = new ActEntryComparator();

    private final static class ActEntryComparator implements ComparatorImpl {
        public int compare(final Object o1, final Object o2) {
            // Subtracting offsets gives ascending order. For example, offsets 40 and 100 compare
            // as -60.
            return ((ActEntry) o1).offset - ((ActEntry) o2).offset;
        }
    }
}
