package com.taltavia.xml.dsig;

import com.taltavia.tools.Cfg;

import java.io.File;
import java.io.IOException;

import ru.fentetec.web.xmlsig.attach.FileReference;
import ru.fentetec.web.xmlsig.attach.InputFileResolver;

public class CfgFileResolver implements InputFileResolver
{

    /**
     * Resolves an attachment to the file named by the URI's last path segment in the Cfg
     * TMPFILESDIR folder, where ExtInf puts bare file links.
     */
    public FileReference resolve(String uri) throws IOException
    {
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        FileReference ref = new FileReference();
        ref.setManifestUri(uri);
        ref.setFileLink(name);
        ref.setOriginalName(name);
        ref.setLocalFile(new File(Cfg.getProperty("TMPFILESDIR", "."), name));
        return ref;
    }
}
