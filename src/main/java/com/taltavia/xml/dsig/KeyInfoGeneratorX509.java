/*
 * Writes a KeyInfo block whose X509Data holds the certificate subject name, escaped as character
 * data, and the Base64 form of the certificate's encoded bytes.
 */
package com.taltavia.xml.dsig;

import java.io.IOException;
import java.io.Writer;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public class KeyInfoGeneratorX509 implements KeyInfoGenerator {

  X509Certificate cert;

  public KeyInfoGeneratorX509(X509Certificate cert) {
    this.cert = cert;
  }

  @Override
  public void write (Writer writer) throws IOException {
    writer.write("  <KeyInfo>\n");
    writer.write("    <X509Data>\n");
    writer.write("      <X509SubjectName>");
    XSignature.writeEscapedCharData(writer, cert.getSubjectDN().getName());
    writer.write("</X509SubjectName>\n");
    writer.write("      <X509Certificate>\n");
    try {
        byte[] encoded = cert.getEncoded();
        Base64.encode(encoded, 0, encoded.length, writer);
    } catch (CertificateEncodingException cee) {
        // An encoding failure becomes an IOException carrying only its text, so callers handle a
        // single exception type.
        throw new IOException ("KeyInfo.write(): " + cee);
    }
    writer.write("\n      </X509Certificate>\n");
    writer.write("    </X509Data>\n");
    writer.write("  </KeyInfo>\n");
  }

}
