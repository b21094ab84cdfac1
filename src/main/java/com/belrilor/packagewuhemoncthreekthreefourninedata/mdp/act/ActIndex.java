package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.act;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.DataSource;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Index;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.IndexEntry;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.InteractionMap;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Title;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.impl.ArraysImpl;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.WeightedStringComparator;

import java.io.IOException;
import java.util.Hashtable;

/**
 * An index of an ACT title, read from its .iNN file, or from the .atr file for the attribute
 * index. Integers are big-endian and strings ISO-8859-1, as in the .toc and .ttl files:
 * <pre>
 *   0  signature "K2IX" ("K2CK" when the index sits in an .atr cookie file)
 *   4  index name, 32 bytes, zero padded
 *  36  entry count (unsigned short)
 *  38  attribute count (unsigned short)
 *  40  offset of the entry records (int)
 *  44  offset of the attributes (int)
 *  48  unused (int)
 *  52  flags (unsigned short): 0x0001 check index, 0x0002 map index
 * </pre>
 * The entry records are 8 bytes each, in the order of WeightedStringComparator: name offset
 * (int), name size (unsigned short), reference count (unsigned short). At its offset each name
 * takes size + 1 bytes with its zero byte, followed by its references, 8 bytes each: anchor (4
 * bytes, zero padded, all zero for none) and topic ordinal (int). The attributes are "key=value"
 * strings, each ending with a zero byte. Offsets count from the start of the file.
 */
final class ActIndex extends Index {
    static final int HEADER_SIZE = 54;
    static final int ENTRY_SIZE = 8;
    static final int REFERENCE_SIZE = 8;

    static final int FLAG_CHECK = 0x0001;
    static final int FLAG_MAP = 0x0002;

    private ActTitle title;
    private String suffix;
    private final int position;
    private int flags;
    private int entryOffset;

    /**
     * Reads the header at once, so a missing or foreign file throws.
     */
    ActIndex(ActTitle title, String suffix, int ordinal) throws IOException {
        this.title = title;
        this.suffix = suffix;
        this.position = ordinal;
        this.ordinal = ordinal;
        initDone(INIT_ORDINAL);
        loadHeader();
    }

    public Title getTitle() {
        return title;
    }

    public boolean isCheckIndex() {
        checkInit(INIT_COUNT);
        return (flags & FLAG_CHECK) == FLAG_CHECK;
    }

    public boolean isMapIndex() {
        checkInit(INIT_COUNT);
        return (flags & FLAG_MAP) == FLAG_MAP;
    }

    /**
     * No interaction map files are read: there is no map.
     */
    public InteractionMap getInteractionMap() {
        return null;
    }

    /** The entry at the given ordinal, or null outside the index. */
    public IndexEntry getEntry(int ordinal) {
        return getEntries(new int[] { ordinal })[0];
    }

    /** The entries at the given ascending ordinals; null where an ordinal is outside the index. */
    public IndexEntry[] getEntries(int[] ordinals) {
        ActDataInputStream is = null;
        try {
            is = openIndex();
            return readEntries(is, ordinals);
        } catch (IOException e) {
            System.out.println("ActIndex.getEntries: " + e);
            return new IndexEntry[ordinals.length];
        } finally {
            DataSource.close(is);
        }
    }

    /** Up to count entries from the given ordinal on. */
    public IndexEntry[] getEntries(int index, int count) {
        int n = Math.max(0, Math.min(count, getCount() - index));
        int[] ordinals = new int[n];
        for (int i = 0; i < n; i++) {
            ordinals[i] = index + i;
        }
        return getEntries(ordinals);
    }

    /** The ordinal of the entry with exactly this name, or -1. */
    public int ordinalOf(String text) {
        int i = lowerBound(text, false);
        String name = (i < getCount()) ? readName(i) : null;
        return (name != null && WeightedStringComparator.getInstance().compare(name, text) == 0) ? i : -1;
    }

    /** The ordinal of the first entry whose name starts with text, or -1. */
    public int ordinalOfPartial(String text) {
        int i = lowerBound(text, true);
        String name = (i < getCount()) ? readName(i) : null;
        return (name != null && WeightedStringComparator.getInstance().comparePartial(name, text) == 0) ? i : -1;
    }

    public int[] ordinalsOf(String[] text) {
        int[] ordinals = new int[text.length];
        for (int i = 0; i < text.length; i++) {
            ordinals[i] = ordinalOf(text[i]);
        }
        return ordinals;
    }

    public int[] ordinalsOfPartial(String[] text) {
        int[] ordinals = new int[text.length];
        for (int i = 0; i < text.length; i++) {
            ordinals[i] = ordinalOfPartial(text[i]);
        }
        return ordinals;
    }

    /**
     * The first ordinal whose name does not sort before text (comparing only text's length of
     * the name when partial), or the count when there is none.
     */
    private int lowerBound(String text, boolean partial) {
        WeightedStringComparator comparator = WeightedStringComparator.getInstance();
        int low = 0;
        int high = getCount();
        while (low < high) {
            int mid = (low + high) >>> 1;
            String name = readName(mid);
            if (name == null) {
                return high;
            }
            int result = partial ? comparator.comparePartial(name, text) : comparator.compare(name, text);
            if (result < 0) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        return low;
    }

    private String readName(int ordinal) {
        ActDataInputStream is = null;
        try {
            is = openIndex();
            return readRecords(is, new int[] { ordinal })[0].name;
        } catch (IOException e) {
            System.out.println("ActIndex.readName: " + e);
            return null;
        } finally {
            DataSource.close(is);
        }
    }

    /**
     * Reads the entries at the given ascending ordinals from a stream at the start of the index
     * file. Entries of the visible indices load their references when asked; those of the hidden
     * and attribute indices, which their title does not hand out by position, load them here.
     */
    IndexEntry[] readEntries(ActDataInputStream is, int[] ordinals) throws IOException {
        ActEntry[] records = readRecords(is, ordinals);
        IndexEntry[] entries = new IndexEntry[records.length];
        int indexOrdinal = getOrdinal();
        boolean visible = title.getIndex(indexOrdinal) == this;
        for (int i = 0; i < records.length; i++) {
            ActEntry record = records[i];
            if (record.name == null) {
                continue;
            }
            int referenceOffset = record.offset + record.size + 1;
            entries[i] = visible
                    ? new ActIndexEntry(title, indexOrdinal, record.ordinal, record.name,
                            record.countOrFlags, referenceOffset)
                    : new ActIndexEntry(title, record.ordinal, record.name,
                            loadReferences(record.countOrFlags, referenceOffset));
        }
        return entries;
    }

    /**
     * Reads the records and names of the given ascending ordinals; a record outside the index
     * keeps a null name.
     */
    private ActEntry[] readRecords(ActDataInputStream is, int[] ordinals) throws IOException {
        checkInit(INIT_COUNT);
        int n = ordinals.length;
        ActEntry[] records = new ActEntry[n];
        int offset = 0;
        for (int i = 0; i < n; i++) {
            ActEntry record = new ActEntry();
            records[i] = record;
            record.position = i;
            record.ordinal = ordinals[i];
            record.offset = -1;
            if (record.ordinal < 0 || record.ordinal >= count) {
                continue;
            }
            if (i > 0 && records[i - 1].ordinal == record.ordinal) {
                record.offset = records[i - 1].offset;
                record.size = records[i - 1].size;
                record.countOrFlags = records[i - 1].countOrFlags;
                continue;
            }
            int recordOffset = entryOffset + record.ordinal * ENTRY_SIZE;
            is.skip(recordOffset - offset);
            record.offset = is.readInt();
            record.size = is.readUnsignedShort();
            record.countOrFlags = is.readUnsignedShort();
            offset = recordOffset + ENTRY_SIZE;
        }

        // Names are read in file order.
        ActEntry[] byOffset = new ActEntry[n];
        System.arraycopy(records, 0, byOffset, 0, n);
        ArraysImpl.sort(byOffset, ActEntry.getComparator());
        for (int i = 0; i < n; i++) {
            ActEntry record = byOffset[i];
            if (record.offset < 0) {
                continue;
            }
            if (record.offset < offset) {
                if (i > 0 && byOffset[i - 1].offset == record.offset) {
                    record.name = byOffset[i - 1].name;
                    continue;
                }
                throw new IOException("ActIndex.readRecords: Cannot read backwards");
            }
            is.skip(record.offset - offset);
            record.name = is.readWinCEString(record.size + 1);
            offset = record.offset + record.size + 1;
        }
        return records;
    }

    /**
     * Reads count references at the given offset of the index file.
     */
    ActReference[] loadReferences(int count, int offset) {
        ActReference[] references = new ActReference[count];
        if (count == 0) {
            return references;
        }
        ActDataInputStream is = null;
        try {
            is = openIndex();
            is.skip(offset);
            for (int i = 0; i < count; i++) {
                String anchor = is.readWinCEString(4);
                int topicOrdinal = is.readInt();
                references[i] = title.createReference(topicOrdinal,
                        anchor.length() > 0 ? anchor : null);
            }
        } catch (IOException e) {
            System.out.println("ActIndex.loadReferences: " + e);
        } finally {
            DataSource.close(is);
        }
        return references;
    }

    protected void init(int unit) {
        switch (unit) {
            case INIT_DISPLAYNAME:
            case INIT_ATTRIBUTES:
            case INIT_COUNT:
                try {
                    loadHeader();
                } catch (IOException e) {
                    System.out.println("ActIndex.init: " + e);
                }
                break;
            case INIT_ORDINAL:
                ordinal = position;
                initDone(INIT_ORDINAL);
                break;
            default:
                throw new RuntimeException(getClass() + ": Unexpected lazy initialization: " + unit);
        }
    }

    protected void unload() {
        super.unload();
        flags = 0;
        entryOffset = 0;
    }

    private ActDataInputStream openIndex() throws IOException {
        ActDataInputStream is = title.openDataInputStream(title.getDocumentId(),
                title.getBaseFileName() + suffix);
        if (is == null) {
            throw new IOException("Missing index file " + title.getBaseFileName() + suffix);
        }
        return is;
    }

    private void loadHeader() throws IOException {
        ActDataInputStream is = openIndex();
        try {
            String id = is.readWinCEString(4);
            if (!"K2IX".equals(id) && !"K2CK".equals(id)) {
                throw new IOException("Unexpected ACT INDEX type: " + id);
            }
            displayName = is.readWinCEString(32);
            count = is.readUnsignedShort();
            int attributeCount = is.readUnsignedShort();
            entryOffset = is.readInt();
            int attributeOffset = is.readInt();
            is.readInt();
            flags = is.readUnsignedShort();

            attributes = new Hashtable();
            if (attributeCount > 0) {
                is.skip(attributeOffset - HEADER_SIZE);
                for (int i = 0; i < attributeCount; i++) {
                    String attribute = is.readZeroTerminatedString();
                    int pos = attribute.indexOf('=');
                    if (pos > 0) {
                        attributes.put(attribute.substring(0, pos), attribute.substring(pos + 1));
                    }
                }
            }
            initDone(INIT_DISPLAYNAME | INIT_ATTRIBUTES | INIT_COUNT);
        } finally {
            DataSource.close(is);
        }
    }
}
