package com.taltavia.xml.dsig;

import java.io.IOException;

import ru.fentetec.web.xmlsig.attach.FileReference;
import ru.fentetec.web.xmlsig.attach.InputFileResolver;

public class CfgFileResolver implements InputFileResolver
{

    /**
     * Every call throws UnsupportedOperationException, and no URI is ever resolved.
     */
    public FileReference resolve(String uri) throws IOException
    {
        throw new UnsupportedOperationException("CfgFileResolver not implemented");
    }
}
