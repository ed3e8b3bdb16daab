/*
 * Combines origin non-repudation, held in an OriginNonRepudation object, with a delivery
 * non-repudation flag. The object is created with the instance and its setter refuses null, so
 * getOriginNonRepudation never returns null. The delivery flag starts false.
 */
package com.taltavia.appmod.events.ext;

/**
 * Неотказуемость
 */
public final class NonRepudation {

    private OriginNonRepudation originNonRepudation = new OriginNonRepudation();
    private boolean deliveryNonRepudation;

    /**
     * Неотказуемость источника
     */
    public OriginNonRepudation getOriginNonRepudation() {
        return originNonRepudation;
    }

    /**
     * Stores the given object itself, so later changes made to it through another reference show
     * up here.
     */
    public void setOriginNonRepudation(OriginNonRepudation originNonRepudation) {
        if (originNonRepudation == null)
            throw new IllegalArgumentException("originNonRepudation is null");
        this.originNonRepudation = originNonRepudation;
    }

    /**
     * Неотказуемость доставки
     */
    public boolean isDeliveryNonRepudation() {
        return deliveryNonRepudation;
    }

    public void setDeliveryNonRepudation(boolean deliveryNonRepudation) {
        this.deliveryNonRepudation = deliveryNonRepudation;
    }

    public static String classVersion() {
        return "$Id$";
    }

    @Override
    public String toString() {
        return "NonRepudation{" +
                "originNonRepudation=" + originNonRepudation +
                ", deliveryNonRepudation=" + deliveryNonRepudation +
                '}';
    }

}
