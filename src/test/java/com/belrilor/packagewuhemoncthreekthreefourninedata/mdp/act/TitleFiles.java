/*
 * Builds the byte files of a tiny test title in memory and writes them to disk, so the title
 * readers can be tested without real content. Each builder lays out a fixed header, then a table
 * of fixed-size records holding offsets, then the strings or data those offsets point at. The
 * offsets are computed from the header and table sizes, so changing any field's size means
 * changing them too. Out wraps a byte buffer; its inherited writes are big-endian, while le and
 * leShort add little-endian, used only by install.cfg and the .tag abbreviations. setFlags patches
 * one topic record in place after write.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.act;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes one small unencrypted title in the layout the readers define: install.cfg, base.act,
 * .ttl, .tag, .toc, .idx, the index .i00, the hidden index .i01 and the .atr attributes.
 * Topics: 0 "d/1aspirin.htm" and 1 "d/1ibuprofen.htm" (empty) are section 1 of 2 "d/aspirin.htm"
 * (see also 3) and 3 "d/ibuprofen.htm"; topic 2 carries the attributes of a CME control topic
 * whose unit id is the document id.
 */
public final class TitleFiles {
    /**
     * The position in these arrays is the topic ordinal used throughout the files and the tests.
     */
    public static final String[] URLS = {"d/1aspirin.htm", "d/1ibuprofen.htm", "d/aspirin.htm", "d/ibuprofen.htm"};
    static final String[] NAMES = {"Aspirin dosage", "Ibuprofen dosage", "Aspirin", "Ibuprofen"};
    /**
     * Topic 1's html is empty, matching the empty flag base.act sets for it.
     */
    public static final String[] HTML = {"<p>Take one tablet.</p>", "", "<p>Aspirin relieves pain.</p>", "<p>Ibuprofen eases swelling.</p>"};

    /** Writes the title with document id docId into the folder omnio; the files named in skip are left out. */
    public static void write(File omnio, String docId, String name, String... skip) throws IOException {
        File dir = new File(omnio, docId);
        // An existing folder is fine: put overwrites each file it writes.
        dir.mkdirs();
        put(dir, "install.cfg", config(docId, name), skip);
        put(dir, "base.act", act(docId, name), skip);
        put(dir, "base.ttl", ttl(), skip);
        put(dir, "base.tag", tag(), skip);
        put(dir, "base.toc", toc(name), skip);
        put(dir, "base.idx", new byte[] {1, 0, 0, 0}, skip);
        // Index references: Aspirin to topic 2, Ibuprofen to 3, Pain to both.
        put(dir, "base.i00", index("K2IX", "Drugs", new byte[0], new String[] {"Aspirin", "Ibuprofen", "Pain"},
                new int[][] {{2}, {3}, {2, 3}}), skip);
        String[] attributes = {"Provider=Acme CME", "Specialties=Cardiology~Family", "TopicType=Control",
            "UnitID=" + docId, "UnitTitle=Aspirin basics", "UnitType=Article", "isTopicTracking=true"};
        // Each attribute becomes an entry with no references (a null row); the cookies in base.atr
        // point at these entries by position.
        put(dir, "base.i01", index("K2IX", "__hidden__", new byte[0], attributes, new int[attributes.length][]), skip);
        // The cookie block goes in as the index body, and its single entry ties TopicType=Control
        // to topic 2.
        put(dir, "base.atr", index("K2CK", "attributes", cookies(attributes.length), new String[] {"TopicType=Control"},
                new int[][] {{2}}), skip);
    }

    /** Sets the flags of a topic record in the written base.act. */
    static void setFlags(File omnio, String docId, int ordinal, int flags) throws IOException {
        try (RandomAccessFile act = new RandomAccessFile(new File(new File(omnio, docId), "base.act"), "rw")) {
            // The header is 80 bytes and each topic record 20, with the flags short 6 bytes in,
            // after the name offset and length; ordinal 3 gives byte 146.
            act.seek(80 + 20 * ordinal + 6);
            act.writeShort(flags);
        }
    }

    private static void put(File dir, String file, byte[] bytes, String[] skip) throws IOException {
        // A skipped file is not written, and a copy left by an earlier write stays.
        if (!Arrays.asList(skip).contains(file)) {
            try (FileOutputStream os = new FileOutputStream(new File(dir, file))) {
                os.write(bytes);
            }
        }
    }

    private static byte[] config(String docId, String name) throws IOException {
        Out o = new Out();
        // All fields are little-endian: 2, the first four id characters, 0, the rest of the id
        // padded to four, kdrg, 0, three length-prefixed strings (base, empty, the display name)
        // and a closing 0. The id needs at least four characters, or substring throws.
        o.le(2);
        o.fixed(docId.substring(0, 4), 4);
        o.le(0);
        o.fixed(docId.substring(4), 4);
        o.fixed("kdrg", 4);
        o.le(0);
        for (String s : new String[] {"base", "", name}) {
            o.le(s.length());
            o.fixed(s, s.length());
        }
        o.le(0);
        return o.toByteArray();
    }

    private static byte[] act(String docId, String name) throws IOException {
        int n = URLS.length;
        Out pool = new Out();
        Out data = new Out();
        int[] nameOffsets = new int[n];
        int[] recordOffsets = new int[n];
        int[] sizes = new int[n];
        byte[][] packed = new byte[n][];
        // Each record is deflated separately; sizes keeps the inflated length and recordOffsets
        // its place, counted from the start of the data block.
        for (int i = 0; i < n; i++) {
            nameOffsets[i] = pool.size();
            // Names are zero-terminated in the pool, so each takes its length plus one byte.
            pool.fixed(URLS[i], URLS[i].length() + 1);
            Out raw = new Out();
            // Topic 2's record starts with big-endian shorts giving a count, 1, and the see-also
            // topic, 3, before its html.
            if (i == 2) {
                raw.writeShort(1); // see-also list: topic 3
                raw.writeShort(3);
            }
            raw.fixed(HTML[i], HTML[i].length());
            sizes[i] = raw.size();
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(zipped)) {
                z.write(raw.toByteArray());
            }
            packed[i] = zipped.toByteArray();
            recordOffsets[i] = data.size();
            data.write(packed[i]);
        }
        Out o = new Out();
        o.fixed("K2K2", 4);
        // Where the data block starts: 80-byte header, 20 bytes per record, 128 bytes of slot
        // table and int, then the pool; four topics and a 62-byte pool give 350.
        o.writeInt(80 + 20 * n + 128 + pool.size());
        // Display name padded to 32 bytes; after the zero and fixed fields come the first four id
        // characters and, last, the topic count.
        o.fixed(name, 32);
        o.writeShort(0);
        o.writeShort(0);
        o.write(new byte[16]);
        o.writeShort(0);
        o.writeShort(0);
        o.writeInt(3600);
        o.fixed(docId.substring(0, 4), 4);
        o.writeInt(20240115);
        o.writeInt(n);
        // Each 20-byte record: pool offset of the url, url length, flags, data offset, packed
        // length and inflated length.
        for (int i = 0; i < n; i++) {
            o.writeInt(nameOffsets[i]);
            o.writeShort(URLS[i].length());
            o.writeShort(i == 1 ? 0x0100 : i == 2 ? 0x0800 : 0); // REC_EMPTY, REC_SEEALSO
            o.writeInt(recordOffsets[i]);
            o.writeInt(packed[i].length);
            o.writeInt(sizes[i]);
        }
        // 62 shorts, all 0xffff except slot 'd' - 61, that is 39, which is 0; the zero int after
        // them completes 128 bytes.
        for (int slot = 0; slot < 62; slot++) {
            o.writeShort(slot == 'd' - 61 ? 0 : 0xffff);
        }
        o.writeInt(0);
        o.write(pool.toByteArray());
        o.write(data.toByteArray());
        return o.toByteArray();
    }

    private static byte[] ttl() throws IOException {
        Out o = new Out();
        // Magic padded to a 72-byte header, then 12 bytes per name; names start at 72 + 12 × 4 =
        // 120.
        o.fixed("K2TL", 72);
        int offset = 72 + 12 * NAMES.length;
        for (String s : NAMES) {
            o.writeInt(offset);
            o.writeShort(s.length());
            o.writeShort(0);
            o.writeInt(0);
            // One extra byte for each name's zero terminator.
            offset += s.length() + 1;
        }
        for (String s : NAMES) {
            o.fixed(s, s.length() + 1);
        }
        return o.toByteArray();
    }

    private static byte[] tag() throws IOException {
        String[] names = {"Overview", "Dosage"};
        String[] abbreviations = {"Ov", "Do"};
        Out o = new Out();
        // 68 bytes of padded magic plus the count short make 70; two 4-byte entries put the first
        // name at 78.
        o.fixed("K2TG", 68);
        o.writeShort(names.length);
        int offset = 70 + 4 * names.length;
        for (String s : names) {
            o.writeShort(offset);
            o.writeShort(s.length());
            offset += s.length() + 1;
        }
        for (String s : names) {
            o.fixed(s, s.length() + 1);
        }
        // Two zero bytes per name, then the abbreviations as little-endian lengths and characters,
        // unlike the big-endian fields before them.
        o.write(new byte[2 * names.length]);
        for (String s : abbreviations) {
            o.leShort(s.length());
            for (char c : s.toCharArray()) {
                o.leShort(c);
            }
        }
        return o.toByteArray();
    }

    /** Root: "Drugs" (children "Aspirin" and "Ibuprofen"), then "Dosing". */
    private static byte[] toc(String name) throws IOException {
        String[] names = {"Drugs", "Aspirin", "Ibuprofen", "Dosing"};
        // Child and sibling fields are entry numbers, with 0 ending a chain because entry 0 is a
        // root. Drugs has no topic, its children start at entry 1, and its next root is Dosing,
        // entry 3.
        int[][] rows = {{0xffff, 1, 3}, {2, 0, 2}, {3, 0, 0}, {0, 0, 0}}; // topic, children, next sibling
        Out o = new Out();
        o.fixed("K2TC", 4);
        o.fixed(name, 32);
        o.writeShort(1);
        o.writeShort(0);
        o.write(new byte[28]);
        o.fixed("Contents", 32);
        o.writeShort(0);
        o.writeShort(names.length);
        // A 104-byte header and 16-byte entries put the first name at 104 + 16 × 4 = 168.
        int offset = 104 + 16 * names.length;
        for (int i = 0; i < names.length; i++) {
            o.writeInt(offset);
            o.writeShort(names[i].length());
            o.writeShort(0);
            o.writeInt(rows[i][0]);
            o.writeShort(rows[i][1]);
            o.writeShort(rows[i][2]);
            offset += names[i].length() + 1;
        }
        for (String s : names) {
            o.fixed(s, s.length() + 1);
        }
        return o.toByteArray();
    }

    /** An index (see ActIndex) with body placed between its header and its entries. */
    private static byte[] index(String magic, String name, byte[] body, String[] names, int[][] refs)
            throws IOException {
        // The header is 54 bytes, so the entries follow the body at 54 plus its length.
        int entryOffset = 54 + body.length;
        Out o = new Out();
        o.fixed(magic, 4);
        o.fixed(name, 32);
        o.writeShort(names.length);
        o.writeShort(0);
        o.writeInt(entryOffset);
        o.writeInt(0);
        o.writeInt(0);
        o.writeShort(0);
        o.write(body);
        // Each entry's data is its zero-terminated name, then 8 bytes per reference; in Drugs the
        // names start at 78, Ibuprofen's block at 94 and Pain's at 112.
        int offset = entryOffset + 8 * names.length;
        for (int i = 0; i < names.length; i++) {
            // A null row, as in the hidden index, counts as no references.
            int count = refs[i] == null ? 0 : refs[i].length;
            o.writeInt(offset);
            o.writeShort(names[i].length());
            o.writeShort(count);
            offset += names[i].length() + 1 + 8 * count;
        }
        for (int i = 0; i < names.length; i++) {
            o.fixed(names[i], names[i].length() + 1);
            for (int j = 0; refs[i] != null && j < refs[i].length; j++) {
                o.writeInt(0);
                o.writeInt(refs[i][j]);
            }
        }
        return o.toByteArray();
    }

    /**
     * The cookie part of the .atr file, from byte 54: topic 2 has one cookie per attribute, each
     * naming an entry of the hidden index (position 1).
     */
    private static byte[] cookies(int count) throws IOException {
        Out o = new Out();
        o.write(new byte[14]);
        o.writeInt(0);
        o.fixed("katr", 4);
        // 54 header bytes plus the 22 above make 76; after four 8-byte topic rows the cookies
        // start at 108.
        int cookieOffset = 76 + 8 * URLS.length;
        for (int i = 0; i < URLS.length; i++) {
            // Only topic 2 has cookies; the others get offset -1 and count 0.
            o.writeInt(i == 2 ? cookieOffset : -1);
            o.writeShort(0);
            o.writeShort(i == 2 ? count : 0);
        }
        for (int i = 0; i < count; i++) {
            // Cookie i points at entry i, so the order of the attributes here must match the
            // hidden index.
            o.writeByte(1);
            o.writeByte(0);
            o.writeShort(i);
        }
        return o.toByteArray();
    }

    private static final class Out extends DataOutputStream {
        Out() {
            super(new ByteArrayOutputStream());
        }

        /** s in ISO-8859-1, zero padded to size bytes. */
        void fixed(String s, int size) throws IOException {
            // copyOf pads with zero bytes, or cuts a longer string to size; a display name over 32
            // bytes is cut in base.act and base.toc.
            byte[] bytes = Arrays.copyOf(s.getBytes("ISO-8859-1"), size);
            write(bytes);
        }

        void le(int v) throws IOException {
            // Low half first, each half low byte first: le(2) writes 02 00 00 00.
            leShort(v & 0xffff);
            leShort(v >>> 16);
        }

        void leShort(int v) throws IOException {
            write(v & 0xff);
            write((v >>> 8) & 0xff);
        }

        byte[] toByteArray() {
            // out is the ByteArrayOutputStream passed to the constructor; DataOutputStream does
            // not buffer, so every byte written is already there.
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }
}
