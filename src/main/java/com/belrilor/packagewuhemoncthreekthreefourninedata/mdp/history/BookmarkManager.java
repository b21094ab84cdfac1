/*
 * Keeps bookmarks in an array sorted by the comparator this class implements, with size counting
 * the live slots at the front and every later slot null. The array grows and shrinks in steps of
 * ten. addEntry appends and re-sorts, removal shifts later entries down, and view refreshes an
 * entry if needed before showing it. save writes a header, version 1 and the entries; load
 * rebuilds the array from that file and sorts it.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.history;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.DataSource;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.impl.ArraysImpl;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.impl.ComparatorImpl;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.AbstractController;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.WeightedStringComparator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class BookmarkManager extends BaseManager implements ComparatorImpl {

    private static final String DOCID_BOOKMARKS = "BMRKDATA";
    private static final String FILENAME_BOOKMARKS = "bookmark.bmd";
    /**
     * Slots from 0 up to size hold entries and the rest are null; the length stays a multiple of
     * 10.
     */
    private HistoryEntry[] entries;
    private int size;

    public BookmarkManager(AbstractController controller) {
        super(controller);
        entries = new HistoryEntry[10];
    }

    public void addEntry(HistoryEntry entry) {
        ensureSize(size + 1);
        entries[size++] = entry;
        // The whole array is sorted, but compare puts nulls last, so the live entries stay in the
        // front slots.
        ArraysImpl.sort(entries, this);
    }

    public void removeEntry(HistoryEntry entry) {
        // removes only the last matching occurrence
        for (int index = entries.length - 1; index >= 0; index--) {
            if (entry.equals(entries[index])) {
                removeEntry(index);
                break;
            }
        }
    }

    public void removeEntry(int ordinal) {
        if (ordinal >= 0 && ordinal < size) {
            // shift the array
            size--;
            // For size 5 and ordinal 1, size becomes 4, slots 2 to 4 move to 1 to 3, and slot 4 is
            // cleared.
            System.arraycopy(entries, ordinal + 1, entries, ordinal, size - ordinal);
            entries[size] = null;
        }
        // Runs even when ordinal is out of range and nothing was removed.
        contract();
    }

    public void removeAllEntries() {
        size = 0;

        // null out the entry array to help the gc
        if (contract() == false) {
            for (int i = entries.length - 1; i >= 0; i--)
                entries[i] = null;
        }
    }

    public HistoryEntry[] getEntries() {
        HistoryEntry[] list = new HistoryEntry[size];
        System.arraycopy(entries, 0, list, 0, size);
        return list;
    }

    public boolean view(HistoryEntry entry) {
        boolean view = false;
        try {
            if (entry.needsUpdating())
                update(entry);

            // Failures return false and the bookmark is kept, unlike the history list, which
            // removes the entry before viewing it.
            view = entry.view(controller);
        } catch (Exception e) {
        }
        return view;
    }

    public int compare(Object o1, Object o2) {
        return (o1 == null) ? 1 : (o2 == null) ? -1 : WeightedStringComparator.getInstance().compare(o1, o2);
    }

    private void ensureSize(int total) {
        if (total > entries.length) {
            // increase the array size up to the next 10 boundary
            HistoryEntry[] list = new HistoryEntry[total + (10 - (total % 10))];
            System.arraycopy(entries, 0, list, 0, size);
            entries = list;
        }
    }

    private boolean contract() {
        // Shrinks only when more than ten slots are spare: length 30 with size 12 becomes 20,
        // while size 20 keeps 30.
        if (size < entries.length - 10) {
            // decrease the array size to the next 10 boundary.
            HistoryEntry[] list = new HistoryEntry[size + (10 - (size % 10))];
            System.arraycopy(entries, 0, list, 0, size);
            entries = list;
            return true;
        }
        return false;
    }

    public synchronized void save() {
        DataSource dataSource = DataSource.getInstance();
        OutputStream os = null;
        try {
            os = dataSource.openOutputStream(DataSource.PERSISTENT_MEMORY, DOCID_BOOKMARKS, FILENAME_BOOKMARKS);
            DataOutputStream dos = new DataOutputStream(os);

            dos.writeUTF(DOCID_BOOKMARKS);
            dos.writeInt(1);    // data version

            serializeEntries(dos, entries, 0, size);

            dos.flush();

        } catch (Exception e) {
            System.out.println(e);
            DataSource.close(os);
            dataSource.unregister(DOCID_BOOKMARKS);

        } finally {
            DataSource.close(os);
        }
    }

    public synchronized void load() {
        DataSource dataSource = DataSource.getInstance();
        InputStream is = null;
        try {
            is = dataSource.openInputStream(DataSource.PERSISTENT_MEMORY, DOCID_BOOKMARKS, FILENAME_BOOKMARKS);

            DataInputStream dis = new DataInputStream(is);

            String documentId = dis.readUTF();
            if (!DOCID_BOOKMARKS.equals(documentId))
                return;

            int version = dis.readInt();
            // The count written by serializeEntries is read here because the array form of
            // deserializeEntries takes it as an argument.
            int length = dis.readInt();
            // All entries go first, so no old entry is copied into a new array or left in a slot
            // past the loaded ones.
            removeAllEntries();
            ensureSize(length);

            // Entries whose titles no longer exist are dropped, so size can end up smaller than
            // length.
            size = deserializeEntries(dis, version, entries, 0, length);

            ArraysImpl.sort(entries, this);

        } catch (Exception e) {
            System.out.println(e);
            // Entries read before the error lie past size; they go too.
            for (int i = size; i < entries.length; i++)
                entries[i] = null;

        } finally {
            DataSource.close(is);
        }
    }
}
