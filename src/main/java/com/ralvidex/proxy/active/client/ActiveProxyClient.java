package com.ralvidex.proxy.active.client;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.session.IoSession;

/**
 * Idle sessions that one active transporter opened to this side.
 */
public class ActiveProxyClient {
    /**
     * How long to wait for an idle session (in milliseconds).
     */
    public static final long IDLE_SESSION_TIMEOUT = 10000;
    private final LinkedBlockingQueue<IoSession> idleSessions = new LinkedBlockingQueue<IoSession>();

    /**
     * Registers an idle session; it leaves the idle list when it is closed.
     *
     * @param session session opened by the active transporter.
     */
    public void addIdleSession(IoSession session) {
        idleSessions.add(session);
        session.getCloseFuture().addListener(future -> idleSessions.remove(session));
    }

    /**
     * Hands out one idle session, waiting for one to arrive if there is none.
     *
     * @return idle session, or null when none arrived in time.
     * @throws InterruptedException
     */
    public IoSession doCreateNewConnection() throws InterruptedException {
        long deadline = System.currentTimeMillis() + IDLE_SESSION_TIMEOUT;
        IoSession session;
        do {
            session = idleSessions.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        } while (null != session && !session.isConnected());
        return session;
    }
}
