package com.galnono.android.adb;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.galnono.android.FooApp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;

import app.util2.BinaryBundle;
import app.util2.FileEntry;
import app.util2.FileUtils;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import app.util2.RootShell;
import app.util2.AndroidUtils;

public class GalnoNoAdbProcess {

    
    private Socket adbSocket;
    private DataOutputStream adbOut;
    private DataInputStream adbIn;
    private Runnable connectRunner;
    private Runnable getReqRunner;
    private Handler rspHandler;
    private Handler adbHandler;
    static boolean clipMonitorStartCalled = false;
    static Runnable logcatDiedRunner = () -> {
        if (clipMonitorStartCalled) {
            com.galnono.android.clipboard.ClipboardMonitor.getInstance().startMonitorWithCallback(GalnoNoAdbProcess.logcatDiedRunner);
        }
    };

    private static GalnoNoAdbProcess instance;
    private static GalnoNoAdbProcess mainuiInstance;

    protected GalnoNoAdbProcess(int port) {
        initConnectRunner(port);
        initGetReqRunner();
        HandlerThread thread = new HandlerThread("adb_rsp");
        thread.start();
        this.rspHandler = new Handler(thread.getLooper());
        FooApp.rspHandler = this.rspHandler;

        HandlerThread thread2 = new HandlerThread("adb_req");
        thread2.start();
        this.adbHandler = new Handler(thread2.getLooper());

        this.adbHandler.post(this.connectRunner);   
    }

    public static final String MSG_ID = "id";
    public static final String MSG_ACTION = "action";
    public static final String MSG_PKGS = "apks";
    public static final String MSG_APKS = "apks";
    public static final String MSG_RESULT = "result";

    public static final String MSG_PERMS = "perms";
    public static final String MSG_FILE_PATH = "path";
    public static final String MSG_FILE_DEST = "dest";
    public static final String MSG_FILE_ISDIR = "isDir";

    public static final int CMD_IDLE = 0;
    public static final int CMD_EXIT = 1;
    public static final int CMD_MSG = 2;
    public static final int CMD_INSTALL = 3;
    public static final int CMD_UNINSTALL = 4;
    public static final int CMD_FROZEN = 5;
    public static final int CMD_UNFROZEN = 6;
    public static final int CMD_GRANT_PERM = 7;
    public static final int CMD_START_CLIPBOARD_MONITOR = 8;
    public static final int CMD_STOP_CLIPBOARD_MONITOR = 9;
    public static final int CMD_ON_CLIPBOARD_EVENT = 10;
    public static final int CMD_FILE_CREATE = 11;
    public static final int CMD_FILE_STAT = 12;
    public static final int CMD_FILE_DELETE = 13;
    public static final int CMD_FILE_LIST = 14;
    public static final int CMD_FILE_MV = 15;
    public static final int CMD_FILE_GET_INPUTSTREAM = 16;
    public static final int CMD_FILE_GET_OUTPUTSTREAM = 17;
    public static final int CMD_START_MINUI_ADB_PROCESS = 18;
    
    public static final int PORT = 61325;
    public static final String TAG = "FVADB";

    private static GalnoNoAdbProcess getInstance() {
        if (instance == null) 
            instance = new GalnoNoAdbProcess(61325);
        return instance;
    }

    private void handleMsg(BinaryBundle msg) {
        int action = (Integer) msg.get(MSG_ACTION, 0);
        Log.e(TAG, "#####$$$$ get cmd: " + action);        
        if (action == CMD_INSTALL) {
            String[] paths = (String[]) msg.get(MSG_PKGS, null);
            if (paths == null || paths.length == 0) {
                sendResult(msg);
                return;
            }
            
            String[] safeTmpPaths = RootShell.copyToTmp(paths);
            String[] ret = new String[safeTmpPaths.length];
            for (int i = 0; i < safeTmpPaths.length; i++) {
                Log.e(TAG, "run cmd: pm install -r " + shellQuote(safeTmpPaths[i]));
                List result = RootShell.execCmd("pm install -r " + shellQuote(safeTmpPaths[i]), false);

                ret[i] = (result == null || result.size() == 0 ? 
                        "null" : AndroidUtils.joinLines((String[]) result.toArray(new String[0])));

                if (safeTmpPaths[i].startsWith("/data/local/tmp/")) {
                    new File(safeTmpPaths[i]).delete();
                }
                Log.e(TAG, "cmd ret: " + ret[i]);            
            }
            msg.putStringArray(MSG_RESULT, ret);
            sendResult(msg);

            for (int i = 0; i < safeTmpPaths.length; i++) {
                if (safeTmpPaths[i].startsWith("/data/local/tmp/")) {
                    new File(safeTmpPaths[i]).delete();
                }
            }
        } else if (action == CMD_UNINSTALL || action == CMD_FROZEN || action == CMD_UNFROZEN) {
            String[] paths = (String[]) msg.get(MSG_PKGS, null);
            if (paths == null || paths.length == 0) {
                sendResult(msg);
                return;
            }

            String[] ret = new String[paths.length];
            String cmdType = action == CMD_UNINSTALL ? "uninstall" : (action == CMD_FROZEN ? "disable" : "enable");
            for (int i = 0; i < paths.length; i++) {
                Log.e(TAG, "run cmd: pm " + cmdType + " " + shellQuote(paths[i]));
                List result = RootShell.execCmd("pm " + cmdType + " " + shellQuote(paths[i]), false);
                ret[i] = (result == null || result.size() == 0 ? 
                        "null" : AndroidUtils.joinLines((String[]) result.toArray(new String[0])));

                Log.e(TAG, "cmd ret: " + ret[i]);
            }
            msg.putStringArray(MSG_RESULT, ret);
            sendResult(msg);
        } else if (action == CMD_GRANT_PERM) {
            String[] paths = (String[]) msg.get(MSG_PKGS, null);
            String[] perms = (String[]) msg.get(MSG_PERMS, null);
            if (paths == null || perms == null || paths.length == 0 || perms.length == 0) {
                sendResult(msg);
                return;
            }

            for (int i = 0; i < paths.length; i++) {
                for (int j = 0; j < perms.length; j++) {
                    Log.e(TAG, "run cmd: pm grant " + shellQuote(paths[i]) + " " + shellQuote(perms[j]));
                    RootShell.execCmd("pm grant " + shellQuote(paths[i]) + " " + shellQuote(perms[j]), false);
                }
            }
            sendResult(msg);
        } else if (action == CMD_FILE_LIST) {
            try {
                String path = (String) msg.get(MSG_FILE_PATH, null);
                File f = new File(path);
                File[] files = f.listFiles();
                BinaryBundle[] fileEntries = FileEntry.fromFiles(files);
                msg.putObjectArray(MSG_RESULT, fileEntries);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            sendResult(msg);
        } else if (action == CMD_FILE_CREATE) {
            try {
                String path = (String) msg.get(MSG_FILE_PATH, null);
                boolean isDir = (Boolean) msg.get(MSG_FILE_ISDIR, false);
                File f = new File(path);
                if (isDir) {
                    if (!f.exists()) {
                        msg.putBoolean(MSG_RESULT, f.mkdirs());
                    } else {
                        msg.putBoolean(MSG_RESULT, true);
                    }
                } else {
                    msg.putBoolean(MSG_RESULT, f.createNewFile());
                }
                boolean ret = RootShell.createDir(path, isDir);
                msg.putBoolean(MSG_RESULT, ret);
            } catch (Exception e) {
                e.printStackTrace();
                msg.putBoolean(MSG_RESULT, false);
            }
            sendResult(msg);
        } else if (action == CMD_FILE_STAT) {
            try {
                String path = (String) msg.get(MSG_FILE_PATH, null);
                File file = new File(path);
                if (file.exists()) {
                    BinaryBundle entry = FileEntry.fromFile(file);
                    msg.putObject(MSG_RESULT, entry);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            sendResult(msg);
        } else if (action == CMD_FILE_DELETE) {
            try {
                String path = (String) msg.get(MSG_FILE_PATH, null);
                boolean ret = FileUtils.deleteRecursive(new File(path));
                msg.putBoolean(MSG_RESULT, ret);
            } catch (Exception e) {
                e.printStackTrace();
                msg.putBoolean(MSG_RESULT, false);
            }
            sendResult(msg);
        } else if (action == CMD_FILE_MV) {
            try {
                String path = (String) msg.get(MSG_FILE_PATH, null);
                String dest = (String) msg.get(MSG_FILE_DEST, null);
                File destFile = new File(dest);
                File file = new File(path);

                if (destFile.exists()) {
                    msg.putBoolean(MSG_RESULT, false);
                } else {
                    String pdir = PathUtils2.getParentPath(dest);
                    File d = new File(pdir);
                    if (!d.exists()) d.mkdirs();
                    boolean ret = file.renameTo(destFile);
                    msg.putBoolean(MSG_RESULT, ret);
                }
            } catch (Exception e) {
                e.printStackTrace();
                msg.putBoolean(MSG_RESULT, false);
            }
            sendResult(msg);
        } else if (action == CMD_FILE_GET_INPUTSTREAM) {
            try {
                String path = (String) msg.get(MSG_FILE_PATH, null);
                File file = new File(path);

                Socket s = new Socket("127.0.0.1", 61326);
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                out.writeByte(1);
                byte[] bs = path.getBytes("UTF-8");
                out.writeInt(bs.length);
                out.write(bs);
                out.flush();

                new Thread(() -> {
                    try {
                        FileInputStream in = new FileInputStream(file);
                        OutputStream o = s.getOutputStream();
                        byte[] buf = new byte[1024];
                        int l = 0;
                        while ((l = in.read(buf)) != -1) {
                            o.write(buf, 0, l);
                        }
                        in.close();
                        s.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }).start();
                msg.putBoolean(MSG_RESULT, true);
            } catch (Exception e) {
                e.printStackTrace();
                msg.putBoolean(MSG_RESULT, false);
            }

            FooApp.rspHandler.postDelayed(() -> {
                sendResult(msg);
            }, 200);
        } else if (action == CMD_FILE_GET_OUTPUTSTREAM) {
            try {
                String path = (String) msg.get(MSG_FILE_PATH, null);
                LogUtil.logError(TAG, "cmd get outputstream " + path + ", length " + path.length());

                Socket s = new Socket("127.0.0.1", 61326);
                final InputStream in = s.getInputStream();
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                out.writeByte(1);
                byte[] bs = path.getBytes("UTF-8");
                out.writeInt(bs.length);
                out.write(bs);
                out.flush();

                new Thread(() -> {
                    try {
                        File file = new File(path);
                        FileOutputStream fos = new FileOutputStream(file);
                        byte[] buf = new byte[1024];
                        int l = 0;
                        while ((l = in.read(buf)) != -1) {
                            fos.write(buf, 0, l);
                        }
                        fos.close();
                        s.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }).start();
                msg.putBoolean(MSG_RESULT, true);
            } catch (Exception e) {
                e.printStackTrace();
                msg.putBoolean(MSG_RESULT, false);
            }

            FooApp.rspHandler.postDelayed(() -> {
                sendResult(msg);
            }, 200);
        }
    }

    private void initConnectRunner(final int port) {
        connectRunner = () -> {
            try {
                Socket socket = new Socket("127.0.0.1", port);
                adbIn = new DataInputStream(socket.getInputStream());
                adbOut = new DataOutputStream(socket.getOutputStream());
                adbSocket = socket;
                adbHandler.post(getReqRunner);
            } catch (Exception ignored) {
                adbHandler.postDelayed(connectRunner, 1000);
            }
        };
    }

    private void initGetReqRunner() {
        this.getReqRunner = () -> {
            try {
                int cmd = adbIn.readByte();
                if (cmd == CMD_EXIT) {
                    Log.e(TAG, "get exit cmd");
                    this.exit();
                } else if (cmd == CMD_MSG) {
                    int len = adbIn.readInt();
                    byte[] bts = new byte[len];
                    adbIn.readFully(bts);
                    BinaryBundle b = BinaryBundle.parse(bts);
                    rspHandler.post(() -> {
                        try {
                            handleMsg(b);
                        } catch (Exception e) {
                        }
                    });
                } else if (cmd == CMD_START_CLIPBOARD_MONITOR) {
                    clipMonitorStartCalled = true;
                    com.galnono.android.clipboard.ClipboardMonitor.getInstance().startMonitorWithCallback(logcatDiedRunner);
                } else if (cmd == CMD_STOP_CLIPBOARD_MONITOR) {
                    clipMonitorStartCalled = false;
                    com.galnono.android.clipboard.ClipboardMonitor.getInstance().stopMonitor();
                }
                this.adbHandler.post(this.getReqRunner);
            } catch (Exception e) {
                Log.e(TAG, "read request failed: " + e.toString());
                close();
                this.adbHandler.postDelayed(this.connectRunner, 1000);
            }
        };
    }

    public static void main(String[] args) {
        try {
            FooApp.isAdbProcess = true;
            getInstance();

            Looper.prepareMainLooper();
            FooApp.mainHandler = new Handler(Looper.myLooper());
            Looper.loop();
        } catch (Exception e) {
            Log.e(TAG, "connection exception", e);
        }
    }

    public static void onClipboardEvent() {
        getInstance().rspHandler.post(() -> {
            getInstance().writeCmd(CMD_ON_CLIPBOARD_EVENT);
        });
    }

    public static void sendIntent(String intent) {
        String cmd = "am broadcast -a " + intent;
        getInstance().rspHandler.post(() -> {
            Log.e(TAG, "run cmd: " + cmd);
            RootShell.execCmd(cmd, false);
        });
    }

    private static String shellQuote(String s) {
        return "'" + String.valueOf(s).replace("'", "'\\''") + "'";
    }

    private void sendResult(BinaryBundle b) {
        synchronized (adbOut) {
            try {
                byte[] bts = b.toBytes();
                adbOut.writeByte(CMD_MSG);
                adbOut.writeInt(bts.length);
                adbOut.write(bts);
                adbOut.flush();
            } catch (Exception ignored) {
            }
        }
    }

    private void writeCmd(int cmd) {
        synchronized (adbOut) {
            try {
                adbOut.writeByte(CMD_ON_CLIPBOARD_EVENT);
                adbOut.flush();
            } catch (Exception ignored) {
            }
        }
    }

    public void close() {
        try {
            adbOut.close();
            adbIn.close();
            adbSocket.close();
        } catch (Exception ignore) {
        } finally {
            this.adbOut = null;
            this.adbIn = null;
            this.adbSocket = null;
        }
    }

    public void exit() {
        close();

        clipMonitorStartCalled = false;
        com.galnono.android.clipboard.ClipboardMonitor.getInstance().stopMonitor();
        System.exit(0);
    }

}
