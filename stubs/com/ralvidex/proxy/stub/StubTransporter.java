package com.ralvidex.proxy.stub;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

/**
 * Stand-in for the proxy transporter, whose real server can't be had here. It takes one signed proxy connect
 * request on each connection, connects to the destination it names, answers a status and then relays raw bytes
 * both ways. Passive mode listens (plain TCP, or TLS with a keystore made by keytool); active mode keeps one idle
 * connection open to an active proxy server, starting it with a status whose id is the transporter UUID.
 */
public class StubTransporter implements Closeable {
    public static final int PROXY_CONNECT = 11;
    public static final int ERROR_BAD_REQUEST = 1;
    public static final int ERROR_UNREACHABLE = 2;
    private static final String PRODUCT_NAME = "RALVIDEX Backup & Replication";
    private static final String KEYSTORE_PASSWORD = "transporter";

    private final byte[] key;
    private volatile Closeable listening;
    private volatile boolean closed;
    private String fingerprint;

    /**
     * @param key HMAC-SHA512 key that requests must be signed with.
     */
    public StubTransporter(byte[] key) {
        this.key = key;
    }

    /**
     * Passive mode: listens for proxy connect requests.
     *
     * @param keystore PKCS12 keystore for TLS, made by keytool when missing; null for plain TCP.
     */
    public StubTransporter listen(String host, int port, File keystore) throws Exception {
        ServerSocket server;
        if (null == keystore) {
            server = new ServerSocket();
        } else {
            if (!keystore.exists() && 0 != new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "transporter", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                    "-dname", "CN=transporter", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                    "-storepass", KEYSTORE_PASSWORD).inheritIO().start().waitFor()) {
                throw new IOException("keytool failed");
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                store.load(in, KEYSTORE_PASSWORD.toCharArray());
            }
            fingerprint = DigestUtils.sha256Hex(store.getCertificate("transporter").getEncoded());
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, KEYSTORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            server = context.getServerSocketFactory().createServerSocket();
        }
        server.bind(new InetSocketAddress(host, port));
        listening = server;
        start(() -> {
            while (!closed) {
                Socket socket = server.accept();
                start(() -> serve(socket, PrimaryProtocol.Request.parseDelimitedFrom(socket.getInputStream())));
            }
        });
        return this;
    }

    /**
     * Active mode: keeps one idle connection open to an active proxy server.
     */
    public StubTransporter connectActive(String host, int port, String uuid) {
        start(() -> {
            while (!closed) {
                Socket socket = new Socket(host, port);
                listening = socket;
                PrimaryProtocol.Status.newBuilder().setId(uuid).build().writeDelimitedTo(socket.getOutputStream());
                PrimaryProtocol.Request request = PrimaryProtocol.Request.parseDelimitedFrom(socket.getInputStream());
                start(() -> serve(socket, request));
            }
        });
        return this;
    }

    private void serve(Socket socket, PrimaryProtocol.Request request) throws IOException {
        if (null == request) {
            socket.close();
            return;
        }
        PrimaryProtocol.Status.Builder status = PrimaryProtocol.Status.newBuilder().setId(request.getId());
        Socket destination = null;
        byte[] product = PRODUCT_NAME.getBytes(StandardCharsets.UTF_8);
        byte[] id = request.getId().getBytes(StandardCharsets.UTF_8);
        byte[] signed = ByteBuffer.allocate(product.length + id.length + 4).put(product).put(id)
                .order(ByteOrder.LITTLE_ENDIAN).putInt(PROXY_CONNECT).array();
        if (PROXY_CONNECT != request.getCommand() || 0 == request.getProxyCount()
                || !MessageDigest.isEqual(new HmacUtils(HmacAlgorithms.HMAC_SHA_512, key).hmac(signed), request.getToken().toByteArray())) {
            status.setState(PrimaryProtocol.Status.State.FAILED).setError(ERROR_BAD_REQUEST);
        } else {
            try {
                destination = new Socket(request.getProxy(0).getHost(), request.getProxy(0).getPort());
                status.setState(PrimaryProtocol.Status.State.COMPLETED).setResponseDetails(destination.getRemoteSocketAddress().toString());
            } catch (IOException e) {
                status.setState(PrimaryProtocol.Status.State.FAILED).setError(ERROR_UNREACHABLE);
            }
        }
        status.build().writeDelimitedTo(socket.getOutputStream());
        socket.getOutputStream().flush();
        if (null == destination) {
            socket.close();
            return;
        }
        Socket target = destination;
        start(() -> relay(target, socket));
        relay(socket, target);
    }

    private static void relay(Socket from, Socket to) throws IOException {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } finally {
            from.close();
            to.close();
        }
    }

    interface Job {
        void run() throws Exception;
    }

    static void start(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
                // the peer went away, or the server was closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return ((ServerSocket) listening).getLocalPort();
    }

    /**
     * @return SHA-256 fingerprint of the TLS certificate in hex, null for plain TCP.
     */
    public String getFingerprint() {
        return fingerprint;
    }

    @Override
    public void close() throws IOException {
        closed = true;
        if (null != listening) {
            listening.close();
        }
    }

    /**
     * passive HOST PORT KEY [KEYSTORE.p12] | active SERVER_HOST SERVER_PORT UUID KEY
     */
    public static void main(String[] args) throws Exception {
        if ("active".equals(args[0])) {
            new StubTransporter(args[4].getBytes(StandardCharsets.UTF_8)).connectActive(args[1], Integer.parseInt(args[2]), args[3]);
            System.out.println("Active transporter " + args[3] + " connects to " + args[1] + ":" + args[2]);
        } else {
            StubTransporter stub = new StubTransporter(args[3].getBytes(StandardCharsets.UTF_8))
                    .listen(args[1], Integer.parseInt(args[2]), args.length > 4 ? new File(args[4]) : null);
            System.out.println("Passive transporter listens on " + args[1] + ":" + stub.getPort()
                    + (null == stub.getFingerprint() ? "" : ", fingerprint " + stub.getFingerprint()));
        }
        Thread.currentThread().join();
    }
}
