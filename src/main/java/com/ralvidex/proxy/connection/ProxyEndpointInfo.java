package com.ralvidex.proxy.connection;

/**
 * Proxy transporter connection information: its address and its secrets.
 */
public class ProxyEndpointInfo {
    private final String host;
    private final int port;
    private final byte[] key;
    private final byte[] fingerprint;
    private final boolean activeDirectConnect;
    private final String uuid;

    /**
     * Proxy transporter information constructor.
     *
     * @param host                transporter host.
     * @param port                transporter port.
     * @param key                 HMAC-SHA512 key for signing proxy connect requests.
     * @param fingerprint         SHA-256 fingerprint of the transporter certificate; a remote one is refused without it.
     * @param activeDirectConnect true when the transporter is an active one.
     * @param uuid                active transporter identifier.
     */
    public ProxyEndpointInfo(String host, int port, byte[] key, byte[] fingerprint, boolean activeDirectConnect, String uuid) {
        this.host = host;
        this.port = port;
        this.key = key;
        this.fingerprint = fingerprint;
        this.activeDirectConnect = activeDirectConnect;
        this.uuid = uuid;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public byte[] getKey() {
        return key;
    }

    public byte[] getFingerprint() {
        return fingerprint;
    }

    public boolean isActiveDirectConnect() {
        return activeDirectConnect;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public String toString() {
        return "{" +
                "host='" + host + '\'' +
                ", port=" + port +
                ", activeDirectConnect=" + activeDirectConnect +
                ", uuid='" + uuid + '\'' +
                '}';
    }
}
