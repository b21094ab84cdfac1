package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util;

/**
 * Stores application state as key/value pairs.
 *
 * <p/>
 * Global values hold state for the whole application; title values hold state associated with a specific
 * title, selected by its document id.  Call load() once before reading values and save() once to write
 * changes back.
 */
public interface ApplicationState {

    /**
     * Fills the global and title stores from persistent storage. In the base implementation,
     * accessors throw IllegalStateException until a store exists.
     */
    public void load();

    /**
     * save all updates
     *
     * @return false if there is any kind of error in writing out the data.
     */
    public boolean save();

    /**
     * return true if key exists, false otherwise
     */
    public boolean containsGlobalKey(String key);

    /**
     * returns true if there is any global key that starts with prefix
     */
    public boolean containsGlobalBranch(String prefix);

    /**
     * return global string value, or null if lookup fails
     */
    public String getGlobalString(String key);

    /**
     * set a global string value.  If value is null, this is the same as calling removeGlobalKey(key)
     */
    public void setGlobalString(String key, String value);

    /**
     * Returns -1 when the key is missing or its value isn't a number, so a stored -1 cannot be
     * told apart from a missing key.
     */
    public int getGlobalInt(String key);

    /**
     * set a global int value.
     */
    public void setGlobalInt(String key, int value);

    /**
     * Returns -1L when the key is missing or its value isn't a number.
     */
    public long getGlobalLong(String key);

    /**
     * set a global long value.
     */                   
    public void setGlobalLong(String key, long value);

    /**
     * return global boolean value, or false if lookup fails
     */
    public boolean getGlobalBoolean(String key);

    /**
     * set a global boolean value.
     */
    public void setGlobalBoolean(String key, boolean value);

    /**
     * Returns a non-null array, zero-length when the key is missing or its value can't be parsed.
     */
    public String[] getGlobalStringArray(String key);

    /**
     * set a global string array.  A value of null is the same as calling removeGlobalKey(key)
     */
    public void setGlobalStringArray(String key, String[] values);

    /**
     * return global int array, or an empty zero-length array if lookup fails
     */
    public int[] getGlobalIntArray(String key);

    /**
     * set a global integer array. if value is null, this method removes the key
     */
    public void setGlobalIntArray(String key, int[] values);

    /**
     * Removes one global key. Nothing happens if it is absent.
     */
    public void removeGlobalKey(String key);

    /**
     * remove all keys that begin with prefix
     */
    public void removeGlobalBranch(String prefix);

    // --------------------------------Hashtable prefs -----------------------

    /**
     * remove key from the store for the given title
     */
    public void removeKey(String docId, String key);

    /**
     * remove all keys that begin with prefix
     */
    public void removeBranch(String docId, String prefix);

    /**
     * set a string value.  If value is null, this is the same as calling removeKey(key)
     */
    public void setStringValue(String docId, String key, String value);

    /**
     * return stringValue value, or null if lookup fails
     */
    public String getStringValue(String docId, String key);

    /**
     * return true if key exists, false otherwise
     */
    public boolean containsKey(String docId, String key);

    /**
     * returns true if there is any key that starts with prefix
     */
    public boolean containsBranch(String docId, String prefix);

    /**
     * set the specified key to value.
     */
    public void setIntValue(String docId, String key, int value);

    /**
     * return integer value, or -1 if lookup fails
     */
    public int getIntValue(String docId, String key);


    /**
     * return long value, or -1 if lookup fails
     */
    public long getLongValue(String docId, String key);

    /**
     * set the specified key to value.
     */           
    public void setLongValue(String docId, String key, long value);

    /**
     * return boolean value, or false if lookup fails
     */
    public boolean getBooleanValue(String docId, String key);

    /**
     * set the specified key to value.
     */
    public void setBooleanValue(String docId, String key, boolean value);

    /**
     * return string array, or an empty zero-length array if lookup fails
     */
    public String[] getStringArray(String docId, String key);

    /**
     * set a string array.  A value of null is the same as calling removeKey(key)
     */
    public void setStringArray(String docId, String key, String[] array);

    /**
     * return int array, or an empty zero-length array if lookup fails
     */
    public int[] getIntArray(String docId, String key);

    /**
     * set an int array.  A value of null is the same as calling removeKey(key)
     */
    public void setIntArray(String docId, String key, int[] array);
}
