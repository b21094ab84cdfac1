/*
 * Persists CME units and per-title CME info in two files under the CMEUNITS area of DataSource
 * persistent memory. Each file starts with a four-byte signature, an int version that must be 0
 * and an int record count, followed by the records. Units are loaded lazily by init and written
 * back by commit, while loadTitleInfo and storeTitleInfo read and write title info on demand. Read
 * failures fall back to empty arrays instead of throwing.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.act;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.CMEManager;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.CMETitleInfo;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.CMEUnit;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.DataSource;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Title;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Topic;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Version;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class ActCMEManager extends CMEManager {
    /**
     * Units go to CME_GDB with signature KCME, and title info goes to CME_LST with signature KCTI.
     */
    final static String CME_GDB = "cmeUnits.dat";
    final static String CME_LST = "cmeTitles.lst";

    ActCMEManager() {
        super();
    }

    /**
     * Units are stored only when INIT_UNITS is set in initFlags, the same type init() loads them
     * for; otherwise commit returns true without writing.
     */
    public boolean commit() {
        return (initFlags & INIT_UNITS) == INIT_UNITS ? storeUnits()
                : true;
    }

    /**
     * Only INIT_UNITS is handled; any other type throws.
     */
    protected void init(int type) {
        switch (type) {
            case INIT_UNITS:
                loadUnits();
                return;
            default:
                throw new RuntimeException(getClass()
                        + ": Unexpected lazy initialization: " + type);
        }
    }

    protected CMEUnit createCmeUnit(final Topic controlTopic) {
        // The control topic must be an ActTopic. Any other Topic fails the cast with
        // ClassCastException.
        return new ActCMEUnit((ActTopic) controlTopic);
    }

    private void loadUnits() {
        InputStream is = null;

        try {
            is = DataSource.getInstance().openInputStream(
                    DataSource.PERSISTENT_MEMORY, "CMEUNITS", CME_GDB);
            readUnits(new DataInputStream(is));
        } catch (Exception e) {
            // A missing, unreadable or malformed database leaves the manager with an empty unit
            // array, so loading always ends with a unit array set.
            System.out.println(e);
            setCMEUnits(new CMEUnit[0]);
        } finally {
            DataSource.close(is);
        }
    }

    private boolean storeUnits() {
        OutputStream os = null;
        try {
            os = DataSource.getInstance().openOutputStream(
                    DataSource.PERSISTENT_MEMORY, "CMEUNITS", CME_GDB);
            writeUnits(new DataOutputStream(os));
            // Success means writeUnits returned, which includes the case where there were no units
            // and nothing was written.
            return true;
        } catch (Exception e) {
            System.out.println(e);
            return false;
        } finally {
            DataSource.close(os);
        }
    }

    private void readUnits(DataInputStream dis) throws IOException {
        byte[] signature = new byte[4];
        // An empty or short stream leaves the signature unmatched, which throws and sends
        // loadUnits to its empty fallback.
        dis.read(signature);
        if (!"KCME".equals(new String(signature))) {
            throw new IOException("Wrong signature for CME database: "
                    + new String(signature));
        }
        int version = dis.readInt();
        if (version != 0) {
            throw new IOException("Wrong version for CME database: " + version);
        }

        // A negative count makes the array allocation throw, which loadUnits also treats as a
        // failed load.
        int n = dis.readInt();
        CMEUnit[] units = new CMEUnit[n];
        for (int i = 0; i < n; i++) {
            units[i] = new ActCMEUnit(dis);
        }
        setCMEUnits(units);
    }

    private void writeUnits(DataOutputStream dos) throws IOException {
        CMEUnit[] units = getCMEUnits();
        // With no units the stream gets no header at all. Reading it back fails the signature
        // check and yields an empty array, which is the same result.
        if (units == null || units.length == 0) {
            return;
        }
        int n = units.length;
        dos.write('K');
        dos.write('C');
        dos.write('M');
        dos.write('E');
        // Version
        dos.writeInt(0);
        dos.writeInt(n);
        for (int i = 0; i < n; i++) {
            // Every stored unit must be an ActCMEUnit, as created by createCmeUnit or readUnits.
            ActCMEUnit unit = (ActCMEUnit) units[i];
            unit.write(dos);
        }
    }

    protected CMETitleInfo[] loadTitleInfo() {
        InputStream is = null;

        try {
            is = DataSource.getInstance().openInputStream(
                    DataSource.PERSISTENT_MEMORY, "CMEUNITS", CME_LST);
            // Any failure, including a bad signature or version, falls through to the empty array
            // below.
            return readTitleInfo(new DataInputStream(is));
        } catch (Exception e) {
            System.out.println(e);
        } finally {
            DataSource.close(is);
        }
        return new CMETitleInfo[0];
    }

    protected void storeTitleInfo(Title[] titles) {
        OutputStream os = null;

        try {
            os = DataSource.getInstance().openOutputStream(
                    DataSource.PERSISTENT_MEMORY, "CMEUNITS", CME_LST);
            // Errors are printed and not rethrown, so the method returns normally either way.
            writeTitleInfo(new DataOutputStream(os), titles);
        } catch (Exception e) {
            System.out.println(e);
        } finally {
            DataSource.close(os);
        }
    }

    private CMETitleInfo[] readTitleInfo(DataInputStream dis) throws IOException {
        byte[] signature = new byte[4];
        dis.read(signature);
        if (!"KCTI".equals(new String(signature))) {
            throw new IOException("Wrong signature for CME title info database: "
                    + new String(signature));
        }
        int version = dis.readInt();
        if (version != 0) {
            throw new IOException(
                    "Wrong version for CME title info database: " + version);
        }
        int n = dis.readInt();
        CMETitleInfo[] titleInfo = new CMETitleInfo[n];
        for (int i = 0; i < n; i++) {
            String documentId = dis.readUTF();
            String versionString = dis.readUTF();
            long ts = dis.readLong();
            // The stored version string is parsed back into a Version, and the long becomes a Date
            // in epoch milliseconds.
            titleInfo[i] = new CMETitleInfo(documentId, new Version(versionString),
                    new Date(ts));
        }
        return titleInfo;
    }

    private void writeTitleInfo(DataOutputStream dos, Title[] titles)
            throws IOException {
        int n = titles.length;
        dos.write('K');
        dos.write('C');
        dos.write('T');
        dos.write('I');
        // Version
        dos.writeInt(0);
        dos.writeInt(n);
        for (int i = 0; i < n; i++) {
            Title title = titles[i];
            // Passing the title's version through Version stores the form Version.toString
            // produces, which readTitleInfo parses back.
            Version version = new Version(title.getVersion());
            dos.writeUTF(title.getDocumentId());
            dos.writeUTF(version.toString());
            dos.writeLong(title.getReleaseTime().getTime());
        }
    }

}
