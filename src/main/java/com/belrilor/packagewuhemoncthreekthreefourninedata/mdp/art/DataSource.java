/*
 * Defines the platform storage layer that the rest of the code reaches through one static
 * instance. A selection bitmask of memory types decides which memories are used, and changing it
 * reloads the instance and notifies TitleManager. Subclasses supply the device details, title
 * listing, serial number handling and streams, which are opened by memory type, document id and
 * name. TitleMemory and MemoryStore hold a memory type (and, for TitleMemory, a document id) and
 * forward their stream calls to whatever instance getInstance returns at the time of the call.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.security.SerialNumber;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class DataSource {

    public static final String TITLE_DIR = "home/user/belrilor";
    public static final String SN_DIR = "belrilor/serialnumbers";

    /**
     * Memory types are single bits that combine into masks; ANY_MEMORY is 1 | 2 | 4 = 7 and
     * MEMORY_NONE is 0.
     */
    public static final int INTERNAL_CARD = 0x4;
    public static final int MEMORY_CARD = 0x1;
    public static final int PERSISTENT_MEMORY = 0x2;
    public static final int ANY_MEMORY = MEMORY_CARD | PERSISTENT_MEMORY | INTERNAL_CARD;
    public static final int MEMORY_NONE = 0x0;

    public static final long APP_KEY = -8569673665479547084l;

    /**
     * Stays null until assigned; getInstance then returns null, and the static helpers check for
     * null before using it.
     */
    protected static DataSource dataSource = null;
    /**
     * Starts with all three memory types selected.
     */
    protected static int memorySelection = ANY_MEMORY;

    /**
     * Does nothing if the value is unchanged. Without an instance it only stores the value. With
     * an instance it reloads first and then notifies TitleManager, so listeners see the data for
     * the new selection.
     */
    public static final void setMemorySelection(int selection) {
        if (memorySelection != selection) {
            memorySelection = selection;
            if (dataSource != null) {
                reinitialize();
                TitleManager.getInstance(false).titleListChanged();
            }
        }
    }

    public static final int getMemorySelection() {
        return memorySelection;
    }

    /**
     * True only if every bit of the argument is selected; the parameter hides the static field,
     * hence the class-qualified name. For example, a selection of 3 and an argument of 5 give 3 &
     * 5 = 1, which is not 5, so the result is false. MEMORY_NONE (0) always gives true.
     */
    public static final boolean isMemoryIncluded(int memorySelection) {
        return (DataSource.memorySelection & memorySelection) == memorySelection;
    }

    //  Platform methods
    public static final DataSource getInstance() {
        return dataSource;
    }

    public static final void reinitialize() {
        if (dataSource != null) {
            dataSource.reload();
        }
    }

    /**
     * Accepts null and swallows any exception from close, so it can be called from cleanup code
     * without its own try block; the OutputStream overload below behaves the same way.
     */
    public static void close(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (Exception e) {
            }
        }
    }

    public static void close(OutputStream os) {
        if (os != null) {
            try {
                os.close();
            } catch (Exception e) {
            }
        }
    }

    public abstract boolean isMemoryCardInstalled();

    public abstract String getOsId();

    public abstract String getUUId();

    public abstract String getDefaultEncoding();

    public abstract String getDeviceName();

    public abstract String getDeviceId();

    public abstract Version getReaderVersion();

    public abstract void register(String title, String key);

    public abstract void unregister(String title);

    protected abstract void reload();

    /**
     * Both hooks forward to TitleManager so that subclasses can report title changes and releases
     * without holding a manager reference.
     */
    protected void titleListChanged() {
        TitleManager.getInstance(false).titleListChanged();
    }

    protected void releaseTitle(Title title) {
        TitleManager.getInstance().releaseTitle(title);
    }

    protected abstract Title[] listTitles();

    public abstract long checkAvailableMemory(int memoryType, String[] documentIds);

    public abstract MemoryStore[] listMemoryStores();

    public abstract InputStream openInputStream(int memoryType, String documentId, String name) throws IOException;

    public abstract OutputStream openOutputStream(int memoryType, String documentId, String name) throws IOException;

    public abstract OutputStream openOutputStreamAndAppend(int memoryType, String documentId, String name) throws IOException;

    public abstract InputStream openInputStream(String documentId, String name) throws IOException;

    public abstract OutputStream openOutputStream(String documentId, String name) throws IOException;

    public abstract SerialNumber[] listSerialNumbers();

    public abstract boolean deleteSerialNumber(SerialNumber serialNumber);

    public abstract String getUrlFor(String documentId, String name) throws IOException;

    public abstract int getTitleSize(int memoryType, String documentId);

    public abstract OutputStream openOutputStreamAndAppend(String documentId, String name) throws IOException;

    /**
     * Binds one memory type and one document id, so callers pass only a file name.
     */
    public static class TitleMemory {

        protected int memoryType;
        protected String docId;

        public TitleMemory(int memoryType, String docId) {
            this.memoryType = memoryType;
            this.docId = docId;
        }

        public String getDocumentId() {
            return docId;
        }

        public InputStream openInputStream(String name) throws IOException {
            // The instance is looked up on each call rather than stored, so a newly assigned data
            // source is picked up.
            DataSource ds = getInstance();
            return ds.openInputStream(memoryType, docId, name);
        }

        public OutputStream openOutputStream(String name) throws IOException {
            DataSource ds = getInstance();
            return ds.openOutputStream(memoryType, docId, name);
        }

        public OutputStream openOutputStreamAndAppend(String name) throws IOException {
            DataSource ds = getInstance();
            return ds.openOutputStreamAndAppend(memoryType, docId, name);
        }

        public int getTitleSize() {
            DataSource ds = getInstance();
            return ds.getTitleSize(memoryType, docId);
        }
    }

    /**
     * memoryType is not set in this class and must be assigned by a subclass before the stream
     * methods are used. The stream methods forward that type together with the caller's document
     * id.
     */
    public static abstract class MemoryStore {

        protected int memoryType;

        public abstract long checkAvailableMemory(int memoryType, String[] documentIds);

        public int getMemoryType() {
            return memoryType;
        }

        protected abstract TitleMemory createTitleMemory(String docId);

        protected abstract boolean deleteTitleMemory(String docId);

        protected abstract Title[] listTitles();

        public InputStream openInputStream(String documentId, String name) throws IOException {
            DataSource ds = getInstance();
            return ds.openInputStream(memoryType, documentId, name);
        }

        public OutputStream openOutputStream(String documentId, String name) throws IOException {
            DataSource ds = getInstance();
            return ds.openOutputStream(memoryType, documentId, name);
        }

        public OutputStream openOutputStreamAndAppend(String documentId, String name) throws IOException {
            DataSource ds = getInstance();
            return ds.openOutputStreamAndAppend(memoryType, documentId, name);
        }
    }
}
