/*
 * Reads a title kept as a set of files that share one base name. The install config stream is
 * parsed in the constructor. The other parts load lazily through init, which sends each init unit
 * to a loader that opens one file, parses it and marks the unit with initDone. These parts are the
 * .act file (a fixed header, 20-byte topic file entries, a quick URL table and a string pool), the
 * .idx and .iNN index files, the .atr attribute index, the .tag sections, the .toc and the .ttl
 * reference names. URL lookups use the first character to pick a quick URL slot that bounds a
 * range of file entries; ordinal lookups seek straight to entries. Each reader opens its own
 * stream, closes it in a finally block and only skips forward, rejecting requests that would need
 * a backward move.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.act;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.DataSource;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Index;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.IndexEntry;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Reference;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Title;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.TitleManager;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Topic;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.impl.ArraysImpl;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.security.ProductInfo;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.security.UnlockCode;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.DateUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public final class ActTitle extends Title {
    /**
     * Bit masks tested against the flags word read from the .act header; each is* accessor below
     * checks exactly one bit.
     */
    protected static final int ATTR_COLLSORT = 0x0001;
    protected static final int ATTR_PASSWORD = 0x0002;
    protected static final int ATTR_DRM      = 0x0004;
    protected static final int ATTR_ANCHORS  = 0x0008;
    protected static final int ATTR_HIDENOTI = 0x0010;
    protected static final int ATTR_HIDEOTA  = 0x0020;
    protected static final int ATTR_DAILYTOPIC = 0x0040;
    protected static final int ATTR_PRINT = 0x0400;
    protected static final int ATTR_HIDETABS = 0x0800;

    protected static final String HIDDEN_INDEX_NAME = "__hidden__";

    /**
     * Supplies every input stream; getDeviceId is also used when checking unlock codes.
     */
    private DataSource dataSource;
    private String baseFileName;
    private String actSuffix;
    /**
     * Filled from ActUtils.CATEGORY_SUFFIXES by the public constructor; the copy constructor
     * leaves it unset.
     */
    private Vector categorySuffixes;

    protected int flags;
    /**
     * Lock state: non-null only after unlock matched a product that is not locked at the release
     * date, and cleared again by lock.
     */
    private String productId;

    // act file
    private int headerSize;
    /**
     * Unused file entry slots that still take space between the entries and the quick URL table,
     * so they count toward the skip in readHeader.
     */
    private int freeFileEntryCount;
    /**
     * One ordinal per possible first URL character (62 slots), or NO_ORDINAL when no topic URL
     * starts with that character.
     */
    private int[] quickUrlOrdinals;
    /**
     * Sixteen header bytes matched against a product id by ActUtils.isControlValid during unlock.
     */
    private byte[] control;
    private int format;
    /**
     * Absolute byte offset of the string pool inside the .act file, where topic names are stored.
     */
    private int stringPoolOffset;
    private String docName;

    // idx file
    private int indexCount;
    /**
     * The extra index read from the file numbered indexCount, one past the regular indices; it is
     * kept out of the indices array.
     */
    private ActIndex hiddenIndex;
    /**
     * Loaded from the .atr file and used for key=value topic searches; it is given index number
     * indexCount + 1.
     */
    private ActIndex attributeIndex;

    // Sizes
    static final int QUICKURL_SIZE = 62;
    /**
     * Each entry holds int name offset, short name size, short flags, int record offset, int
     * compressed size and int uncompressed size: 4+2+2+4+4+4 = 20 bytes.
     */
    static final int FILEENTRY_SIZE = 20;
    static final int NO_ORDINAL = 65535;

    /**
     * The fixed header fields in readHeader add up to 4+4+32+2+2+16+2+2+4+4+4+4 = 80 bytes,
     * provided each fixed-width string read consumes its stated length, so file entries begin
     * here.
     */
    static final int FILEENTRY_OFFSET = 80;

    /**
     * Builds a title from its install config. Only the display name and attributes are ready
     * afterwards; the header, indices and other parts load on first use.
     */
    public ActTitle(DataSource dataSource, String documentId,
            ActDataInputStream stream)
            throws IOException {

        this.dataSource = dataSource;
        this.documentId = documentId;
        this.actSuffix = ".act";
        this.categorySuffixes = new Vector();
        for (int i = 0; i < ActUtils.CATEGORY_SUFFIXES.length; i++) {
            this.categorySuffixes.addElement(ActUtils.CATEGORY_SUFFIXES[i]);
        }

        // documentId must already be assigned here, because readConfig compares it with the
        // creator and type IDs in the config.
        readConfig(stream);
    }

    /**
     * Opens a sibling file of an existing title. For "book.ac2" the base name becomes "book" and
     * the suffix ".ac2"; a name without a dot makes substring throw
     * StringIndexOutOfBoundsException.
     */
    ActTitle(ActTitle title, String fileName) throws IOException {
        this.dataSource = title.dataSource;
        this.documentId = title.documentId;
        this.baseFileName = title.baseFileName;
        this.displayName = title.displayName;

        int pos = fileName.lastIndexOf('.');
        this.baseFileName = fileName.substring(0, pos);
        this.actSuffix = fileName.substring(pos);

        ActDataInputStream is = null;
        try {
            is = openDataInputStream(this.documentId,
                this.baseFileName + this.actSuffix);
            // Only the header is read. The units marked done below keep init from loading indices,
            // table of contents, tags or keywords for this title.
            readHeader(is);
        } finally {
            DataSource.close(is);
        }

        this.indices = new Index[0];
        initDone(INIT_DISPLAYNAME | INIT_INDICES | INIT_TOC | INIT_TAGS | INIT_KEYWORDS);
    }

    /**
     * Returns null when the data source has no such file; callers pass the result to
     * DataSource.close in their finally blocks.
     */
    ActDataInputStream openDataInputStream(final String documentId,
            final String fileName) throws IOException {
        final InputStream is = this.dataSource.openInputStream(documentId,
            fileName);
        return (is != null) ? new ActDataInputStream(is) : null;
    }

    @Override
    public DataSource getDataSource() {
        return this.dataSource;
    }

    /**
     * Header-derived getters call checkInit for the unit whose loader fills their field, so
     * reading docName can trigger loadHeader.
     */
    public String getDocumentName() {
        checkInit(INIT_FLAGS);
        return this.docName;
    }

    String getProductId() {
        return this.productId;
    }

    Vector getCategorySuffixes() {
        return this.categorySuffixes;
    }

    ActIndex getHiddenIndex() {
        checkInit(INIT_INDICES);
        return this.hiddenIndex;
    }

    ActIndex getAttributeIndex() {
        checkInit(INIT_KEYWORDS);
        return this.attributeIndex;
    }

    public void setVersion(final String version) {
        this.version = version;
    }

    /**
     * Succeeds only if the code's checksum fits this device. It then returns the first bundled
     * product whose id fits this title's control bytes, even one that is locked at the release
     * date; productId is set only when the product is not locked. It returns null when there is no
     * match.
     */
    @Override
    public ProductInfo unlock(final UnlockCode unlock) {
        checkInit(INIT_FLAGS);

        if (unlock.isChecksumValid(this.dataSource.getDeviceId())) {
            final ProductInfo[] products = unlock.decodeBundleString();
            for (int i = 0; i < products.length; i++) {
                final ProductInfo info = products[i];
                if (ActUtils.isControlValid(info.getId(), this.control)) {
                    if (!info.isLocked(getReleaseDate())) {
                        this.productId = info.getId();
                    }
                    // A match was found even though this product may be
                    // expired or scheduled for the future.
                    return info;
                }
            }
        }
        // No match was found.
        return null;
    }

    @Override
    public void lock() {
        this.productId = null;
    }

    /**
     * A title without the DRM bit counts as unlocked whatever productId holds.
     */
    @Override
    public boolean isUnlocked() {
        return !isDRMProtected() || this.productId != null;
    }

    /**
     * True when the .idx file declared at least one index.
     */
    public boolean isCompressed() {
        checkInit(INIT_INDICES);
        return this.indexCount > 0;
    }

    /**
     * The .idx file only supplies the count. Files .i00 to .iNN are then wrapped, with one more
     * than the count: for a count of 2, .i00 and .i01 fill indices and .i02 becomes the hidden
     * index. On any failure the error is printed and INIT_INDICES stays unmarked, so indices is
     * left as the empty array set first.
     */
    private void loadIndices() {
        ActDataInputStream is = null;
        try {
            // Assigned before the file is opened so that a failed load leaves an empty array,
            // never a null one.
            this.indices = new ActIndex[0];
            is = openDataInputStream(this.documentId,
                    this.baseFileName + ".idx");
            readIndexCount(is);
            DataSource.close(is);

            this.indices = new ActIndex[this.indexCount];
            for (int i = 0; i <= this.indexCount; i++) {
                String suffix = ".i";
                // Two-digit padding: 3 gives ".i03", while 12 gives ".i12".
                if (i < 10)
                    suffix += "0" + i;
                else
                    suffix += i;
                final ActIndex index = new ActIndex(this, suffix, i);
                if (i == this.indexCount) {
                    this.hiddenIndex = index;
                } else {
                    this.indices[i] = index;
                }
            }
            initDone(INIT_INDICES);
        } catch (final Throwable t) {
            System.out.println("ActTitle.loadIndices: " + t);
        } finally {
            DataSource.close(is);
        }
    }

    /**
     * Needs INIT_INDICES first, since the attribute index number is derived from indexCount.
     */
    private void loadAttributeIndex() {
        ActDataInputStream is = null;
        try {
            checkInit(INIT_INDICES);
            this.attributeIndex = new ActIndex(this, ".atr", this.indexCount + 1);
            initDone(INIT_KEYWORDS);
        } catch (final Exception e) {
            System.out.println("ActTitle.loadAttributeIndex: " + e);
        } finally {
            DataSource.close(is);
        }
    }

    /**
     * Treats the whole URL as a prefix range and succeeds only when exactly one topic matches;
     * otherwise it returns null.
     */
    @Override
    public Topic getTopic(final String url) {
        final Topic[] topics = getTopics(url, false);
        return (topics != null && topics.length == 1) ? topics[0] : null;
    }

    @Override
    public Topic[] getTopics(final String urlPrefix) {
        return getTopics(urlPrefix, true);
    }

    /**
     * Returns null when the first character has no slot or the slot is empty, an empty array when
     * reading fails, and otherwise the topics found between the slot's start and end ordinals.
     */
    private Topic[] getTopics(String url, final boolean isPrefix) {
        checkInit(INIT_FLAGS);
        checkInit(INIT_COUNT);

        // One leading "../" is stripped so that relative links resolve to the same entries.
        if (url.startsWith("../")) {
            url = url.substring(3);
        }

        // Map the first character to a quick URL slot.
        int c = url.charAt(0);
        // Digits map to slots 0-9, 'A'-'Z' to 10-35 (65 - 55 = 10) and 'a'-'z' to 36-61 (97 - 61 =
        // 36). For example, 'b' (98) lands in slot 37.
        if (c >= '0' && c <= '9') {
            c -= '0';
        } else if (c >= 'A' && c <= 'Z') {
            // uppercase letters start at offset 10
            c -= 55;
        } else if (c >= 'a' && c <= 'z') {
            // lowercase starts at offset 36
            c -= 61;
        } else {
            // Not a letter or a digit: no quick URL slot.
            return null;
        }

        // Use quick URL ordinal to find the range of entries to read.
        final int startOrd = this.quickUrlOrdinals[c];
        if (startOrd != NO_ORDINAL) {
            // Find stop ordinal
            int endOrd = NO_ORDINAL;
            // Scans the following slots for the first ordinal that differs from startOrd and is
            // not NO_ORDINAL, which gives the exclusive end of this character's range.
            while ((endOrd == NO_ORDINAL) && (++c < QUICKURL_SIZE)) {
                // Look for the next quick URL ordinal
                endOrd = this.quickUrlOrdinals[c];
                if (endOrd == startOrd) {
                    // Same ordinal as the start; keep looking.
                    endOrd = NO_ORDINAL;
                }
            }
            // Running off the table, or ending at the last entry, means the range extends to
            // count, so the final topic is included.
            if (endOrd == NO_ORDINAL || endOrd == this.count - 1) {
                // Read until the end.
                endOrd = this.count;
            }

            ActDataInputStream is = null;
            StringPoolReader spr = null;
            try {
                is = openDataInputStream(this.documentId,
                    this.baseFileName + this.actSuffix);
                spr = new StringPoolReader(this, this.documentId,
                    this.baseFileName + this.actSuffix,
                    this.stringPoolOffset);
                // Prefix searches collect every matching entry in the range. An exact lookup lets
                // ActTopic search the same range for one entry and always yields a one-element
                // array.
                if (isPrefix) {
                    return readTopicEntries(is, url, startOrd, endOrd,
                        spr);
                } else {
                    final ActTopic topic = new ActTopic(this);
                    topic.readTopicEntry(is, url, startOrd, endOrd, spr);
                    return new Topic[] { topic };
                }

            } catch (final Exception ex) {
                System.out.println("ActTitle.getTopics: " + ex + ": "
                    + url);
            } finally {
                DataSource.close(is);
                if (spr != null) {
                    spr.close();
                }
            }
            return new Topic[0];
        }
        return null;
    }

    /**
     * Looks up the combined string "key=value" in the attribute index and returns the topics of
     * every reference on that entry. It returns null when the attribute index is absent.
     */
    @Override
    public Topic[] getTopics(final String key, final String value) {
        checkInit(INIT_KEYWORDS);

        final Topic[] topics;
        if (this.attributeIndex != null) {
            final String search = key + "=" + value;
            final int ordinal = this.attributeIndex.ordinalOf(search);
            final IndexEntry entry = this.attributeIndex.getEntry(ordinal);
            final Reference[] refs = entry.getReferences();
            final int n = refs.length;

            topics = new Topic[n];
            for (int i = 0; i < n; i++) {
                topics[i] = refs[i].getTopic();
            }
        } else {
            topics = null;
        }

        return topics;
    }

    /**
     * Reads consecutive 20-byte entries from startOrd up to endOrd. Non-matching names before the
     * first match are passed over, and each name is read from the string pool by offset and size.
     */
    private Topic[] readTopicEntries(final DataInputStream is,
            final String urlPrefix, final int startOrd, final int endOrd, final StringPoolReader spr)
            throws IOException {

        // The stream is fresh at byte 0. For example, startOrd 7 skips 80 + 7 * 20 = 220 bytes to
        // reach entry 7.
        int offset = FILEENTRY_OFFSET + startOrd * FILEENTRY_SIZE;
        is.skip(offset);

        final Vector topicVector = new Vector();
        boolean foundTopics = false;
        for (int ordinal = startOrd; ordinal < endOrd; ordinal++) {
            final int nameOffset = is.readInt();
            final int nameSize = is.readUnsignedShort();
            final int topicFlags = is.readUnsignedShort();
            final int recordOffset = is.readInt();
            final int compressedSize = is.readInt();
            final int uncompressedSize = is.readInt();

            final String url = spr.readString(nameOffset, nameSize);
            if (url != null && url.startsWith(urlPrefix)) {
                topicVector.addElement(new ActTopic(this, url, ordinal,
                    topicFlags, recordOffset, compressedSize,
                    uncompressedSize));
                foundTopics = true;
            } else if (foundTopics) {
                // Don't need to continue because once
                // we have found some matches, the first
                // non-matching topic means there are
                // no more matches.
                break;
            }
        }
        final Topic[] topics = new Topic[topicVector.size()];
        topicVector.copyInto(topics);
        return topics;
    }

    /**
     * Returns null after printing the error when the entry cannot be read.
     */
    @Override
    public Topic getTopic(final int ordinal) {
        ActDataInputStream is = null;
        try {
            is = openDataInputStream(this.documentId,
                this.baseFileName + this.actSuffix);
            final ActTopic topic = new ActTopic(this);
            topic.readTopicEntry(is, ordinal);
            return topic;
        } catch (final Exception ex) {
            System.out.println("ActTitle.getTopic: " + ex);
        } finally {
            DataSource.close(is);
        }
        return null;
    }

    public Topic[] getTopics(final int[] ordinals) {
        ActDataInputStream is = null;
        try {
            is = openDataInputStream(this.documentId,
                this.baseFileName + this.actSuffix);
            return readTopics(is, ordinals);
        } catch (final Exception ex) {
            System.out.println("ActTitle.getTopics: " + ex);
        } finally {
            DataSource.close(is);
        }
        return null;
    }

    /**
     * Ordinals must be strictly ascending. Pass one reads each file entry and tracks the absolute
     * position in offset; pass two reorders the entries with their comparator and reads each name
     * from the string pool by skipping forward from the current position. position keeps the
     * caller's order, so topics[i] answers ordinals[i].
     */
    private Topic[] readTopics(final ActDataInputStream is,
            final int[] ordinals) throws IOException {

        final int n = ordinals.length;
        final Topic[] topics = new Topic[n];
        final TopicEntry[] entries = new TopicEntry[n];

        int lastOrdinal = -1;
        int offset = FILEENTRY_OFFSET;
        is.skip(offset);

        for (int i = 0; i < n; i++) {
            final int ordinal = ordinals[i];
            if (ordinal < lastOrdinal) {
                throw new IOException("ActTitle.readTopicEntries: Cannot read backwards");
            } else if (ordinal == lastOrdinal) {
                throw new IOException("ActTitle.readTopicEntries:"
                        + " Cannot read the same entry more than once");
            }

            // Skip the entries between the last one read and this one.
            final int skipOffset = (ordinal - lastOrdinal - 1) * FILEENTRY_SIZE;
            is.skip(skipOffset);

            final TopicEntry entry = new TopicEntry();
            entries[i] = entry;
            entry.position = i;
            entry.ordinal = ordinal;
            entry.offset = is.readInt();
            entry.size = is.readUnsignedShort();
            entry.countOrFlags = is.readUnsignedShort(); // flags
            entry.recordOffset = is.readInt();
            entry.compressedSize = is.readInt();
            entry.uncompressedSize = is.readInt();

            offset += skipOffset + FILEENTRY_SIZE;
            lastOrdinal = ordinal;
        }

        ArraysImpl.sort(entries, TopicEntry.getComparator());

        for (int i = 0; i < n; i++) {
            final TopicEntry entry = entries[i];
            // A negative result here would mean a name lies behind the stream, so these forward
            // skips depend on the sort placing names in ascending offset order.
            final int skipOffset = getStringPoolOffset() + entry.offset - offset;
            is.skip(skipOffset);

            // Reads size + 1 bytes and advances offset by the same amount, so the name's trailing
            // byte is consumed along with it.
            final String url = is.readWinCEString(entry.size + 1);
            topics[entry.position] = new ActTopic(this, url, entry.ordinal,
                entry.countOrFlags, entry.recordOffset,
                entry.compressedSize, entry.uncompressedSize);
            offset += entry.size + skipOffset + 1;
        }
        return topics;
    }

    /**
     * Returns null if the batch read fails, for example because the ordinal is not a binary topic.
     */
    public byte[] getBinaryTopic(final int ordinal) {
        final byte[][] binaryData = getBinaryTopics(new int[] { ordinal });
        return (binaryData != null) ? binaryData[0] : null;
    }

    /**
     * Reads the chosen file entries, skips from the end of the last entry to headerSize (the data
     * start), and then reads each record. Result slots follow the order of ordinals. Any failure
     * prints the error and returns null for the whole batch.
     */
    public byte[][] getBinaryTopics(final int[] ordinals) {
        checkInit(INIT_FLAGS);

        ActDataInputStream is = null;
        try {
            is = openDataInputStream(this.documentId,
                this.baseFileName + this.actSuffix);
            final byte[][] binaryData = new byte[ordinals.length][];
            final ActEntry[] actEntries = new ActEntry[ordinals.length];
            final int offset = readTopicEntries(is, ordinals, actEntries);
            is.skip(this.headerSize - offset);
            readTopicContent(is, actEntries, binaryData);
            return binaryData;
        } catch (final Exception e) {
            System.out.println("ActTitle.getTopic: " + e);
        } finally {
            DataSource.close(is);
        }
        return null;
    }

    @Override
    public String getTempUrl() {
        return null;
    }

    /**
     * Titles with the anchors flag get ActReferenceEx; all others get ActReference. This choice
     * forces the header to load.
     */
    @Override
    public Reference createReference(final String url,
            final String baseUrl) {
        return (usesSectionMap()) ? new ActReferenceEx(this,
            url, baseUrl) : new ActReference(this,
            url, baseUrl);
    }

    /**
     * Only the section-map variant receives the anchor; plain ActReference is built from the
     * ordinal alone.
     */
    public ActReference createReference(final int ordinal,
            final String anchor) {
        return (usesSectionMap()) ? new ActReferenceEx(this, ordinal, anchor)
                : new ActReference(this, ordinal);
    }

    public Reference createReference(final ActTopic topic) {
        return (usesSectionMap()) ? new ActReferenceEx(
            topic) : new ActReference(topic);
    }

    /**
     * Accepts config versions 1 and 2 only. ID mismatches are printed, not thrown. An unknown
     * category code falls back to CATEGORY_GENERAL, an empty group becomes null, and version 2
     * adds a counted list of key=value attributes.
     */
    private void readConfig(final ActDataInputStream stream) throws IOException {
        // Version
        int cfgVersion = stream.readWinCEInt();
        if (cfgVersion < 1 || cfgVersion > 2) {
            throw new IOException("Unexpected version " + cfgVersion
                    + " in install.cfg file");
        }

        // Compound ID
        String creatorId = stream.readWinCEString(4);
        stream.readWinCEInt(); // not used
        String typeId = stream.readWinCEString(4);
        // An empty type ID defaults to "DATA" before the combined ID is compared with documentId.
        if (typeId.length() == 0) {
            typeId = "DATA";
        }
        if (!this.documentId.equals(creatorId + typeId)) {
            System.out.println("ActTitle.readConfig:"
                    + " document IDs don't match!  Config file for "
                    + this.documentId + " says "
                    + creatorId + typeId + "!");
        }

        // Category
        final TitleManager titleManager = TitleManager.getInstance();
        this.category = titleManager.getCategory(stream.readWinCEString(4));
        if (this.category == null) {
            this.category = ActTitleManager.CATEGORY_GENERAL;
        }

        // not used
        stream.readWinCEInt();

        this.baseFileName = stream.readWinCEString();
        this.group = stream.readWinCEString();
        if (this.group.length() == 0) {
            this.group = null;
        }
        this.displayName = stream.readWinCEString();

        this.attributes = new Hashtable();
        if (cfgVersion > 1) {
            final int n = stream.readWinCEInt();
            if (n > 0) {
                for (int i = 0; i < n; i++) {
                    final String attribute = stream.readWinCEString();
                    // The split is at the first '=', so "a=b=c" stores key "a" with value "b=c".
                    // Entries with no '=' or with '=' first (separatorPos 0) are dropped.
                    final int separatorPos = attribute.indexOf('=');
                    if (separatorPos > 0) {
                        this.attributes.put(attribute.substring(0,
                            separatorPos), attribute.substring(
                            separatorPos + 1));
                    }
                }
            }
        }

        initDone(INIT_DISPLAYNAME | INIT_ATTRIBUTES);
    }

    @Override
    public boolean isOTAHidden() {
        checkInit(INIT_FLAGS);
        return (this.flags & ATTR_HIDEOTA) == ATTR_HIDEOTA;
    }

    @Override
    public boolean areNotificationsHidden() {
        checkInit(INIT_FLAGS);
        return (this.flags & ATTR_HIDENOTI) == ATTR_HIDENOTI;
    }

    @Override
    public boolean isPasswordProtected() {
        checkInit(INIT_FLAGS);
        return (this.flags & ATTR_PASSWORD) == ATTR_PASSWORD;
    }

    @Override
    public boolean isDRMProtected() {
        checkInit(INIT_FLAGS);
        return (this.flags & ATTR_DRM) == ATTR_DRM;
    }

    @Override
    public boolean hasDailyTopic() {
        checkInit(INIT_FLAGS);
        return (this.flags & ATTR_DAILYTOPIC) == ATTR_DAILYTOPIC;
    }

    /**
     * Called for a unit that is not yet initialized. FLAGS, ATTRIBUTES, COUNT and RELEASEDATE all
     * go to loadHeader, although loadHeader marks only FLAGS, COUNT and RELEASEDATE.
     */
    @Override
    protected void init(final int unit) {
        // These four units all come from the .act header, so each of them loads the header.
        switch (unit) {
            case INIT_FLAGS:
            case INIT_ATTRIBUTES:
            case INIT_COUNT:
            case INIT_RELEASEDATE:
                loadHeader();
                break;
            case INIT_INDICES:
                loadIndices();
                break;
            case INIT_TOC:
                loadToc();
                break;
            case INIT_TAGS:
                loadTags();
                break;
            case INIT_KEYWORDS:
                loadAttributeIndex();
                break;
            // Any other unit is a programming error and surfaces as a RuntimeException.
            default:
                throw new RuntimeException(getClass()
                    + ": Unexpected lazy initialization: " + unit);
        }
    }

    /**
     * Releases everything super.unload clears, plus the hidden index. The display name and the
     * FLAGS init bit survive, so header-derived fields such as flags, count and offsets stay valid
     * without a reload.
     */
    @Override
    protected void unload() {
        final String dn = this.displayName;
        final int savedInit = this.initFlags & (INIT_DISPLAYNAME | INIT_FLAGS);
        super.unload();

        if (this.hiddenIndex != null) {
            this.hiddenIndex.unload();
            this.hiddenIndex = null;
        }

        this.displayName = dn;
        initDone(savedInit);
    }

    String getBaseFileName() {
        return this.baseFileName;
    }

    String getFileName() {
        return this.baseFileName + this.actSuffix;
    }

    boolean usesSectionMap() {
        checkInit(INIT_FLAGS);
        return (this.flags & ATTR_ANCHORS) == ATTR_ANCHORS;
    }

    int getStringPoolOffset() {
        checkInit(INIT_FLAGS);
        return this.stringPoolOffset;
    }

    int getDataOffset() {
        checkInit(INIT_FLAGS);
        return this.headerSize;
    }

    int getFormat() {
        checkInit(INIT_FLAGS);
        return this.format;
    }

    /**
     * On failure the error is printed and the units stay unmarked, so the next checkInit tries
     * again.
     */
    private void loadHeader() {
        ActDataInputStream is = null;
        try {
            is = openDataInputStream(this.documentId,
                this.baseFileName + this.actSuffix);
            readHeader(is);
            initDone(INIT_FLAGS | INIT_COUNT | INIT_RELEASEDATE);
        } catch (final Exception ex) {
            System.out.println("ActTitle.loadHeader: " + ex);
        } finally {
            DataSource.close(is);
        }
    }

    /**
     * Reads the 80-byte fixed header, skips the (count + free) file entries, reads the 62 quick
     * URL ordinals and two more shorts, and derives the string pool offset from what it read.
     */
    private void readHeader(final ActDataInputStream is) throws IOException {
        String id;

        // Signature
        id = is.readWinCEString(4);
        if (!"K2K2".equals(id)) {
            throw new IOException("Unexpected ACT type: " + id);
        }

        // Header Size
        this.headerSize = is.readInt();

        // Document name
        this.docName = is.readWinCEString(32);

        // Format code
        this.format = is.readUnsignedShort();

        // Flags
        this.flags = is.readUnsignedShort();

        // Control
        this.control = new byte[16];
        is.read(this.control);

        // Free Count
        this.freeFileEntryCount = is.readUnsignedShort();

        is.readUnsignedShort();

        // Creation Time
        final int secondsSinceMidnight = is.readInt();

        // Creator ID
        id = is.readWinCEString(4);
        // A mismatch is only printed; reading continues.
        if (!this.documentId.startsWith(id)) {
            System.out.println("ActTitle.readHeader:"
                    + " Creator ID doesn't match between"
                    + " config file and ACT file! Config file: " + id
                    + ", ACT file: " + this.documentId);
        }

        // Creation Date
        this.releaseDate = convertDate(is.readInt());
        // Times outside (0, 86400) seconds leave releaseTime equal to the date. For example, 3600
        // adds 3,600,000 ms, which is one hour.
        if (secondsSinceMidnight > 0
                && secondsSinceMidnight < 86400) {
            this.releaseTime = new Date(this.releaseDate.getTime()
                    + secondsSinceMidnight * 1000);
        } else {
            this.releaseTime = this.releaseDate;
        }

        // Count
        this.count = is.readInt();

        // Topic Entries
        final int offset = (this.count + this.freeFileEntryCount)
                * FILEENTRY_SIZE;
        is.skip(offset);

        // Quick URL ordinals
        this.quickUrlOrdinals = new int[QUICKURL_SIZE];
        for (int i = 0; i < QUICKURL_SIZE; i++) {
            this.quickUrlOrdinals[i] = is.readUnsignedShort();
        }

        is.readUnsignedShort();
        is.readUnsignedShort();

        // Compute String Pool offset
        this.stringPoolOffset = offset + FILEENTRY_OFFSET + 128;
    }

    /**
     * The index count is the first WinCE int of the .idx file; nothing else in that file is read
     * here.
     */
    private void readIndexCount(final ActDataInputStream is) throws IOException {
        this.indexCount = is.readWinCEInt();
    }

    private void loadTags() {
        ActDataInputStream is = null;
        try {
            is = openDataInputStream(this.documentId,
                this.baseFileName + ".tag");
            readTags(is);
            initDone(INIT_TAGS);
        } catch (final Exception ex) {
            System.out.println("ActTitle.loadTags: " + ex);
        } finally {
            DataSource.close(is);
        }
    }

    /**
     * Layout: a 4-byte signature, 64 skipped bytes and a short count (70 bytes in all), then count
     * pairs of short name offset and short size. Names are read in sorted order and stored back by
     * position. A block of 2 * count bytes follows, then one Unicode abbreviation per tag in file
     * order.
     */
    private void readTags(final ActDataInputStream is) throws IOException {
        String id;

        // Signature
        id = is.readWinCEString(4);
        if (!"K2TG".equals(id)) {
            throw new IOException("Unexpected TAG type: " + id);
        }

        is.skip(64);

        // Count
        final int tagCount = is.readUnsignedShort();
        final ActEntry[] actEntries = new ActEntry[tagCount];
        for (int i = 0; i < tagCount; i++) {
            final ActEntry actEntry = new ActEntry();
            actEntries[i] = actEntry;

            actEntry.position = i;
            actEntry.offset = is.readUnsignedShort();
            actEntry.size = is.readUnsignedShort();
        }

        // Sort Entries
        ArraysImpl.sort(actEntries, ActEntry.getComparator());

        // Section Names
        this.sectionNames = new String[tagCount];
        // The stream now sits just past the 4-byte pairs, so 3 tags put it at 70 + 12 = 82.
        int offset = 70 + tagCount * 4;
        for (int i = 0; i < tagCount; i++) {
            final ActEntry actEntry = actEntries[i];
            is.skip(actEntry.offset - offset);
            this.sectionNames[actEntry.position] = is
                    .readWinCEString(actEntry.size + 1);
            offset = actEntry.offset + actEntry.size + 1;
        }

        // Skipped relative to the end of the last name read, not to an absolute offset.
        is.skip(2 * tagCount);

        // Abbreviations
        this.sectionAbbreviations = new String[tagCount];
        for (int i = 0; i < tagCount; i++) {
            this.sectionAbbreviations[i] = is.readWinCEUnicodeString();
        }
    }

    private void loadToc() {
        ActDataInputStream is = null;
        try {
            is = openDataInputStream(this.documentId,
                this.baseFileName + ".toc");
            this.toc = new ActToc(this, is);
            initDone(INIT_TOC);
        } catch (final Exception ex) {
            System.out.println("ActTitle.loadToc: " + ex);
        } finally {
            DataSource.close(is);
        }
    }

    /**
     * Position -1 selects the attribute index, indexCount the hidden index, and 0 to indexCount-1
     * the regular indices. Out-of-range positions, a null index or a missing entry all give null.
     */
    String getIndexEntryName(final int indexPosition, final int indexOrdinal) {
        checkInit(INIT_INDICES);

        IndexEntry entry;
        if (indexPosition >= -1 && indexPosition <= this.indexCount) {
            final Index index;
            if (indexPosition == -1) {
                index = this.attributeIndex;
            } else if (indexPosition == this.indexCount) {
                index = this.hiddenIndex;
            } else {
                index = this.indices[indexPosition];
            }
            if (index != null) {
                entry = index.getEntry(indexOrdinal);
                if (entry != null) {
                    return entry.getDisplayName();
                }
            }
        }
        return null;
    }

    /**
     * An empty array returns before the .ttl file is opened; read errors are printed and leave the
     * names unset.
     */
    void loadReferenceNames(final ActReference[] references) {
        if (references.length == 0)
            return;

        ActDataInputStream is = null;
        try {
            is = openDataInputStream(this.documentId,
                this.baseFileName + ".ttl");
            readReferenceNames(is, references);
        } catch (final Exception ex) {
            System.out.println("ActTitle.loadReferenceNames: " + ex);
        } finally {
            DataSource.close(is);
        }
    }

    /**
     * Each reference's 12-byte record sits at ordinal * 12 + 72, so ordinal 5 is at 132. Pass one
     * reads the name offset and size from each record in sorted order. Pass two sorts again and
     * reads the names, again moving only forward. References that already have a display name get
     * offset -1 and are skipped in both passes.
     */
    private void readReferenceNames(final ActDataInputStream is,
            final ActReference[] references)
            throws IOException {
        String id;

        // Signature
        id = is.readWinCEString(4);
        if (!"K2TL".equals(id)) {
            throw new IOException("Unexpected ACT TITLE type: " + id);
        }

        // Names
        final int n = references.length;
        final ActEntry[] actEntries = new ActEntry[n];
        for (int i = 0; i < n; i++) {
            final ActEntry actEntry = new ActEntry();
            actEntries[i] = actEntry;
            actEntry.position = i;
            if (references[i].isDisplayNameInitialized()) {
                actEntry.offset = -1;
            } else {
                actEntry.offset = references[i].getOrdinal() * 12
                        + 72;
            }
        }

        ArraysImpl.sort(actEntries, ActEntry.getComparator());

        // Starts at 4 because only the signature has been read.
        int offset = 4;
        for (int i = 0; i < n; i++) {
            final ActEntry actEntry = actEntries[i];
            // Skip entries that are already initialized.
            if (actEntry.offset == -1)
                continue;

            is.skip(actEntry.offset - offset);
            offset = actEntry.offset + 12;
            actEntry.offset = is.readInt();
            actEntry.size = is.readUnsignedShort();
            is.readUnsignedShort();
            is.readInt();
        }

        // Entries now hold name offsets; sort again to read names in order.
        ArraysImpl.sort(actEntries, ActEntry.getComparator());

        for (int i = 0; i < n; i++) {
            final ActEntry actEntry = actEntries[i];
            // Skip entries that are already initialized.
            if (actEntry.offset == -1)
                continue;

            is.skip(actEntry.offset - offset);

            final String name = is.readWinCEString(actEntry.size + 1);
            references[actEntry.position].setDisplayName(name);
            offset = actEntry.offset + actEntry.size + 1;
        }
    }

    /**
     * Returns the absolute stream position after the last entry read so that the caller can skip
     * on to the data area. lastOrdinal holds the next unread ordinal, so {2, 2, 4} skips 40 bytes
     * and reads entry 2. The repeated 2 then copies that entry, and 4 skips 20 bytes, ending at 80
     * + 5 * 20 = 180. In the filled ActEntry, offset holds the record offset, size the compressed
     * size and countOrFlags the uncompressed size.
     */
    private int readTopicEntries(final ActDataInputStream is,
            final int[] ordinals, final ActEntry[] actEntries)
            throws IOException {

        int offset = FILEENTRY_OFFSET;
        is.skip(offset);

        int ordinal;
        int lastOrdinal = 0;
        final int n = ordinals.length;
        for (int i = 0; i < n; i++) {
            ordinal = ordinals[i];
            if (ordinal < lastOrdinal) {
                // Only a repeat of the directly preceding ordinal is accepted; any other smaller
                // ordinal is rejected.
                if (i > 0 && ordinal == ordinals[i - 1]) {

                    // This entry matches one that we've already processed.
                    // No need to scan the entry twice.
                    final ActEntry previousEntry = actEntries[i - 1];
                    final ActEntry actEntry = new ActEntry();
                    actEntries[i] = actEntry;
                    actEntry.position = i;
                    actEntry.ordinal = previousEntry.ordinal;
                    actEntry.offset = previousEntry.offset;
                    actEntry.size = previousEntry.size;
                    actEntry.countOrFlags = previousEntry.countOrFlags;
                } else {
                    throw new IOException("actTitle.readTopicEntries:"
                            + " Cannot read backwards");
                }
            } else {
                final int skipOffset = (ordinal - lastOrdinal) * FILEENTRY_SIZE;
                is.skip(skipOffset);

                final ActEntry actEntry = new ActEntry();
                actEntries[i] = actEntry;
                actEntry.position = i;

                is.readInt(); // String offset
                is.readUnsignedShort(); // String size
                // The flags field must be exactly REC_BINARY for a binary topic; anything else
                // aborts the whole batch.
                if (is.readUnsignedShort() != ActTopic.REC_BINARY) {

                    // It's not a binary topic.
                    throw new IOException("Trying to read"
                            + " a non-binary topic with ordinal " + ordinal);
                }
                actEntry.offset = is.readInt(); // Record offset
                actEntry.size = is.readInt(); // Compressed size
                actEntry.countOrFlags = is.readInt(); // Uncompressed size

                offset += skipOffset + FILEENTRY_SIZE;
                lastOrdinal = ordinal + 1;
            }
        }
        return offset;
    }

    /**
     * The stream must sit at the data start (headerSize) on entry, because offset counts from 0
     * there. Entries are reordered so that records are read moving forward. A record whose offset
     * equals the previous one shares the same byte array, and every other backward offset throws.
     */
    void readTopicContent(final ActDataInputStream is,
            final ActEntry[] actEntries, final byte[][] binaryData)
            throws IOException {

        ArraysImpl.sort(actEntries, ActEntry.getComparator());

        int offset = 0;
        final int n = actEntries.length;
        for (int i = 0; i < n; i++) {
            final ActEntry entry = actEntries[i];
            if (entry.offset < offset) {
                if (i > 0 && actEntries[i - 1].offset == entry.offset) {
                    // This entry matches one that we've already processed.
                    // No need to scan the entry twice.
                    binaryData[entry.position] = binaryData[actEntries[i - 1].position];
                } else {
                    throw new IOException("ActTitle.readTopicContent:"
                            + " Cannot read backwards");
                }
            } else {
                is.skip(entry.offset - offset);
                binaryData[entry.position] = readTopicData(is, entry.size);
                // This sets offset to entry.offset + entry.size, the end of the record just read.
                offset += entry.offset - offset + entry.size;
            }
        }
    }

    /**
     * Reads exactly size bytes, at most 8192 per read call. A size of 0 returns an empty array, a
     * negative size throws, and end of stream before size bytes throws.
     */
    private static byte[] readTopicData(final InputStream is, final int size)
            throws IOException {
        if (size < 0) {
            throw new IOException("ActTitle.readTopicContent:"
                    + " Invalid topic size " + size);
        }
        final int chunk = Math.min(size, 8192);
        final ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
        final byte[] buf = new byte[chunk];
        int remaining = size;
        while (remaining > 0) {
            final int r = is.read(buf, 0, Math.min(buf.length, remaining));
            if (r < 0) {
                throw new IOException("ActTitle.readTopicContent:"
                        + " Unexpected end of topic data");
            }
            out.write(buf, 0, r);
            remaining -= r;
        }
        return out.toByteArray();
    }

    /**
     * Compute a Date from an encoded date.
     * 
     * @param encodedDate
     *            an encoded date as a number in the format YYYYMMDD.
     * @return a Date corresponding to the given encoded date.
     */
    private Date convertDate(final int encodedDate) {
        final int day = encodedDate % 100;
        int i = encodedDate / 100;
        final int month = i % 100;
        final int year = i / 100;
        return DateUtils.makeDate(year, month, day).getTime();
    }

    private Date convertDate(final int encodedDate,
            final int secondsSinceMidnight) {
        final int day = encodedDate % 100;
        int i = encodedDate / 100;
        final int month = i % 100;
        final int year = i / 100;
        final Date date = DateUtils.makeDate(year, month, day).getTime();

        if (secondsSinceMidnight > 0 && secondsSinceMidnight < 24 * 3600) {
            return new Date(date.getTime() + secondsSinceMidnight * 1000);
        }
        return date;
    }

    /**
     * Carries the three file entry fields that ActEntry has no slot for, so readTopics can build
     * ActTopic objects after sorting.
     */
    class TopicEntry extends ActEntry {
        int recordOffset;
        int compressedSize;
        int uncompressedSize;

        TopicEntry() {
        }
    }
}
