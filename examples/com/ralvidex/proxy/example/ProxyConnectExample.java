/*
 * Connects to a destination through a transporter, then sends each line of standard input with a
 * newline appended and prints what a single read returns. The transporter is either reached
 * directly (passive) or has opened connections to a local listener (active). In active mode the
 * listener is started first, and the code polls until the transporter's UUID is registered before
 * it connects. The socket is closed before the listener.
 */
package com.ralvidex.proxy.example;

import com.ralvidex.proxy.active.server.ActiveProxyServerSocket;
import com.ralvidex.proxy.connection.ProxyConnectionSocket;
import com.ralvidex.proxy.connection.ProxyEndpointInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Hex;

/**
 * Sends each line of standard input to a destination behind a transporter and prints what comes back.
 * <p>
 * passive TRANSPORTER_HOST TRANSPORTER_PORT KEY DESTINATION_HOST DESTINATION_PORT [FINGERPRINT_HEX]
 * <br>
 * active LISTEN_PORT TRANSPORTER_UUID KEY DESTINATION_HOST DESTINATION_PORT
 */
public class ProxyConnectExample {
    public static void main(String[] args) throws Exception {
        boolean active = "active".equals(args[0]);
        byte[] key = args[3].getBytes(StandardCharsets.UTF_8);
        ProxyEndpointInfo transporter;
        ActiveProxyServerSocket server = null;
        if (active) {
            server = new ActiveProxyServerSocket(Integer.parseInt(args[1]));
            // The endpoint points at the local listener's own port, because an active transporter
            // comes to this side. No fingerprint is given, and the UUID selects the transporter.
            transporter = new ProxyEndpointInfo("localhost", server.getPort(), key, null, true, args[2]);
            System.out.println("Waiting for active transporter " + args[2] + "...");
            // getClient stays null until a first status carrying this UUID reaches the listener,
            // so this polls every 100 ms.
            while (null == ActiveProxyServerSocket.getClient(args[2])) {
                Thread.sleep(100);
            }
        } else {
            // The optional seventh argument is hex, so "0aff" becomes two bytes. Without it the
            // fingerprint is null.
            byte[] fingerprint = args.length > 6 ? Hex.decodeHex(args[6]) : null;
            transporter = new ProxyEndpointInfo(args[1], Integer.parseInt(args[2]), key, fingerprint, false, null);
        }
        ProxyConnectionSocket socket = new ProxyConnectionSocket(transporter).setConnectionTimeout(10000).setWriteTimeout(10000);
        socket.establishConnectionToServerBehindProxyTransporter(args[4], Integer.parseInt(args[5]));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        byte[] reply = new byte[4096];
        for (String line = input.readLine(); null != line; line = input.readLine()) {
            socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
            int count = socket.getInputStream().read(reply, 0, reply.length);
            System.out.print(new String(reply, 0, count, StandardCharsets.UTF_8));
        }
        socket.close();
        if (null != server) {
            server.close();
        }
    }
}
