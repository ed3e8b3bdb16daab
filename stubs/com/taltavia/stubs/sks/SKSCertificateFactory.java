/*
 * Stand-in for the SKS key service's certificate factory (CertificateFactory.SKS of the SKS
 * provider, not available to this build). The real one returns the certificate of the SKS
 * session; this one builds it from the Cfg settings.
 */
package com.taltavia.stubs.sks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactorySpi;
import java.util.Collection;
import java.util.Collections;

import com.taltavia.gss.IDUPHandle;
import com.taltavia.gss.SKSCertificate;
import com.taltavia.tools.Cfg;

/**
 * Makes the SKS certificate of the configured session. Its IDUPHandle is filled from these Cfg
 * settings:
 * <ul>
 * <li>{@code sks.token} - the key token, in hex (required)</li>
 * <li>{@code sks.signer} - the signer (certificate subject)</li>
 * <li>{@code sks.issuer} - the issuer</li>
 * <li>{@code sks.version} - the certificate version (a number, default 0)</li>
 * <li>{@code sks.db_user}, {@code sks.db_host}, {@code sks.CAD} - session details</li>
 * </ul>
 * A non-null input stream holds a token in place of {@code sks.token}: the bytes that
 * SKSCertificate.getEncoded returns, so an encoded certificate reads back to the same key.
 */
public class SKSCertificateFactory extends CertificateFactorySpi {

    @Override
    public Certificate engineGenerateCertificate(InputStream inStream) throws CertificateException {
        IDUPHandle handle = new IDUPHandle();
        handle.token = inStream != null ? readAll(inStream) : parseHex(Cfg.getProperty("sks.token"));
        if (handle.token.length == 0) {
            throw new CertificateException("No SKS token");
        }
        handle.signer = Cfg.getProperty("sks.signer");
        handle.issuer = Cfg.getProperty("sks.issuer");
        handle.db_user = Cfg.getProperty("sks.db_user");
        handle.db_host = Cfg.getProperty("sks.db_host");
        handle.CAD = Cfg.getProperty("sks.CAD");
        try {
            handle.version = Integer.parseInt(Cfg.getProperty("sks.version", "0").trim());
        } catch (NumberFormatException e) {
            throw new CertificateException("Bad sks.version: " + Cfg.getProperty("sks.version"));
        }
        handle.signTime = System.currentTimeMillis();
        return new ConfiguredSKSCertificate(handle);
    }

    @Override
    public Collection<? extends Certificate> engineGenerateCertificates(InputStream inStream)
            throws CertificateException {
        return Collections.singletonList(engineGenerateCertificate(inStream));
    }

    @Override
    public CRL engineGenerateCRL(InputStream inStream) throws CRLException {
        throw new CRLException("SKS has no CRLs");
    }

    @Override
    public Collection<? extends CRL> engineGenerateCRLs(InputStream inStream) throws CRLException {
        throw new CRLException("SKS has no CRLs");
    }

    private static byte[] readAll(InputStream inStream) throws CertificateException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = inStream.read(buf)) != -1) {
                baos.write(buf, 0, n);
            }
            return baos.toByteArray();
        } catch (IOException e) {
            throw new CertificateException("Cannot read SKS token: " + e.getMessage(), e);
        }
    }

    private static byte[] parseHex(String hex) throws CertificateException {
        if (hex == null) {
            throw new CertificateException("SKS token not configured (Cfg setting sks.token)");
        }
        hex = hex.trim();
        if (hex.length() % 2 != 0) {
            throw new CertificateException("Bad sks.token: odd number of hex digits");
        }
        byte[] token = new byte[hex.length() / 2];
        for (int i = 0; i < token.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new CertificateException("Bad sks.token: not hex");
            }
            token[i] = (byte) ((hi << 4) | lo);
        }
        return token;
    }

    /**
     * An SKSCertificate holding the configured handle.
     */
    static class ConfiguredSKSCertificate extends SKSCertificate {

        ConfiguredSKSCertificate(IDUPHandle handle) {
            super("SKS");
            setIdupHandle(handle);
        }
    }
}
