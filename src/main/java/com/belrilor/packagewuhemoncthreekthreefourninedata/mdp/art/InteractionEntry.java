/*
 * Describes one interaction between a source and a destination name, with lazily loaded names,
 * topic and reference. The subclass gives numeric documentation, significance, severity and onset
 * codes. Each text getter passes its code to the InteractionMap, which returns a value, short or
 * long form.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art;

public abstract class InteractionEntry extends Data {

    protected String sourceName;
    protected String destinationName;
    protected Reference reference;
    protected Topic topic;

    public abstract InteractionMap getInteractionMap();

    public abstract int getDocumentation();

    public abstract int getSignificance();

    public abstract int getSeverity();

    public abstract int getOnset();

    public abstract boolean isAdditiveEffect();

    public String getSourceName() {
        checkInit(INIT_SOURCENAME);
        return sourceName;
    }

    public String getDestinationName() {
        checkInit(INIT_DESTNAME);
        return destinationName;
    }

    public Topic getTopic() {
        checkInit(INIT_TOPIC);
        return topic;
    }

    public Reference getReference() {
        checkInit(INIT_REFERENCES);
        return reference;
    }

    /**
     * Shares the INIT_REFERENCES bit with getReference; a null reference marks an entry without a
     * result.
     */
    public boolean isNoResult() {
        checkInit(INIT_REFERENCES);
        return reference == null;
    }

    /**
     * The map and the code are fetched again on every call; the other text getters follow the same
     * pattern.
     */
    public String getDocumentationValue() {
        return getInteractionMap().getDocumentationValue(getDocumentation());
    }

    public String getDocumentationShort() {
        return getInteractionMap().getDocumentationShort(getDocumentation());
    }

    public String getDocumentationLong() {
        return getInteractionMap().getDocumentationLong(getDocumentation());
    }

    public String getSignificanceValue() {
        return getInteractionMap().getSignificanceValue(getSignificance());
    }

    public String getSignificanceShort() {
        return getInteractionMap().getSignificanceShort(getSignificance());
    }

    public String getSignificanceLong() {
        return getInteractionMap().getSignificanceLong(getSignificance());
    }

    public String getSeverityValue() {
        return getInteractionMap().getSeverityValue(getSeverity());
    }

    public String getSeverityShort() {
        return getInteractionMap().getSeverityShort(getSeverity());
    }

    public String getSeverityLong() {
        return getInteractionMap().getSeverityLong(getSeverity());
    }

    public String getOnsetValue() {
        return getInteractionMap().getOnsetValue(getOnset());
    }

    public String getOnsetShort() {
        return getInteractionMap().getOnsetShort(getOnset());
    }

    public String getOnsetLong() {
        return getInteractionMap().getOnsetLong(getOnset());
    }

    /**
     * An entry without a result uses the map's no-interactions image, and any other entry uses the
     * image the map selects for its severity code.
     */
    public String getImage() {
        return isNoResult() ? getInteractionMap().getNoInteractionsImage() : getInteractionMap().getImage(getSeverity());
    }

}
