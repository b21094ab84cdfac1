/*
 * Represents an index entry whose references load lazily from its title's index. One int packs the
 * index ordinal in its top 8 bits and the reference count in its low 24 bits. init uses both,
 * together with the stored offset, to fetch the references on first use.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.act;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.IndexEntry;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Reference;

final class
ActIndexEntry extends IndexEntry {
    private ActTitle title;
    private int indexPosAndcount;
    private int offset;

    public ActTitle getTitle() {
        return title;
    }

    public boolean hasSingleReference() {
        return (indexPosAndcount & 0x00ffffff) == 1;
    }

    public Reference getSingleReference() {
        Reference ref = null;
        if ((indexPosAndcount & 0x00ffffff) == 1) {
            checkInit(INIT_REFERENCES);
            ref = references[0];
        }
        return ref;
    }

    protected void init(int type) {
        switch (type) {
            case INIT_REFERENCES:
                // Entries built with a reference array skip this load. They still have their
                // reference names loaded when there is more than one reference.
                if (references == null) {
                    ActIndex index = (ActIndex) title.getIndex(indexPosAndcount >>> 24);
                    references = index.loadReferences(indexPosAndcount & 0x00ffffff, offset);
                }
                if ((indexPosAndcount & 0x00ffffff) > 1) {
                    title.loadReferenceNames((ActReference[]) references);
                }
                initDone(INIT_REFERENCES);
                return;
            default:
                throw new RuntimeException(getClass() + ": Unexpected lazy initialization: " + type);
        }
    }

    ActIndexEntry(final ActTitle title, final int ordinal, final String displayName, final ActReference[] references) {
        this.title = title;
        this.ordinal = ordinal;
        this.displayName = displayName;
        this.references = references;
        // The index bits stay 0 here because the references are already in hand.
        indexPosAndcount = references.length;
        initDone(INIT_DISPLAYNAME | INIT_COUNT | INIT_ORDINAL);
    }

    ActIndexEntry(final ActTitle title,
                  final int indexOrdinal,
                  final int ordinal,
                  final String name,
                  final int count,
                  final int offset) {
        this.title = title;
        this.ordinal = ordinal;
        displayName = name;
        // indexOrdinal must fit in 8 bits and count in 24. For example, index 2 with 5 references
        // packs to 0x02000005.
        indexPosAndcount = (indexOrdinal << 24) | count;
        this.offset = offset;
        initDone(INIT_DISPLAYNAME | INIT_ORDINAL);
    }


}
