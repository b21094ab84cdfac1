/*
 * Records a visited content topic as a Reference plus view state: scroll offset, input position,
 * hyperlink id and form input values. serialize writes the title's document id, the reference URL
 * and section, then the view state, with -1 sentinels for a missing offset or input array.
 * deserialize reads the same fields, rebuilds the Reference from the title and URL, and refreshes
 * the display name. isIdentical decides when two entries point at the same topic.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.history;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Reference;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Title;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.TitleManager;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.browser.BrowserPoint;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An entry that represents the selected content topic. Different History
 * implementations will subclass this to get the correct behavior.
 */
public abstract class AbstractTopicHistoryEntry extends HistoryEntry {

    protected Reference ref;
    protected int inputPosition;
    protected BrowserPoint offset;
    protected int hyperlinkId;
    protected String[] inputValues;

    public AbstractTopicHistoryEntry() {
        // This constructor is for use when entries are loaded from disk.
    }

    public AbstractTopicHistoryEntry(Reference ref, int position, BrowserPoint point, int linkId, String[] inputs) {
        this.ref = ref;
        inputPosition = position;
        offset = point;
        hyperlinkId = linkId;
        inputValues = inputs;

        setDisplayName(ref.getDisplayName());
    }

    @Override
    public Title getTitle() {
        return ref.getTitle();
    }

    public void serialize(DataOutputStream dos) throws IOException {
        dos.writeUTF(ref.getTitle().getDocumentId());
        dos.writeUTF(ref.getUrl());
        // Stored so that deserialize can pass it to adjustFor when the rebuilt reference has no
        // anchor.
        dos.writeInt(ref.getSection(-1));

        if (offset == null) {
            dos.writeInt(-1);
            dos.writeInt(-1);
        } else {
            dos.writeInt(offset.x);
            dos.writeInt(offset.y);
        }
        dos.writeInt(inputPosition);
        dos.writeInt(hyperlinkId);
        if (inputValues == null)
            dos.writeInt(-1);
        else {
            int length = inputValues.length;
            dos.writeInt(length);
            for (int i = 0; i < length; i++)
                dos.writeUTF(inputValues[i]);
        }
    }

    public boolean deserialize(DataInputStream dis, int dataVersion) throws IOException {
        String documentId = dis.readUTF();
        String url = dis.readUTF();
        int sectionOrdinal = dis.readInt();

        int x = dis.readInt();
        int y = dis.readInt();
        // Either coordinate at -1 leaves offset null, so a point such as (-1, 40) does not survive
        // a round trip.
        if (x != -1 && y != -1)
            offset = new BrowserPoint(x, y);

        inputPosition = dis.readInt();
        hyperlinkId = dis.readInt();
        int length = dis.readInt();
        // A count of -1 leaves inputValues null; a count of 0 gives an empty array.
        if (length >= 0) {
            inputValues = new String[length];
            for (int i = 0; i < length; i++)
                inputValues[i] = dis.readUTF();
        }

        // The whole record is read before the title check, so the next entry starts after it.
        Title title = TitleManager.getInstance().getTitle(documentId);
        if (title == null)
            return false;

        ref = title.createReference(url, null);
        // Only anchorless references are moved to the saved section.
        if (!ref.hasAnchor())
            ref = ref.adjustFor(sectionOrdinal);

        setDisplayName(ref.getDisplayName());
        return true;
    }

    public boolean isIdentical(HistoryEntry entry) {
        // identical when both refer to the same topic of the same title

        if (entry instanceof AbstractTopicHistoryEntry) {
            AbstractTopicHistoryEntry that = (AbstractTopicHistoryEntry) entry;
            // Titles are compared by identity and topic URLs by equals; offset, input state and
            // hyperlink id are ignored, so two visits to one topic at different scroll points
            // match.
            return this.ref.getTitle() == that.ref.getTitle() && this.ref.getTopicUrl().equals(that.ref.getTopicUrl());
        }
        return false;
    }
}
