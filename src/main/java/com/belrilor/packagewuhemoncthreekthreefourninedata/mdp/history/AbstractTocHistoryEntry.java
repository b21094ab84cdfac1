/*
 * Captures a table-of-contents location as parallel name and position paths from the first crumb
 * down to the chosen entry, plus the owning title. The constructor builds both paths by walking
 * the entry's path and finding each crumb among its parent's children. serialize writes the
 * document id, the child flag and the name/position pairs, and deserialize reads them back in the
 * same order and resolves the title through TitleManager. Subclasses supply view.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.history;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Title;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.TitleManager;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.TocEntry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An entry that contains information for the selected toc path.
 */
public abstract class AbstractTocHistoryEntry extends HistoryEntry {
    /**
     * True only when the constructor replaced the given entry with its child at childIndex, so
     * both paths end one level deeper.
     */
    protected boolean pathIncludesChild;
    protected String[] namePath;
    /**
     * Same length as namePath; element i is crumb i's index among its parent's children, and
     * element 0 is always -1 because the first crumb has no parent list to search.
     */
    protected int[] positionPath;
    protected Title title;

    public AbstractTocHistoryEntry() {
    }

    public AbstractTocHistoryEntry(TocEntry entry, int childIndex) {

        // prefer to save their selected child, if any
        if (entry.hasChildren() && childIndex >= 0) {
            TocEntry[] children = entry.getChildren();
            // An out-of-range childIndex, such as 5 for an entry with 3 children, is ignored and
            // the path ends at the entry itself.
            if (childIndex < children.length) {
                entry = children[childIndex];
                pathIncludesChild = true;
            }
        }

        TocEntry[] path = entry.getPath();

        TocEntry[] children = null;
        namePath = new String[path.length];
        positionPath = new int[path.length];
        for (int i = 0; i < path.length; i++) {
            TocEntry crumb = path[i];
            namePath[i] = crumb.getDisplayName();
            positionPath[i] = getChildOrdinal(children, crumb);
            children = crumb.getChildren();
        }

        title = entry.getToc().getTitle();
    }

    @Override
    public Title getTitle() {
        return title;
    }

    /**
     * Matches by reference identity, not equals, and returns -1 when children is null or the entry
     * is absent.
     */
    private int getChildOrdinal(TocEntry[] children, TocEntry entry) {
        // searches from the end of the list

        int ordinal = -1;

        if (children != null) {
            for (int i = children.length - 1; i >= 0; i--) {
                if (children[i] == entry) {
                    ordinal = i;
                    break;
                }
            }
        }

        return ordinal;
    }

    public void serialize(DataOutputStream dos) throws IOException {
        dos.writeUTF(title.getDocumentId());

        dos.writeBoolean(pathIncludesChild);

        int length = namePath.length;
        dos.writeInt(length);

        for (int i = 0; i < length; i++) {
            dos.writeUTF(namePath[i]);
            dos.writeInt(positionPath[i]);
        }
    }

    public boolean deserialize(DataInputStream dis, int dataVersion) throws IOException {
        String documentId = dis.readUTF();

        pathIncludesChild = dis.readBoolean();

        int length = dis.readInt();
        namePath = new String[length];
        positionPath = new int[length];

        for (int i = 0; i < length; i++) {
            namePath[i] = dis.readUTF();
            positionPath[i] = dis.readInt();
        }

        // The whole record is read before the title check, so the next entry starts after it.
        Title localTitle = TitleManager.getInstance().getTitle(documentId);
        if (localTitle == null)
            return false;
        title = localTitle;
        return true;
    }
}
