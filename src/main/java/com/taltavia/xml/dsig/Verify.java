package com.taltavia.xml.dsig;

/**
 * Result of a signature verification.
 */
public interface Verify {

    /** @return true when SignedInfo and every Reference are valid */
    boolean isValid();

    /** @return true when the SignatureValue matches SignedInfo */
    boolean getSignedInfoValidity();

    /** @return number of Reference elements */
    int getNumberOfObjects();

    boolean getObjectValidity(int objIndex);

    String getObjectMessage(int objIndex);

    int getObjectLocationType(int objIndex);

    String getObjectLocation(int objIndex);

    String getObjectType(int objIndex);
}
