package com.taltavia.xml.dsig;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes the KeyInfo element of a signature.
 */
public interface KeyInfoGenerator {

    void write(Writer writer) throws IOException;
}
