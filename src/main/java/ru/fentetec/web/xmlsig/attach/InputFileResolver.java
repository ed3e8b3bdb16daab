/*
 * Contract that maps a URI to a FileReference, signalling failure with IOException.
 */
package ru.fentetec.web.xmlsig.attach;

import java.io.IOException;

public interface InputFileResolver {
    public FileReference resolve(String uri) throws IOException;
}
