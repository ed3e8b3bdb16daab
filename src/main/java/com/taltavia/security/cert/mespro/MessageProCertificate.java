/*
 * Wraps an existing X509Certificate and forwards most X509Certificate methods to it, while
 * supplying its own public key and re-decoded subject and issuer names. The constructor builds the
 * key from the wrapped certificate, then sets subject and issuer, then their X500 forms, through
 * overridable create methods. Each create method does nothing once its field is set. Subclasses
 * such as MdmCertificate replace these methods to change the names, and the name and key getters
 * return the fields set here. Equality, hashing, encoding, validity checks and signature
 * verification all use the wrapped certificate.
 */
package com.taltavia.security.cert.mespro;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public class MessageProCertificate extends X509Certificate {
    /**
     * The wrapped certificate, which every delegating override reads from; it must be non-null
     * because the constructor calls methods on it at once.
     */
    protected X509Certificate cert;
    /**
     * Built from the wrapped certificate and returned by getPublicKey in place of that
     * certificate's own key.
     */
    protected com.taltavia.security.x509msgpro.MessageProPublicKey publicKey;
    protected X500Principal x500subject;
    protected X500Principal x500issuer;
    /**
     * Returned by getSubjectDN and getIssuerDN; null until the constructor's create calls fill
     * them.
     */
    protected Principal subject;
    protected Principal issuer;
    
    public MessageProCertificate(X509Certificate cert) throws CertificateEncodingException {
        this.cert = cert;
        // The key is built before the names, so an encoding failure here ends construction with
        // CertificateEncodingException before any name work.
        publicKey = new com.taltavia.security.x509msgpro.MessageProPublicKey(cert);
        createSubject();
        createIssuer();
        // The X500 forms come after subject and issuer; MdmCertificate's createX500Subject also
        // calls createSubject itself, and the null check turns that second call into a no-op.
        createX500Subject();
        createX500Issuer();
    }

    protected void createSubject() {
        if (subject == null) {
            subject = new MessageProPrincipal(cert.getSubjectDN());
        }
    }
    
    protected void createIssuer() {
        if (issuer == null) {
            issuer = new MessageProPrincipal(cert.getIssuerDN());
        }
    }

    protected void createX500Subject() {
        if (x500subject == null) {
            x500subject = createX500(cert.getSubjectX500Principal());
        }
    }
    
    protected void createX500Issuer() {
        if (x500issuer == null) {
            x500issuer = createX500(cert.getIssuerX500Principal());
        }
    }
    
    /**
     * Re-reads a distinguished name whose characters each hold one byte as windows-1251 text; for
     * example, char U+00C0 becomes byte 0xC0 and then the Cyrillic capital A. An
     * IllegalArgumentException from parsing the decoded name is not caught here.
     */
    protected X500Principal createX500(X500Principal principal) {
        String dn = principal.getName();
        // treat each char as a raw byte and re-decode it as windows-1251
        byte[] bytes = new byte[dn.length()];
        for (int i=0; i<dn.length(); i++) {
            // The cast keeps only the low 8 bits, so characters above U+00FF lose their high byte.
            bytes[i] = (byte)dn.charAt(i);
        }
        try {
            String decoded = new String(bytes, "windows-1251");
            return new X500Principal(decoded);
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            // If the charset is unavailable, the original principal is returned unchanged.
            return principal;
        }
    }
    
    /**
     * Returns the wrapped instance itself; equals uses it to compare two wrappers.
     */
    public X509Certificate getCert() {
        return cert;
    }
    
    @Override
    public int getBasicConstraints() {
        return cert.getBasicConstraints();
    }

    @Override
    public int getVersion() {
        return cert.getVersion();
    }

    @Override
    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        cert.checkValidity();
    }

    @Override
    public byte[] getSigAlgParams() {
        return cert.getSigAlgParams();
    }

    @Override
    public byte[] getSignature() {
        return cert.getSignature();
    }

    @Override
    public byte[] getTBSCertificate() throws CertificateEncodingException {
        return cert.getTBSCertificate();
    }

    @Override
    public boolean[] getIssuerUniqueID() {
        return cert.getIssuerUniqueID();
    }

    @Override
    public boolean[] getKeyUsage() {
        return cert.getKeyUsage();
    }

    @Override
    public boolean[] getSubjectUniqueID() {
        return cert.getSubjectUniqueID();
    }

    @Override
    public String getSigAlgName() {
        return cert.getSigAlgName();
    }

    @Override
    public String getSigAlgOID() {
        return cert.getSigAlgOID();
    }

    @Override
    public BigInteger getSerialNumber() {
        return cert.getSerialNumber();
    }

    @Override
    public Principal getIssuerDN() {
        // Returns the re-decoded principal built in the constructor, not the wrapped certificate's
        // issuer DN.
        return issuer;
    }

    @Override
    public Principal getSubjectDN() {
        return subject;
    }

    @Override
    public Collection getIssuerAlternativeNames() throws CertificateParsingException {
        return cert.getIssuerAlternativeNames();
    }

    @Override
    public Collection getSubjectAlternativeNames() throws CertificateParsingException {
        return cert.getSubjectAlternativeNames();
    }

    @Override
    public Date getNotAfter() {
        return cert.getNotAfter();
    }

    @Override
    public Date getNotBefore() {
        return cert.getNotBefore();
    }

    @Override
    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        cert.checkValidity(date);
    }

    @Override
    public List getExtendedKeyUsage() throws CertificateParsingException {
        return cert.getExtendedKeyUsage();
    }

    @Override
    public X500Principal getIssuerX500Principal() {
        // Returns the re-decoded X500 form, not the wrapped certificate's own.
        return x500issuer;
    }

    @Override
    public X500Principal getSubjectX500Principal() {
        return x500subject;
    }

    @Override
    public int hashCode() {
        // Hashing follows the wrapped certificate, as equals does, which lets
        // MessageProTrustManager store wrappers in a HashSet.
        return cert.hashCode();
    }

    @Override
    public byte[] getEncoded() throws CertificateEncodingException {
        return cert.getEncoded();
    }

    @Override
    public boolean equals(Object obj) {
        // Two wrappers are equal when their wrapped certificates are equal; any other object is
        // compared directly against the wrapped certificate.
        if (obj instanceof MessageProCertificate) {
            return cert.equals(((MessageProCertificate) obj).getCert());
        }
        return cert.equals(obj);
    }

    @Override
    public String toString() {
        // The text comes from the wrapped certificate, so it shows the names as stored there, not
        // the re-decoded ones.
        return cert.toString();
    }

    @Override
    public PublicKey getPublicKey() {
        return publicKey;
    }

    @Override
    public void verify(PublicKey key) throws CertificateException, 
                                             NoSuchAlgorithmException, 
                                             InvalidKeyException, 
                                             NoSuchProviderException, 
                                             SignatureException {
        // The wrapped certificate does the verification over its own encoding.
        cert.verify(key);
    }

    @Override
    public void verify(PublicKey key, String sigProvider) throws CertificateException, 
                                             NoSuchAlgorithmException, 
                                             InvalidKeyException, 
                                             NoSuchProviderException, 
                                             SignatureException {
        cert.verify(key, sigProvider);
    }

    @Override
    public boolean hasUnsupportedCriticalExtension() {
        return cert.hasUnsupportedCriticalExtension();
    }

    @Override
    public byte[] getExtensionValue(String oid) {
        return cert.getExtensionValue(oid);
    }

    @Override
    public Set getCriticalExtensionOIDs() {
        return cert.getCriticalExtensionOIDs();
    }

    @Override
    public Set getNonCriticalExtensionOIDs() {
        return cert.getNonCriticalExtensionOIDs();
    }
}
