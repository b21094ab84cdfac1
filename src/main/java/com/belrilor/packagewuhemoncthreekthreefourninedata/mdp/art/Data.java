/*
 * Gives every loaded item a display name and lazy loading of its parts, where each part is tracked
 * by one bit in initFlags. A getter calls checkInit with the bit for its part. checkInit calls the
 * subclass's init only while some of the requested bits are unset, and init marks them loaded
 * through initDone. unload drops the name and clears every bit, so the next getter loads again.
 * Display names are compared through the shared WeightedStringComparator, either directly, by a
 * linear ordinal search, or through the shared comparator instance.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.impl.ComparatorImpl;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.EncodingConversions;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.WeightedStringComparator;

public abstract class Data {
    /**
     * Each INIT_ constant is a distinct single bit, so several can be ORed into one request, for
     * example INIT_DISPLAYNAME | INIT_FLAGS = 3.
     */
    protected static final int INIT_DISPLAYNAME = 1;
    protected static final int INIT_FLAGS = 2;
    protected static final int INIT_ATTRIBUTES = 4;
    protected static final int INIT_COUNT = 8;
    protected static final int INIT_SOURCENAME = 16;
    protected static final int INIT_DESTNAME = 32;
    protected static final int INIT_INDICES = 0x1000;
    protected static final int INIT_RELEASEDATE = 0x800;
    protected static final int INIT_TITLES = 0x200;
    protected static final int INIT_UNITS = 0x100;
    protected static final int INIT_TOC = 0x2000;
    protected static final int INIT_TOPICS = 0x4000;
    protected static final int INIT_SECTIONS = 0x40000;
    protected static final int INIT_REFERENCES = 0x10000;
    protected static final int INIT_ALLCHILDREN = 0x20000;
    protected static final int INIT_CHILDREN = 0x8000;
    protected static final int INIT_TOPIC = 0x800000;
    protected static final int INIT_URL = 0x200000;
    protected static final int INIT_ANCHOR = 0x400000;
    protected static final int INIT_ORDINAL = 0x100000;
    protected static final int INIT_KEYWORDS = 0x2000000;
    protected static final int INIT_TAGS = 16777216;
    protected static final int INIT_PREFSECTION = 0x10000000;
    /**
     * One comparator is shared by all callers of getComparator, and it holds no state.
     */
    private static DataComparator instance = new DataComparator();

    protected String displayName;
    /**
     * Bitmask of the parts already loaded; zero means nothing is loaded.
     */
    protected int initFlags;

    public String getDisplayName() {
        checkInit(INIT_DISPLAYNAME);
        return displayName;
    }

    /**
     * Each comparison overload loads the display name first and passes it as the left operand.
     */
    public int compareDisplayName(String otherDisplayName) {
        checkInit(INIT_DISPLAYNAME);
        return WeightedStringComparator.getInstance().compare(displayName, otherDisplayName);
    }

    public int compareDisplayName(String otherDisplayName, int maxlen) {
        checkInit(INIT_DISPLAYNAME);
        return WeightedStringComparator.getInstance().compare(displayName, otherDisplayName, maxlen);
    }

    public int compareDisplayNamePartial(String partialDisplayName) {
        checkInit(INIT_DISPLAYNAME);
        return WeightedStringComparator.getInstance().comparePartial(displayName, partialDisplayName);
    }

    protected abstract void init(int flag);

    /**
     * Only sets bits and never clears them; unload is the only place that resets the mask.
     */
    protected void initDone(int flag) {
        initFlags |= flag;
    }

    /**
     * All requested bits must be set to skip loading, and the whole mask is passed on. With
     * initFlags = 1, checkInit(3) gives 1 & 3 = 1, which is not 3, so init(3) runs. If init never
     * calls initDone, every later getter calls init again.
     */
    protected void checkInit(int flag) {
        if ((initFlags & flag) != flag) {
            init(flag);
        }
    }

    protected void unload() {
        displayName = null;
        initFlags = 0;
    }

    /**
     * Converts the target and each entry's name to ISO-8859 bytes and scans from the start. It
     * returns the first index where the target compares less than or equal to that entry's name.
     * If no entry qualifies it returns the last index, so an empty array gives -1. Every entry
     * scanned is loaded through getDisplayName.
     */
    public static int ordinalOf(String displayName, Data[] dataArray) {
        byte[] matchBytes = EncodingConversions.unicodeToISO8859Bytes(displayName);
        for (int i = 0, endLoop = dataArray.length; i < endLoop; ++i) {
            byte[] sortBytes = EncodingConversions.unicodeToISO8859Bytes(dataArray[i].getDisplayName());
            int result = WeightedStringComparator.getInstance().compare(matchBytes, sortBytes, -1, false);
            if (result <= 0) {
                return i;
            }
        }
        return dataArray.length - 1;
    }

    public static ComparatorImpl getComparator() {
        return instance;
    }

    private static final class DataComparator implements ComparatorImpl {

        public int compare(Object lhs, Object rhs) {
            // Data operands are compared by display name, which may trigger their loading, and any
            // other object by toString, so items can be compared against plain string keys.
            String lhsText = (lhs instanceof Data) ? ((Data) lhs).getDisplayName() : lhs.toString();
            String rhsText = (rhs instanceof Data) ? ((Data) rhs).getDisplayName() : rhs.toString();

            return WeightedStringComparator.getInstance().compare(lhsText, rhsText);
        }

    }

}
