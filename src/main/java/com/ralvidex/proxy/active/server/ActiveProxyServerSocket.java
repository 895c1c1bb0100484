package com.ralvidex.proxy.active.server;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.proxy.active.ActiveProxyUtils;
import com.ralvidex.proxy.active.client.ActiveProxyClient;
import com.ralvidex.proxy.utils.RemoteAccessProtocolFactory;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

/**
 * Listens for active transporters. Each connection an active transporter opens starts with a status whose id is the
 * transporter UUID, and then waits idle until a proxy connection takes it.
 */
public class ActiveProxyServerSocket implements Closeable {
    private static final ConcurrentHashMap<String, ActiveProxyClient> clients = new ConcurrentHashMap<String, ActiveProxyClient>();
    private final NioSocketAcceptor acceptor = new NioSocketAcceptor();

    /**
     * Starts listening.
     *
     * @param port port to listen on, 0 for any free one.
     * @throws IOException
     */
    public ActiveProxyServerSocket(int port) throws IOException {
        acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new RemoteAccessProtocolFactory()));
        acceptor.setHandler(new IoHandlerAdapter() {
            @Override
            public void messageReceived(IoSession session, Object message) {
                if (null == session.getAttribute(ActiveProxyUtils.TRANSPORTER_UUID_KEY) && message instanceof PrimaryProtocol.Status) {
                    String uuid = ((PrimaryProtocol.Status) message).getId();
                    session.setAttribute(ActiveProxyUtils.TRANSPORTER_UUID_KEY, uuid);
                    clients.computeIfAbsent(uuid, key -> new ActiveProxyClient()).addIdleSession(session);
                }
            }
        });
        acceptor.bind(new InetSocketAddress(port));
    }

    /**
     * Returns the port listened on.
     */
    public int getPort() {
        return acceptor.getLocalAddress().getPort();
    }

    /**
     * Returns the client of an active transporter.
     *
     * @param uuid active transporter UUID.
     * @return registered client, or null when the transporter never connected.
     */
    public static ActiveProxyClient getClient(String uuid) {
        return clients.get(uuid);
    }

    @Override
    public void close() {
        acceptor.dispose();
    }
}
