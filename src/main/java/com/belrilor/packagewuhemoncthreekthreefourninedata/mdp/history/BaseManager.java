/*
 * Shared base for the history, backstack and bookmark managers: it holds the controller used to
 * view entries, a hook to refresh stale entries, and the on-disk record format. Each list is a
 * count followed, for each entry, by the entry's class name and its own serialized fields. Loading
 * creates each entry reflectively from that name through its no-argument constructor, then lets
 * the entry read its fields. A class name that no longer resolves makes loading throw.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.history;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.AbstractController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public abstract class BaseManager {
    protected AbstractController controller;

    protected BaseManager(AbstractController controller) {
        this.controller = controller;
    }

    /**
     * Managers call this when an entry reports needsUpdating, before they view it.
     */
    protected void update(HistoryEntry entry) {
        entry.update();
    }

    public abstract void addEntry(HistoryEntry entry);

    public abstract void removeEntry(HistoryEntry entry);

    public abstract void removeAllEntries();

    public abstract void save();

    public abstract void load();

    protected void serializeEntries(DataOutputStream dos, Vector entries) throws IOException {
        int length = entries.size();
        dos.writeInt(length);

        for (int i = 0; i < length; i++) {
            HistoryEntry entry = (HistoryEntry) entries.elementAt(i);
            // The class name lets instantiateEntry recreate the right subclass, so it must stay
            // loadable for saved files to be read.
            dos.writeUTF(entry.getClass().getName());
            entry.serialize(dos);
        }
        dos.flush();
    }

    /**
     * Appends to the given vector without clearing it, so callers clear it first. Entries whose
     * deserialize returns false (their title is gone) are dropped.
     */
    protected void deserializeEntries(DataInputStream dis, int dataVersion, Vector entries) throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException {
        int length = dis.readInt();
        for (int i = 0; i < length; i++) {
            String className = dis.readUTF();
            HistoryEntry entry = instantiateEntry(className);
            if (entry.deserialize(dis, dataVersion))
                entries.addElement(entry);
        }
    }

    protected void serializeEntries(DataOutputStream dos, HistoryEntry[] entries, int start, int length) throws IOException {
        // The count is written here, but the array form of deserializeEntries does not read it, so
        // callers read it themselves.
        dos.writeInt(length);

        for (int i = start; i < length; i++) {
            HistoryEntry entry = entries[i];
            dos.writeUTF(entry.getClass().getName());
            entry.serialize(dos);
        }
        dos.flush();
    }

    /**
     * Fills the slots from start on with the entries whose deserialize returns true, and returns
     * how many those are.
     */
    protected int deserializeEntries(DataInputStream dis, int dataVersion, HistoryEntry[] entries, int start, int length) throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException {
        int kept = start;
        for (int i = start; i < length; i++) {
            String className = dis.readUTF();
            HistoryEntry entry = instantiateEntry(className);
            // A dropped entry has still consumed its record, so the next class name is read at the
            // right place; for example, with length 3 and start 0 and the second entry failing,
            // slots 0 and 1 are filled and 2 is returned.
            if (entry.deserialize(dis, dataVersion))
                entries[kept++] = entry;
        }
        return kept - start;
    }

    protected HistoryEntry instantiateEntry(String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        Class entryClass = Class.forName(className);
        return (HistoryEntry) entryClass.newInstance();
    }
}
