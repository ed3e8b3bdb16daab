/*
 * Runs FilePoster against the UploadServer stub and against a bare JDK HttpServer. post uploads a
 * file under a suggested name and returns the URI the server assigns. recover, and main with three
 * arguments, upload again to an existing URI, so the stored copy is overwritten. After every call,
 * including failed ones, TestPki.held must report that the local file is no longer held.
 */
package com.taltavia.appmod;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.taltavia.stubs.trnmod.UploadServer;
import com.taltavia.test.TestPki;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilePosterTest {
    @TempDir
    Path dir;

    @Test
    void postStoresTheFileWholeAndRecoverReplacesIt() throws Exception {
        Path store = dir.resolve("store");
        // Port 0 lets the stub take any free port, and uploads are written into the store
        // directory.
        UploadServer server = new UploadServer(0, store.toFile());
        server.start();
        try {
            byte[] data = new byte[10000];
            // The seed of 1 makes the same 10000 bytes on every run, and the byte-for-byte
            // comparison proves nothing was cut off or altered.
            new Random(1).nextBytes(data);
            File f = Files.write(dir.resolve("a.bin"), data).toFile();
            String uri = new FilePoster().post(f, server.getUploadUrl(), "report.xml");
            // The assigned URI ends with an underscore followed by the suggested name. Its last
            // path segment is the stored file's name.
            assertTrue(uri.endsWith("_report.xml"), uri);
            Path stored = store.resolve(uri.substring(uri.lastIndexOf('/') + 1));
            assertArrayEquals(data, Files.readAllBytes(stored));
            assertFalse(TestPki.held(f));

            // With isRecover=true the server stores under the URI's name instead of a new one.
            File b = Files.writeString(dir.resolve("b.txt"), "second").toFile();
            new FilePoster().recover(b, server.getUploadUrl(), uri);
            assertEquals("second", Files.readString(stored));
            assertFalse(TestPki.held(b));
            // main takes the local file path, the upload URL and the target URI, in that order.
            FilePoster.main(new String[] {Files.writeString(dir.resolve("c.txt"), "third").toString(), server.getUploadUrl(), uri});
            assertEquals("third", Files.readString(stored));
            // A single file in the store shows that both recover and main reused the first
            // upload's name.
            assertEquals(1, store.toFile().list().length);
        } finally {
            server.stop();
        }
    }

    @Test
    void anAnswerWithoutUriNameIsAnIOExceptionNamingTheFile() throws Exception {
        // This handler drains the request and answers 200 with no body (length -1). The poster
        // therefore gets no URI name back.
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/", x -> {
            x.getRequestBody().readAllBytes();
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        s.start();
        try {
            File f = Files.writeString(dir.resolve("doc.xml"), "<a/>").toFile();
            String url = "http://127.0.0.1:" + s.getAddress().getPort() + "/upload";
            IOException e = assertThrows(IOException.class, () -> new FilePoster().post(f, url, "x"));
            // Both post and recover fail with the file's own name in angle brackets in the
            // message.
            assertTrue(e.getMessage().contains("<doc.xml>"), e.getMessage());
            e = assertThrows(IOException.class, () -> new FilePoster().recover(f, url, "x"));
            assertTrue(e.getMessage().contains("<doc.xml>"), e.getMessage());
            // The file is released even though the upload failed.
            assertFalse(TestPki.held(f));
        } finally {
            s.stop(0);
        }
    }
}
