package moe.shizuku.manager.adb;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import javax.net.ssl.SSLSocket;

/**
 * A client of adbd over TCP: connects (upgrading to TLS when adbd asks, and signing in with the key, which
 * adbd may make the user approve), then runs shell commands and hands their output on.
 */
public class AdbClient extends AdbConnection {
    private static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
            CLSE = 0x45534c43, WRTE = 0x45545257, STLS = 0x534c5453;
    private static final int VERSION = 0x01000001, STLS_VERSION = 0x01000000, MAX_PAYLOAD = 1024 * 1024;
    private static final int AUTH_TOKEN = 1, AUTH_SIGNATURE = 2, AUTH_RSAPUBLICKEY = 3;

    private final String host;
    private final int port;
    private final AdbKey key;
    private Socket socket;
    private DataInputStream in;
    private OutputStream out;
    private int nextLocalId = 1;

    /** One message: a command, two arguments and the data. */
    private static class Message extends AdbMessage {
        final int command, arg0, arg1;
        final byte[] data;

        Message(int command, int arg0, int arg1, byte[] data) {
            this.command = command;
            this.arg0 = arg0;
            this.arg1 = arg1;
            this.data = data;
        }
    }

    public AdbClient(String host, int port, AdbKey key) {
        this.host = host;
        this.port = port;
        this.key = key;
    }

    private void send(int command, int arg0, int arg1, byte[] data) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        int sum = 0;
        for (byte d : data) sum += d & 0xff;
        b.putInt(command).putInt(arg0).putInt(arg1).putInt(data.length).putInt(sum).putInt(~command).put(data);
        out.write(b.array());
        out.flush();
    }

    private Message read() throws IOException {
        byte[] header = new byte[24];
        in.readFully(header);
        ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        int command = b.getInt(), arg0 = b.getInt(), arg1 = b.getInt(), length = b.getInt();
        b.getInt();
        if (b.getInt() != ~command || length < 0 || length > MAX_PAYLOAD) throw new IOException("bad adb message");
        byte[] data = new byte[length];
        in.readFully(data);
        return new Message(command, arg0, arg1, data);
    }

    private void use(Socket s) throws IOException {
        socket = s;
        in = new DataInputStream(s.getInputStream());
        out = s.getOutputStream();
    }

    public void connect() throws Exception {
        Socket s = new Socket();
        s.connect(new InetSocketAddress(host, port), 10000);
        s.setTcpNoDelay(true);
        use(s);
        send(CNXN, VERSION, MAX_PAYLOAD, "host::\u0000".getBytes(StandardCharsets.UTF_8));
        Message m = read();
        if (m.command == STLS) {
            send(STLS, STLS_VERSION, 0, new byte[0]);
            SSLSocket tls = (SSLSocket) key.sslContext().getSocketFactory().createSocket(socket, host, port, true);
            tls.startHandshake();
            use(tls);
            m = read();
        }
        if (m.command == AUTH && m.arg0 == AUTH_TOKEN) {
            send(AUTH, AUTH_SIGNATURE, 0, key.sign(m.data));
            m = read();
            if (m.command == AUTH) {
                // the key is new to adbd: offer it, and the user is asked to allow it
                send(AUTH, AUTH_RSAPUBLICKEY, 0, key.adbPublicKey());
                m = read();
            }
        }
        if (m.command != CNXN) throw new IOException("adb connection refused");
    }

    /** Runs the command in a shell; each piece of its output goes to the listener as bytes. */
    public void shellCommand(String command, Function<byte[], ?> listener) throws IOException {
        int localId = nextLocalId++;
        send(OPEN, localId, 0, ("shell:" + command + "\u0000").getBytes(StandardCharsets.UTF_8));
        Message m = read();
        if (m.command != OKAY) throw new IOException("adb refused to open shell");
        int remoteId = m.arg0;
        while (true) {
            m = read();
            if (m.command == WRTE) {
                if (listener != null) listener.apply(m.data);
                send(OKAY, localId, remoteId, new byte[0]);
            } else if (m.command == CLSE) {
                send(CLSE, localId, remoteId, new byte[0]);
                return;
            }
        }
    }

    public void close() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
    }
}
