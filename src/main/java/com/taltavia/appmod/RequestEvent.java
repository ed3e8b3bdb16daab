package com.taltavia.appmod;

import com.taltavia.appmod.events.ext.ExtInfo;
import com.taltavia.gss.SKSCertificate;

import java.security.cert.Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.security.cert.X509Certificate;

/**
 * Class that describes an application's request to register a document.
 */
public class RequestEvent extends AppReqEvent {
  protected String action = ExtInfo.REQUEST_ACTION;
  protected X509Certificate sslCert;

  /**
   * object constructor.
   *
   * @param auxDocId    additional document identifier
   * @param objs        collection of XML elements that represent the document body
   * @param certs       collection of certificates used to sign the document
   * @param fileAttaches collection of converted files
   */
  public RequestEvent(String auxDocId, Collection objs,
                      Collection certs, Collection fileAttaches) {
    setAuxDocId(auxDocId);
    setDOMObjects(objs);
    setFileAttaches(fileAttaches);

    // signature properties
    if (certs != null) {
      // Signers keep the iteration order of certs, one entry per certificate.
      Collection signers = new Vector();
      Iterator it = certs.iterator();

      while (it.hasNext()) {
        Certificate cert = (Certificate) it.next();

        // The fully qualified name is needed because the imported X509Certificate is the
        // javax.security.cert type used for sslCert.
        if (cert instanceof java.security.cert.X509Certificate) {
          // Concatenating with "" turns each DN Principal into its toString form. The issuer comes
          // first, matching the X509Signer constructor.
          signers.add(new X509Signer("" + ((java.security.cert.X509Certificate) cert).getIssuerDN(),
              "" + ((java.security.cert.X509Certificate) cert).getSubjectDN()));
        }
        else if (cert instanceof SKSCertificate) {
          signers.add(new SKSSigner(((SKSCertificate) cert).getSubject(),
              ((SKSCertificate) cert).getVersion()));
        }
        else {
          // Any other type, including a null element, aborts construction of the whole event.
          throw new IllegalArgumentException("::RequestEvent:Invalid certificate type:" + cert);
        }
      }

      // With null certs setSigners is never called.
      setSigners(signers);
    }
  }

  /**
   * get the certificate with which the SSL connection is established
   *
   * @return x509 certificate
   */
  public X509Certificate getSSLCertificate() {
    return sslCert;
  }

  /**
   * set SSL certificate
   *
   * @param cert x509 certificate
   */
  public void setSSLCertificate(X509Certificate cert) {
    sslCert = cert;
  }

  public RequestEvent() {
  }
}
