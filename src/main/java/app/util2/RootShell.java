package app.util2;

import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.system.Os;
import android.system.StructPasswd;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import app.item.DeleteCallback;
import app.item.FileItem2;
import app.item.FileSystemItem;

/**
 * Runs commands in a long-lived "su" (or "sh") shell. Each command is followed by
 * {@code echo =======FV===END========} and its output is read up to that line. File streams and
 * screenshots use a process of their own. Requests to the device-side root helper (binary
 * protocol: request codes 13, 18, 20) get its "not available" status, as that helper is not part
 * of the app.
 */
public class RootShell {
    private static final String END = "=======FV===END========";
    private static Session rootSession, userSession;
    private static Boolean rooted;

    /** Talks to the root side through its streams; returns a negative value on failure. */
    public interface StreamHandler {
        int handle(InputStream input, OutputStream output) throws IOException;
    }

    /** One user id: its name, and the name of its primary group (shown as the group choice). */
    public static class RootUser {
        public String name;
        public String password;

        RootUser(String name, String password) {
            this.name = name;
            this.password = password;
        }
    }

    /** A running shell whose commands end with the END line. */
    public static class Session {
        final Process process;

        Session(Process process) {
            this.process = process;
        }

        boolean isAlive() {
            try {
                process.exitValue();
                return false;
            } catch (IllegalThreadStateException e) {
                return true;
            }
        }
    }

    private static Process start(String... cmd) throws IOException {
        return new ProcessBuilder(cmd).redirectErrorStream(true).start();
    }

    /**
     * The shared root shell, started when missing or dead. Null without root; a known lack of
     * root is asked again only when force is set.
     */
    public static synchronized Session acquireShell(boolean force) {
        if (rootSession != null && rootSession.isAlive())
            return rootSession;
        rootSession = null;
        if (Boolean.FALSE.equals(rooted) && !force)
            return null;
        try {
            Session s = new Session(start("su"));
            List out = execCommand(s.process, "id -u");
            rooted = out != null && out.contains("0");
            if (rooted) {
                rootSession = s;
            } else {
                s.process.destroy();
            }
        } catch (Exception e) {
            rooted = false;
        }
        return rootSession;
    }

    /** Checks the session still answers; throws when it does not. */
    public static void prepare(Session shell) throws IOException {
        if (shell == null || execCommand(shell.process, "true") == null)
            throw new IOException("root shell closed");
    }

    /** Whether root is granted; the first call, or recheck, asks su. */
    public static boolean isRooted(boolean recheck) {
        if (rooted == null || recheck)
            return acquireShell(true) != null;
        return rooted;
    }

    /** Drops the shared shells that no longer answer, so the next command starts new ones. */
    public static synchronized boolean testShell() {
        boolean ok = true;
        if (rootSession != null && !rootSession.isAlive()) {
            rootSession = null;
            ok = false;
        }
        if (userSession != null && !userSession.isAlive()) {
            userSession = null;
            ok = false;
        }
        return ok;
    }

    /** Starts a shell of the given program ("sh" or another interpreter), as root when isRoot. */
    public static Process execProcess(boolean isRoot, String lang) {
        try {
            return isRoot ? start("su", "-c", lang) : start(lang);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Runs cmd in shell and returns its output lines, or null when the shell is gone. */
    public static List execCommand(Process shell, String cmd) {
        try {
            synchronized (shell) {
                OutputStream out = shell.getOutputStream();
                out.write((cmd + "\necho " + END + "\n").getBytes());
                out.flush();
                return readTextLines(shell.getInputStream());
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Runs cmd in the shared root shell, or in the shared app shell when root is false. */
    public static List execCmd(String cmd, boolean root) {
        Session s;
        synchronized (RootShell.class) {
            if (root) {
                s = acquireShell(false);
            } else {
                if (userSession == null || !userSession.isAlive()) {
                    try {
                        userSession = new Session(start("sh"));
                    } catch (IOException e) {
                        userSession = null;
                    }
                }
                s = userSession;
            }
        }
        return s == null ? null : execCommand(s.process, cmd);
    }

    /** Runs cmd as root, silently; true when it exits with 0. */
    private static boolean run(String cmd) {
        List out = execCmd(cmd + " >/dev/null 2>&1; echo $?", true);
        return out != null && !out.isEmpty() && "0".equals(out.get(out.size() - 1));
    }

    private static String quote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /** Output lines up to the END line; null when the stream ends first. */
    public static List readTextLines(InputStream in) throws IOException {
        List lines = new ArrayList();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c != '\n') {
                line.write(c);
                continue;
            }
            String s = line.toString("UTF-8");
            line.reset();
            if (s.equals(END))
                return lines;
            lines.add(s);
        }
        return null;
    }

    /** Lines sent by the root helper: a count, then that many strings; a negative count is null. */
    public static List readLines(InputStream in) {
        int n = AndroidUtils.readInt(in);
        if (n < 0)
            return null;
        List lines = new ArrayList();
        for (int i = 0; i < n; i++)
            lines.add(AndroidUtils.readString(in));
        return lines;
    }

    /** The root helper's answer to every request: status 1, not available. */
    private static int askHelper(StreamHandler handler) throws IOException {
        return handler.handle(new ByteArrayInputStream(new byte[]{0, 0, 0, 1}), new ByteArrayOutputStream());
    }

    /**
     * Gives handler a root shell of its own (plain su when AppSettings2.supportsFeature, the root
     * helper otherwise). False when it could not run.
     */
    public static boolean runScript(StreamHandler handler) {
        if (!AppSettings2.getInstance().supportsFeature()) {
            try {
                askHelper(handler);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        if (!isRooted(false))
            return false;
        Process p = null;
        try {
            p = start("su");
            handler.handle(p.getInputStream(), p.getOutputStream());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (p != null)
                p.destroy();
        }
    }

    /** Sends a binary request (a frame capture) to the root helper through handler. */
    public static int runTaskA(StreamHandler handler) {
        try {
            return askHelper(handler);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /** The bitmap config of a frame in the given PixelFormat; ALPHA_8 means not supported. */
    public static Bitmap.Config toBitmapConfig(int format) {
        switch (format) {
            case 1: // RGBA_8888
            case 2: // RGBX_8888
                return Bitmap.Config.ARGB_8888;
            case 4: // RGB_565
                return Bitmap.Config.RGB_565;
            default:
                return Bitmap.Config.ALPHA_8;
        }
    }

    public static int bytesPerPixelOf(int format) {
        switch (format) {
            case 1:
            case 2:
                return 4;
            case 3:
                return 3;
            case 4:
                return 2;
            default:
                return 1;
        }
    }

    /** A screenshot taken by "screencap" as root, cut to region when it is set; null on failure. */
    public static Bitmap screenshot(Rect region) {
        if (!isRooted(false))
            return null;
        Process p = null;
        try {
            p = start("su", "-c", "screencap -p");
            Bitmap bmp = BitmapFactory.decodeStream(p.getInputStream());
            if (bmp != null && region != null && !region.isEmpty()) {
                Rect r = new Rect(region);
                if (r.intersect(0, 0, bmp.getWidth(), bmp.getHeight())) {
                    Bitmap cut = Bitmap.createBitmap(bmp, r.left, r.top, r.width(), r.height());
                    if (cut != bmp)
                        bmp.recycle();
                    bmp = cut;
                }
            }
            return bmp;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (p != null)
                p.destroy();
        }
    }

    /** Reads the file as root ("cat"); closing the stream ends the process. */
    public static InputStream openInputStream2(String path) {
        try {
            final Process p = new ProcessBuilder("su", "-c", "cat " + quote(path)).start();
            return new FilterInputStream(p.getInputStream()) {
                @Override
                public void close() throws IOException {
                    super.close();
                    p.destroy();
                }
            };
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Writes the file as root ("cat >"); closing the stream waits for the write to finish. */
    public static OutputStream openOutputStream(String path) {
        try {
            final Process p = new ProcessBuilder("su", "-c", "cat > " + quote(path)).start();
            return new FilterOutputStream(p.getOutputStream()) {
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                }

                @Override
                public void close() throws IOException {
                    super.close();
                    try {
                        p.waitFor();
                    } catch (InterruptedException e) {
                        p.destroy();
                    }
                }
            };
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean checkPath(String path) {
        return run("[ -e " + quote(path) + " -o -L " + quote(path) + " ]");
    }

    /** mkdir -p for a directory, touch for a file. */
    public static boolean createDir(String path, boolean isDir) {
        return run((isDir ? "mkdir -p " : "touch ") + quote(path));
    }

    public static boolean renameFile(String path, String newPath) {
        return run("mv " + quote(path) + " " + quote(newPath));
    }

    /** rm -rf; cb, if any, hears of the deleted path. */
    public static boolean deleteFile(String path, DeleteCallback cb) {
        boolean ok = run("rm -rf " + quote(path));
        if (ok && cb != null)
            cb.onDeleted(FileItem2.create(path));
        return ok;
    }

    public static boolean remount(String mountPoint, boolean readOnly) {
        return run("mount -o remount," + (readOnly ? "ro " : "rw ") + quote(mountPoint));
    }

    /** chown to uid:gid. */
    public static boolean setFileMode(String path, int uid, int gid) {
        return run("chown " + uid + ":" + gid + " " + quote(path));
    }

    /** chmod from the nine-character form ("rwxr_xr_x", with s/S and t/T for the special bits). */
    public static boolean setFilePerm(String path, String perm) {
        if (perm == null || perm.length() != 9)
            return false;
        int mode = 0, special = 0;
        for (int i = 0; i < 9; i++) {
            char c = perm.charAt(i);
            if (c == 'r' || c == 'w' || c == 'x' || c == 's' || c == 't')
                mode |= 1 << (8 - i);
            if (c == 's' || c == 'S')
                special |= i == 2 ? 4 : 2;
            if (c == 't' || c == 'T')
                special |= 1;
        }
        return run("chmod " + Integer.toOctalString(special << 9 | mode) + " " + quote(path));
    }

    // One line per file: N, L (link) or E (link to a directory), then stat's fields.
    private static String statCmd(String file, boolean follow) {
        return "t=N; [ -L " + file + " ] && { t=L; [ -d " + file + " ] && t=E; }; s=$(stat " + (follow ? "-L " : "")
                + "-c '%A|%s|%u|%g|%Y|%y|%n' " + file + " 2>/dev/null) && echo \"$t$s\"";
    }

    // path null: the entry of dir named by stat.
    private static FileSystemItem parseStat(String line, String path, String dir) {
        try {
            String[] f = line.substring(1).split("\\|", 7);
            char t = line.charAt(0);
            String type = t == 'E' ? "e" : t == 'L' ? "l" : f[0].charAt(0) == '-' ? "_" : f[0].substring(0, 1);
            String name = f[6].substring(f[6].lastIndexOf('/') + 1);
            if (path == null)
                path = dir + name;
            FileSystemItem item = new FileSystemItem(path, name, Long.parseLong(f[1]), type + f[0].substring(1).replace('-', '_'),
                    (int) Long.parseLong(f[4]), Integer.parseInt(f[2]), Integer.parseInt(f[3]));
            long nanos = 0;
            int dot = f[5].indexOf('.');
            if (dot > 0) {
                String frac = (f[5].substring(dot + 1).split(" ")[0] + "000000000").substring(0, 9);
                nanos = Long.parseLong(frac);
            }
            item.setTimestamp(Long.parseLong(f[4]), nanos);
            return item;
        } catch (Exception e) {
            return null;
        }
    }

    /** The file's type, permissions, size, owner and times as root; null when it is missing. */
    public static FileSystemItem getFileInfoWith(String path, boolean follow) {
        List out = execCmd(statCmd(quote(path), follow), true);
        return out == null || out.isEmpty() ? null : parseStat((String) out.get(0), path, null);
    }

    public static FileSystemItem getFileInfo(String path) {
        return getFileInfoWith(path, false);
    }

    /** The directory's entries (hidden ones too) as FileSystemItems; null when it cannot be read. */
    public static List<FileItem2> listDirectory(String path) {
        String dir = path.endsWith("/") ? path : path + "/";
        List out = execCmd("cd " + quote(dir) + " && for f in * .[!.]* ..?*; do [ -e \"$f\" -o -L \"$f\" ] && "
                + statCmd("\"$f\"", false) + "; done", true);
        if (out == null)
            return null;
        List<FileItem2> items = new LinkedList<FileItem2>();
        for (Object line : out) {
            FileSystemItem item = parseStat((String) line, null, dir);
            if (item != null)
                items.add(item);
        }
        return items;
    }

    /** Ids known to the system (0-9999 and the installed apps') with their names. */
    public static TreeMap getUsers() {
        TreeMap<Integer, RootUser> users = new TreeMap<Integer, RootUser>();
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < 10000; i++)
            ids.add(i);
        for (ApplicationInfo ai : FooApp.context.getPackageManager().getInstalledApplications(0))
            ids.add(ai.uid);
        for (int id : ids) {
            try {
                StructPasswd pw = Os.getpwuid(id);
                if (pw == null)
                    continue;
                StructPasswd group = pw.pw_gid == id ? pw : Os.getpwuid(pw.pw_gid);
                users.put(id, new RootUser(pw.pw_name, group != null ? group.pw_name : pw.pw_name));
            } catch (Exception e) {
            }
        }
        return users;
    }

    private static boolean forApps(List apps, boolean[] results, String pmCmd) {
        boolean all = true;
        for (int i = 0; i < apps.size(); i++) {
            boolean ok = run("pm " + pmCmd + " " + quote(((AppCache.AppItem) apps.get(i)).packageName));
            if (results != null && i < results.length)
                results[i] = ok;
            all &= ok;
        }
        return all;
    }

    /** Uninstalls the apps (AppCache.AppItem) as root; results, if any, gets one flag per app. */
    public static boolean runInstall(List apps, boolean[] results) {
        return forApps(apps, results, "uninstall");
    }

    /** Disables the apps as root (the app lists' "disable" action). */
    public static boolean uninstallApps(List apps, boolean[] results) {
        return forApps(apps, results, "disable");
    }

    public static boolean enableApps(List apps, boolean[] results) {
        return forApps(apps, results, "enable");
    }

    /** Installs the APK files as root; true when all succeed. */
    public static boolean installApks(String[] paths, boolean[] results) {
        boolean all = true;
        for (int i = 0; i < paths.length; i++) {
            boolean ok = run("pm install -r " + quote(paths[i]));
            if (results != null && i < results.length)
                results[i] = ok;
            all &= ok;
        }
        return all;
    }

    /** Grants (or revokes) a permission of this app as root. */
    public static boolean grantPermission(boolean grant, String permission) {
        return run("pm " + (grant ? "grant " : "revoke ") + FooApp.context.getPackageName() + " " + permission);
    }

    /** Grants (or revokes) WRITE_SECURE_SETTINGS as root. */
    public static boolean setSecureSettings(boolean grant) {
        return isRooted(false) && grantPermission(grant, "android.permission.WRITE_SECURE_SETTINGS");
    }

    /**
     * Copies the files into /data/local/tmp, where the shell user's pm can read them. A file that
     * cannot be copied keeps its own path.
     */
    public static String[] copyToTmp(String[] paths) {
        String[] ret = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            ret[i] = paths[i];
            File dst = new File("/data/local/tmp/", System.currentTimeMillis() + "_" + new File(paths[i]).getName());
            InputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(paths[i]);
                out = new FileOutputStream(dst);
                StreamUtils.copyLarge(in, out);
                ret[i] = dst.getAbsolutePath();
            } catch (Exception e) {
                dst.delete();
            } finally {
                StreamUtils.closeQuietly(in);
                StreamUtils.closeQuietly(out);
            }
        }
        return ret;
    }
}
