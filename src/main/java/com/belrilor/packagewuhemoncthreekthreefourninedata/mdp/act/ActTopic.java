/*
 * Represents one topic record of a packaged title. It reads the record's fixed-size directory
 * entry, then loads its display name, attributes, keyword cookies, see-also references and section
 * bytes from the title's files only when first asked. The flags word from the entry drives the
 * rest: it says whether the record is encrypted, single-tag, binary or section-mapped, and so
 * which reader applies. openInputStream builds the decode chain that both the see-also readers and
 * the section readers consume. Callers request the lazy parts through checkInit, init routes each
 * unit to its loader, and the loader marks the unit done with initDone. Encrypted records in a
 * title that is not unlocked yield a trial-mode notice instead of content.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.act;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.DataSource;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Index;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.IndexEntry;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Reference;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Title;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Topic;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.impl.ArraysImpl;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.impl.ZLibInputStreamImpl;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.io.PartialInputStream;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.security.TEAVInputStream;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.EncodingConversions;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

final class ActTopic extends Topic {
    /**
     * Start of the per-ordinal entries in the .ttl file; readName finds entry n at n * TITLE_SIZE
     * + TITLE_OFFSET, so ordinal 3 sits at byte 108.
     */
    static final int TITLE_OFFSET = 72;
    static final int COOKIE_OFFSET = 76;

    /**
     * A cookie-table offset equal to this means the topic has no cookies, and getCookies then
     * returns null.
     */
    static final int NO_COOKIES = -1;

    /**
     * Size of one see-also record in readSeeAlsoEx: 4 anchor bytes, 4 ordinal, 4 name offset, 2
     * name size and 2 skipped bytes.
     */
    static final int SEEALSO_SIZE = 16;
    /**
     * Size of one section-table record: a 2-byte count-or-flags word, a 4-byte offset and a 4-byte
     * size.
     */
    static final int SECTION_SIZE = 10;
    /**
     * Size of one per-ordinal cookie-table entry: a 4-byte offset, 2 skipped bytes and a 2-byte
     * cookie count.
     */
    static final int COOKIE_SIZE = 8;
    /**
     * Size of one .ttl name entry; readName uses only its first 6 bytes (offset and size).
     */
    static final int TITLE_SIZE = 12;

    /**
     * Bits of the directory entry's flags word; each is tested with a mask, so several can be set
     * together.
     */
    protected static final int REC_FORM_UNIT = 0x0001;
    protected static final int REC_REFRESH = 0x0010;
    protected static final int REC_PATTERN = 0x0020;
    protected static final int REC_FLOWCHART = 0x0040;
    protected static final int REC_ENCRYPTED = 0x0080;
    protected static final int REC_EMPTY = 0x0100;
    protected static final int REC_SINGLETAG = 0x0200;
    protected static final int REC_LOCKICON = 0x0400;
    protected static final int REC_SEEALSO = 0x0800;
    protected static final int REC_SECTIONMAP = 0x1000;
    protected static final int REC_BINARY = 0x2000;

    /**
     * Bit in a section entry's countOrFlags word marking the section as empty;
     * loadNonEmptySectionNames leaves that section's name null.
     */
    protected static final int SECTION_EMPTY = 0x0040;

    /**
     * Sole section name reported for a single-tag topic that cannot be decrypted.
     */
    private static final String LOCKED = "Locked";

    private ActTitle title;
    private int ordinal;
    /**
     * After construction this holds the entry's flags, with the see-also, flowchart, pattern and
     * form-unit bits cleared when the record cannot be decrypted.
     */
    protected int flags;
    /**
     * Offset of the record relative to the title's data offset; openInputStream skips past both.
     */
    private int recordOffset;
    /**
     * Number of raw bytes openInputStream exposes, before any decryption or inflation.
     */
    private int compressedSize;
    /**
     * Byte length of the decoded record; getTopicSection derives the section length from it.
     */
    private int uncompressedSize;
    /**
     * Decided once from the original flags; selects readSeeAlsoEx and map-based section reading.
     */
    private boolean usesSectionMap;
    /**
     * Start of the section data in the decoded record, computed by readSeeAlsoEx and skipped by
     * getSectionUsingMap.
     */
    private int sectionOffset;
    /**
     * Section table from readSeeAlsoEx, indexed by section ordinal; null until references are
     * loaded.
     */
    private ActEntry[] sectionEntries;
    private String singleTagName = "";
    private String[] sectionNames;
    private String[] sectionAbbreviations;
    /**
     * Cache of the sibling topics that hold each section when no section map is used; filled one
     * slot at a time.
     */
    private ActTopic[] sectionTopics;

    /**
     * Creates a bare topic whose entry is filled in later by one of the readTopicEntry methods.
     */
    ActTopic(ActTitle title) {
        this.title = title;
    }

    /**
     * Builds a topic from an already decoded directory entry, so flags, ordinal and URL count as
     * loaded at once.
     */
    ActTopic(ActTitle title, String url, int ordinal, int flags, int recordOffset, int compressedSize, int uncompressedSize) {
        this.title = title;
        this.url = url;
        this.ordinal = ordinal;
        this.flags = flags;
        this.recordOffset = recordOffset;
        this.compressedSize = compressedSize;
        this.uncompressedSize = uncompressedSize;
        initDone(INIT_FLAGS | INIT_ORDINAL | INIT_URL);

        // A map is used when the record sets its own bit, or when it is none of binary, flowchart
        // or pattern and the title uses maps; flags 0x0040 (flowchart) therefore gives false even
        // if the title uses maps.
        usesSectionMap = ((flags & REC_SECTIONMAP) == REC_SECTIONMAP)
                || ((flags & (REC_BINARY | REC_FLOWCHART | REC_PATTERN)) == 0 && title.usesSectionMap());

        // Runs after usesSectionMap is computed, so the map decision still sees the original bits.
        if (!canDecrypt()) {
            this.flags &= ~(REC_SEEALSO | REC_FLOWCHART | REC_PATTERN | REC_FORM_UNIT);
        }
    }

    public Title getTitle() {
        return title;
    }

    public String[] getSectionNames() {
        checkInit(INIT_SECTIONS);
        return sectionNames;
    }

    public String[] getSectionAbbreviations() {
        checkInit(INIT_SECTIONS);
        return sectionAbbreviations;
    }

    /**
     * Arrays keep the title's length so that index i still matches section ordinal i; a section
     * found empty leaves null at its slot. A locked multi-section topic reports the title's lists
     * unchanged.
     */
    private void loadNonEmptySectionNames() {
        if (!canDecrypt()) {
            if (isSingleTagTopic()) {
                sectionNames = sectionAbbreviations = new String[]{LOCKED};
            } else {
                sectionNames = title.getSectionNames();
                sectionAbbreviations = title.getSectionAbbreviations();
            }
        } else {
            if (isSingleTagTopic()) {
                // singleTagName is filled by readSeeAlsoEx, so references must be read first.
                checkInit(INIT_REFERENCES);
                sectionNames = sectionAbbreviations = new String[]{singleTagName};
            } else {
                String[] names = title.getSectionNames();
                String[] abbreviations = title.getSectionAbbreviations();
                sectionNames = new String[names.length];
                sectionAbbreviations = new String[names.length];
                checkInit(INIT_FLAGS);
                if (usesSectionMap) {
                    // Section entries come from readSeeAlsoEx and must cover at least as many
                    // sections as the title names.
                    checkInit(INIT_REFERENCES);
                    for (int i = 0; i < names.length; i++) {
                        ActEntry sectionEntry = sectionEntries[i];
                        if ((sectionEntry.countOrFlags & SECTION_EMPTY) != SECTION_EMPTY) {
                            sectionNames[i] = names[i];
                            sectionAbbreviations[i] = abbreviations[i];
                        }
                    }
                } else {
                    // Without a map each section lives in its own topic, found by URL, and
                    // emptiness is that topic's REC_EMPTY flag.
                    if (sectionTopics == null) {
                        sectionTopics = new ActTopic[getSectionCount()];
                    }
                    for (int i = 0; i < names.length; i++) {
                        if (sectionTopics[i] == null) {
                            sectionTopics[i] = getSectionTopic(i);
                        }
                        if (!sectionTopics[i].isEmptyTopic()) {
                            sectionNames[i] = names[i];
                            sectionAbbreviations[i] = abbreviations[i];
                        }
                    }
                }
            }
        }
        initDone(INIT_SECTIONS);
    }

    /**
     * A single-tag topic has exactly one section, whatever the title declares.
     */
    public int getSectionCount() {
        return isSingleTagTopic() ? 1 : title.getSectionCount();
    }

    public byte[] getSection(String name) {
        // For a single-tag topic the name is ignored and section 0 is returned.
        return isSingleTagTopic() ? getSection(0) : getSection(title.getSectionOrdinal(name));
    }

    public byte[] getSection(int ordinal) {
        byte[] data;
        // A locked topic yields an HTML notice built around the title's display name, encoded as
        // ISO-8859-1 bytes.
        if (!canDecrypt()) {
            String msg = "<p>Thank you for trying " + title.getDisplayName()
                    + ".</p><p>This topic is currently locked. While " + title.getDisplayName()
                    + " is in Trial Mode, you can view the full index, but only some of the content.</p>"
                    + "<p>The full content becomes available when this Vendorco resource is unlocked by "
                    + "registering a resource-specific Serial Number, which is obtained when the Vendorco resource is purchased.</p>"
                    + "<p>To buy " + title.getDisplayName()
                    + " and receive your resource-specific Serial Number visit "
                    + "<a href=\"http://www.vendorco.example\">www.vendorco.example</a> or your authorized Vendorco reseller.</p>";

            data = EncodingConversions.unicodeToISO8859Bytes(msg);
        } else {
            checkInit(INIT_FLAGS);
            // Binary records are read whole through getSectionUsingTopic even when a map is in
            // use.
            if (usesSectionMap && !isBinaryTopic()) {
                data = getSectionUsingMap(ordinal);
            } else {
                data = getSectionUsingTopic(ordinal);
            }
        }
        return data;
    }


    public int getOrdinal() {
        checkInit(INIT_ORDINAL);
        return ordinal;
    }

    public Reference getReference() {
        return title.createReference(this);
    }

    /**
     * Reads until the buffer is full or read returns zero or less; callers ignore the returned
     * count, so a short stream leaves the rest of a new buffer as zeros.
     */
    private int readFully(InputStream is, byte[] buffer) throws IOException {
        int length = buffer.length;
        int count = is.read(buffer);
        int offset = count;
        while (count > 0 && offset != length) {
            count = is.read(buffer, offset, length - offset);
            offset += count;
        }
        return offset;
    }

    /**
     * Opens the title's data file, skips to the title data offset plus recordOffset and bounds the
     * stream to compressedSize bytes. An encrypted record is decrypted with the derived key and
     * then always inflated; a plain record is inflated only when the title is compressed. Any
     * failure closes what was opened and returns null.
     */
    public InputStream openInputStream() {
        InputStream is = null;
        try {
            is = title.openDataInputStream(title.getDocumentId(), title.getFileName());
            is.skip(title.getDataOffset() + recordOffset);
            is = new PartialInputStream(is, compressedSize);
            if (isEncryptedTopic()) {
                is = new ZLibInputStreamImpl(new TEAVInputStream(is, getKey()));
            } else if (title.isCompressed()) {
                is = new ZLibInputStreamImpl(is);
            }
        } catch (Exception ex) {
            DataSource.close(is);
            is = null;
        }
        return is;
    }

    public boolean isRefreshTopic() {
        checkInit(INIT_FLAGS);
        return ((flags & REC_REFRESH) == REC_REFRESH);
    }

    public boolean isPatternTopic() {
        checkInit(INIT_FLAGS);
        // Pattern, form-unit, flowchart and binary tests also require canDecrypt, so a locked
        // record reports none of them.
        return ((flags & REC_PATTERN) == REC_PATTERN) && canDecrypt();
    }

    public boolean isFormUnitTopic() {
        checkInit(INIT_FLAGS);
        // Both bits are needed: flags 0x0021 qualifies, 0x0001 alone does not.
        return ((flags & (REC_FORM_UNIT | REC_PATTERN)) == (REC_FORM_UNIT | REC_PATTERN)) && canDecrypt();
    }

    public boolean isFlowchartTopic() {
        checkInit(INIT_FLAGS);
        return ((flags & REC_FLOWCHART) == REC_FLOWCHART) && canDecrypt();
    }

    public boolean isBinaryTopic() {
        checkInit(INIT_FLAGS);
        return ((flags & REC_BINARY) == REC_BINARY) && canDecrypt();
    }

    public boolean isEncryptedTopic() {
        checkInit(INIT_FLAGS);
        return ((flags & REC_ENCRYPTED) == REC_ENCRYPTED);
    }

    public boolean isEmptyTopic() {
        checkInit(INIT_FLAGS);
        return ((flags & REC_EMPTY) == REC_EMPTY);
    }

    public boolean isSingleTagTopic() {
        checkInit(INIT_FLAGS);
        return ((flags & REC_SINGLETAG) == REC_SINGLETAG);
    }

    public boolean isLockedTopic() {
        checkInit(INIT_FLAGS);
        // The lock icon counts only while the title is still not unlocked.
        return ((flags & REC_LOCKICON) == REC_LOCKICON) && !getTitle().isUnlocked();
    }

    public boolean canDecrypt() {
        checkInit(INIT_FLAGS);
        // An unencrypted record is always readable; an encrypted one only once the title is
        // unlocked.
        return !isEncryptedTopic() || getTitle().isUnlocked();
    }

    public boolean hasSeeAlsoList() {
        checkInit(INIT_FLAGS);
        return ((flags & REC_SEEALSO) == REC_SEEALSO);
    }

    /**
     * Maps each lazily loaded unit to its loader; flags, ordinal and URL are set by the
     * constructor or readTopicEntry, so any unit not listed reaches the exception.
     */
    protected void init(int unit) {
        switch (unit) {
            case INIT_DISPLAYNAME:
                loadName();
                break;
            case INIT_ATTRIBUTES:
                loadAttributes();
                break;
            case INIT_REFERENCES:
                loadSeeAlso();
                break;
            case INIT_SECTIONS:
                loadNonEmptySectionNames();
                break;
            case INIT_KEYWORDS:
                loadCookies();
                break;
            default:
                throw new RuntimeException(this.getClass() + ": Unexpected lazy initialization: " + unit);
        }
    }

    void setDisplayName(String name) {
        this.displayName = name;
    }

    /**
     * Expects the stream at the start of the directory file; entry n begins at FILEENTRY_OFFSET +
     * n * RECORD_SIZE and holds name offset, name size, flags, record offset, compressed and
     * uncompressed size.
     */
    void readTopicEntry(ActDataInputStream is, int ordinal) throws IOException {
        this.ordinal = ordinal;
        int offset = ordinal * RECORD_SIZE + ActTitle.FILEENTRY_OFFSET;
        is.skip(offset);
        int nameOffset = is.readInt();
        int nameSize = is.readUnsignedShort();
        this.flags = is.readUnsignedShort();
        this.recordOffset = is.readInt();
        this.compressedSize = is.readInt();
        this.uncompressedSize = is.readInt();

        offset += RECORD_SIZE;
        // Skips are relative: after the entry the position is offset, so the distance to the name
        // is the string pool offset plus nameOffset minus offset, which requires the name to lie
        // after the entry.
        is.skip(title.getStringPoolOffset() + nameOffset - offset);
        url = is.readWinCEString(nameSize + 1);
        usesSectionMap = (flags & REC_SECTIONMAP) == REC_SECTIONMAP
                || ((flags & (REC_BINARY | REC_FLOWCHART | REC_PATTERN)) == 0 && title.usesSectionMap());
        initDone(INIT_FLAGS | INIT_ORDINAL | INIT_URL);

        if (!canDecrypt()) {
            this.flags &= ~(REC_SEEALSO | REC_FLOWCHART | REC_PATTERN | REC_FORM_UNIT);
        }
    }

    /**
     * Scans ordinals from startOrd up to but not including endOrd, comparing each entry's pooled
     * name with url; the first match fixes the topic, and if none matches an IOException is thrown
     * with ordinal left at endOrd.
     */
    void readTopicEntry(DataInputStream is, String url, int startOrd, int endOrd,
                        StringPoolReader stringPool) throws IOException {
        int offset = startOrd * RECORD_SIZE + ActTitle.FILEENTRY_OFFSET;
        is.skip(offset);
        ordinal = startOrd;

        while (ordinal < endOrd) {
            int nameOffset = is.readInt();
            int nameSize = is.readUnsignedShort();
            flags = is.readUnsignedShort();
            recordOffset = is.readInt();
            compressedSize = is.readInt();
            uncompressedSize = is.readInt();
            String name = stringPool.readString(nameOffset, nameSize);
            if (url.equals(name)) {
                this.url = url;
                usesSectionMap = (flags & REC_SECTIONMAP) == REC_SECTIONMAP
                        || ((flags & (REC_BINARY | REC_FLOWCHART | REC_PATTERN)) == 0 && title.usesSectionMap());
                initDone(INIT_FLAGS | INIT_ORDINAL | INIT_URL);
                return;
            }
            ++ordinal;
        }
        throw new IOException("Topic for url '" + url + "' not found");
    }

    /**
     * Opens the .ttl file; on failure the error is printed and the display name unit is left
     * unmarked, because only readName marks it.
     */
    void loadName() {
        ActDataInputStream is = null;
        try {
            is = title.openDataInputStream(title.getDocumentId(), title.getBaseFileName() + ".ttl");
            readName(is);
        } catch (Exception ex) {
            System.out.println("ActTopic.loadName: " + ex);
        } finally {
            DataSource.close(is);
        }
    }

    private void loadSeeAlso() {
        // Binary, locked, or list-less records without a map get an empty reference list without
        // reading the record.
        if (isBinaryTopic() || !canDecrypt() || !(hasSeeAlsoList() || usesSectionMap)) {
            seeAlsoList = new ActReference[0];
            initDone(INIT_REFERENCES);
        } else {
            InputStream is = null;
            try {
                is = openInputStream();
                // The map variant also fills sectionEntries, sectionOffset and singleTagName; on
                // failure the error is printed and references stay unmarked.
                if (usesSectionMap) {
                    readSeeAlsoEx(new ActDataInputStream(is));
                } else {
                    readSeeAlso(new DataInputStream(is));
                }
            } catch (Exception ex) {
                System.out.println("ActTopic.loadSeeAlso: " + ex);
            } finally {
                DataSource.close(is);
            }
        }

    }

    /**
     * With a map every section shares this URL. Otherwise the run of digits right after the first
     * '/' is replaced by the section ordinal, or dropped for ordinal 0: "abc/2xyz" gives
     * "abc/3xyz" for 3 and "abc/xyz" for 0. A URL without '/' has its leading digits replaced.
     */
    protected String getSectionUrl(String url, int sectionOrdinal) {
        String result;
        if (usesSectionMap) {
            result = url;
        } else {
            int pos = url.indexOf('/') + 1;
            int pos2 = pos;
            while (pos2 < url.length() && Character.isDigit(url.charAt(pos2))) {
                pos2++;
            }
            result = (sectionOrdinal > 0)
                    ? url.substring(0, pos) + sectionOrdinal + url.substring(pos2)
                    : url.substring(0, pos) + url.substring(pos2)
            ;
        }
        return result;
    }

    private ActTopic getSectionTopic(int sectionOrdinal) {
        String url = getSectionUrl(this.url, sectionOrdinal);
        // The section's own URL maps back to this topic, so no title lookup happens for it.
        return url.equals(this.url) ? this : (ActTopic) title.getTopic(url);
    }

    /**
     * Reads the "katr" cookies from the .atr file and splits each at its first '=' into name and
     * value; cookies without '=' are dropped. The unit is marked done even after a failure,
     * leaving whatever was stored.
     */
    private void loadAttributes() {
        attributes = new Hashtable();
        ActDataInputStream is = null;
        try {
            is = title.openDataInputStream(title.getDocumentId(), title.getBaseFileName() + ".atr");
            String[] cookies = getCookies(is, "katr");
            if (cookies != null) {
                for (int i = 0; i < cookies.length; ++i) {
                    String cookie = cookies[i];
                    int pos = cookie.indexOf('=');
                    if (pos >= 0) {
                        attributes.put(cookie.substring(0, pos), cookie.substring(pos + 1));
                    }
                }

            }

        } catch (Exception ex) {
            System.out.println("ActTopic.loadAttributes: " + ex);
        } finally {
            DataSource.close(is);
        }
        initDone(INIT_ATTRIBUTES);
    }

    /**
     * Checks the "K2CK" tag and reads the header flags ending at byte 54; bit 0x1000 marks an
     * indexable file, whose cookie table follows 176 + count * 8, while other files put it at 68.
     * After a 4-byte value and the category tag, the table holds one 8-byte entry per ordinal.
     * With count 3 the table starts at 200, the entries at 208, and ordinal 5's data is reached by
     * skipping cookieOffset minus 256.
     */
    private String[] getCookies(ActDataInputStream is, String category) throws IOException {
        String id = is.readWinCEString(4);
        if (!"K2CK".equals(id))
            throw new IOException("Unexpected ACT COOKIE type: " + id);
        is.skip(44);
        is.readInt();
        int flags = is.readUnsignedShort();
        int offset = 54;
        boolean indexableCookieFile = (flags & 0x1000) == 0x1000;
        if (indexableCookieFile) {
            int indexCountOffset = 102;
            is.skip(indexCountOffset - offset);
            int count = is.readUnsignedShort();
            offset = indexCountOffset + 2;
            int cookieOffset = 176 + count * 8;
            is.skip(cookieOffset - offset);
            offset = cookieOffset;
        } else {
            is.skip(14);
            offset = 68;
        }
        is.readInt();
        String cat = is.readWinCEString(4);
        if (!category.equals(cat)) {
            throw new IOException("Unexpected ACT " + category + " category: " + cat);
        }
        // offset mirrors the stream position so that each skip can be given as a distance.
        offset += 8;
        is.skip(ordinal * COOKIE_SIZE);
        int cookieOffset = is.readInt();
        String[] cookies;
        if (cookieOffset == NO_COOKIES) {
            cookies = null;
        } else {
            is.readUnsignedShort();
            int cookieCount = is.readUnsignedShort();
            offset += (ordinal + 1) * COOKIE_SIZE;
            is.skip(cookieOffset - offset);
            cookies = new String[cookieCount];
            int[] cookieIndexOrdinals = new int[cookieCount];
            // Each cookie record is 4 bytes: an index position byte, a skipped byte and a 2-byte
            // index ordinal.
            if (indexableCookieFile) {
                for (int i = 0; i < cookieCount; ++i) {
                    is.readByte();
                    is.read();
                    cookieIndexOrdinals[i] = is.readUnsignedShort();
                }
                // The ordinals are sorted before lookup, so cookies are stored in ordinal order
                // rather than file order; reset rewinds the stream for the attribute index to read
                // it.
                ArraysImpl.sort(cookieIndexOrdinals, 0, cookieCount);
                is.reset();
                IndexEntry[] entries = title.getAttributeIndex().readEntries(is, cookieIndexOrdinals);
                for (int i = 0, entryCount = entries.length; i < entryCount; ++i) {
                    IndexEntry entry = entries[i];
                    if (entry != null) {
                        cookies[i] = entry.getDisplayName();
                    }
                }
            } else {
                // Consecutive records with the same index position form one batch, flushed when
                // the position changes; positions 0, 0, 1 give batches (offset 0, count 2) and
                // (offset 2, count 1). cookieIndexOrdinals is refilled from slot 0 for each batch.
                int batchIndexPosition = -1;
                int batchCount = 0;
                int batchOffset = 0;
                for (int i = 0; i < cookieCount; ++i) {
                    int indexPosition = is.readByte();
                    is.read();
                    if ((indexPosition != batchIndexPosition) && (batchCount > 0)) {
                        getCookieStrings(batchIndexPosition, cookieIndexOrdinals, cookies, batchOffset, batchCount);
                        batchOffset += batchCount;
                        batchCount = 0;
                    }
                    batchIndexPosition = indexPosition;
                    cookieIndexOrdinals[batchCount++] = is.readUnsignedShort();
                }
                if (batchCount > 0) {
                    getCookieStrings(batchIndexPosition, cookieIndexOrdinals, cookies, batchOffset, batchCount);
                }
            }
        }
        return cookies;
    }

    /**
     * Position equal to the index count selects the hidden index. A sorted copy of the first count
     * ordinals is looked up, and names land in cookies[offset] onward in sorted order; missing
     * entries stay null.
     */
    private void getCookieStrings(int indexPosition, int[] indexOrdinals, String[] cookies, int offset, int count) {
        System.out.println("Batch lookup: offset=" + offset + ", count=" + count);
        Index index = title.getIndex(indexPosition);
        if (indexPosition == title.getIndexCount()) {
            index = title.getHiddenIndex();
        }
        int[] ordinals = new int[count];
        System.arraycopy(indexOrdinals, 0, ordinals, 0, count);
        ArraysImpl.sort(ordinals, 0, count);
        IndexEntry[] entries = index.getEntries(ordinals);
        for (int i = 0; i < count; ++i) {
            IndexEntry entry = entries[i];
            if (entry != null) {
                cookies[offset + i] = entry.getDisplayName();
            }
        }
    }

    /**
     * Reads one cookie file per category suffix; the category key is "k" plus the suffix without
     * its first character. Keywords map each category key to its cookie array.
     */
    private void loadCookies() {
        keywords = new Hashtable();
        Vector categorySuffixes = title.getCategorySuffixes();
        for (int n = categorySuffixes.size(), i = 0; i < n; ++i) {
            String categorySuffix = (String) categorySuffixes.elementAt(i);
            ActDataInputStream is = null;
            try {
                is = title.openDataInputStream(title.getDocumentId(), title.getBaseFileName() + categorySuffix);
            } catch (Exception ex) {
                // the category file cannot be opened: drop its suffix
                categorySuffixes.removeElement(categorySuffix);
                n--;
                i--;
                DataSource.close(is);
                continue;
            }
            try {
                String category = "k" + categorySuffix.substring(1);
                String[] cookies = getCookies(is, category);
                keywords.put(category, cookies);
            } catch (Exception ex) {
                System.out.println("ActTopic.loadCookies: " + ex);
            } finally {
                DataSource.close(is);
            }
        }
        initDone(INIT_KEYWORDS);
    }

    private byte[] getSectionUsingTopic(int ordinal) {
        byte[] topicSection;
        // Multi-section plain topics read each section from the sibling topic that holds it; all
        // others read their own record.
        if (!isSingleTagTopic() && isPlainTopic()) {
            if (sectionTopics == null) {
                sectionTopics = new ActTopic[getSectionCount()];
            }
            if (sectionTopics[ordinal] == null) {
                sectionTopics[ordinal] = getSectionTopic(ordinal);
            }
            topicSection = sectionTopics[ordinal].getTopicSection();
        } else {
            topicSection = getTopicSection();
        }
        return topicSection;
    }

    /**
     * With a see-also list the record starts with a 2-byte count and one 2-byte ordinal per
     * reference, which are skipped: 3 references give 8 bytes, so size is uncompressedSize minus
     * 8. Errors yield null.
     */
    private byte[] getTopicSection() {
        InputStream is = null;
        byte[] buffer;
        try {
            int size = uncompressedSize;
            if (hasSeeAlsoList()) {
                checkInit(INIT_REFERENCES);
                size -= (seeAlsoList.length + 1) * 2;
            }
            is = openInputStream();
            is.skip(uncompressedSize - size);
            buffer = new byte[size];
            readFully(is, buffer);
        } catch (Exception ex) {
            System.out.println("ActTopic.getSection: " + ex);
            buffer = null;
        } finally {
            DataSource.close(is);
        }

        return buffer;
    }

    /**
     * Section bytes sit at sectionOffset plus the entry's offset in a freshly opened decoded
     * stream; an ordinal outside the table, or a missing table, yields null.
     */
    private byte[] getSectionUsingMap(int ordinal) {
        checkInit(INIT_REFERENCES);
        byte[] buffer;
        if (ordinal >= 0 && sectionEntries != null && ordinal < sectionEntries.length) {
            ActEntry sectionEntry = sectionEntries[ordinal];
            InputStream is = null;
            try {
                is = openInputStream();
                is.skip(sectionOffset);
                is.skip(sectionEntry.offset);
                buffer = new byte[sectionEntry.size];
                readFully(is, buffer);
            } catch (Exception ex) {
                System.out.println("ActTopic.getSectionUsingMap: " + ex);
                buffer = null;
            } finally {
                DataSource.close(is);
            }
        } else {
            buffer = null;
        }
        return buffer;
    }

    /**
     * Layout is a 2-byte count followed by one 2-byte reference ordinal each; the title resolves
     * the names.
     */
    private void readSeeAlso(DataInputStream is) throws IOException {
        int seeAlsoCount = is.readUnsignedShort();
        seeAlsoList = new ActReference[seeAlsoCount];
        for (int i = 0; i < seeAlsoCount; ++i) {
            seeAlsoList[i] = new ActReference(title, is.readUnsignedShort());
        }
        title.loadReferenceNames((ActReference[]) seeAlsoList);
        initDone(INIT_REFERENCES);
    }

    /**
     * Reads the map header: see-also records, then the section table, a single-tag name whose
     * length is one byte, then the stored reference names in record order. An anchor whose first
     * byte is zero means no anchor.
     */
    private void readSeeAlsoEx(ActDataInputStream is) throws IOException {
        int seeAlsoCount = is.readUnsignedShort();
        seeAlsoList = new ActReference[seeAlsoCount];
        ActEntry[] nameEntries = new ActEntry[seeAlsoCount];
        byte[] anchorBytes = new byte[4];
        for (int i = 0; i < seeAlsoCount; ++i) {
            is.readFully(anchorBytes);
            int ordinal = is.readInt();
            if (anchorBytes[0] == 0) {
                seeAlsoList[i] = new ActReferenceEx(title, ordinal, null);
            } else {
                seeAlsoList[i] = new ActReferenceEx(title, ordinal, new String(anchorBytes));
            }
            ActEntry nameEntry = new ActEntry();
            nameEntries[i] = nameEntry;
            nameEntry.position = i;
            nameEntry.offset = is.readInt();
            nameEntry.size = is.readUnsignedShort();
            is.readShort();
        }
        int sectionCount = is.readUnsignedShort();
        sectionEntries = new ActEntry[sectionCount];
        int i;
        for (i = 0; i < sectionCount; ++i) {
            ActEntry sectionEntry = sectionEntries[i] = new ActEntry();
            sectionEntry.position = i;
            sectionEntry.countOrFlags = is.readUnsignedShort();
            sectionEntry.offset = is.readInt();
            sectionEntry.size = is.readInt();
        }
        int singleTagNameSize = is.read();
        if (singleTagNameSize > 0) {
            singleTagName = is.readWinCEString(singleTagNameSize + 1);
        }

        // With 2 references, 3 sections and a 4-byte tag name, the section data starts at 6 + 32 +
        // 30 + 4 = 72.
        sectionOffset = 6 + seeAlsoCount * SEEALSO_SIZE + sectionCount * SECTION_SIZE + singleTagNameSize;
        for (i = 0; i < nameEntries.length; ++i) {
            ActEntry nameEntry = nameEntries[i];
            // Names are read one after another in record order; only references with a non-zero
            // name size get one.
            if (nameEntry.size > 0) {
                ActReference ref = (ActReference) seeAlsoList[nameEntry.position];
                ref.setDisplayName(is.readWinCEString(nameEntry.size + 1));
            }
        }
        title.loadReferenceNames((ActReference[]) seeAlsoList);
        initDone(INIT_REFERENCES);
    }

    /**
     * Checks the "K2TL" tag, then reads entry ordinal at 72 + ordinal * 12. For ordinal 2 the
     * entry is at 96, so 92 bytes are skipped after the tag; the name then lies nameOffset minus
     * 102 bytes further on.
     */
    private void readName(ActDataInputStream is) throws IOException {
        String id = is.readWinCEString(4);
        if (!"K2TL".equals(id)) {
            throw new IOException("Unexpected ACT TITLE type: " + id);
        }
        int offset = ordinal * TITLE_SIZE + TITLE_OFFSET;
        is.skip(offset - 4);
        int nameOffset = is.readInt();
        int nameSize = is.readUnsignedShort();
        offset += 6;
        is.skip(nameOffset - offset);
        displayName = is.readWinCEString(nameSize + 1);
        initDone(INIT_DISPLAYNAME);
    }

    /**
     * Builds the 16-byte decryption key in order: 2 document-id bytes, document-id bytes 2 and 3
     * masked by the ordinal, the ordinal, 6 bytes of the lowercased document name, the ordinal XOR
     * the last two product-id bytes, and those two bytes.
     */
    private byte[] getKey() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(16);
        DataOutputStream dos = new DataOutputStream(baos);

        String encoding = "ISO-8859-1";
        String productName = title.getDocumentName(); // Publication Name
        String productId = title.getProductId(); // Publication Id

        byte[] docIdBytes = title.getDocumentId().getBytes(encoding);
        dos.write(docIdBytes[0]);
        dos.write(docIdBytes[1]);
        int id = (docIdBytes[2] << 8) | docIdBytes[3];
        id &= ordinal;
        dos.writeShort(id);
        dos.writeShort(ordinal);

        // Doubles the name until it has at least 6 characters, so exactly 6 bytes can be written.
        while (productName.length() < 6) {
            productName += productName;
        }
        byte[] productNameBytes = productName.toLowerCase().getBytes(encoding);
        dos.write(productNameBytes, 0, 6);

        byte[] productIdBytes = productId.getBytes(encoding);
        id = (productIdBytes[productIdBytes.length - 2] << 8) | productIdBytes[productIdBytes.length - 1];
        dos.writeShort(ordinal ^ id);
        dos.writeShort(id);

        dos.close();
        return baos.toByteArray();
    }

    /**
     * Bytes per directory entry: 4 + 2 + 2 + 4 + 4 + 4 for the six fields readTopicEntry reads.
     */
    private final static int RECORD_SIZE = 20;
}
