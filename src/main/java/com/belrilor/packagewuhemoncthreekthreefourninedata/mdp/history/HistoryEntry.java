package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.history;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Title;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.AbstractController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The base class for history/backstack/bookmark entries. Contains the
 * information necessary to repopulate the controller screen with the data of
 * interest to the user.
 */
public abstract class HistoryEntry {
    protected String displayName;

    public HistoryEntry() {
    }

    public void setDisplayName(String name) {
        displayName = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public abstract void serialize(DataOutputStream dos) throws IOException;

    public abstract boolean deserialize(DataInputStream dis, int dataVersion) throws IOException;

    /**
     * Returns false when the entry could not be shown. BackstackManager then discards it and tries
     * the next one.
     */
    public abstract boolean view(AbstractController controller);

    public Title getTitle() {
        return null;
    }

    /**
     * Managers call update() before view() only when this returns true.
     */
    public boolean needsUpdating() {
        return false;
    }

    public void update() {
    }

    /**
     * Returning false means HistoryManager never merges this entry with an earlier one.
     */
    public boolean isIdentical(HistoryEntry entry) {
        return false;
    }
}
