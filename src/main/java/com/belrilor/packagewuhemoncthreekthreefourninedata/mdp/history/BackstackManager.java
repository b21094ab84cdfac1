/*
 * Keeps a bounded LIFO of visited entries, capped at 32, that goBack pops until one entry views
 * successfully. A mark records the stack size so trimToMark can later discard everything pushed
 * since then, and addEntry keeps the mark aligned when the oldest entry is evicted. save writes a
 * header, version 1, the mark and the entries; load reads them back and replaces the current
 * entries.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.history;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.DataSource;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.AbstractController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Stack;

/**
 * The backstack is a LIFO list of entries that record the previous steps of
 * the user to get to this location.
 */
public class BackstackManager extends BaseManager {

    private static final String DOCID_BACKSTACK = "BACKDATA";
    private static final String FILENAME_BACKSTACK = "backstack.bsd";
    private Stack entries;
    private int maxSize;
    private boolean goingBack;
    private int mark;

    public BackstackManager(AbstractController controller) {
        super(controller);
        mark = -1;
        maxSize = 32;
        entries = new Stack();
    }

    public void addEntry(HistoryEntry entry) {
        if (entries.size() >= maxSize) {
            entries.removeElementAt(0);
            // Eviction removes the bottom element, so a mark of 5 becomes 4 and still counts the
            // same surviving entries; a mark of 0 or -1 is left as it is.
            if (mark > 0) {
                mark--;
            }
        }

        entries.push(entry);
    }

    public void removeEntry(HistoryEntry entry) {
        entries.removeElement(entry);
    }

    public HistoryEntry getMostRecentEntry() {
        return (entries.size() > 0)
            ? (HistoryEntry) entries.peek()
            : null;
    }

    public boolean isGoingBack() {
        return goingBack;
    }

    public boolean goBack() {
        try {
            // isGoingBack reports true only while this loop runs, including during each entry's
            // view call; the finally block clears it even if an error escapes.
            goingBack = true;
            boolean success = false;

            // Pop entries until one can be viewed; entries that fail are
            // discarded.
            while (success == false && canGoBack()) {
                HistoryEntry entry = (HistoryEntry) entries.pop();
                try {
                    if (entry.needsUpdating()) {
                        update(entry);
                    }

                    // An entry that throws or returns false has already been popped, so it is lost
                    // and the loop tries the next older one; the result is false once the stack is
                    // empty.
                    success = entry.view(controller);
                } catch (Exception e) {
                }
            }
            return success;
        } finally {
            goingBack = false;
        }
    }

    public void removeAllEntries() {
        entries.removeAllElements();
        mark = -1;
    }

    public boolean canGoBack() {
        return (entries.size() > 0);
    }

    public void mark() {
        // Records the current size; -1 means no mark is set.
        mark = entries.size();
    }

    public void trimToMark() {
        // discard any entries added since the mark

        if (mark >= 0) {
            while (entries.size() > mark)
                entries.pop();
        }

        // The mark is used once; it is cleared whether or not it was set.
        mark = -1;
    }

    public void save() {
        DataSource dataSource = DataSource.getInstance();
        OutputStream os = null;
        try {
            os = dataSource.openOutputStream(DataSource.PERSISTENT_MEMORY, DOCID_BACKSTACK, FILENAME_BACKSTACK);
            DataOutputStream dos = new DataOutputStream(os);

            dos.writeUTF(DOCID_BACKSTACK);
            dos.writeInt(1); // data version
            dos.writeInt(mark);

            // Stack extends Vector, so entries go out bottom first and load appends them in the
            // same order, keeping the top on top.
            serializeEntries(dos, entries);

            dos.flush();

        } catch (Exception e) {
            System.out.println(e);
            DataSource.close(os);
            dataSource.unregister(DOCID_BACKSTACK);

        } finally {
            DataSource.close(os);
        }
    }

    public void load() {
        DataSource dataSource = DataSource.getInstance();
        InputStream is = null;
        try {
            is = dataSource.openInputStream(DataSource.PERSISTENT_MEMORY, DOCID_BACKSTACK, FILENAME_BACKSTACK);

            DataInputStream dis = new DataInputStream(is);

            String documentId = dis.readUTF();
            // A header mismatch returns with the current entries and mark untouched.
            if (!DOCID_BACKSTACK.equals(documentId))
                return;

            int version = dis.readInt();
            mark = dis.readInt();

            entries.removeAllElements();
            deserializeEntries(dis, version, entries);

        } catch (Exception e) {
            System.out.println(e);
            mark = -1;

        } finally {
            DataSource.close(is);
        }
    }
}
