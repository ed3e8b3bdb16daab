/*
 * Generates a throwaway RSA key pair and self-signed certificate by running the JDK keytool into a
 * temporary PKCS12 file, then loads the key and certificate back from that file. It signs a small
 * parsed document with XMLSigner, prints the result, parses the printed text again and verifies it
 * with VerifyDOM. Data flows from keystore file to key and certificate, to signed text in a
 * StringWriter, to a fresh DOM tree for verification.
 */
import com.taltavia.appmod.X509Signer;
import com.taltavia.appmod.XMLSigner;
import com.taltavia.xml.dsig.VerifyDOM;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Makes an RSA key and a self-signed certificate with keytool, signs a small document enveloping
 * with XMLSigner, verifies the output with VerifyDOM and prints the verdict and the signer.
 */
public class SignAndVerify {

    public static void main(String[] args) throws Exception {
        File ks = File.createTempFile("example", ".p12");
        // Only the unique temporary name is wanted, so the empty file is removed and keytool
        // creates the keystore at that path itself.
        ks.delete();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        // inheritIO shows keytool's messages on this console.
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048",
                "-alias", "signer", "-dname", "CN=Example Signer,O=Example", "-validity", "30",
                "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "changeit")
                .inheritIO().start();
        // A nonzero exit code stops the run before an absent or partial keystore is loaded.
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ks)) {
            store.load(in, "changeit".toCharArray());
        }
        // The key and certificate are in memory now, so the file is removed right after loading.
        ks.delete();
        PrivateKey key = (PrivateKey) store.getKey("signer", "changeit".toCharArray());
        X509Certificate cert = (X509Certificate) store.getCertificate("signer");

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(
                "<payment><amount>100.00</amount><payee>ACME</payee></payment>".getBytes(StandardCharsets.UTF_8)));

        // Signing into a string lets the same output be both printed and parsed again.
        StringWriter out = new StringWriter();
        new XMLSigner().signEnveloping(out, doc.getDocumentElement(), key, cert, true);
        System.out.println(out);

        // Parsing the printed text instead of reusing doc makes verification check the serialized
        // form.
        Document signed = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(
                out.toString().getBytes(StandardCharsets.UTF_8)));
        VerifyDOM verify = new VerifyDOM();
        verify.verify(signed.getDocumentElement());
        System.out.println("valid: " + verify.isValid());
        for (X509Signer signer : verify.getSigners()) {
            System.out.println("signer: " + signer.getSubject() + " (meaning: " + signer.getMeaning() + ")");
        }
    }
}
