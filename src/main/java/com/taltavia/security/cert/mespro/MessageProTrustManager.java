/*
 * Implements a TLS trust manager whose trust anchors are the keystore certificates whose key
 * algorithm maps to the MessagePRO provider, each wrapped as an MdmCertificate. The constructor
 * collects these anchors once. Client and server checks then lazily create one validator each over
 * that fixed collection, with revocation checking turned off for PKIX validators. Each validator
 * is created at most once under double-checked locking on a volatile field, so concurrent
 * handshakes share it. getAcceptedIssuers reports the same wrapped anchors.
 */
package com.taltavia.security.cert.mespro;

import com.taltavia.security.gpk.Config;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.validator.PKIXValidator;
import sun.security.validator.Validator;

public class MessageProTrustManager implements X509TrustManager {
    protected static Logger logger = LoggerFactory.getLogger(MessageProTrustManager.class);
    private final String validatorType;
    /**
     * Wrapped anchor certificates; fixed after construction and shared by both validators.
     */
    private final Collection trustedCerts;
    /**
     * Created on first use; volatile so a thread that skips the lock sees a fully built validator.
     */
    private volatile Validator clientValidator;
    private volatile Validator serverValidator;
    
    public MessageProTrustManager(String validatorType, KeyStore keystore) throws KeyStoreException {
        logger.debug("Init");
        this.validatorType = validatorType;
        if (keystore == null) { 
            // A null keystore yields no anchors, so any validator built later has an empty trust
            // set.
            trustedCerts = Collections.EMPTY_SET;
        } else {
            trustedCerts = getTrustedCerts(keystore);
        }
        showTrusted();
        logger.debug("Init done");
    }    
    
    /**
     * Logs each anchor's subject and issuer, as returned by the wrapper's getSubjectDN and
     * getIssuerDN, only when debug logging is on.
     */
    private void showTrusted() {
        if (logger.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Trusted certificates:\n");
            int i=1;
            for (Iterator it = trustedCerts.iterator(); it.hasNext();) {
                X509Certificate cert = (X509Certificate) it.next();
                sb.append(i++).append(":\n");
                sb.append("subject").append(cert.getSubjectDN().toString()).append('\n');
                sb.append("issuer").append(cert.getIssuerDN().toString()).append('\n');
            }
            logger.debug(sb.toString());
        }
    }
    
    /**
     * Walks every alias: certificate entries give their certificate and key entries give the first
     * certificate of their chain, while other entries and non-X.509 certificates are skipped.
     */
    private static Set getTrustedCerts(KeyStore keystore) {
        HashSet set = new HashSet();
        try {
            for (Enumeration enumeration = keystore.aliases(); enumeration.hasMoreElements();) {
                String alias = (String) enumeration.nextElement();
                if (keystore.isCertificateEntry(alias)) {
                    Certificate certificate = keystore.getCertificate(alias);
                    if (certificate instanceof X509Certificate) {
                        addCertificate(set, (X509Certificate) certificate);
                    }
                } else if (keystore.isKeyEntry(alias)) {
                    Certificate[] certificates = keystore.getCertificateChain(alias);
                    if (certificates != null && certificates.length > 0
                            && (certificates[0] instanceof X509Certificate)) {
                        addCertificate(set, (X509Certificate) certificates[0]);
                    }
                }
            }

        } catch (KeyStoreException e) {
        } catch (CertificateEncodingException cee) {
        }
        // A KeyStoreException or CertificateEncodingException ends the walk silently, so the
        // returned set holds only the certificates added before it.
        return set;
    }
    
    private static void addCertificate(HashSet certs, X509Certificate cert) throws CertificateEncodingException {
        // Only MessagePRO-keyed certificates are kept; a certificate already added under another
        // alias is dropped, because wrapper equality follows the wrapped certificate.
        if ("MessagePRO".equals(Config.getProviderByOID(cert.getPublicKey().getAlgorithm()))) {
            certs.add(MessageProCertificateBuilder.build(cert));
        }
    }    
    
    private Validator getValidator(String type) {
        // validatorType chooses the kind of validator, and type chooses the variant, either tls
        // client or tls server.
        Validator validator = Validator.getInstance(validatorType, type, trustedCerts);
        if (validator instanceof PKIXValidator) {
            PKIXValidator pkixValidator = (PKIXValidator) validator;
            PKIXParameters param = pkixValidator.getParameters();
            // For a PKIX validator, revocation checking is turned off on its parameters before
            // first use; other validator kinds are returned as created.
            param.setRevocationEnabled(false);
        }
        return validator;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Reads the volatile field once; the second read inside the lock stops two threads that
        // both saw null from building two validators.
        Validator validator = clientValidator;
        if (validator == null) {
            synchronized (this) {
                validator = clientValidator;
                if (validator == null) {
                    clientValidator = validator = getValidator("tls client");
                }
            }
        }
        // The client check passes only the chain; authType is not used.
        validator.validate(chain);
    }
    
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        Validator validator = serverValidator;
        if (validator == null) {
            synchronized (this) {
                validator = serverValidator;
                if (validator == null) {
                    serverValidator = validator = getValidator("tls server");
                }
            }
        }
        // The server check also passes authType to the validator.
        validator.validate(chain, null, authType);
    }
    
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // A new array is filled on each call, so changing it does not touch the stored collection.
        X509Certificate certificates[] = new X509Certificate[trustedCerts.size()];
        trustedCerts.toArray(certificates);
        return certificates;
    }
    
}
