/*
 * Three independent flags stating which kinds of confidentiality are provided: of the connection,
 * of the content and of the traffic flow. All start false, have plain getters and setters with no
 * checks, and toString prints all three.
 */
package com.taltavia.appmod.events.ext;

/**
 * Конфиденциальность этих данных обеспечивается
 */
public final class DataConfidentiality {

    /**
     * No flag depends on another, so setting one never changes the others and any of the eight
     * combinations can be stored.
     */
    private boolean connectionConfidentiality;
    private boolean contentConfidentiality;
    private boolean flowConfidentiality;

    /**
     * Конфиденциальность соединения
     */
    public boolean isConnectionConfidentiality() {
        return connectionConfidentiality;
    }

    public void setConnectionConfidentiality(boolean connectionConfidentiality) {
        this.connectionConfidentiality = connectionConfidentiality;
    }

    /**
     * Конфиденциальность содержимого
     */
    public boolean isContentConfidentiality() {
        return contentConfidentiality;
    }

    public void setContentConfidentiality(boolean contentConfidentiality) {
        this.contentConfidentiality = contentConfidentiality;
    }

    /**
     * Конфиденциальность трафика
     */
    public boolean isFlowConfidentiality() {
        return flowConfidentiality;
    }

    public void setFlowConfidentiality(boolean flowConfidentiality) {
        this.flowConfidentiality = flowConfidentiality;
    }

    public static String classVersion() {
        return "$Id$";
    }

    /**
     * For a fresh instance the output is DataConfidentiality{connectionConfidentiality=false,
     * contentConfidentiality=false, flowConfidentiality=false}.
     */
    @Override
    public String toString() {
        return "DataConfidentiality{" +
                "connectionConfidentiality=" + connectionConfidentiality +
                ", contentConfidentiality=" + contentConfidentiality +
                ", flowConfidentiality=" + flowConfidentiality +
                '}';
    }

}
