/*
 * Reads the mount table from /proc/mounts, through a root shell when one can be acquired and by a
 * plain file read otherwise, and turns it into a cached list of mount points sorted by descending
 * path length. The column positions of mount point, type and options are learned from the /proc
 * entry itself instead of being fixed. findMount uses the list for a longest-prefix lookup of a
 * path, and makeWritable remounts a read-only entry through RootShell and clears its flag. Once
 * built the cache is reused, and a load that ends before the list is built returns null and is
 * tried again on the next call.
 */
package app.util2;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class MountUtils {
    /**
     * Holds MountPoint entries in descending mount point length, and stays null until a load gets
     * as far as building it.
     */
    static LinkedList mounts;

    private static List loadMounts() {
        List mountList;
        String line;
        if (mounts != null) {
            return mounts;
        }
        RootShell.Session shell = RootShell.acquireShell(false);
        if (shell != null) {
            mountList = null;
            InputStream i = null;
            try {
                BufferedReader reader;
                RootShell.prepare(shell);
                i = RootShell.openInputStream2("/proc/mounts");
                reader = new BufferedReader(new InputStreamReader(i));
                // Collection stops at the first line that AndroidUtils.isEmpty rejects.
                for (line = reader.readLine(); !AndroidUtils.isEmpty(line); line = reader.readLine()) {
                    if (mountList == null) {
                        mountList = new ArrayList();
                    }
                    mountList.add(line);
                }
                try {
                    i.close();
                } catch (Exception ex) {
                }
            } catch (Exception ee) {
                // Any exception while reading discards the lines gathered so far, so the method
                // returns null.
                mountList = null;
                try {
                    i.close();
                } catch (Exception ex2) {
                }
            } catch (Throwable th) {
                try {
                    i.close();
                } catch (Exception ex3) {
                }
                // Other throwables still get the stream closed before they propagate.
                throw th;
            }

            LogUtil.logError("EEE", "get mount list from roothelper");
        } else {
            mountList = null;
            String mtext = null;
            try {
                mtext = FileUtils.readFileText(new File("/proc/mounts"));
            } catch (Exception e) {
            }
            if (mtext != null) {
                // String.split drops trailing empty strings, so a final newline adds no empty
                // entry.
                String[] mstr = mtext.split("\n");
                for (int i2 = 0; i2 < mstr.length; i2++) {
                    if (mountList == null) {
                        mountList = new ArrayList();
                    }
                    mountList.add(mstr[i2]);
                }
            }
            LogUtil.logError("EEE", "get mount list from app shell");
        }
        if (mountList == null) {
            return null;
        }
        if (mountList.size() == 0) {
            return null;
        }
        // Find the column layout from the /proc entry: mount point, fs type and ro/rw options
        int mountstrIndex = 0;
        int typestrIndex = 0;
        int ropropstrIndex = 0;
        int lineIndex = 0;
        // Only the first line containing " /proc " is used to learn the layout.
        while (true) {
            if (lineIndex >= mountList.size()) {
                break;
            } else if (!((String) mountList.get(lineIndex)).contains(" /proc ")) {
                lineIndex++;
            } else {
                String[] procFields = ((String) mountList.get(lineIndex)).split(" ");
                // For "proc /proc proc rw,relatime 0 0", "/proc" at index 1 sets the mount column,
                // "proc" at index 2 (seen after it) sets the type column, and "rw,relatime" at
                // index 3 sets the options column. The leading "proc" at index 0 is skipped
                // because no column was found yet.
                for (int i4 = 0; i4 < procFields.length; i4++) {
                    if (procFields[i4].equalsIgnoreCase("/proc")) {
                        mountstrIndex = i4;
                    } else if (mountstrIndex != 0 && procFields[i4].equalsIgnoreCase("proc")) {
                        typestrIndex = i4;
                    } else if (!(typestrIndex == 0 || (!isReadWrite(procFields[i4]) && !isReadOnly(procFields[i4])))) {
                        ropropstrIndex = i4;
                    }
                }
                break;
            }
        }
        // Zero doubles as "not found", so a layout with the mount point in the first column is
        // rejected here.
        if (mountstrIndex == 0 || typestrIndex == 0 || ropropstrIndex == 0) {
            Log.e("EEE", "Cant get mount property");
            return null;
        }
        for (int i5 = 0; i5 < mountList.size(); i5++) {
            // Every line is split on single spaces and read with the column positions found on the
            // /proc line.
            String[] fields = ((String) mountList.get(i5)).split(" ");
            if (mounts == null) {
                mounts = new LinkedList();
            }
            MountPoint m = new MountPoint();
            m.mountPoint = fields[mountstrIndex];
            m.fsType = fields[typestrIndex];
            m.readOnly = isReadOnly(fields[ropropstrIndex]);
            m.initialReadOnly = m.readOnly;
            // Keep the list ordered by descending mount point length so the longest prefix matches first
            int j = 0;
            // With existing lengths 7 ("/system") and 1 ("/"), a new "/data" of length 5 passes
            // the 7 and stops at the 1, so it is inserted at index 1. Equal lengths go after
            // entries already present.
            while (j < mounts.size() && m.mountPoint.length() <= ((MountPoint) mounts.get(j)).mountPoint.length()) {
                j++;
            }
            if (j < mounts.size()) {
                mounts.add(j, m);
            } else {
                mounts.addLast(m);
            }
        }
        return mounts;
    }

    public static MountPoint findMount(String filepath) {
        if (loadMounts() == null) {
            return null;
        }
        String path = filepath;
        try {
            // Paths under /etc/ or /vendor/ are looked up as /system when the file info for that
            // directory is flagged. An exception during this check leaves the path unchanged.
            boolean isEtc = path.startsWith("/etc/");
            if (isEtc || path.startsWith("/vendor/")) {
                String check = "/vendor";
                if (isEtc) {
                    check = "/etc";
                }
                if (RootShell.getFileInfo(check).isFlagged()) {
                    path = "/system";
                }
            }
        } catch (Exception e) {
        }
        for (int i = 0; i < mounts.size(); i++) {
            // Prefix match that ends at a path separator. The first hit is the longest matching mount point, and
            // "/", if present, catches everything else.
            String mp = ((MountPoint) mounts.get(i)).mountPoint;
            // The boundary check keeps "/sys" from matching "/system/bin", because the character
            // after the prefix is 't', not '/'.
            if (path.startsWith(mp) && (path.length() == mp.length() || mp.endsWith("/") || path.charAt(mp.length()) == '/')) {
                return (MountPoint) mounts.get(i);
            }
        }
        return null;
    }

    private static boolean isReadOnly(String opt) {
        // For example "ro,relatime" and a bare "ro" count as read-only, while "rw,relatime" does
        // not.
        return opt.contains("ro,") || opt.contains(",ro") || opt.equals("ro");
    }

    private static boolean isReadWrite(String opt) {
        return opt.contains("rw,") || opt.contains(",rw") || opt.equals("rw");
    }

    public static boolean makeWritable(MountPoint m) {
        // A null mount or one already writable counts as success without a remount.
        if (m == null || !m.readOnly) {
            return true;
        }
        boolean ok = RootShell.remount(m.mountPoint, false);
        if (ok) {
            // Clearing the cached flag makes later calls for the same mount skip the remount.
            m.readOnly = false;
        } else {
            LogUtil.logError("EEE", "mount " + m.mountPoint + " to writable failed");
        }
        return ok;
    }

    public static class MountPoint {
        public String fsType;
        /**
         * Keeps the state seen at load time, and makeWritable never changes it.
         */
        private boolean initialReadOnly;
        public boolean readOnly;
        public String mountPoint;
    }

}
