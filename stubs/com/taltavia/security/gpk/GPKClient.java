/*
 * Stand-in for com.taltavia.security.gpk.GPKClient, the client of the GPK crypto service (not
 * available to this build). The real client sends each request to the service at host:port; this
 * one does the same work locally with the JDK's providers, from the GPK settings (Config).
 */
package com.taltavia.security.gpk;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Signs with the key named in the GPK settings, and verifies with the key of a given certificate.
 * Both use the JCA algorithm that the appmod signer (EDIMgr, through SignatureMethod) uses for a
 * key of that algorithm: SHA1withRSA for RSA and any key not in the GOST table below, so a
 * signature made by EDIMgr verifies here, and one made here verifies through SignatureMethod. The
 * setting {@code signature.<key algorithm>} replaces the table's choice.
 */
public class GPKClient {
    private static final Logger logger = LoggerFactory.getLogger(GPKClient.class);

    private static final String DEFAULT_ALGORITHM = "SHA1withRSA";
    private static final Map<String, String> ALGORITHMS = new HashMap<String, String>();

    static {
        String gost2012_256 = "GOST3411-2012-256withECGOST3410-2012-256";
        String gost2012_512 = "GOST3411-2012-512withECGOST3410-2012-512";
        String gost2001 = "GOST3411withECGOST3410";
        ALGORITHMS.put("1.2.643.7.1.1.1.1", gost2012_256);
        ALGORITHMS.put("GOST3410_2012_256", gost2012_256);
        ALGORITHMS.put("1.2.643.7.1.1.1.2", gost2012_512);
        ALGORITHMS.put("GOST3410_2012_512", gost2012_512);
        ALGORITHMS.put("1.2.643.2.2.20", "GOST3411withGOST3410");
        ALGORITHMS.put("1.3.643.3.3.19", "GOST3411withBicryptSG");
        ALGORITHMS.put("1.2.643.2.2.19", gost2001);
        ALGORITHMS.put("ECGOST3410", gost2001);
        ALGORITHMS.put("GOST3410", gost2001);
        ALGORITHMS.put("1.2.643.2.3", gost2001);
        ALGORITHMS.put("GOST3410EL", gost2001);
    }

    private final String host;
    private final Integer port;

    /**
     * @param host service host, or null (recorded only: the work is done locally)
     * @param port service port, or null (recorded only)
     */
    public GPKClient(String host, Integer port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Signs data with the private key of the keystore entry named in the GPK settings:
     * {@code keystore.file}, {@code keystore.type} (default: the JDK default type),
     * {@code keystore.password}, {@code key.alias}, {@code key.password} (default: the keystore
     * password).
     *
     * @param data the data to sign
     * @return the signature value
     * @throws GPKClientException if the key cannot be loaded or the signing fails
     */
    public byte[] signMsgPro(byte[] data) throws GPKClientException {
        String file = Config.getString("keystore.file");
        String alias = Config.getString("key.alias");
        if (file == null || alias == null) {
            throw new GPKClientException("GPK signing key not configured (keystore.file, key.alias)");
        }
        String type = Config.getString("keystore.type");
        String storePassword = Config.getString("keystore.password");
        String keyPassword = Config.getString("key.password");
        if (keyPassword == null) {
            keyPassword = storePassword;
        }
        try {
            KeyStore ks = KeyStore.getInstance(type != null ? type : KeyStore.getDefaultType());
            try (InputStream is = new FileInputStream(file)) {
                ks.load(is, storePassword != null ? storePassword.toCharArray() : null);
            }
            Key key = ks.getKey(alias, keyPassword != null ? keyPassword.toCharArray() : null);
            if (!(key instanceof PrivateKey)) {
                throw new GPKClientException("No private key '" + alias + "' in " + file);
            }
            Certificate cert = ks.getCertificate(alias);
            String keyAlgorithm = cert != null ? cert.getPublicKey().getAlgorithm() : key.getAlgorithm();
            String algorithm = signatureAlgorithm(keyAlgorithm);
            if (logger.isDebugEnabled()) {
                logger.debug("signMsgPro: " + algorithm + " with '" + alias + "', data.length=" + data.length);
            }
            Signature signature = Signature.getInstance(algorithm);
            signature.initSign((PrivateKey) key);
            signature.update(data);
            return signature.sign();
        } catch (IOException e) {
            throw new GPKClientException("signMsgPro: cannot read keystore " + file + ": " + e.getMessage(), e);
        } catch (GeneralSecurityException e) {
            throw new GPKClientException("signMsgPro: " + e.getMessage(), e);
        }
    }

    /**
     * Verifies a signature with the public key of an encoded X.509 certificate.
     *
     * @param signature the signature value
     * @param data the signed data
     * @param certificate the signer's certificate, DER or PEM encoded
     * @return whether the signature is valid
     * @throws GPKClientException if the certificate cannot be read or its algorithm is not
     *                            available
     */
    public boolean verifyMsgPro(byte[] signature, byte[] data, byte[] certificate) throws GPKClientException {
        if (signature == null || data == null || certificate == null) {
            throw new GPKClientException("verifyMsgPro: signature, data and certificate are required");
        }
        try {
            Certificate cert = CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certificate));
            String algorithm = signatureAlgorithm(cert.getPublicKey().getAlgorithm());
            if (logger.isDebugEnabled()) {
                logger.debug("verifyMsgPro: " + algorithm + ", data.length=" + data.length);
            }
            Signature verifier = Signature.getInstance(algorithm);
            verifier.initVerify(cert.getPublicKey());
            verifier.update(data);
            return verifier.verify(signature);
        } catch (GeneralSecurityException e) {
            throw new GPKClientException("verifyMsgPro: " + e.getMessage(), e);
        }
    }

    private static String signatureAlgorithm(String keyAlgorithm) {
        String algorithm = Config.getString("signature." + keyAlgorithm);
        if (algorithm == null) {
            algorithm = ALGORITHMS.get(keyAlgorithm);
        }
        return algorithm != null ? algorithm : DEFAULT_ALGORITHM;
    }

    @Override
    public String toString() {
        return "GPKClient[" + host + ":" + port + "]";
    }
}
