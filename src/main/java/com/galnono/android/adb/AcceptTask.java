package com.galnono.android.adb;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import app.util2.LogUtil;

class AcceptTask implements Runnable {
    final AdbStreamServer server;

    AcceptTask(AdbStreamServer server2) {
        this.server = server2;
    }

    @Override
    public void run() {
        try (ServerSocket ss = new ServerSocket(61326, 5, InetAddress.getByName("127.0.0.1"))) {
            while (!this.server.stopped) {
                final Socket s = ss.accept();
                new Thread(() -> {
                    try {
                        LogUtil.logError("AdbStreamServer", "#####ADB AdbStreamServer accept 61326");
                        DataInputStream in = new DataInputStream(s.getInputStream());
                        // Handshake: marker byte 1, then the UTF-8 path the socket is registered under
                        if (in.readByte() == 1) {
                            int len = in.readInt();
                            byte[] bs = new byte[len];
                            in.readFully(bs);
                            String path = new String(bs, "UTF-8");
                            server.pendingSockets.put(path, s);
                            LogUtil.logError("AdbStreamServer", "#####ADB AdbStreamServer length " + len);
                            LogUtil.logError("AdbStreamServer", "#####@@@@ADB AdbStreamServer path: " + path + ", length " + path.length());
                            return;
                        }
                        s.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        try {
                            s.close();
                        } catch (IOException e1) {
                        }
                    }
                }).start();
            }
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        this.server.serverThread = null;
    }
}
