package com.ralvidex.proxy.stub;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for a server behind the transporter: sends back every byte it receives, after a greeting if it has one
 * (as an SSH server sends its banner as soon as it is connected).
 */
public class EchoServer implements Closeable {
    private final ServerSocket server;

    /**
     * Listens on the loopback address.
     *
     * @param port port to listen on, 0 for any free one.
     */
    public EchoServer(int port) throws IOException {
        this(port, new byte[0]);
    }

    /**
     * Listens on the loopback address and writes the greeting to each connection first.
     *
     * @param port     port to listen on, 0 for any free one.
     * @param greeting bytes sent on accept, before any echo.
     */
    public EchoServer(int port, byte[] greeting) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        StubTransporter.start(() -> {
            while (true) {
                Socket socket = server.accept();
                StubTransporter.start(() -> {
                    try (socket) {
                        socket.getOutputStream().write(greeting);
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
