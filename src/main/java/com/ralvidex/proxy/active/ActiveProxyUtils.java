package com.ralvidex.proxy.active;

import java.text.MessageFormat;

import org.apache.mina.core.session.IoSession;

/**
 * Helpers for sessions opened by active transporters.
 */
public class ActiveProxyUtils {
    /**
     * Session attribute holding the UUID of the active transporter that opened the session.
     */
    public static final String TRANSPORTER_UUID_KEY = "transporter_uuid";

    /**
     * Log prefix of a session opened by an active transporter.
     *
     * @param session session opened by an active transporter.
     * @return prefix naming the transporter UUID and the session id.
     */
    public static String getSubSessionPrefix(IoSession session) {
        return MessageFormat.format("[{0}] Session-{1}", session.getAttribute(TRANSPORTER_UUID_KEY), session.getId());
    }
}
