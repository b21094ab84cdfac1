/*
 * Holds severity and significance bounds for an interacting drug. All four getters share the
 * INIT_COUNT bit, so one init for that bit must fill all four; once the bit is marked, none of
 * them loads again.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art;

public abstract class InteractingDrugEntry extends IndexEntry {

    protected int lowestSeverity;
    protected int highestSeverity;
    protected int lowestSignificance;
    protected int highestSignificance;

    public abstract InteractionEntry[] getInteractionEntries();

    public int getLowestSeverity() {
        checkInit(INIT_COUNT);
        return lowestSeverity;
    }

    public int getHighestSeverity() {
        checkInit(INIT_COUNT);
        return highestSeverity;
    }

    public int getLowestSignificance() {
        checkInit(INIT_COUNT);
        return lowestSignificance;
    }

    public int getHighestSignificance() {
        checkInit(INIT_COUNT);
        return highestSignificance;
    }
}
