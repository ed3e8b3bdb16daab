/*
 * PublicKey for the SafeTouch algorithm that holds raw bytes instead of key components: either a
 * certificate's encoded form or an array given directly. The algorithm is always SafeTouch and the
 * format always CERTIFICATE, whichever constructor built the key. With debug logging on, each call
 * logs its input or output, with the bytes in hex.
 */
package ru.fentetec.web.xmlsig.safetouch;

import com.taltavia.appmod.AppUtils;
import com.taltavia.xml.dsig.Base64;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SafeTouchPublicKey
    implements PublicKey {

  public final Logger log = LoggerFactory.getLogger(getClass());

  private byte[] certificate = null;

  public SafeTouchPublicKey(Certificate cert) throws CertificateEncodingException {
    if (log.isDebugEnabled()) {
      log.debug("MessageProPublicKey: <- Cert = " + cert);
    }
		certificate = cert.getEncoded();
		if (log.isDebugEnabled()) {
      log.debug("MessageProPublicKey: -> ");
    }
  }

  /**
   * The array is kept by reference, not copied, and getEncoded hands the same array back, so a
   * change by any holder shows through everywhere.
   */
  public SafeTouchPublicKey(byte[] modulus) {
    if (log.isDebugEnabled()) {
      log.debug("MessageProPublicKey: Hex = " + AppUtils.toHexString(modulus));
    }
    certificate = modulus;
    if (log.isDebugEnabled()) {
      log.debug("MessageProPublicKey: -> ");
    }
  }

  public String getAlgorithm() {
    if (log.isDebugEnabled()) {
      log.debug("getAlgorithm: <-> Algorithm = MESSAGEPRO");
    }
    return "SafeTouch";
  }

  public String getFormat() {
    if (log.isDebugEnabled()) {
      log.debug("getFormat: <-> Format = CERTIFICATE");
    }
    return "CERTIFICATE";
  }

  public byte[] getEncoded() {
    if (log.isDebugEnabled()) {
      log.debug("getEncoded: <-> Hex = " + AppUtils.toHexString(certificate));
    }
    return certificate;
  }

  @Override
  public String toString() {
    return "SafeTouchPublicKey [algorith=" + getAlgorithm() + ", format=" + getFormat() + ", certificate = " + Base64.encode(certificate) + "]";
  }

}
