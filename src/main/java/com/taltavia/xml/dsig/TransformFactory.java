package com.taltavia.xml.dsig;

/**
 * Creates instances of one transform.
 */
public interface TransformFactory {

    /** @return a new instance of the transform */
    Transform getInstance();

    /** @return URI of the transform */
    String getUri();
}
