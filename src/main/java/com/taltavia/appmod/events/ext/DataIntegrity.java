/*
 * Two independent flags stating whether content integrity and sequence integrity are provided.
 * Both start false, and the setters store any value without checks.
 */
package com.taltavia.appmod.events.ext;

/**
 * Целостность данных обеспечивается
 */
public final class DataIntegrity {

    /**
     * Because both default to false, an instance that nobody configured claims neither kind of
     * integrity.
     */
    private boolean contentIntegrity;
    private boolean sequenceIntegrity;

    /**
     * Целостность содержимого
     */
    public boolean isContentIntegrity() {
        return contentIntegrity;
    }

    public void setContentIntegrity(boolean contentIntegrity) {
        this.contentIntegrity = contentIntegrity;
    }

    /**
     * Целостность последовательности
     */
    public boolean isSequenceIntegrity() {
        return sequenceIntegrity;
    }

    public void setSequenceIntegrity(boolean sequenceIntegrity) {
        this.sequenceIntegrity = sequenceIntegrity;
    }

    public static String classVersion() {
        return "$Id$";
    }

    /**
     * A fresh instance prints DataIntegrity{contentIntegrity=false, sequenceIntegrity=false}.
     */
    @Override
    public String toString() {
        return "DataIntegrity{" +
                "contentIntegrity=" + contentIntegrity +
                ", sequenceIntegrity=" + sequenceIntegrity +
                '}';
    }

}
