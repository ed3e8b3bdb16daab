/*
 * Signs a payment with a SafeTouch property, then verifies it twice: once through the default
 * signature methods, and again after the SafeTouch provider is registered, with GPK settings read
 * from a temporary file. In both cases, a copy with the payee account changed must fail. After the
 * configured algorithm is changed, the good signature must fail as well.
 */
package ru.fentetec.web.xmlsig.safetouch;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltavia.appmod.AFMSafetouchProperty;
import com.taltavia.appmod.XMLSigner;
import com.taltavia.test.TestPki;
import com.taltavia.xml.dsig.SignatureMethod;
import com.taltavia.xml.dsig.SignatureMethodFactoryImpl;
import com.taltavia.xml.dsig.SignatureVerifyException;
import com.taltavia.xml.dsig.VerifyMS;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.fentetec.web.xmlsig.attach.InputFileResolver;

class SafeTouchVerifyTest {

    /**
     * Every attachment lookup fails, so verification can work only from the signed text.
     */
    private static final InputFileResolver NO_FILES = uri -> {
        throw new IOException("no attachment " + uri);
    };

    private final String savedGpk = System.getProperty("gpk.config");

    @AfterEach
    void restore() {
        // Puts back a fresh signature method factory and the gpk.config property, both changed by
        // the test, so later tests start from their defaults.
        SignatureMethod.setFactory(new SignatureMethodFactoryImpl());
        TestPki.restore("gpk.config", savedGpk);
    }

    /**
     * Wraps the fragment so it parses with one document element; a failed check surfaces as
     * SignatureVerifyException from verify.
     */
    private static VerifyMS verify(String signed) throws Exception {
        VerifyMS v = new VerifyMS(NO_FILES);
        v.verify(TestPki.parse("<root>" + signed + "</root>").getDocumentElement());
        return v;
    }

    @Test
    void safeTouchSignatureVerifiesWithAndWithoutTheProviderAndATamperedOneDoesNot(@TempDir Path dir) throws Exception {
        KeyPair keys = TestPki.rsa();
        X509Certificate cert = TestPki.selfSigned("CN=SafeTouch,O=Test", keys);
        StringWriter out = new StringWriter();
        new XMLSigner().signDetached(out, TestPki.parse("<payment document_type='d'><amount>10.00</amount>"
                        + "<currency>RUB</currency><payee-bic>044525225</payee-bic>"
                        + "<payee-account>40702810900000000001</payee-account></payment>").getDocumentElement(),
                new PrivateKey[] { keys.getPrivate() }, new Certificate[] { cert }, null, false, null,
                List.of(new AFMSafetouchProperty((String) null)));
        String signed = out.toString();
        // The account number is one of the payment's TLV fields, so the tampered copy has
        // different signed content.
        String tampered = signed.replace("40702810900000000001", "40702810900000000002");

        VerifyMS plain = verify(signed);
        assertTrue(plain.isValid());
        assertTrue(plain.getSigners().get(0).isSafeTouch());
        assertThrows(SignatureVerifyException.class, () -> verify(tampered));

        SafeTouch.addProviderSafeTouchToMessagePro();
        Path gpk = dir.resolve("gpk.properties");
        // GPKClient only records host and port; it does the verification locally with the JDK's
        // providers.
        Files.writeString(gpk, "com.taltavia.x509cp.host=127.0.0.1\ncom.taltavia.x509cp.port=1\n");
        System.setProperty("gpk.config", gpk.toString());
        VerifyMS st = verify(signed);
        assertTrue(st.isValid());
        assertTrue(st.getSigners().get(0).isSafeTouch());
        assertThrows(SignatureVerifyException.class, () -> verify(tampered));

        // The check now runs in the GPK stand-in: make it use another algorithm and the good
        // signature no longer verifies.
        Files.writeString(gpk, "signature.RSA=SHA256withRSA\n");
        // Config reads the file again on each call, so the override takes effect at once. It
        // replaces SHA1withRSA, which GPKClient otherwise picks for an RSA key.
        assertThrows(SignatureVerifyException.class, () -> verify(signed));
    }
}
