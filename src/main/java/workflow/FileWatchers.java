/*
 * Watches files and directories and turns file system events into workflow events. startWatching
 * keeps one PathObserver per path in a shared static list, stopping and replacing any earlier
 * observer for the same path. stopAll empties that list. Each observer looks an incoming event up
 * in a file or directory table. On a match it dispatches an Event carrying the watched path to
 * WorkflowManager, adding the full child path for directory events.
 */
package workflow;

import android.os.FileObserver;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import app.util2.LogUtil;

import workflow3.Text;

import app.workflow3.Event;

public abstract class FileWatchers {
    /**
     * Shared by all callers and locked on itself in startWatching and stopAll. Because
     * startWatching replaces by path, the list holds one observer per path.
     */
    private static ArrayList observers = new ArrayList();

    /**
     * A linear scan that returns the first observer whose watched path equals the argument, or
     * null if none does. With a non-empty list, a null path throws on equals.
     */
    public static PathObserver findObserver(String path) {
        PathObserver observer = null;
        for (PathObserver ob : (ArrayList<PathObserver>) observers) {
            if (path.equals(ob.path)) {
                observer = ob;
                break;
            }
        }
        return observer;
    }

    public static class PathObserver extends FileObserver {
        String path;
        boolean isDirectory;

        /**
         * The one-argument FileObserver constructor watches all event types, so filtering happens
         * in onEvent through the tables below.
         */
        public PathObserver(String p, boolean d) {
            super(p);
            path = p;
            isDirectory = d;
        }

        // File system event masks mapped to workflow event types
        static SparseArray fileEvents = new SparseArray();
        static SparseArray dirEvents = new SparseArray();

        static {
            // Both close events share one code (27 for files, 31 for directories), so a read-only
            // close and a written close are reported alike.
            fileEvents.put(ACCESS, 26);
            fileEvents.put(CLOSE_NOWRITE, 27);
            fileEvents.put(CLOSE_WRITE, 27);
            fileEvents.put(CLOSE_WRITE, 27);
            fileEvents.put(DELETE_SELF, 28);
            fileEvents.put(MODIFY, 25);
            fileEvents.put(MOVE_SELF, 29);
            fileEvents.put(OPEN, 24);

            dirEvents.put(CLOSE_NOWRITE, 31);
            dirEvents.put(CLOSE_WRITE, 31);
            dirEvents.put(CREATE, 34);
            dirEvents.put(DELETE, 37);
            dirEvents.put(DELETE_SELF, 32);
            dirEvents.put(MOVED_FROM, 35);
            dirEvents.put(MOVED_TO, 36);
            dirEvents.put(MOVE_SELF, 33);
            dirEvents.put(OPEN, 30);
            dirEvents.put(ACCESS, 38);
        }

        @Override
        public void onEvent(int event, String path) {
            // Clearing every bit above the low 24 drops high flag bits such as 0x40000000, so the
            // lookup can match. Only a value equal to one table key yields an event; any other
            // value returns below.
            int e = event & 0xffffff;
            LogUtil.logError("EEE", path + " 事件: " + e);
            Integer playEvent = (Integer) ((isDirectory) ? dirEvents.get(e) : fileEvents.get(e));
            if (playEvent == null) return;

            Text el = new Text(this.path);
            Event e1 = new Event(playEvent, el);

            // Here path is the child name from the event and this.path is the watched directory.
            // They are joined with one slash: for example, /data/in and a.txt give /data/in/a.txt.
            if (path != null && isDirectory) {
                if (this.path.endsWith("/") || path.startsWith("/")) {
                    e1.overrideData = new Text(this.path + path);
                } else
                    e1.overrideData = new Text(this.path + "/" + path);
            }

            // FileObserver calls onEvent on its own background thread, so the dispatch happens
            // there and not on the main thread.
            WorkflowManager.getInstance().dispatchEvent(e1);

        }

    }

    /**
     * Null lists are skipped. Files are processed before directories, so a path given in both
     * lists ends up watched as a directory.
     */
    public static void startWatching(List files, List dirs) {
        synchronized (observers) {
            if (files != null) {
                for (int i = 0; i < files.size(); i++) {
                    FileObserver observer = findObserver((String) files.get(i));
                    if (observer != null) {
                        observer.stopWatching();
                        observers.remove(observer);
                    }

                    observer = new PathObserver((String) files.get(i), false);
                    observers.add(observer);
                    LogUtil.logError("EEE", "开始监控:" + ((PathObserver) observer).path);
                    observer.startWatching();
                }
            }

            if (dirs != null) {
                for (int i = 0; i < dirs.size(); i++) {
                    FileObserver observer = findObserver((String) dirs.get(i));
                    if (observer != null) {
                        observer.stopWatching();
                        observers.remove(observer);
                    }
                    observer = new PathObserver((String) dirs.get(i), true);
                    observers.add(observer);
                    LogUtil.logError("EEE", "开始监控:" + ((PathObserver) observer).path);
                    observer.startWatching();
                }
            }
        }
    }

    /**
     * Every observer is stopped before the list is cleared, so no dropped observer keeps
     * delivering events.
     */
    public static void stopAll() {
        synchronized (observers) {
            for (PathObserver observer : (ArrayList<PathObserver>) observers) {
                observer.stopWatching();
            }
            observers.clear();
        }
    }
}
