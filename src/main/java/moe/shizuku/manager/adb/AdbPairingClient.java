package moe.shizuku.manager.adb;

import java.io.IOException;

import javax.net.ssl.SSLSocket;

/**
 * Pairs the key with adbd's wireless debugging through the pairing code the user reads off the
 * device. The pairing exchange (SPAKE2 over TLS) needs a SPAKE2 implementation, which no served library
 * gives: start() reaches the pairing service, then fails with that reason.
 */
public class AdbPairingClient {
    private final String host;
    private final int port;
    private final String pairingCode;
    private final AdbKey key;

    public AdbPairingClient(String host, int port, String pairingCode, AdbKey key) {
        this.host = host;
        this.port = port;
        this.pairingCode = pairingCode;
        this.key = key;
    }

    /** True when paired. */
    public boolean start() throws Exception {
        try (SSLSocket socket = (SSLSocket) key.sslContext().getSocketFactory().createSocket(host, port)) {
            socket.startHandshake();
        }
        throw new IOException("adb pairing needs SPAKE2, which is not available here");
    }
}
