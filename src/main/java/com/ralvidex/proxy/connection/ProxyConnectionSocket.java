/*
 * Provides an SSLSocket subclass that carries a byte stream over an Apache MINA session to a proxy
 * transporter instead of doing TLS itself. A caller builds it with endpoint info, sets the
 * timeouts, then calls establishConnectionToServerBehindProxyTransporter. That call either takes a
 * new session from an active proxy client or opens an NIO connection with a protobuf codec filter,
 * adding an SslFilter pinned by certificate fingerprint unless the host is a loopback name. It
 * sends a signed PROXY_CONNECT request, waits for a Status with the same id, stores the response
 * details under HANDSHAKE_KEY, and removes the codec so later traffic is raw bytes. The inner
 * InputStream and OutputStream then move bytes through session.read and session.write, and close
 * releases the session and connector.
 */
package com.ralvidex.proxy.connection;

import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.proxy.active.ActiveProxyUtils;
import com.ralvidex.proxy.active.client.ActiveProxyClient;
import com.ralvidex.proxy.active.server.ActiveProxyServerSocket;
import com.ralvidex.proxy.utils.RemoteAccessProtocolFactory;
import com.ralvidex.proxy.utils.Utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.ReadFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.ssl.SslContextFactory;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * New Socket implementation proxy TLS traffic via Passive Transporter to the Backup Server. For assess to this
 * functionality it must be used after creating proxy connection through Passive Transporter to some Backup Server
 * component.
 * <p>
 * List of common exceptions:
 *
 * java.io.IOException("Unable to wrap message..."); java.io.IOException("Writting attempt wasn't successfull...");
 * java.io.IOException("Internal error occurs during writing operation..."); java.io.IOException("Writing operation
 * wasn't done..."); java.io.IOException("Writing operation wasn't successfull..."); java.io.IOException("Unexpected
 * message format..."); java.io.IOException("Empty buffer..."); java.io.IOException("Exception during read
 * operation..."); java.io.IOException("Read operation wasn't done..."); java.io.IOException("Read operation wasn't
 * successfull..."); java.io.IOException("Method should be implemented...");
 */
public class ProxyConnectionSocket extends SSLSocket {

    /**
     * Error message then session isn't active.
     */
    public static final String PROXY_SESSION_ISN_T_ACTIVE = "Proxy session isn't active...";
    /**
     * Key name for holding handshake key.
     */
    public static final String HANDSHAKE_KEY = "handshake";
    /**
     * Host strings checked by exact match in chainBuilder; a match means the connection is built
     * without the SslFilter. Other loopback spellings, such as an upper-case name or another 127.x
     * address, do not match and still get TLS.
     */
    public static final ArrayList<String> LOCAL_ADDRESSES = new ArrayList<String>();

    static {
        LOCAL_ADDRESSES.add("localhost");
        LOCAL_ADDRESSES.add("127.0.0.1");
        LOCAL_ADDRESSES.add("::1");
    }

    /**
     * Its bytes, in the platform default charset, are the first input to the HMAC in
     * signProxyConnectRequest, so changing this text changes every token produced.
     */
    private static final String productName = "RALVIDEX Backup & Replication";

    // Buffer size matching the maximum TLS record length.
    protected static int readBufferTLS1_3Limit = 16384;

    /**
     * Applied only to the SslFilter built in chainBuilder, so it affects only transporter
     * connections to non-loopback hosts.
     */
    public static final String[] ENABLED_CIPHERS = new String[]{
            "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
            "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384",
            "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384",
            "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256",
            "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
            "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
            "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA",
            "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA",
            "TLS_DHE_DSS_WITH_AES_256_CBC_SHA",
            "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
            "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256",
            "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256",
            "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256",
            "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
            "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
            "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA",
            "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA",
            "TLS_DHE_DSS_WITH_AES_128_CBC_SHA",
            "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA",
            "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256",
            "TLS_RSA_WITH_AES_128_CBC_SHA",
            "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
            "TLS_EMPTY_RENEGOTIATION_INFO_SCSV"
    };

    /**
     * TLSv1.2 is the only protocol set on the SslFilter built in chainBuilder.
     */
    public static final String[] ENABLED_PROTOCOLS = new String[]{
            "TLSv1.2"
    };
    /**
     * Null until setDebugMode installs a logger; getLogger falls back to a named JUL logger while
     * it is null.
     */
    private static Logger logger;
    /**
     * Passive Proxy transporter connection information.
     */
    protected ProxyEndpointInfo proxyTransporter;
    /**
     * Command code for the connect request. It is set on the request and also fed to the HMAC as
     * four little-endian bytes, so 11 becomes 0x0B, 0x00, 0x00, 0x00.
     */
    private static final int PROXY_CONNECT = 11;
    /**
     * Name used to add the codec in chainBuilder, to replace it on active sessions and to remove
     * it once the proxy reports COMPLETED. All three must use the same name.
     */
    private static final String codecFilterName = "codec";    // Codec filter name
    /**
     * Name under which chainBuilder installs the SslFilter at the head of the chain.
     */
    private static final String sslFilterName = "sslFilter"; // SSL filter name
    /**
     * NIO connector.
     */
    protected NioSocketConnector connector;
    /**
     * Current NIO session.
     */
    protected IoSession session;
    /**
     * Created lazily by getOutputStream; later calls return this same instance.
     */
    private OutputStream oStream;
    /**
     * Created lazily by getInputStream; it keeps a partly consumed buffer between reads, so one
     * shared instance keeps that state in one place.
     */
    private InputStream iStream;
    /**
     * Session (connection) timeout.
     */
    protected long connectionTimeout;
    /**
     * Writing timeout.
     */
    private long writeTimeout;
    /**
     * tcpNoDelay, soTimeout and keepAlive are only stored and returned here; nothing in this class
     * passes them to the MINA session.
     */
    private boolean tcpNoDelay;
    private int soTimeout;
    private boolean keepAlive;
    /**
     * Holds HANDSHAKE_KEY mapped to the response detail bytes after a COMPLETED status; callers
     * can read it through getContainer.
     */
    private HashMap<String, Object> container = new HashMap<String, Object>();
    /**
     * Only the exact value "SSH-2" has an effect: it is copied to the session attribute
     * client_type before the connect request is written.
     */
    private String clientType = null;

    /**
     * Proxy connection socket constructor.
     *
     * @param proxyTransporter proxy transporter.
     * @see ProxyConnectionSocket#setConnectionTimeout(long)
     * @see ProxyConnectionSocket#setWriteTimeout(long)
     */
    public ProxyConnectionSocket(ProxyEndpointInfo proxyTransporter) {
        // Only stores the endpoint; nothing connects here. Set the timeouts and call
        // establishConnectionToServerBehindProxyTransporter before using the streams or the
        // session getters.
        this.proxyTransporter = proxyTransporter;
    }

    /**
     * Default X509 trust manager implementation.
     *
     */
    public static class DefaultX509TrustManager implements X509TrustManager {
        /**
         * Endpoint whose fingerprint checkServerTrusted compares against; its active-direct flag
         * decides whether that check runs.
         */
        private final ProxyEndpointInfo host;

        /**
         * Default X509 trust manager constructor.
         */
        public DefaultX509TrustManager() {
            this.host = null;
        }

        /**
         * Should be used in most cases for real verification.
         *
         * @param host proxy transporter.
         * @see ProxyEndpointInfo
         */
        public DefaultX509TrustManager(ProxyEndpointInfo host) {
            this.host = host;
        }

        public void checkClientTrusted(X509Certificate[] certificates, String authType)
                throws CertificateException {
        }

        public void checkServerTrusted(X509Certificate[] certificates, String authType)
                throws CertificateException {
            // Fingerprint checking runs only when an endpoint was supplied and it is not an active
            // direct connection.
            if (null != host && !host.isActiveDirectConnect()) {
                verify(certificates, host.getFingerprint());
            }
        }

        /**
         * Each certificate must be within its validity dates and must verify against its own
         * public key, so only self-signed certificates pass. Any failure aborts at once. The chain
         * passes if at least one certificate's encoded form matches the fingerprint per
         * Utils.checkFingerprint. After a match, later certificates are still validity-checked but
         * not compared. Example: for [leaf, root] pinned to root, the leaf does not match and the
         * root sets matched. An empty array leaves matched false and ends in the mismatch
         * exception.
         */
        protected void verify(X509Certificate[] certificates, byte[] fingerprint)
                throws CertificateException {
            boolean matched = false;
            // A missing fingerprint is rejected before any certificate is examined.
            if (null == fingerprint) {
                throw new CertificateException("Fingerprint is missing");
            }
            for (X509Certificate certificate : certificates) {
                try {
                    certificate.checkValidity();
                    certificate.verify(certificate.getPublicKey());
                } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException | SignatureException ex) {
                    throw new CertificateException(ex);
                }
                if (!matched) {
                    // check fingerprint
                    matched = Utils.checkFingerprint(certificate.getEncoded(), fingerprint);
                }
            }
            if (!matched) {
                throw new CertificateException("Fingerprint missmatch");
            }
        }

        /**
         * An empty array means no issuer hints are offered to the peer.
         */
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /**
     * Returns one DefaultX509TrustManager for the given endpoint. It is built once per factory,
     * and the same array comes back on every call.
     */
    private static class DefaultTrustManagerFactorySpi extends TrustManagerFactorySpi {
        private final TrustManager[] trustManagers;

        public DefaultTrustManagerFactorySpi(ProxyEndpointInfo host) {
            this.trustManagers = new TrustManager[]{new DefaultX509TrustManager(host)};
        }

        @Override
        protected TrustManager[] engineGetTrustManagers() {
            return this.trustManagers;
        }

        /**
         * The keystore is ignored because trust comes from the endpoint fingerprint; init calls
         * have no effect.
         */
        @Override
        protected void engineInit(KeyStore keystore) throws KeyStoreException {
        }

        @Override
        protected void engineInit(ManagerFactoryParameters parameters) throws InvalidAlgorithmParameterException {
        }
    }

    /**
     * Provider object required by the TrustManagerFactory constructor; it registers no services.
     */
    private static class DefaultSecurityProvider extends Provider {
        private static final long serialVersionUID = 1L;

        protected DefaultSecurityProvider() {
            super("DefaultSecurityProvider", 1.0, "");
        }
    }


    /**
     * Wraps the fingerprint-based SPI in a standard TrustManagerFactory so that SslContextFactory
     * can build an SSLContext from it.
     */
    private static class DefaultTrustManagerFactory extends TrustManagerFactory {
        /**
         * Trust manager factory constructor.
         *
         * @param host proxy transporter.
         */
        public DefaultTrustManagerFactory(ProxyEndpointInfo host) {
            super(new DefaultTrustManagerFactorySpi(host), new DefaultSecurityProvider(), "Default");
        }
    }

    /**
     * Trust manager factory retrieval.
     *
     * @param host proxy transporter.
     * @return trust manager factory.
     * @see TrustManagerFactory
     */
    public static TrustManagerFactory getTrustManagerFactory(ProxyEndpointInfo host) {
        // Returns a new factory on each call, bound to the given endpoint.
        return new DefaultTrustManagerFactory(host);
    }

    private static class Verifier {
        /**
         * Session (connection) validator.
         *
         * @param session java NIO session.
         * @throws IOException
         * @see IoSession
         */
        static void sessionVerifier(IoSession session) throws IOException {
            // Checks run in this order: null, inactive, disconnected, closing. The first failed
            // check sets the message, so a closed session reports that it is not active.
            if (null == session) {
                throw new IOException("Proxy session is null...");
            }
            if (!session.isActive()) {
                throw new IOException(PROXY_SESSION_ISN_T_ACTIVE);
            }
            if (!session.isConnected()) {
                throw new IOException("Proxy session isn't connected...");
            }
            if (session.isClosing()) {
                throw new IOException("Proxy session is closing...");
            }
        }

        /**
         * Array validator.
         *
         * @param b      source array.
         * @param off    offset.
         * @param length number of bytes.
         * @throws RuntimeException
         * @see NullPointerException
         * @see IndexOutOfBoundsException
         */
        static void arrayVerifier(byte[] b, int off, int length) throws RuntimeException {
            if (b == null) {
                throw new NullPointerException("Array shouldn't be null...");
            }
            // The final sum check catches int overflow. Example: off 10 and length
            // Integer.MAX_VALUE wrap off + length to a negative number, which the earlier
            // comparisons would miss.
            if ((off < 0) || (off > b.length) || (length < 0) || ((off + length) > b.length) || ((off + length) < 0)) {
                throw new IndexOutOfBoundsException("Bounds aren't supported...");
            }
        }
    }

    /**
     * Enables logging information.
     *
     * @param logger logger class.
     * @see Logger
     */
    public static void setDebugMode(Logger logger) {
        // Only the first non-null logger is kept; later calls and null arguments are ignored.
        if (null == ProxyConnectionSocket.logger && null != logger) {
            ProxyConnectionSocket.logger = logger;
        }
    }

    /**
     * Debug mode with default logging information.
     *
     * @see Logger
     */
    public static Logger getLogger() {
        // Falls back to the standard JUL logger named direct-connect.log when none was installed.
        return logger == null ? Logger.getLogger("direct-connect.log") : logger;
    }

    /**
     * Raw-byte write used after the codec is removed. It waits up to writeTimeout, then checks for
     * an exception, completion and written state in that order. A timeout shows up as "wasn't
     * done". Requires session to be set by a successful establish call.
     */
    private void write(byte[] b, int off, int length) throws IOException {
        IoBuffer message = null;
        try {
            message = IoBuffer.wrap(b, off, length);
        } catch (Exception ex) {
            throw new IOException("Unable to wrap message...");
        }
        WriteFuture writeFuture = session.write(message);
        if (null == writeFuture) {
            throw new IOException("Writting attempt wasn't successfull...");
        }
        writeFuture.awaitUninterruptibly(writeTimeout);
        if (null != writeFuture.getException()) {
            throw new IOException("Internal error occurs during writing operation...");
        }
        if (!writeFuture.isDone()) {
            throw new IOException("Writing operation wasn't done...");
        }
        if (!writeFuture.isWritten()) {
            throw new IOException("Writing operation wasn't successfull...");
        }
    }

    /**
     * Allows to write send requests.
     *
     * @param request request object.
     * @throws IOException
     * @see PrimaryProtocol.Request
     */
    public void write(PrimaryProtocol.Request request) throws IOException {
        // Writes a Request object rather than bytes. It is used by
        // establishConnectionToServerBehindProxyTransporter while the codec filter is still in the
        // chain. It follows the same wait-and-check sequence as the byte write.
        WriteFuture writeFuture = session.write(request);
        if (null == writeFuture) {
            throw new IOException("Writing attempt wasn't successful...");
        }
        writeFuture.awaitUninterruptibly(writeTimeout);
        if (null != writeFuture.getException()) {
            throw new IOException("Internal error occurs during writing operation...");
        }
        if (!writeFuture.isDone()) {
            throw new IOException("Writing operation wasn't done...");
        }
        if (!writeFuture.isWritten()) {
            throw new IOException("Writing operation wasn't successful...");
        }
    }

    /**
     * Proxy connection socket output stream.
     */
    public class OutputStream extends java.io.OutputStream {
        /**
         * Output stream constructor.
         */
        OutputStream() {
        }

        @Override
        public void write(byte[] b) throws IOException {
            // A null array fails here on b.length with a NullPointerException before the verifier
            // runs.
            write(b, 0, b.length);
        }

        @Override
        public void write(byte[] b, int off, int length) throws IOException {
            // The session is checked before the array. A zero-length write passes both checks and
            // then returns without sending anything.
            Verifier.sessionVerifier(session);
            Verifier.arrayVerifier(b, off, length);
            if (0 == length) {
                return;
            }
            ProxyConnectionSocket.this.write(b, off, length);
        }

        /**
         * Nothing is buffered locally: each write has already waited for MINA to finish, so there
         * is nothing to flush.
         */
        @Override
        public void flush() throws IOException {
        }

        /**
         * Closing the stream leaves the session open; the socket's close ends the session.
         */
        @Override
        public void close() throws IOException {
        }

        @Override
        public void write(int b) throws IOException {
            throw new IOException("Should be implemented or empty...");
        }
    }

    /**
     * Proxy connection socket input stream.
     */
    public class InputStream extends java.io.InputStream {
        /**
         * Buffer from the last session.read that is not fully consumed yet; null means the next
         * read must fetch a new one.
         */
        private IoBuffer message = null;
        /**
         * Bytes already handed out from message, counted from the buffer's own position, which
         * this class never advances.
         */
        private int position = 0;

        /**
         * Input stream constructor.
         */
        InputStream() {
        }

        @Override
        public int read(byte[] b, int off, int length) throws IOException {
            // Unlike OutputStream.write, the array is checked before the session.
            Verifier.arrayVerifier(b, off, length);
            Verifier.sessionVerifier(session);
            if (0 == length) {
                return 0;
            }
            // A new message is fetched only when none is pending, so one network message can
            // satisfy several small reads.
            if (null == message) {
                ReadFuture readFuture = session.read();
                if (null == readFuture) {
                    throw new IOException("Read operation finished unsuccessfully...");
                }
                // Reads wait up to writeTimeout, not soTimeout, so setSoTimeout has no effect on
                // how long a read blocks.
                readFuture.awaitUninterruptibly(writeTimeout);
                if (null != readFuture.getException()) {
                    throw new IOException("Exception during read operation...");
                }
                if (!readFuture.isDone()) {
                    throw new IOException("Read operation wasn't done...");
                }
                if (!readFuture.isRead()) {
                    throw new IOException("Read operation wasn't successfull...");
                }
                // Once the codec is removed, messages arrive as raw IoBuffers. Any other type
                // means the codec is still decoding.
                if (!(readFuture.getMessage() instanceof IoBuffer)) {
                    throw new IOException("Unexpected message format...");
                }
                message = (IoBuffer) readFuture.getMessage();
                position = 0;
            }
            if (null != message) {
                // Copies at most the bytes left in the current buffer and never waits for more.
                // Example: remaining 100, position 30, length 50 gives count 50, copies from
                // buffer position + 30, and position becomes 80. The next call returns only 20,
                // after which the buffer is freed.
                int count = message.remaining() - position;
                if (count > length) {
                    count = length;
                }
                int offset = message.position() + position;
                for (int i = 0; i < count; i++) {
                    b[off + i] = message.array()[offset + i];
                }
                position += count;
                // When the buffer is used up it is freed and cleared, so the following call issues
                // a new session.read.
                if (position >= message.remaining()) {
                    message.free();
                    message = null;
                    position = 0;
                }
                return count;
            } else {
                throw new IOException("Empty buffer...");
            }
        }

        /**
         * Not yet implemented.
         *
         * @throws IOException
         */
        public String readData() throws IOException {
            throw new IOException("Method should be implemented...");
        }

        @Override
        public int read(byte[] b) throws IOException {
            return read(b, 0, b.length);
        }

        @Override
        public int read() throws IOException {
            throw new IOException("Method should be implemented...");
        }

    }

    /**
     * Returns connection timeout (in milliseconds).
     *
     * @return default connection timeout.
     */
    public long getConnectionTimeout() {
        // Bounds both the connect wait and the wait for the transporter's Status reply.
        return connectionTimeout;
    }

    /**
     * Set local connection timeout (in milliseconds).
     *
     * @param connectionTimeout possible timeout interval for user connection timeout.
     * @return current connection.
     */
    public ProxyConnectionSocket setConnectionTimeout(long connectionTimeout) {
        // Must be set before establishing; returns this for chaining.
        this.connectionTimeout = connectionTimeout;
        return this;
    }

    /**
     * Returns read/write operation timeout (in milliseconds).
     *
     * @return default read/write operation timeout.
     */
    public long getWriteTimeout() {
        // Bounds raw and Request writes, every InputStream read, and the close wait, not just
        // writes.
        return writeTimeout;
    }

    /**
     * Set local read/write operation timeout (in milliseconds).
     *
     * @param timeout possible read/write operation timeout.
     * @return current connection.
     */
    public ProxyConnectionSocket setWriteTimeout(long timeout) {
        // Must be set before the streams are used; returns this for chaining.
        this.writeTimeout = timeout;
        return this;
    }

    /**
     * Initializes filter chain for existing connection.
     *
     * @param connector nio connector.
     */
    protected void chainBuilder(NioSocketConnector connector) throws Exception {
        // Loopback hosts get only the codec filter. Other hosts also get the SslFilter at the head
        // of the chain, so incoming bytes are decrypted before the codec at the tail sees them.
        DefaultIoFilterChainBuilder chain = connector.getFilterChain();
        if (!LOCAL_ADDRESSES.contains(proxyTransporter.getHost())) {
            SslContextFactory factory = new SslContextFactory();
            // The SSL context trusts peers through DefaultX509TrustManager for this endpoint, not
            // through a keystore.
            factory.setTrustManagerFactory(new DefaultTrustManagerFactory(proxyTransporter));
            SSLContext sslContext = factory.newInstance();
            SslFilter sslFilter = new SslFilter(sslContext);
            // Client mode makes this side start the TLS handshake with the transporter.
            sslFilter.setUseClientMode(true);
            sslFilter.setEnabledProtocols(ENABLED_PROTOCOLS);
            sslFilter.setEnabledCipherSuites(ENABLED_CIPHERS);
            chain.addFirst(sslFilterName, sslFilter);
        }
        chain.addLast(codecFilterName, new ProtocolCodecFilter(new RemoteAccessProtocolFactory()));
    }

    /**
     * Builds an HMAC-SHA-512 token keyed with the endpoint key over three inputs in order: product
     * name bytes, request id bytes, then the 4-byte little-endian command. The id must already be
     * set on the builder; reordering the updates changes the token.
     */
    private void signProxyConnectRequest(PrimaryProtocol.Request.Builder request) throws IOException {
        byte[] token = null;
        byte[] product = productName.getBytes();
        Mac mac = HmacUtils.getInitializedMac(HmacAlgorithms.HMAC_SHA_512, proxyTransporter.getKey());
        int command = PROXY_CONNECT;
        byte[] buffer = new byte[4];
        // command code as little-endian uint32
        for (int i = 0; i < 4; i++) {
            buffer[i] = (byte) (command & 0xFF);
            command = (command >> 8);
        }
        mac.update(product);
        mac.update(request.getId().getBytes());
        token = mac.doFinal(buffer);
        if (null != token) {
            request.setToken(ByteString.copyFrom(token));
        } else {
            throw new IOException("Fatal exception during signing...");
        }
    }

    /**
     * Builds connection to Passive Transporter.
     *
     * @see #establishConnectionToServerBehindProxyTransporter
     */
    protected void establishConnectionToProxyTransporter() {
        // Never throws: every failure is logged, the connector is disposed and the session is
        // closed and nulled. The caller detects failure by session being null afterwards.
        try {
            connector = new NioSocketConnector();
            connector.setConnectTimeoutMillis(connectionTimeout);
            SocketSessionConfig sessionConfig = connector.getSessionConfig();
            // Enables IoSession.read futures, which the InputStream and the Status wait depend on;
            // without this those reads receive no messages.
            sessionConfig.setUseReadOperation(true);
            // Read, send and receive buffers all use the 16384-byte limit.
            sessionConfig.setReadBufferSize(readBufferTLS1_3Limit);
            sessionConfig.setSendBufferSize(readBufferTLS1_3Limit);
            sessionConfig.setReceiveBufferSize(readBufferTLS1_3Limit);
            getLogger().info(MessageFormat.format("Establish connection to passive transporter: {0}", proxyTransporter));
            try {
                chainBuilder(connector);
            } catch (Exception e) {
                // The filter-building exception is replaced by a fixed message; the outer catch
                // logs it and cleans up.
                throw new IOException("List of filters wasn't initialized properly...");
            }
            ConnectFuture connectFuture = connector.connect(new InetSocketAddress(proxyTransporter.getHost(), proxyTransporter.getPort()));
            if (null == connectFuture) {
                throw new IOException("Session wasn't properly initialized...");
            }
            // Waits up to connectionTimeout. The following checks reject a connect that failed or
            // did not finish, leaving the cleanup below to run.
            connectFuture.awaitUninterruptibly(connectionTimeout);
            if (null != connectFuture.getException()) {
                throw new IOException(
                        "Exception thrown during establishing proxy connection to Transporter...");
            }
            session = connectFuture.getSession();
            if (null == session) {
                throw new IOException(
                        "Session wasn't succesfully initialized...");
            }
            if (!session.isConnected()) {
                throw new IOException("Session wasn't connected...");
            }
            if (!session.isActive()) {
                throw new IOException("Session isn't active...");
            }
        } catch (Throwable ex) {
            getLogger().log(Level.WARNING, "Failed to establish connection to passive transporter", ex);
            // The connector is disposed first so that it stops any pending connect attempt before
            // the session is closed.
            if (connector != null)
                try {
                    connector.dispose();
                    connector = null;
                } catch (Throwable t) {
                    getLogger().info("Failed to dispose the connector");
                }
            if (session != null)
                try {
                    session.closeNow();
                    session = null;
                } catch (Throwable t) {
                    getLogger().info("Failed to dispose the connector");
                }

        }
    }

    /**
     * Allows to establish connection to some component behind Passive Transporter.
     *
     * @param destinationHost remote host to connect.
     * @param destinationPort remote port to connect.
     * @return return established proxy connection.
     * @throws IOException
     * @see ProxyConnectionSocket
     */
    public ProxyConnectionSocket establishConnectionToServerBehindProxyTransporter(String destinationHost, int destinationPort)
            throws IOException {

        // Active direct endpoints reuse the active client registered for this UUID. Passive
        // endpoints open a new NIO connection. Both paths end at the null-session check below.
        if (proxyTransporter.isActiveDirectConnect()) {
            try {
                ActiveProxyClient client =
                        ActiveProxyServerSocket.getClient(proxyTransporter.getUuid());
                if (null == client) {
                    getLogger().info(MessageFormat.format("Active proxy client not found for UUID: {0} ", proxyTransporter.getUuid()));
                    throw new IOException("Active proxy transporter not existed");
                }
                // Active sessions get read operations and the buffer size set here, and the codec
                // is replaced with a fresh instance under the same name. The replace fails if that
                // name is not already in the chain, and the catch block then discards the session.
                session = client.doCreateNewConnection();
                if (null != session) {
                    session.getConfig().setUseReadOperation(true);
                    session.getConfig().setReadBufferSize(readBufferTLS1_3Limit);
                    session.getFilterChain().replace(codecFilterName, new ProtocolCodecFilter(new RemoteAccessProtocolFactory()));
                }
            } catch (Throwable t) {
                // Failures on the active path are printed and reset session to null, so the shared
                // check below reports them as an IOException.
                t.printStackTrace();
                if (null != session) {
                    session.closeNow();
                    session = null;
                }
            }
        } else {
            establishConnectionToProxyTransporter();
        }
        if (null == session) {
            throw new IOException("Session wasn't succesfully initialized...");
        }
        // A random UUID is the request id; the Status reply must echo it back.
        String uuid = UUID.randomUUID().toString();
        PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder().setId(uuid).addProxy(PrimaryProtocol.Request.ProxyEndpoint.newBuilder().setHost(destinationHost).setPort(destinationPort)).setCommand(PROXY_CONNECT);
        if (proxyTransporter.isActiveDirectConnect()) {
            // Only on the active path is the command stored as a session attribute keyed by the
            // request id.
            session.setAttribute(uuid, request.getCommand());
        }
        // Signing comes after the id is set because the id is part of the HMAC input.
        signProxyConnectRequest(request);
        if (clientType != null && clientType.equals("SSH-2")) {
            session.setAttribute("client_type", clientType);
        }
        // Sent as a Request object while the codec filter is still present.
        write(request.build());

        ReadFuture connectionToTransporterFuture = session.read();
        if (null == connectionToTransporterFuture) {
            throw new IOException("Connection to Proxy Transporter wasn't successfull...");
        }
        connectionToTransporterFuture.awaitUninterruptibly(connectionTimeout);
        // isRead is checked before the exception, so a failed read reports "Unable to handle
        // response" rather than the exception message.
        if (!connectionToTransporterFuture.isRead()) {
            throw new IOException("Unable to handle response from Proxy Transporter...");
        }
        if (null != connectionToTransporterFuture.getException()) {
            throw new IOException("Exception catched during reading Proxy Transporter response...");
        }
        Object message = connectionToTransporterFuture.getMessage();
        PrimaryProtocol.Status status;
        if (message instanceof PrimaryProtocol.Status) {
            status = (PrimaryProtocol.Status) message;
        } else {
            throw new IOException("Wrong response received...");
        }
        // A Status with a different id is rejected, so a stale or unrelated reply cannot complete
        // this connect.
        if (!status.getId().equals(uuid)) {
            throw new IOException("Response status corrupted...");
        }
        PrimaryProtocol.Status.State result = status.getState();

        if (proxyTransporter.isActiveDirectConnect()) {
            getLogger().info(MessageFormat.format("[{0}] Session-{1} was created from active transporter(host={2}, port={3}) to director). " + "Result={4}.", proxyTransporter.getUuid(), session.getId(), proxyTransporter.getHost(), proxyTransporter.getPort(), result));
        } else {
            getLogger().info(MessageFormat.format("Established connection to server(host={0}, port={1}) via passive transporter(host={2}, port={3})." + " Result={4}.", destinationHost, destinationPort, proxyTransporter.getHost(), proxyTransporter.getPort(), result));
        }

        // COMPLETED keeps the session open and returns this. FAILED closes the session and throws,
        // adding the transporter error code when one is present. Any other state throws "Wrong
        // state received".
        switch (result) {
            case COMPLETED: {
                // The detail bytes are stored under HANDSHAKE_KEY in whichever map container
                // currently holds.
                container.put(HANDSHAKE_KEY, status.getResponseDetailsBytes().toByteArray());

                // remove codec filter, raw data goes through from now on
                session.getFilterChain().remove(codecFilterName);
                return this;
            }
            case FAILED: {
                session.closeNow();
                if (status.hasError()) {
                    throw new IOException("Error during establishing proxy connection happened, " +
                            "Transporter error code is:" + status.getError() + "...");
                } else {
                    throw new IOException("Error during establishing proxy connection happened...");
                }
            }
            default: {
                throw new IOException("Wrong state received...");
            }
        }
    }


    /**
     * Connecting is done by establishConnectionToServerBehindProxyTransporter; this override does
     * nothing.
     */
    @Override
    public void connect(SocketAddress endpoint, int timeout) throws IOException {

    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Each stream is created on first request and then reused.
        if (null == iStream) {
            iStream = new InputStream();
        }
        return iStream;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        if (null == oStream) {
            oStream = new OutputStream();
        }
        return oStream;
    }

    /**
     * Stream closes are no-ops. On the active path the session is closed only if it is still
     * connected and not closing, and the close is logged. On the passive path it is closed
     * unconditionally. Both wait up to writeTimeout. The finally block disposes the connector even
     * if closing throws; on the active path the connector is never created, so it stays null.
     */
    @Override
    public synchronized void close() throws IOException {
        try {
            if (null != iStream) {
                iStream.close();
            }
            if (null != oStream) {
                oStream.close();
            }
            if (null != session) {
                if (proxyTransporter.isActiveDirectConnect()) {
                    if (session.isConnected() && !session.isClosing()) {
                        CloseFuture future = session.closeNow();
                        future.awaitUninterruptibly(writeTimeout);
                        getLogger().info(MessageFormat.format("{0} active proxy connection closed", ActiveProxyUtils.getSubSessionPrefix(session)));
                    }
                } else {
                    CloseFuture future = session.closeNow();
                    future.awaitUninterruptibly(writeTimeout);
                }
            }
        } finally {
            if (null != connector) {
                try {
                    connector.dispose();
                } catch (Throwable t) {
                    getLogger().log(Level.WARNING, "Failed to dispose the connector", t);
                } finally {
                    connector = null;
                }
            }
        }
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public int getPort() {
        InetSocketAddress address = null;
        try {
            // Returns -1 when session is null or the remote address is not an InetSocketAddress,
            // because the NullPointerException or ClassCastException is caught here.
            address = (InetSocketAddress) session.getRemoteAddress();
        } catch (Exception ex) {
            return -1;
        }
        return address.getPort();
    }


    @Override
    public SocketAddress getRemoteSocketAddress() {
        // Requires an established session; it is dereferenced without a null check.
        return session.getRemoteAddress();
    }


    @Override
    public SocketAddress getLocalSocketAddress() {
        // Like getRemoteSocketAddress, this requires session to be set.
        return session.getLocalAddress();
    }

    @Override
    public void setTcpNoDelay(boolean on) throws SocketException {
        tcpNoDelay = on;
    }

    @Override
    public boolean getTcpNoDelay() {
        return tcpNoDelay;
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        soTimeout = timeout;
    }

    @Override
    public int getSoTimeout() throws SocketException {
        return soTimeout;
    }

    @Override
    public void setKeepAlive(boolean on) throws SocketException {
        keepAlive = on;
    }

    @Override
    public boolean getKeepAlive() {
        return keepAlive;
    }

    /**
     * TLS, when used, lives in the SslFilter on the MINA chain. This and the other SSLSocket
     * overrides below neither configure nor report it.
     */
    @Override
    public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {

    }

    @Override
    public boolean getEnableSessionCreation() {
        return false;
    }

    @Override
    public String[] getEnabledCipherSuites() {
        return null;
    }

    @Override
    public String[] getEnabledProtocols() {
        return null;
    }

    @Override
    public boolean getNeedClientAuth() {
        return false;
    }

    /**
     * No SSLSession is exposed; handshake data from the transporter is kept in container instead.
     */
    @Override
    public SSLSession getSession() {
        return null;
    }

    /**
     * Returns current IO session.
     */
    public IoSession getIOSession() {
        return session;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return null;
    }

    @Override
    public String[] getSupportedProtocols() {
        return null;
    }

    @Override
    public boolean getUseClientMode() {
        return false;
    }

    @Override
    public boolean getWantClientAuth() {
        return false;
    }

    @Override
    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
    }

    @Override
    public void setEnableSessionCreation(boolean flag) {
    }

    @Override
    public void setEnabledCipherSuites(String[] suites) {
    }

    @Override
    public void setEnabledProtocols(String[] protocols) {
    }

    @Override
    public void setNeedClientAuth(boolean need) {
    }

    @Override
    public void setUseClientMode(boolean mode) {
    }

    @Override
    public void setWantClientAuth(boolean want) {
    }

    @Override
    public void startHandshake() throws IOException {
    }

    @Override
    public void setReuseAddress(boolean on) throws SocketException {
    }

    /**
     * Returns the live map, so changes by the caller are visible to this socket.
     */
    public HashMap<String, Object> getContainer() {
        return container;
    }

    /**
     * Replacing the map before establishing means the handshake bytes are stored into the new map.
     */
    public void setContainer(HashMap<String, Object> container) {
        this.container = container;
    }

    public String getClientType() {
        return clientType;
    }

    /**
     * Must be called before establishConnectionToServerBehindProxyTransporter to have any effect;
     * returns this for chaining.
     */
    public ProxyConnectionSocket setClientType(String clientType) {
        this.clientType = clientType;
        return this;
    }

    @Override
    public String toString() {
        // Lists the stored settings and container contents; the handshake entry is a byte array,
        // so it prints as its array identity rather than its bytes.
        return "{" +
                "proxyTransporter=" + proxyTransporter +
                ", connectionTimeout=" + connectionTimeout +
                ", writeTimeout=" + writeTimeout +
                ", tcpNoDelay=" + tcpNoDelay +
                ", soTimeout=" + soTimeout +
                ", keepAlive=" + keepAlive +
                ", container=" + container +
                ", clientType='" + clientType + '\'' +
                "} " + super.toString();
    }
}
