/*
 * Keeps a most-recent-first list of visited entries, capped at 32. addEntry moves an entry that
 * isIdentical to an existing one to the front in place of the old object, rather than adding
 * another copy. view takes the entry out of the list before showing it. save and load persist the
 * list under a fixed header and version 1.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.history;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.DataSource;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.AbstractController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class HistoryManager extends BaseManager {

    private static final String DOCID_HISTORY = "HISTDATA";
    private static final String FILENAME_HISTORY = "history.hsd";
    private int maxSize;
    private Vector entries;

    public HistoryManager(AbstractController controller) {
        super(controller);
        maxSize = 32;
        entries = new Vector();
    }

    public void addEntry(HistoryEntry entry) {
        // if items exists later in the stack, move it to the top
        for (int i = entries.size() - 1; i >= 0; i--) {
            HistoryEntry test = (HistoryEntry) entries.elementAt(i);
            // Only the first match from the end is removed, and the list size is unchanged, so no
            // trim is needed.
            if (test.isIdentical(entry)) {
                entries.remove(i);
                entries.insertElementAt(entry, 0);
                return;
            }
        }

        // the item is not in the stack. add it as the first item and trim to
        // maxSize.
        entries.insertElementAt(entry, 0);
        // Inserting at 0 makes at most 33 entries, and index 32 is then the oldest, which is
        // dropped.
        if (entries.size() > maxSize) {
            entries.removeElementAt(maxSize);
        }
    }

    public void removeEntry(HistoryEntry entry) {
        entries.removeElement(entry);
    }

    public void removeAllEntries() {
        entries.removeAllElements();
    }

    public boolean hasEntries() {
        return entries.size() > 0;
    }

    public HistoryEntry[] getEntries() {
        HistoryEntry[] list = new HistoryEntry[entries.size()];
        entries.copyInto(list);
        return list;
    }

    public boolean view(HistoryEntry entry) {
        // The entry stays removed even when view fails or throws.
        removeEntry(entry);

        try {
            if (entry.needsUpdating())
                update(entry);

            return entry.view(controller);
        } catch (Exception e) {
            System.out.println(e);
            return false;
        }

    }

    public synchronized void save() {
        DataSource dataSource = DataSource.getInstance();
        OutputStream os = null;
        try {
            os = dataSource.openOutputStream(DataSource.PERSISTENT_MEMORY, DOCID_HISTORY, FILENAME_HISTORY);
            if (os == null)
                return;

            DataOutputStream dos = new DataOutputStream(os);
            dos.writeUTF(DOCID_HISTORY);
            dos.writeInt(1); // data version

            serializeEntries(dos, entries);

            dos.flush();

        } catch (Exception e) {
            // Unlike the other managers, a failed save here does not unregister the document.
            System.out.println("HistoryManager.save: " + e);
        } finally {
            DataSource.close(os);
        }
    }

    public synchronized void load() {
        DataSource dataSource = DataSource.getInstance();
        InputStream is = null;
        try {
            is = dataSource.openInputStream(DataSource.PERSISTENT_MEMORY, DOCID_HISTORY, FILENAME_HISTORY);
            // A missing stream or a header mismatch returns with the current entries untouched.
            if (is == null) {
                return;
            }
            DataInputStream dis = new DataInputStream(is);

            String documentId = dis.readUTF();
            if (!DOCID_HISTORY.equals(documentId))
                return;

            int version = dis.readInt();
            // Entries are appended as they are read, so an error part way through keeps those read
            // so far.
            entries.clear();
            deserializeEntries(dis, version, entries);

        } catch (Exception e) {
            System.out.println("HistoryManager.load: " + e);

        } finally {
            DataSource.close(is);
        }
    }
}
