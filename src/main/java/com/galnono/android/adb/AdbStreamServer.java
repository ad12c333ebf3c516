package com.galnono.android.adb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;

import app.util2.LogUtil;

public class AdbStreamServer {
    Thread serverThread; 
    HashMap pendingSockets = new HashMap();
    boolean stopped;

    private static AdbStreamServer instance;
    private AdbStreamServer() {}
    public static AdbStreamServer getInstance() {
        if (instance == null) instance = new AdbStreamServer();
        return instance;
    }

    public InputStream takeInputStream(String path) {
        if (!pendingSockets.containsKey(path)) {
            LogUtil.logError("AdbStreamServer", "path not found: " + path);
            return null;
        }
        try {
            return ((Socket) pendingSockets.remove(path)).getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public OutputStream takeOutputStream(String path) {
        if (!pendingSockets.containsKey(path)) {
            LogUtil.logError("AdbStreamServer", "path not found: " + path);
            return null;
        }
        try {
            return ((Socket) pendingSockets.remove(path)).getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void start() {        
        if (serverThread != null) {
            LogUtil.logError("AdbStreamServer", "server thread already running");
            return;
        }
        stopped = false;
        serverThread = new Thread(new AcceptTask(this));
        serverThread.start();
    }

    public void stop() {
        stopped = true;
        Iterator it = pendingSockets.values().iterator();
        while (it.hasNext()) {
            try {
                ((Socket) it.next()).close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        pendingSockets.clear();
        serverThread = null;
    }
}
