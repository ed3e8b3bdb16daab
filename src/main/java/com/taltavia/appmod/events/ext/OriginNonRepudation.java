/*
 * Describes origin non-repudation either as a yes/no flag or as the id of a supporting document.
 * The two are kept mutually exclusive because each setter clears the other field. A fresh instance
 * has the flag set to true and no document id.
 */
package com.taltavia.appmod.events.ext;

/**
 * Неотказуемость источника
 */
public final class OriginNonRepudation {

    private String auxilaryDocId;
    private Boolean isNonRepudation = new Boolean(true);

    /**
     * Идентификатор документа, подтверждающего неотказуемость
     */
    public String getAuxilaryDocId() {
        return auxilaryDocId;
    }

    public void setAuxilaryDocId(String auxilaryDocId) {
        this.auxilaryDocId = auxilaryDocId;
        // Once a document id is set, clearing the flag makes getNonRepudation return null, so
        // callers must check for null before unboxing. Passing null as the id leaves both fields
        // null.
        isNonRepudation = null;
    }

    /**
     * Наличие неотказуемости
     */
    public Boolean getNonRepudation() {
        return isNonRepudation;
    }

    public void setNonRepudation(Boolean nonRepudation) {
        if (nonRepudation == null)
            throw new IllegalArgumentException("nonRepudation is null");
        isNonRepudation = nonRepudation;
        auxilaryDocId = null;
    }

    public static String classVersion() {
        return "$Id$";
    }

    @Override
    public String toString() {
        return "OriginNonRepudation{" +
                "auxilaryDocId='" + auxilaryDocId + '\'' +
                ", isNonRepudation=" + isNonRepudation +
                '}';
    }

}
