package app.httpserver;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A minimal HTTP/1.1 server: one thread accepts, each connection is served on its own thread.
 * Only the local device and the hosts registered here (such as a cast receiver) are answered.
 */
public abstract class BaseHttpServer {
    private static final Set<String> allowedHosts = new HashSet<>();
    protected final int port;
    private ServerSocket serverSocket;

    protected BaseHttpServer(int port) {
        this.port = port;
    }

    public static void registerHost(String host) {
        synchronized (allowedHosts) {
            allowedHosts.add(host);
        }
    }

    public static void unregisterHost(String host) {
        synchronized (allowedHosts) {
            allowedHosts.remove(host);
        }
    }

    private static boolean isAllowed(InetAddress addr) {
        synchronized (allowedHosts) {
            return addr.isLoopbackAddress() || allowedHosts.contains(addr.getHostAddress());
        }
    }

    public boolean isRunning() {
        return serverSocket != null && !serverSocket.isClosed();
    }

    public synchronized boolean start() {
        if (isRunning())
            return true;
        try {
            serverSocket = new ServerSocket(port);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        Thread t = new Thread("HttpServer:" + port) {
            @Override
            public void run() {
                while (isRunning()) {
                    try {
                        final Socket s = serverSocket.accept();
                        new Thread() {
                            @Override
                            public void run() {
                                serve(s);
                            }
                        }.start();
                    } catch (Exception e) {
                        // closed by stop()
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
        return true;
    }

    public synchronized void stop() {
        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        serverSocket = null;
    }

    private void serve(Socket s) {
        try {
            OutputStream out = s.getOutputStream();
            if (!isAllowed(s.getInetAddress())) {
                sendHeaders(out, 403, "Forbidden", null, 0);
                return;
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            String line = in.readLine();
            if (line == null)
                return;
            String[] parts = line.split(" ");
            Map<String, String> headers = new HashMap<>();
            while ((line = in.readLine()) != null && line.length() > 0) {
                int p = line.indexOf(':');
                if (p > 0)
                    headers.put(line.substring(0, p).trim().toLowerCase(), line.substring(p + 1).trim());
            }
            handle(parts[0], parts.length > 1 ? parts[1] : "/", headers, out);
            out.flush();
        } catch (Exception e) {
            // the client went away
        } finally {
            try {
                s.close();
            } catch (Exception e) {
            }
        }
    }

    /** Writes the status line and headers; length below 0 leaves out Content-Length. */
    protected static void sendHeaders(OutputStream out, int code, String status, Map<String, String> headers, long length) throws Exception {
        StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(code).append(' ').append(status).append("\r\n");
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet())
                sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        if (length >= 0)
            sb.append("Content-Length: ").append(length).append("\r\n");
        sb.append("Connection: close\r\n\r\n");
        out.write(sb.toString().getBytes("UTF-8"));
    }

    protected abstract void handle(String method, String uri, Map<String, String> headers, OutputStream out) throws Exception;
}
