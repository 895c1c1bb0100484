/*
 * Runs ProxyConnectionSocket against a stub transporter and a local echo server. The cases cover
 * plain and TLS passive transporters, partial reads, a destination that speaks first, refused
 * requests, and an active transporter reached through the listener. Each test gets a new echo
 * server, which is closed afterwards together with any transporter the test started.
 */
package com.ralvidex.proxy.connection;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvidex.proxy.active.server.ActiveProxyServerSocket;
import com.ralvidex.proxy.stub.EchoServer;
import com.ralvidex.proxy.stub.StubTransporter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * JUnit counts this value in seconds, so a test stuck in a read fails after a minute.
 */
@Timeout(60)
class ProxyConnectionSocketTest {
    private static final byte[] KEY = "transporter-key".getBytes(StandardCharsets.UTF_8);
    private EchoServer echo;
    private StubTransporter transporter;

    @BeforeEach
    void startEcho() throws IOException {
        echo = new EchoServer(0);
    }

    /**
     * JUnit makes a new instance for each test, so transporter is null unless this test started
     * one.
     */
    @AfterEach
    void stop() throws IOException {
        echo.close();
        if (null != transporter) {
            transporter.close();
        }
    }

    private static ProxyConnectionSocket connect(ProxyEndpointInfo info, int destinationPort) throws IOException {
        return new ProxyConnectionSocket(info).setConnectionTimeout(5000).setWriteTimeout(5000)
                .establishConnectionToServerBehindProxyTransporter("127.0.0.1", destinationPort);
    }

    private static void assertRoundTrip(ProxyConnectionSocket socket, String text) throws IOException {
        byte[] sent = text.getBytes(StandardCharsets.UTF_8);
        socket.getOutputStream().write(sent);
        assertArrayEquals(sent, readExactly(socket, sent.length));
    }

    /**
     * A read may return fewer bytes than asked for, so this loops and advances the offset until
     * length bytes are in.
     */
    private static byte[] readExactly(ProxyConnectionSocket socket, int length) throws IOException {
        byte[] received = new byte[length];
        for (int count = 0; count < length; ) {
            count += socket.getInputStream().read(received, count, length - count);
        }
        return received;
    }

    private ProxyEndpointInfo passive(String host, byte[] key, byte[] fingerprint) {
        return new ProxyEndpointInfo(host, transporter.getPort(), key, fingerprint, false, null);
    }

    @Test
    void passiveLocalTransporterCarriesBytesBothWays() throws Exception {
        transporter = new StubTransporter(KEY).listen("localhost", 0, null);
        ProxyConnectionSocket socket = connect(passive("localhost", KEY, null), echo.getPort());
        assertRoundTrip(socket, "first write");
        assertRoundTrip(socket, "second write");
        String details = new String((byte[]) socket.getContainer().get(ProxyConnectionSocket.HANDSHAKE_KEY), StandardCharsets.UTF_8);
        assertTrue(details.endsWith(":" + echo.getPort()), details);
        socket.close();
    }

    @Test
    void readIntoWholeArrayReturnsOnlyWhatArrived() throws Exception {
        transporter = new StubTransporter(KEY).listen("localhost", 0, null);
        ProxyConnectionSocket socket = connect(passive("localhost", KEY, null), echo.getPort());
        // With 64, the 18-byte reply fits in one read, yet count must not exceed 18. With 4, the
        // 17-byte reply needs at least five reads of at most 4 bytes each.
        for (int arrayLength : new int[]{64, 4}) {
            byte[] sent = ("reply read into " + arrayLength).getBytes(StandardCharsets.UTF_8);
            socket.getOutputStream().write(sent);
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            byte[] array = new byte[arrayLength];
            while (received.size() < sent.length) {
                int count = socket.getInputStream().read(array);
                assertTrue(count > 0 && count <= Math.min(arrayLength, sent.length - received.size()), "count " + count);
                received.write(array, 0, count);
            }
            assertArrayEquals(sent, received.toByteArray());
        }
        // A last round trip shows that no bytes from the loop above are left over or repeated.
        assertRoundTrip(socket, "nothing twice");
        socket.close();
    }

    @Test
    void sshClientReadsBannerSentRightBehindStatus() throws Exception {
        byte[] banner = "SSH-2.0-Stub\r\n".getBytes(StandardCharsets.UTF_8);
        // The server writes the banner as soon as it accepts, so the banner follows the status on
        // the same connection without any write from this side.
        try (EchoServer sshServer = new EchoServer(0, banner)) {
            transporter = new StubTransporter(KEY).listen("localhost", 0, null);
            ProxyConnectionSocket socket = new ProxyConnectionSocket(passive("localhost", KEY, null)).setClientType("SSH-2")
                    .setConnectionTimeout(5000).setWriteTimeout(5000)
                    .establishConnectionToServerBehindProxyTransporter("127.0.0.1", sshServer.getPort());
            assertArrayEquals(banner, readExactly(socket, banner.length));
            assertRoundTrip(socket, "after banner");
            socket.close();
        }
    }

    @Test
    void remoteTransporterIsReachedOverTlsCheckedByFingerprint(@TempDir File dir) throws Exception {
        transporter = new StubTransporter(KEY).listen("127.0.0.2", 0, new File(dir, "transporter.p12"));
        byte[] fingerprint = Hex.decodeHex(transporter.getFingerprint());
        ProxyConnectionSocket socket = connect(passive("127.0.0.2", KEY, fingerprint), echo.getPort());
        assertRoundTrip(socket, "over TLS");
        socket.close();

        // Flipping the lowest bit of the first byte leaves a fingerprint that no longer equals the
        // certificate's SHA-256, so the connect must fail.
        fingerprint[0] ^= 1;
        assertThrows(IOException.class, () -> connect(passive("127.0.0.2", KEY, fingerprint), echo.getPort()));
        assertThrows(IOException.class, () -> connect(passive("127.0.0.2", KEY, null), echo.getPort()));
    }

    @Test
    void transporterRefusalsEndInIOException() throws Exception {
        transporter = new StubTransporter(KEY).listen("localhost", 0, null);
        // A request signed with another key fails the stub's HMAC check, so the stub answers with
        // error 1, and the message must carry that code.
        IOException badKey = assertThrows(IOException.class,
                () -> connect(passive("localhost", "other-key".getBytes(StandardCharsets.UTF_8), null), echo.getPort()));
        assertTrue(badKey.getMessage().contains("error code is:" + StubTransporter.ERROR_BAD_REQUEST), badKey.getMessage());

        // The port is kept before closing, so the stub's connect to it is refused and the stub
        // answers with error 2. The second close in stop does nothing on a closed ServerSocket.
        int closedPort = echo.getPort();
        echo.close();
        IOException unreachable = assertThrows(IOException.class, () -> connect(passive("localhost", KEY, null), closedPort));
        assertTrue(unreachable.getMessage().contains("error code is:" + StubTransporter.ERROR_UNREACHABLE), unreachable.getMessage());
    }

    @Test
    void activeTransporterConnectionsCarryBytes() throws Exception {
        // clients is static for the whole JVM, so a random UUID keeps this test apart from
        // registrations made by other tests.
        String uuid = UUID.randomUUID().toString();
        try (ActiveProxyServerSocket server = new ActiveProxyServerSocket(0)) {
            transporter = new StubTransporter(KEY).connectActive("localhost", server.getPort(), uuid);
            while (null == ActiveProxyServerSocket.getClient(uuid)) {
                Thread.sleep(10);
            }
            ProxyEndpointInfo info = new ProxyEndpointInfo("localhost", server.getPort(), KEY, null, true, uuid);
            // The stub keeps one idle connection and opens the next one only after a request takes
            // the current one. The second socket therefore needs a fresh connection to arrive.
            for (String text : new String[]{"first socket", "second socket"}) {
                ProxyConnectionSocket socket = connect(info, echo.getPort());
                assertRoundTrip(socket, text);
                socket.close();
            }
            // No transporter ever sent this UUID, so no client is registered for it and the
            // connect must fail.
            ProxyEndpointInfo unknown = new ProxyEndpointInfo("localhost", server.getPort(), KEY, null, true, UUID.randomUUID().toString());
            assertThrows(IOException.class, () -> connect(unknown, echo.getPort()));
        }
    }
}
