/*
 * Keeps per-document value tables and one table of global values in memory, and reads or writes
 * them all as one binary file through the data source. load clears the global table, reads it
 * back, then puts each stored document table into the records map. save writes the global table
 * followed by every document table. getTitleValues also records the selected document id under
 * KEY_LASTDOCID in the global table, and getSelectedDocumentId reads it back.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.DataSource;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.AbstractApplicationState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * 1. Keeps states for documents
 * 2. Remembers the last selected document
 * 3. Caches globally persisted data
 */
public class ApplicationStateImpl extends AbstractApplicationState
{
    private static final String APP_STATE_DOCID = "K000DATA";

    private static final String APP_STATE_FILE = "data.rms";

    /**
     * Maps a document id to its Hashtable of values; getTitleValues creates entries on demand and
     * removeTitle drops them.
     */
    private Map records = new HashMap();
    
    /**
     * Constructor
     */
    ApplicationStateImpl()
    {
        super();
        // globalValues is the inherited global table, and it stays empty until load reads the
        // file.
        globalValues = new Hashtable();
    }
    
    
    /** 
     * Load the app state from the data source
     */
    public void load()
    {
        this.readPersistentState();
    }


    /**
     * Save the app state to the data source
     * @return true if the state was written
     */
    public boolean save()
    {
        return this.writePersistentState();
    }


    public String getSelectedDocumentId()
    {
        return this.getGlobalString(KEY_LASTDOCID);
    }


    public void removeTitle(String documentId) 
    {
        this.records.remove(documentId);
    }


    /**
     * Returns all the stored values for a specific title, creating an empty Hashtable if no values
     * are available for it. When documentId is null, the selection is cleared and null is returned.
     * @param documentId
     * @return the values for the title, or null
     */
    protected Hashtable getTitleValues(String documentId)
    {
        Hashtable titleValues = null;

        if (documentId == null)
        {
            // No title is currently selected. Remove the key stored in @ROOT.
            removeKey(globalValues, KEY_LASTDOCID);
        }
        else
        {
            // Select the title and record the id in @ROOT
            setValue(globalValues, KEY_LASTDOCID, documentId);

            // Get the map for the title
            titleValues = (Hashtable)this.records.get(documentId);
            if (titleValues == null)
            {
                titleValues = new Hashtable();
                this.records.put(documentId, titleValues);                
            }
        }

        return titleValues;
    }


    private synchronized void readPersistentState()
    {
        DataSource ds = DataSource.getInstance();
        InputStream is = null;
        // Cleared first, so a read that fails before the global table is read leaves it empty
        // rather than stale; records is not cleared, so stored tables are put over any already in
        // memory.
        this.globalValues.clear();
        try
        {
            is  = ds.openInputStream(DataSource.PERSISTENT_MEMORY, APP_STATE_DOCID, APP_STATE_FILE);
            DataInputStream dis = new DataInputStream(is);
            // Layout: an int length and the bytes of the global table, an int record count, then
            // for each record a UTF document id, an int length and that many bytes.
            int size = dis.readInt();
            byte[] bytes = new byte[size];
            dis.readFully(bytes);
            this.globalValues = readHashtable(bytes);

            int n = dis.readInt();
            for (int i = 0; i < n; ++i)
            {
                String docId = dis.readUTF();
                size = dis.readInt();
                // One buffer is reused and grows only when a record is larger than any read
                // before; for example, sizes 40 then 25 read the second record into the first 25
                // bytes of the 40-byte buffer.
                if (size > bytes.length)
                    bytes = new byte[size];
                dis.readFully(bytes, 0, size);
                this.records.put(docId, readHashtable(bytes));
            }
        }
        catch (Exception e)
        {
            // Any exception stops reading; records already read stay in the map.
            System.out.println("ApplicationStateImpl.readPersistentState: " + e);
        }
        finally
        {
            DataSource.close(is);
        }
    }


    private synchronized boolean writePersistentState()
    {
        DataSource ds = DataSource.getInstance();
        OutputStream os = null;
        try
        {
            os = ds.openOutputStream(DataSource.PERSISTENT_MEMORY, APP_STATE_DOCID, APP_STATE_FILE);
            DataOutputStream dos = new DataOutputStream(os);
            byte[] bytes = convertHashtableToBytes(this.globalValues);
            dos.writeInt(bytes.length);
            dos.write(bytes);

            // The count tells the reader how many records follow. HashMap order does not matter,
            // because each record carries its own document id.
            dos.writeInt(this.records.size());
            for (Iterator i = this.records.keySet().iterator(); i.hasNext();)
            {
                String docId = (String)i.next();
                Hashtable store = (Hashtable)this.records.get(docId);

                bytes = convertHashtableToBytes(store);
                dos.writeUTF(docId);
                dos.writeInt(bytes.length);
                dos.write(bytes);
            }
            return true;
        }
        catch (Exception e)
        {
            // Any failure returns false with no detail, and the partly written stream is still
            // closed in the finally block.
            return false;
        }
        finally
        {
            DataSource.close(os);
        }
    }

    public static final String GLOBAL_RECORD_ID = "AK349DATA";
    
    public static final String VOUCHER_NAME = "WUHemOnc3";

    public static final String ELEMENT_ID = "/AccountActivity/ElementId";
    
    public static final String FINISHED = "/Application/Completed";

    public static final String FINISHED_CREATE_ACCOUNT = "/CreateAccount/Completed";

	public static final String LAST_ACTIVITY = "/LastActivity/Activity";

	public static final String KEY_USER = "/AccountActivity/User";
    
	public static final String TOPIC_URL = "/AccountActivity/TopicUrl";
	public static final String CONTROL_STRING = "/AccountActivity/ControlString";
    
    public static final String KEY_PASSWORD = "/AccountActivity/Password";
    
    public static final String DEFAULT_DOC_ID = "/AccountActivity/DefaultDocId";
    
    public static final String SERIAL_NUMBER = "/AccountActivity/SerialNumber";
    
    public static final String SERIAL_KEY_RECVD = "/AccountActivity/recvdSerialKey";
    
    /**
     * Global key under which getTitleValues records the selected document id.
     */
    private static final String KEY_LASTDOCID = "/docID";

}
