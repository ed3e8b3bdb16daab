/*
 * Contract that posts a FileReference and returns a string result, failing with IOException.
 */
package ru.fentetec.web.xmlsig.attach;

import java.io.IOException;

public interface OutputFileResolver {
    public String post(FileReference file) throws IOException;
}
