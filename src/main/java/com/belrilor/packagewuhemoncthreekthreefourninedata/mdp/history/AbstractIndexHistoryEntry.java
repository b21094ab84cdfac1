package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.history;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Index;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Title;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.TitleManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An entry that represents the selected index.
 */
public abstract class AbstractIndexHistoryEntry extends HistoryEntry {

    protected Title title;
    protected String indexName;
    protected int indexPosition;
    protected int ordinal;

    /**
     * BaseManager.instantiateEntry creates entries by class name, so subclasses need an accessible
     * no-argument constructor.
     */
    public AbstractIndexHistoryEntry() {
    }

    /**
     * Captures the index both by display name and by its position in the title, so it can still be
     * found after one of the two changes.
     */
    public AbstractIndexHistoryEntry(Index index, int selectedOrdinal) {
        title = index.getTitle();
        indexName = index.getDisplayName();
        indexPosition = title.getIndexPosition(index);
        ordinal = selectedOrdinal;
    }

    @Override
    public Title getTitle() {
        return title;
    }

    /**
     * Tries the name, then the saved position, then the title's first index. Returns null only if
     * all three lookups fail.
     */
    public Index getIndex() {
        // Look up the index by name first.
        Index index = title.getIndex(indexName);

        // Fall back to the stored position.
        if (index == null) {
            index = title.getIndex(indexPosition);
        }

        // Fall back to the first index of the title.
        if (index == null) {
            index = title.getIndex(0);
        }

        return index;
    }

    /**
     * The field order must match deserialize: document id, index name, position, ordinal.
     */
    public void serialize(DataOutputStream dos) throws IOException {
        dos.writeUTF(title.getDocumentId());

        dos.writeUTF(indexName);
        dos.writeInt(indexPosition);
        dos.writeInt(ordinal);
    }

    public boolean deserialize(DataInputStream dis, int dataVersion) throws IOException {
        String documentId = dis.readUTF();
        indexName = dis.readUTF();
        indexPosition = dis.readInt();
        ordinal = dis.readInt();

        // The whole record is read before the title check, so the next entry starts after it.
        title = TitleManager.getInstance().getTitle(documentId);
        if (title == null) {
            return false;
        }
        return true;
    }
}
