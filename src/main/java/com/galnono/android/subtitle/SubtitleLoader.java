/*
 * Finds, opens and parses subtitle files. findSubtitlePath looks for a file with an srt, ass, vtt
 * or ssa extension whose title starts with the video's base name, and prefers one tagged with the
 * current language. loadAsync runs openSubtitle on a BaseTask background thread. openSubtitle gets
 * a stream from a URL or a FileItem2 and hands it to parseStream, which picks a parser by suffix.
 * Results and failures reach the caller only through LoadCallback, on that worker thread.
 */
package com.galnono.android.subtitle;

import parser.AssParser;
import parser.SrtParser;
import parser.SsaParser;
import parser.VttParser;
import parseerror.SubtitleParseException;
import com.galnono.android.task.BaseTask;

import app.httpserver.FileStreamServer;
import app.item.ExtraItem;
import app.item.FileItem2;
import app.item.RemoteException2;
import subtitles.SubtitleFile;
import app.util2.ArrayUtils;
import app.util2.LocaleUtils;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import file.filter.FileFilter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

public abstract class SubtitleLoader {

    private static final String TAG = "";

    /**
     * Lowercase extensions accepted by isSubtitleFile; the input extension is lowercased before
     * matching, so "SRT" also matches.
     */
    private static final String[] EXTENSIONS = {"srt", "ass", "vtt", "ssa"};

    /**
     * Both methods are invoked on the background thread started by loadAsync, not on the caller's
     * thread.
     */
    public interface LoadCallback {
        void onLoaded(SubtitleFile subtitleFile);
        void onError(Exception e);
    }

    /**
     * Returns the parsed file, or null if opening or parsing throws; once a stream is opened it is
     * closed on every path.
     */
    private static SubtitleFile openSubtitle(String subtitlePath) {
        InputStream is = null;
        SubtitleFile parseResult = null;
        try {

            if (PathUtils2.isUrl(subtitlePath)) {
                URL url = new URL(subtitlePath);
                is = url.openStream();
            } else {
                FileItem2 fitem = FileItem2.create(subtitlePath);
                if (fitem != null)
                    is = fitem.openInputStream3(null);
            }
            parseResult = parseStream(is, PathUtils2.getName(subtitlePath));
            return parseResult;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * 查找字幕文件
     */
    public static String findSubtitlePath(String videoPath) {
        if (videoPath == null)
            return null;

        // Loopback URLs are first mapped back through FileStreamServer.resolvePath so the lookup
        // can work on a real path.
        if (videoPath.startsWith("http://127.0.0.1:")) {
            videoPath = FileStreamServer.resolvePath(videoPath);
        }

        String localPath = PathUtils2.toLocalPath(videoPath);
        if (localPath == null)
            return null;

        FileItem2 fitem = FileItem2.create(localPath);
        // The base name comes from videoPath after any loopback resolution, not from localPath.
        String baseName = PathUtils2.getNameWithoutExt(videoPath);
        try {
            // Keeps entries with a subtitle extension whose title starts with the base name; for
            // base name movie, both movie.srt and movie.en.srt pass.
            List<FileItem2> subtitles = fitem.listFiltered(new FileFilter() {
                @Override
                public boolean accept(ExtraItem pathname) {
                    FileItem2 item = (FileItem2) pathname;
                    return SubtitleLoader.isSubtitleFile(item.getIdentifier())
                            && item.getTitle2().startsWith(baseName);
                }
            });

            if (subtitles == null || subtitles.size() == 0)
                return null;

            String language = LocaleUtils.getLanguage();

            // The first match wins. With language en, movie.en.srt is returned; if no title
            // contains ".en.", the first entry in listing order is returned.
            for (int i = 0; i < subtitles.size(); i++) {
                if (subtitles.get(i).getTitle2().contains("." + language + ".")) {
                    return subtitles.get(i).getIdentifier();
                }
            }

            return subtitles.get(0).getIdentifier();

        } catch (RemoteException2 e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Null or extension-less names give false; the match ignores case.
     */
    public static boolean isSubtitleFile(String fileName) {
        if (fileName == null)
            return false;

        String ext = PathUtils2.getExtension(fileName);
        return ext != null && ArrayUtils.contains(EXTENSIONS, ext.toLowerCase());
    }

    private static SubtitleFile parseStream(InputStream is, String fileName) throws SubtitleParseException, IOException {
        // The suffix keeps its dot. A name with no dot makes lastIndexOf return -1 and substring
        // throw, and openSubtitle turns that into a null result.
        String suffix = fileName.substring(fileName.lastIndexOf("."));
        LogUtil.logDebug(TAG, "parse: name = " + fileName + ", suffix = " + suffix);
        // Case is ignored, so ".SRT" also goes to SrtParser; any unlisted suffix falls through to
        // SrtParser as well.
        if (".srt".equalsIgnoreCase(suffix)) {
            return new SrtParser().parse(fileName, is);
        } else if (".ass".equalsIgnoreCase(suffix)) {
            return new AssParser().parse(fileName, is);
        } else if (".vtt".equalsIgnoreCase(suffix)) {
            return new VttParser().parse(fileName, is);
        } else if (".ssa".equalsIgnoreCase(suffix)) {
            return new SsaParser().parse(fileName, is);
        } else {
            // by default use SRT
            return new SrtParser().parse(fileName, is);
        }
    }

    /**
     * 异步openSubtitile方法，耗时操作
     */
    public static void loadAsync(final String subtitlePath, final LoadCallback loaded) {
        // The task has no TaskContext. start() also enables the dialog step, so execute waits up
        // to one second for a main-thread post before task() runs.
        new BaseTask(null) {
            @Override
            protected boolean task() {
                try {
                    SubtitleFile subtitlePair = openSubtitle(subtitlePath);
                    if (loaded != null) {
                        // A null parse result is reported through onError with a bare
                        // RuntimeException that carries no message.
                        if (subtitlePair != null)
                            loaded.onLoaded(subtitlePair);
                        else
                            loaded.onError(new RuntimeException());
                    }
                } catch (Exception e) {
                    // openSubtitle catches its own exceptions, so this is reached only when a
                    // callback throws; if onLoaded throws, onError follows it.
                    e.printStackTrace();
                    if (loaded != null)
                        loaded.onError(e);
                }
                // False makes execute record code 10000 when no code is set, so this task never
                // counts as succeeded.
                return false;
            }
        }.start();
    }



}
