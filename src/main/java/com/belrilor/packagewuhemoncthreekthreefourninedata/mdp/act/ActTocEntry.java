/*
 * Entries of an ACT table of contents, created by ActToc either as the root or from entry records.
 * Names and children start out unloaded. Only nameOffset and nameSize are kept until init asks the
 * toc to read the name or child entries. Root and leaf entries mark children done at construction,
 * so only entries with children ever ask ActToc for them.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.act;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Reference;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Toc;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.TocEntry;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.impl.ComparatorImpl;

import java.io.IOException;

/**
 * An entry in an ACT title's table of contents. Display names and
 * children are loaded lazily from the title's .toc file.
 */
final class ActTocEntry extends TocEntry
{
    /**
     * One stateless comparator is shared by all entries; ActToc.loadNames uses it to sort siblings
     * by name offset.
     */
    private static ActTocEntryComparator instance = new ActTocEntryComparator();
    
    private ActToc toc;

    private boolean hasChildren;
    
    /**
     * The position and length of this entry's name in the .toc file; readName reads nameSize + 1
     * units to take in the terminator.
     */
    private int nameOffset;
    private int nameSize;

    /*
     * Instantiate a root entry.
     */
    ActTocEntry(ActToc toc, int ordinal, String name, boolean hasChildren)
    {
        super(null);
        
        this.toc = toc;
        this.ordinal = ordinal;
        this.displayName = name;
        this.hasChildren = hasChildren;
        
        if (hasChildren) {
            initDone(INIT_DISPLAYNAME | INIT_REFERENCES | INIT_ORDINAL);
        }
        else {
            initDone(INIT_DISPLAYNAME | INIT_CHILDREN | INIT_REFERENCES | INIT_ORDINAL);
        }
    }

    ActTocEntry(ActToc toc, ActTocEntry parent,
                int ordinal, int nameOffset, int nameSize,
                boolean hasChildren, Reference reference) {
        super(parent);
        
        this.toc = toc;
        this.ordinal = ordinal;
        this.nameOffset = nameOffset;
        this.nameSize = nameSize;
        this.hasChildren = hasChildren;
        this.reference = reference;
        
        if (hasChildren) {
            initDone(INIT_REFERENCES | INIT_ORDINAL);
        }
        else {
            initDone(INIT_CHILDREN | INIT_REFERENCES | INIT_ORDINAL);
        }
    }
    
    /**
     * Get the table of contents this entry belongs to.
     */
    public Toc getToc() { 
        return toc; 
    }
    
    /**
     * Return <code>true</code> if this entry has at
     * least one child.
     */
    public boolean hasChildren() { 
        return hasChildren; 
    }
    

    // === END OF PUBLIC SECTION ===


    protected void init(int unit)
    {
        switch(unit) {
        case INIT_DISPLAYNAME:
            // The name is marked done after loadNames even when loading failed and was only
            // printed, so the read is not tried again.
            toc.loadNames(this);
            initDone(INIT_DISPLAYNAME);
            break;
            
        case INIT_CHILDREN:
            toc.loadChildren(this);
            initDone(INIT_CHILDREN);
            break;

        case INIT_ALLCHILDREN:
            toc.loadAllChildren(this);
            initDone(INIT_ALLCHILDREN);
            break;

        default:
            throw new RuntimeException(getClass() + ": Unexpected lazy initialization: " + unit);
        }
    }

    protected void unload() {
        
        super.unload();

        toc = null;

        nameOffset = -1;
        nameSize = -1;
        
        ordinal = -1;
    }
    
    void setChildren(ActTocEntry[] children)
    {
        this.children = children;
        initDone(INIT_CHILDREN);
    }

    /**
     * Returns null while children are unloaded, without starting a load; ActToc.getAllChildren
     * uses this to find entries that still need loading.
     */
    TocEntry[] getChildrenWithoutInit() {
        return children;
    }
    
    void setDisplayName(String name)
    {
        displayName = name;
        initDone(INIT_DISPLAYNAME);
    }

    void readName(ActDataInputStream is)
        throws IOException
    {
        is.skip(nameOffset);
        displayName = is.readWinCEString(nameSize + 1);
        initDone(INIT_DISPLAYNAME);
    }
    
    int readName(ActDataInputStream is, int currentOffset)
        throws IOException
    {
        is.skip(nameOffset - currentOffset);
        displayName = is.readWinCEString(nameSize + 1);
        initDone(INIT_DISPLAYNAME);
        
        // Example: nameOffset 100 and nameSize 10 return 111, the stream position after the name
        // and its terminator, which is the currentOffset for the next sibling.
        return nameOffset + nameSize + 1;
    }
    
    public static ComparatorImpl getComparator() {
        return instance;
    }
    
    private static final class ActTocEntryComparator
        implements ComparatorImpl 
    {
        public int compare(Object o1, Object o2) {
            // Orders entries by ascending nameOffset.
            return ((ActTocEntry)o1).nameOffset - ((ActTocEntry)o2).nameOffset;
        }
    }
}
