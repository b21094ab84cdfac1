/*
 * Adds a lazily loaded ordinal and reference array to an item; it counts as single only when the
 * array exists and has exactly one element.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art;

public abstract class IndexEntry extends Data {

    protected int ordinal;
    protected Reference[] references;

    public int getOrdinal() {
        checkInit(INIT_ORDINAL);
        return ordinal;
    }

    public Reference[] getReferences() {
        checkInit(INIT_REFERENCES);
        return references;
    }

    public boolean hasSingleReference() {
        checkInit(INIT_REFERENCES);
        return references != null && references.length == 1;
    }

    public Reference getSingleReference() {
        // hasSingleReference loads the references before the array is read here.
        return hasSingleReference() ? references[0] : null;
    }
}
