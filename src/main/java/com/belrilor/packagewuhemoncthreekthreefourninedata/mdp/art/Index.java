/*
 * Extends Container with a lazily loaded ordinal and a string attribute table, and declares
 * abstract entry lookups by ordinal, by range and by text. Predefined attributes are addressed by
 * small integer ids. Each id picks a key and a default label from two parallel arrays, and the
 * default is used when the table lacks the key. The check and map kinds are decided by the
 * subclass, and a regular index is one that is neither.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art;

import java.util.Hashtable;

public abstract class Index extends Container {

    /**
     * Each ATTR_ value is an index into both PREDEF arrays, so the constants and the 14 array
     * slots must stay aligned. For example, ATTR_IMDRUGS (9) selects key "IMdrugs" with default
     * "View Interacting Drugs", and ATTR_IMINTERACTIONS (8) selects key "IMcalculate".
     */
    public static final int ATTR_CBALL = 0;
    public static final int ATTR_CBALLFF = 1;
    public static final int ATTR_CBANY = 2;
    public static final int ATTR_CBANYFF = 3;
    public static final int ATTR_CBRESULT = 4;
    public static final int ATTR_CBSELECTED = 5;
    public static final int ATTR_IMMAPFILE = 6;
    public static final int ATTR_IMUITYPE = 7;
    public static final int ATTR_IMINTERACTIONS = 8;
    public static final int ATTR_IMDRUGS = 9;
    public static final int ATTR_IMTOPIC = 10;
    public static final int ATTR_IMSELECTED = 11;
    public static final int ATTR_IMDETAILS = 12;
    public static final int ATTR_IMSUMMARY = 13;
    protected static final String[] PREDEF_ATTR_KEYS = new String[]{
        "CBall",
        "CBallfullform",
        "CBany",
        "CBanyfullform",
        "CBresult",
        "CBselected",
        "IMmapfile",
        "IMuitype",
        "IMcalculate",
        "IMdrugs",
        "IMtopic",
        "IMselected",
        "IMdetails",
        "IMsummary"
    };
    /**
     * Slots 6 and 7 are null, so the map file and UI type attributes return null when they are
     * absent from the table.
     */
    protected static String[] PREDEF_ATTR_VALUES = new String[]{
        "View All",
        "Match All Selected Items",
        "View Any",
        "Match Any Selected Item",
        "Matching Items",
        "Selected Items",
        null,
        null,
        "Check for Interactions",
        "View Interacting Drugs",
        "View Details",
        "Selected Items",
        "Details",
        "Summary"
    };
    protected int ordinal;
    protected Hashtable attributes;

    // Getters
    public abstract boolean isCheckIndex();

    public abstract boolean isMapIndex();

    public abstract IndexEntry getEntry(int ordinal);

    public abstract IndexEntry[] getEntries(int[] ordinals);

    public abstract IndexEntry[] getEntries(int index, int count);

    public abstract InteractionMap getInteractionMap();

    public int getOrdinal() {
        checkInit(INIT_ORDINAL);
        return ordinal;
    }

    public Hashtable getAttributes() {
        checkInit(INIT_ATTRIBUTES);
        return attributes;
    }

    /**
     * Returns the default when the table is null or the key is missing.
     */
    public String getAttribute(String key, String defaultValue) {
        checkInit(INIT_ATTRIBUTES);
        String value;
        if (attributes != null && (value = (String) attributes.get(key)) != null) {
            return value;
        }
        return defaultValue;
    }

    /**
     * An out-of-range id returns null without loading attributes; a valid id looks up its
     * predefined key with its predefined default.
     */
    public String getAttribute(int predefAttribute) {
        if (predefAttribute < 0 || predefAttribute >= PREDEF_ATTR_KEYS.length) {
            return null;
        }
        return getAttribute(PREDEF_ATTR_KEYS[predefAttribute], PREDEF_ATTR_VALUES[predefAttribute]);
    }

    public boolean isRegularIndex() {
        return !isCheckIndex() && !isMapIndex();
    }

    public abstract int ordinalOfPartial(String text);

    public abstract int[] ordinalsOf(String[] text);

    public abstract int[] ordinalsOfPartial(String[] text);

    /**
     * The table is cleared before being dropped, so a reference obtained earlier from
     * getAttributes becomes empty as well.
     */
    protected void unload() {
        super.unload();
        ordinal = -1;
        if (attributes != null) {
            attributes.clear();
            attributes = null;
        }
    }
}
