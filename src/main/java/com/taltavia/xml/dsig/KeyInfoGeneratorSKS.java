/*
 * Writes a fixed KeyInfo block that names the key as SKS; the certificate passed in is stored but
 * not used when writing.
 */
package com.taltavia.xml.dsig;

import com.taltavia.gss.SKSCertificate;

import java.io.IOException;
import java.io.Writer;

public class KeyInfoGeneratorSKS implements KeyInfoGenerator {

    SKSCertificate cert;

    public KeyInfoGeneratorSKS (SKSCertificate cert) {
        this.cert = cert;
    }

    @Override
    public void write (Writer writer) throws IOException {
        writer.write("  <KeyInfo>\n");
        writer.write ("<KeyName>SKS</KeyName>\n");
        writer.write("  </KeyInfo>\n");
    }

}
