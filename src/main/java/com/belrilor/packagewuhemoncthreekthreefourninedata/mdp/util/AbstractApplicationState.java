package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base implementation of ApplicationState that keeps values as strings in Hashtables.
 *
 * <p/>
 * Global values hold state for the whole application; title values hold state associated with a specific
 * title, selected by its document id.  Call load() once before reading values and save() once to write
 * changes back.
 *
 * @see ApplicationState
 */
public abstract class AbstractApplicationState implements ApplicationState {
    /**
     * Stays null until load fills it. Until then every global accessor throws
     * IllegalStateException.
     */
    protected Hashtable globalValues;

    private static final int GLOBAL_RECORD_NO = 1;

    private static final String KEY_LASTDOCID = "/docID";

    private static final String KEY_CLOSEONESCAPE = "/closeOnEscape";

    private static final String KEY_NRECORDS = "/nRecords";

    private static final String KEY_DOCID_PREFIX = "/recno/";

    private static final String RECORDSTORE_NAME = "Preferences";

    public abstract void load();

    public abstract boolean save();

    public boolean containsGlobalKey(String key) {
        return containsKey(globalValues, key);
    }

    /**
     * returns true if there is any global key that starts with prefix
     */
    public boolean containsGlobalBranch(String prefix) {
        return containsBranch(globalValues, prefix);
    }

    /**
     * return global string value, or null if lookup fails
     */
    public String getGlobalString(String key) {
        return getStringValue(globalValues, key);
    }

    /**
     * set a global string value.  If value is null, this is the same as calling removeGlobalKey(key)
     */
    public void setGlobalString(String key, String value) {
        setValue(globalValues, key, value);
    }

    /**
     * Returns -1 when the key is missing or its value isn't a number, so a stored -1 looks the
     * same as a missing key.
     */
    public int getGlobalInt(String key) {
        return getIntValue(globalValues, key);
    }

    /**
     * set a global int value.
     */
    public void setGlobalInt(String key, int value) {
        setValue(globalValues, key, value);
    }

    /**
     * Returns -1L when the key is missing or its value isn't a number.
     */
    public long getGlobalLong(String key) {
        return getLongValue(globalValues, key);
    }

    /**
     * set a global long value.
     */
    public void setGlobalLong(String key, long value) {
        setValue(globalValues, key, value);
    }

    /**
     * return global boolean value, or false if lookup fails
     */
    public boolean getGlobalBoolean(String key) {
        return getBooleanValue(globalValues, key);
    }

    /**
     * set a global boolean value.
     */
    public void setGlobalBoolean(String key, boolean value) {
        setValue(globalValues, key, value);
    }

    /**
     * Never returns null. A missing or malformed value gives a zero-length array.
     */
    public String[] getGlobalStringArray(String key) {
        return getStringArray(globalValues, key);
    }

    /**
     * set a global string array.  A value of null is the same as calling removeGlobalKey(key)
     */
    public void setGlobalStringArray(String key, String[] values) {
        setValue(globalValues, key, values);
    }

    /**
     * return global int array, or an empty zero-length array if lookup fails
     */
    public int[] getGlobalIntArray(String key) {
        return getIntArray(globalValues, key);
    }

    /**
     * set a global integer array. if value is null, this method removes the key
     */
    public void setGlobalIntArray(String key, int[] values) {
        setValue(globalValues, key, values);
    }

    /**
     * Does nothing if the key is absent.
     */
    public void removeGlobalKey(String key) {
        removeKey(globalValues, key);
    }

    /**
     * remove all keys that begin with prefix
     */
    public void removeGlobalBranch(String prefix) {
        removeBranch(globalValues, prefix);
    }

    // --------------------------------Hashtable prefs -----------------------

    /**
     * remove key from the store for the given title
     */
    public void removeKey(String docId, String key) {
        removeKey(getTitleValues(docId), key);
    }

    /**
     * remove all keys that begin with prefix
     */
    public void removeBranch(String docId, String prefix) {
        removeBranch(getTitleValues(docId), prefix);
    }

    /**
     * set a string value.  If value is null, this is the same as calling removeKey(key)
     */
    public void setStringValue(String docId, String key, String value) {
        setValue(getTitleValues(docId), key, value);
    }

    /**
     * return stringValue value, or null if lookup fails
     */
    public String getStringValue(String docId, String key) {
        return getStringValue(getTitleValues(docId), key);
    }

    /**
     * return true if key exists, false otherwise
     */
    public boolean containsKey(String docId, String key) {
        return containsKey(getTitleValues(docId), key);
    }

    /**
     * returns true if there is any key that starts with prefix
     */
    public boolean containsBranch(String docId, String prefix) {
        return containsBranch(getTitleValues(docId), prefix);
    }

    /**
     * set the specified key to value.
     */
    public void setIntValue(String docId, String key, int value) {
        setValue(getTitleValues(docId), key, value);
    }

    /**
     * return integer value, or -1 if lookup fails
     */
    public int getIntValue(String docId, String key) {
        return getIntValue(getTitleValues(docId), key);
    }

    /**
     * return long value, or -1L if lookup fails
     */
    public long getLongValue(String docId, String key) {
        return getLongValue(getTitleValues(docId), key);
    }

    /**
     * set the specified key to value.
     */
    public void setLongValue(String docId, String key, long value) {
        setValue(getTitleValues(docId), key, value);
    }

    /**
     * return boolean value, or false if lookup fails
     */
    public boolean getBooleanValue(String docId, String key) {
        return getBooleanValue(getTitleValues(docId), key);
    }

    /**
     * set the specified key to value.
     */
    public void setBooleanValue(String docId, String key, boolean value) {
        setValue(getTitleValues(docId), key, value);
    }

    /**
     * return string array, or an empty zero-length array if lookup fails
     */
    public String[] getStringArray(String docId, String key) {
        return getStringArray(getTitleValues(docId), key);
    }

    /**
     * set a string array.  A value of null is the same as calling removeKey(key)
     */
    public void setStringArray(String docId, String key, String[] array) {
        setValue(getTitleValues(docId), key, array);
    }

    /**
     * return int array, or an empty zero-length array if lookup fails
     */
    public int[] getIntArray(String docId, String key) {
        return getIntArray(getTitleValues(docId), key);
    }

    /**
     * set an int array.  A value of null is the same as calling removeKey(key)
     */
    public void setIntArray(String docId, String key, int[] array) {
        setValue(getTitleValues(docId), key, array);
    }

    /**
     * Returns the store for docId, or null when no title is selected. A null store makes every
     * accessor throw IllegalStateException.
     */
    protected abstract Hashtable getTitleValues(String docId);

    /**
     * Reads the layout written by convertHashtableToBytes: an int count, then that many
     * modified-UTF-8 key/value pairs. Short data throws an IOException. If a key repeats, the
     * later value wins.
     */
    protected Hashtable readHashtable(byte[] data) throws IOException {
        Hashtable ht = new Hashtable();
        ByteArrayInputStream inB = new ByteArrayInputStream(data);
        DataInputStream dataIn = new DataInputStream(inB);

        int n = dataIn.readInt();
        for (int i = 0; i < n; i++) {
            String key = dataIn.readUTF();
            String value = dataIn.readUTF();
            ht.put(key, value);
        }
        return ht;
    }

    protected byte[] convertHashtableToBytes(Hashtable ht) throws IOException {
        ByteArrayOutputStream outB = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(outB);

        // Key order follows Hashtable enumeration and is not fixed, and reading does not depend on
        // it. Every value must be a String. Each key or value may be at most 65535 encoded bytes,
        // or writeUTF throws.
        dataOut.writeInt(ht.size());
        Enumeration en = ht.keys();
        while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            String value = (String) ht.get(key);
            dataOut.writeUTF(key);
            dataOut.writeUTF(value);
        }
        // close flushes the data stream so toByteArray returns every written byte.
        dataOut.close();
        return outB.toByteArray();
    }

    /**
     * return stringValue value, or null if lookup fails
     */
    protected synchronized String getStringValue(Hashtable titleRecord, String key) {
        if (titleRecord == null) {
            throw new IllegalStateException("You must select a title first");
        }
        return (String) titleRecord.get(key);
    }

    protected synchronized boolean containsKey(Hashtable titleRecord, String key) {
        if (titleRecord == null) {
            throw new IllegalStateException("You must select a title first");
        }
        return titleRecord.containsKey(key);
    }

    /**
     * returns true if there is any key that starts with prefix
     */
    protected synchronized boolean containsBranch(Hashtable titleRecord, String prefix) {
        if (titleRecord == null) {
            throw new IllegalStateException("You must select a title first");
        }

        Enumeration keys = titleRecord.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if (key.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * return integer value, or -1 if lookup fails
     */
    protected int getIntValue(Hashtable titleRecord, String key) {
        if (titleRecord == null) {
            throw new IllegalStateException("You must select a title first");
        }

        int iValue = -1;
        try {
            // A missing key reaches parseInt as null. The resulting exception is swallowed,
            // leaving -1.
            iValue = Integer.parseInt(getStringValue(titleRecord, key));
        } catch (Exception ignore) {
        }
        return iValue;
    }

    /**
     * return long value, or -1 if lookup fails
     */
    protected long getLongValue(Hashtable titleRecord, String key) {
        if (titleRecord == null) {
            throw new IllegalStateException("You must select a title first");
        }

        long iValue = -1L;
        try {
            iValue = Long.parseLong(getStringValue(titleRecord, key));
        } catch (Exception ignore) {
        }
        return iValue;
    }

    /**
     * return boolean value, or false if lookup fails
     */
    protected boolean getBooleanValue(Hashtable titleRecord, String key) {
        // A null store makes getStringValue throw. Only "true" or "yes", in any case, give true;
        // anything else, including a missing key, gives false.
        String sValue = getStringValue(titleRecord, key);
        if (sValue != null) {
            sValue = sValue.toLowerCase();
        }
        return ("true".equals(sValue) || "yes".equals(sValue));
    }

    /**
     * returns a non-null string array (never returns null), but may return a zero-length string array
     */
    protected String[] getStringArray(Hashtable titleRecord, String key) {
        // The stored form is "count,e1,e2,...", e.g. {"a","b"} is stored as "2,a,b". A missing key
        // throws inside the try and yields an empty array, as does a missing or non-numeric count.
        String s = getStringValue(titleRecord, key);
        String[] array;

        try {
            int start = 0;
            int index = s.indexOf(',');
            int n = Integer.parseInt(s.substring(start, index));
            start = index + 1;

            array = new String[n];
            for (int i = 0; i < n; i++) {
                index = s.indexOf(',', start);
                // The last element has no trailing comma, so it runs to the end of the string.
                if (index == -1) {
                    array[i] = s.substring(start);
                } else {
                    array[i] = s.substring(start, index);
                    start = index + 1;
                }
            }
        } catch (Exception ex) {
            array = new String[0];
        }
        return array;
    }


    /**
     * returns a non-null int array (never returns null), but may return a zero-length int array
     */
    protected int[] getIntArray(Hashtable titleRecord, String key) {
        // Elements are parsed without a guard, so a non-numeric element throws
        // NumberFormatException to the caller.
        String[] arrayStr = getStringArray(titleRecord, key);
        int[] iarray = new int[arrayStr.length];
        for (int i = 0; i < arrayStr.length; i++) {
            iarray[i] = Integer.parseInt(arrayStr[i]);
        }
        return iarray;
    }

    /**
     * remove key from the given title record
     */
    protected synchronized void removeKey(Hashtable titleRecord, String key) {
        if (titleRecord == null) {
            throw new IllegalStateException("You must select a title first");
        }
        titleRecord.remove(key);
    }

    /**
     * remove all keys that begin with prefix
     */
    protected synchronized void removeBranch(Hashtable titleRecord, String prefix) {
        if (titleRecord == null) {
            throw new IllegalStateException("You must select a title first");
        }

        // Matching keys are collected first and removed afterwards, so the table is not changed
        // while its key enumeration is in use.
        Vector keysToBeRemoved = new Vector();
        Enumeration keys = titleRecord.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if (key.startsWith(prefix)) {
                keysToBeRemoved.addElement(key);
            }
        }
        int n = keysToBeRemoved.size();
        for (int i = 0; i < n; i++) {
            titleRecord.remove(keysToBeRemoved.elementAt(i));
        }
    }

    /**
     * set with the given title record the specified key to value.
     */
    protected synchronized void setValue(Hashtable titleRecord, String key, String value) {
        if (titleRecord == null) {
            throw new IllegalStateException("You must select a title first");
        }

        // A null value removes the key, so the store never holds null values.
        // convertHashtableToBytes needs that for writeUTF.
        if (null == value) {
            titleRecord.remove(key);
        } else {
            titleRecord.put(key, value);
        }
    }

    /**
     * set with the given title record the specified key to integer value.
     */
    protected synchronized void setValue(Hashtable titleRecord, String key, int value) {
        if (titleRecord == null) {
            throw new IllegalStateException("You must select a title first");
        }
        titleRecord.put(key, Integer.toString(value));
    }

    /**
     * set with the given title record the specified key to long value.
     */
    protected synchronized void setValue(Hashtable titleRecord, String key, long value) {
        if (titleRecord == null) {
            throw new IllegalStateException("You must select a title first");
        }
        titleRecord.put(key, Long.toString(value));
    }

    /**
     * set with the given title record the specified key to boolean value.
     */
    protected synchronized void setValue(Hashtable titleRecord, String key, boolean value) {
        if (titleRecord == null) {
            throw new IllegalStateException("You must select a title first");
        }
        titleRecord.put(key, value ? "true" : "false");
    }

    /**
     * set a string array for the given key.  If value is null this is the same as calling removeKey
     */
    protected void setValue(Hashtable titleRecord, String key, String[] array) {
        // Reading splits on every comma, so an element should not contain commas. An empty array
        // is stored as "0".
        if (array == null) {
            removeKey(titleRecord, key);
        } else {
            StringBuffer sb = new StringBuffer();
            sb.append(array.length);
            for (int i = 0; i < array.length; i++) {
                sb.append(',');
                sb.append(array[i]);
            }
            setValue(titleRecord, key, sb.toString());
        }
    }

    /**
     * set a int array for the given key.  If value is null this is the same as calling removeKey
     */
    protected void setValue(Hashtable titleRecord, String key, int[] array) {
        if (array == null) {
            removeKey(titleRecord, key);
        } else {
            // Ints go through the string-array form, e.g. {3,7} is stored as "2,3,7".
            String[] sa = new String[array.length];
            for (int i = 0; i < array.length; i++) {
                sa[i] = Integer.toString(array[i]);
            }
            setValue(titleRecord, key, sa);
        }
    }
}
