/*
 * Reads an ACT title's table of contents from its .toc file and builds the entry tree lazily.
 * loadToc reads only the header and creates a root entry with ordinal -1. Each later load opens a
 * fresh stream on the .toc file: readLevel loads one level by following sibling links, readAll
 * loads a whole subtree in file order, and loadName/loadNames read display names at stored
 * offsets. Entry records start TOCENTRY_OFFSET bytes in, each getEntrySize() long and indexed by
 * ordinal. ordinalOf searches display names through the tree from a start ordinal.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.act;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.DataSource;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Reference;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Title;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Toc;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.TocEntry;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.impl.ArraysImpl;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.WeightedStringComparator;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Stack;
import java.util.Vector;

final class ActToc extends Toc {

    static final int QUICKCHAR_SIZE  = 36;
    /**
     * The sizes loadToc passes for the header sum to this value: 4 + 32 + 2 + 2 + 28 skipped + 32
     * + 2 + 2 = 104; readLevel and readAll skip it to reach the entries.
     */
    static final int TOCENTRY_OFFSET = 104;
	
    static final int NO_ORDINAL = 0xffff;

    private ActTitle title;
	
    /* _K2TOCHeader */
    private String docName;
    private int    version;
    private int    freeEntryCount;
    private String suffix;
    /**
     * Bit 0x0008 means every entry carries a 4-unit anchor, which makes entries 20 bytes instead
     * of 16.
     */
    private int    flags;
    
	
    public Title getTitle() { return title; }

    
    public int ordinalOf(String string) {
        return ordinalOf(string, 0);
    }

    public int ordinalOf(String string, int startOrdinal) {

        // Null or empty text and a start outside 0..count-1 return 0, while an encoding failure or
        // no match returns -1.
        if (string == null || string.length() == 0 ||
            startOrdinal < 0 || startOrdinal >= count) {
            return 0;
        }
            
        try {
            byte[] bytes = string.getBytes(title.getDataSource().getDefaultEncoding());
            TocEntry[] children = root.getChildren();
            return ordinalOf(bytes, startOrdinal, children, false);
        } catch (UnsupportedEncodingException e) {
            return -1;
        }
    }

    protected void getAllChildren(TocEntry parent) {

        // An entry whose children were never loaded gets its whole subtree read in one pass;
        // loaded children are recursed into, so deeper gaps are filled as well.
        if (parent.hasChildren()) {
            ActTocEntry tocEntry = (ActTocEntry)parent;
            TocEntry[] children = tocEntry.getChildrenWithoutInit();
            if (children == null) {
                loadAllChildren((ActTocEntry)parent);
            }
            else {
                for(int i = 0; i < children.length; i++) {
                    getAllChildren(children[i]);
                }
            }
        }
    }

    protected void init(int unit) {
        
        // loadToc marks display name, count and tree as done, so any unit that reaches here is an
        // error.
        switch(unit) {
        default:
            throw new RuntimeException(getClass() + ": Unexpected lazy initialization: " + unit);
        }
    }

    protected void unload() {
        
        super.unload();
        
        title = null;
        suffix = null;
        docName = null;
        version = -1;
        freeEntryCount = -1;
        flags = 0;
    }


    // === END OF PUBLIC SECTION ===


    ActToc(ActTitle title, ActDataInputStream is)
        throws IOException
    {
        this.title = title;
        loadToc(is);
    }

    void loadName(ActTocEntry tocEntry) {

        ActDataInputStream is = null;
        
        // Opening the file anew starts the stream at offset 0, so readName treats nameOffset as a
        // file offset; errors are printed and swallowed.
        try {
            is = title.openDataInputStream(title.getDocumentId(), title.getBaseFileName() + ".toc");
            tocEntry.readName(is);
        }
        catch(Exception e) {
            System.out.println("ActToc.loadName: " + e);
        }
        finally {
            DataSource.close(is);
        }
    }
    
    void loadNames(ActTocEntry tocEntry) {

        ActDataInputStream is = null;
        
        try {
            is = title.openDataInputStream(title.getDocumentId(), title.getBaseFileName() + ".toc");

            // create an array of siblings sorted by nameOffset
            TocEntry parent = tocEntry.getParent();
            if (parent != null) {
                ActTocEntry[] siblings = 
                    (ActTocEntry[])parent.getChildren();
                // Sorting by nameOffset lets one stream read every sibling's name with forward
                // skips, because readName returns the offset just past each name.
                ArraysImpl.sort(siblings, ActTocEntry.getComparator());

                // load display names in memory-efficient linear order
                int offset = 0;
                for(int i = 0, n = siblings.length; i < n; i++) {
                    offset = siblings[i].readName(is, offset);
                }
            }
            else {
                // this is the root node
                tocEntry.readName(is);
            }
        }
        catch(Exception e) {
            System.out.println("ActToc.loadNames: " + e);
        }
        finally {
            DataSource.close(is);
        }
    }

    
    void loadToc(ActDataInputStream is)
        throws IOException
    {
        String typeId = is.readWinCEString(4);
        if(!"K2TC".equals(typeId)) {
            throw new IOException("Unexpected ACT TOC type: " + typeId);
        }
        
        docName = is.readWinCEString(32);
        version = is.readUnsignedShort();
        freeEntryCount = is.readUnsignedShort();	
        is.skip(28);
        displayName = is.readWinCEString(32);
        flags = is.readUnsignedShort();
        count = is.readUnsignedShort();

        // Ordinal -1 puts the root's first child at entry 0; the root has children only when count
        // is positive.
        root = new ActTocEntry(this, -1, displayName, count > 0);

        initDone(INIT_DISPLAYNAME | INIT_COUNT | INIT_TOC);
    }

    /**
     * Called from TocEntry
     */
    void loadChildren(ActTocEntry parent) {
        
        if (parent.hasChildren()) {
          ActDataInputStream is = null;
          try {
            is = title.openDataInputStream(title.getDocumentId(), title.getBaseFileName() + ".toc");
            readLevel(is, parent);
          }
          catch(Exception e) {
            System.out.println("ActToc.loadChildren: " + e);
          }
          finally {
            DataSource.close(is);
          }
        }
    }

    void loadAllChildren(ActTocEntry parent) {

        if (parent.hasChildren()) {
            ActDataInputStream is = null;

            try {
                is = title.openDataInputStream(title.getDocumentId(), title.getBaseFileName() + ".toc");
                readAll(is, parent);
            }
            catch(Exception e) {
                System.out.println("ActToc.loadChildren: " + e);
            }
            finally {
                DataSource.close(is);
            }
        }
    }
    

    private void readLevel(ActDataInputStream is, ActTocEntry parent)
        throws IOException
    {        
        // From here on, offset counts bytes from the start of the entry records.
        is.skip(TOCENTRY_OFFSET);

        boolean readingLevel = true;
        int offset = 0;

        Vector siblings = new Vector();
        // A first child is stored right after its parent, at parent ordinal + 1.
        int siblingOrd = parent.getOrdinal() + 1;

        while (readingLevel) {
            // Example with 16-byte entries and parent 2: child 3 lies at 48, offset becomes 64
            // after it, and a next sibling 7 needs a skip of 112 - 64 = 48. Skips only go forward,
            // so siblings must follow in ascending ordinal order.
            int siblingOffset = siblingOrd * getEntrySize();
            is.skip(siblingOffset - offset);

            int nameOffset = is.readInt();
            int nameSize = is.readShort();
            is.readShort();	// anchorSize = 0

            String anchor = null;
            if ((this.flags & 0x0008) == 0x0008) {
            	anchor = is.readWinCEString(4);
            }
            
            int topicOrdinal = is.readInt();
            boolean hasChildren = is.readShort() == 1;
            
            Reference ref = null;
            if (topicOrdinal != NO_ORDINAL) {
                ref = title.createReference(topicOrdinal, anchor);
            }
            
            ActTocEntry tocEntry = new ActTocEntry(this,
                                                   parent,
                                                   siblingOrd,
                                                   nameOffset, 
                                                   nameSize,
                                                   hasChildren,
                                                   ref);
            siblings.addElement(tocEntry);

            // The last field of an entry is the next sibling's ordinal; zero or less ends the
            // level.
            siblingOrd = is.readShort();
            readingLevel = siblingOrd > 0;
            offset = siblingOffset + getEntrySize();
        }

        parent.setChildren(convert(siblings));
    }

    private void readAll(ActDataInputStream is, ActTocEntry parent)
        throws IOException
    {        
        is.skip(TOCENTRY_OFFSET);

        Stack tocStack = new Stack();
        Vector siblings = new Vector();
        int ord = parent.getOrdinal() + 1;
        // The entries are then read back to back, so ord is the ordinal of each entry read; this
        // relies on every subtree being stored directly after its parent.
        is.skip(getEntrySize() * ord);

        // The loop ends when a finished level leaves siblings null and the stack holds no outer
        // level to resume.
        while (siblings != null) {
            int nameOffset = is.readInt();
            int nameSize = is.readShort();
            is.readShort();	// anchorSize = 0

            String anchor = null;
            if ((this.flags & 0x0008) == 0x0008) {
            	anchor = is.readWinCEString(4);
            }
            
            int topicOrdinal = is.readInt();
            boolean hasChildren = is.readShort() == 1;
            int siblingOrd = is.readShort();
            
            Reference ref = null;
            if (topicOrdinal != NO_ORDINAL) {
                ref = title.createReference(topicOrdinal, anchor);
            }
            
            ActTocEntry tocEntry = new ActTocEntry(this,
                                                   parent,
                                                   ord,
                                                   nameOffset, 
                                                   nameSize,
                                                   hasChildren,
                                                   ref);
            siblings.addElement(tocEntry);

            if (hasChildren) {
                // A last sibling that has children closes its level now and pushes null, so the
                // unwinding below climbs past this level once its subtree ends.
                if (siblingOrd == 0)  {
                    parent.setChildren(convert(siblings));
                    siblings = null;
                }
                parent = tocEntry;
                tocStack.push(siblings);
                siblings = new Vector();
            }
            else if (siblingOrd == 0) {
                parent.setChildren(convert(siblings));
                siblings = null;
                // Levels are popped until one still has siblings to read, and parent moves up once
                // per pop. Trace: P has A (one child A1) then B. A pushes P's list, A1 closes A's
                // level and pops back to P, and B closes P's level; the empty stack then ends the
                // loop.
                while (siblings == null && tocStack.size() > 0) {
                    siblings = (Vector)tocStack.pop();
                    parent = (ActTocEntry)parent.getParent();
                }
            }

            ord++;
        }
    }

    private int getEntrySize() {
        // Entry layout is int name offset, short name size, short anchor size, optional 4-unit
        // anchor, int topic ordinal, short has-children and short next sibling: 16 bytes, or 20
        // with an anchor.
        return (this.flags & 0x0008) == 0x0008 ? 20 : 16;
    }
    
    private ActTocEntry[] convert(Vector v) {
        ActTocEntry[] array = new ActTocEntry[v.size()];
        v.copyInto(array);
        return array;
    }

    /**
     * Returns the ordinal of the first entry at or after startOrdinal, in tree order, whose name
     * compares equal over bytes.length, or -1 if none does. With search off, it looks for the
     * start: comparison begins at that entry. A child whose subtree holds the start, because it is
     * last or the next sibling's ordinal is greater, is searched recursively.
     */
    private int ordinalOf(byte[] bytes, int startOrdinal, 
                          TocEntry[] children, boolean search)
        throws UnsupportedEncodingException {
            
        for(int i = 0, n = children.length; i < n; i++) {
            TocEntry child = children[i];

            int ordinal = child.getOrdinal();
            if (!search) {
                if (ordinal == startOrdinal) {
                    search = true;
                }
                else if (child.hasChildren()) {
                    // Example: top-level ordinals 0 (children 1, 2) and 3 with start 2. The search
                    // recurses into 0's children and compares 2; on no match it comes back here
                    // and compares 3. The continue keeps entry 0, which comes before the start,
                    // from being compared.
                    if (i + 1 == n || children[i+1].getOrdinal() > startOrdinal) {
                        ordinal = ordinalOf(bytes, startOrdinal, child.getChildren(), false);
                        if (ordinal != -1) return ordinal;
                        search = true;
                        continue;
                    }
                }
            }
            
            if (search) {
                byte[] childBytes = child.getDisplayName().getBytes(title.getDataSource().getDefaultEncoding());
                int result = WeightedStringComparator.compare(bytes, childBytes, bytes.length);

                if (result == 0) {
                    return ordinal;
                }
                else if (child.hasChildren()) {
                    // Once searching, a non-matching entry's subtree is searched too, with search
                    // on.
                    ordinal = ordinalOf(bytes, child.getOrdinal(), child.getChildren(), true);
                    if (ordinal != -1) return ordinal;
                }
            }
        }

        return -1;
    }
}
