package com.ralvidex.proxy.stub;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for a server behind the transporter: sends back every byte it receives.
 */
public class EchoServer implements Closeable {
    private final ServerSocket server;

    /**
     * Listens on the loopback address.
     *
     * @param port port to listen on, 0 for any free one.
     */
    public EchoServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        StubTransporter.start(() -> {
            while (true) {
                Socket socket = server.accept();
                StubTransporter.start(() -> {
                    try (socket) {
                        socket.getInputStream().transferTo(socket.getOutputStream());
                    }
                });
            }
        });
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    /**
     * PORT
     */
    public static void main(String[] args) throws Exception {
        System.out.println("Echo server listens on 127.0.0.1:" + new EchoServer(Integer.parseInt(args[0])).getPort());
        Thread.currentThread().join();
    }
}
