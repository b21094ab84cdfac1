package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.CMEManager;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Title;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.TitleManager;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.security.UnlockCode;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.ApplicationState;

import java.util.Timer;

/**
 * Generic screen controller. Settings are global values of the application state; the title,
 * CME and unlock code calls go through the title and DRM managers of the implementation.
 */
public abstract class AbstractController {
    /** host[:port] of the web server that answers the server checks */
    public static final String KEY_WEBSERVER = "/Controller/WebServer";
    /** host[:port] of the stat server */
    public static final String KEY_STAT_SERVER = "/Controller/StatServer";
    /** document ids the user hid from the download lists */
    public static final String KEY_HIDDEN = "/Controller/Hidden";
    /** product variables are stored as PREFIX_PRODVARS + "/" + creator id + "/" + name */
    public static final String PREFIX_PRODVARS = "/ProductVars";

    /** shared timer of the periodic updates */
    protected Timer timer = new Timer(true);

    public abstract ApplicationState getApplicationState();

    public abstract TitleManager getTitleManager();

    public abstract AbstractDrmManager getDrmManager();

    public Timer getTimer() {
        return timer;
    }

    /**
     * Returns the global string stored under key, or def when there is none.
     */
    public String getGlobalValue(String key, String def) {
        String value = getApplicationState().getGlobalString(key);
        return (value == null) ? def : value;
    }

    public void setGlobalValue(String key, String value) {
        getApplicationState().setGlobalString(key, value);
    }

    public String getProductVar(String creatorId, String name, String def) {
        return getGlobalValue(PREFIX_PRODVARS + "/" + creatorId + "/" + name, def);
    }

    public CMEManager getCmeManager() {
        return getTitleManager().getCmeManager();
    }

    public Title getTitle(String documentId) {
        return getTitleManager().getTitle(documentId);
    }

    public Title[] getTitles() {
        return getTitleManager().getTitles();
    }

    public UnlockCode getUnlockCode(String documentId) {
        return getDrmManager().getUnlockCode(documentId);
    }

    public void addUnlockCode(UnlockCode unlockCode) {
        getDrmManager().addUnlockCode(unlockCode);
    }

    /**
     * Adds the document id to the hidden list that the download lists leave out.
     */
    public void hideResourceInDownload(String documentId) {
        ApplicationState state = getApplicationState();
        String[] hidden = state.getGlobalStringArray(KEY_HIDDEN);
        for (int i = 0; i < hidden.length; i++) {
            if (hidden[i].equals(documentId)) {
                return;
            }
        }
        String[] newHidden = new String[hidden.length + 1];
        System.arraycopy(hidden, 0, newHidden, 0, hidden.length);
        newHidden[hidden.length] = documentId;
        state.setGlobalStringArray(KEY_HIDDEN, newHidden);
        state.save();
    }
}
