/*
 * Splits a large text file into blocks of roughly 10240 characters that end on line breaks, so a
 * reader can decode, show, edit and search one block at a time and then write the edits back. open
 * builds a manager from the cached index and view settings under segmentDirAlt and detects the
 * charset and line-break type when they are unknown; without a usable index it parses the file on
 * a background thread with parseSegments. Each TextBlock records its byte range in the file and
 * its character count; its text stays null until edited, and decodeBlock reads the bytes on
 * demand. save runs writeContent to re-encode every block into a temp file and replace the target,
 * then recalcOffsets merges or splits edited blocks, and saveSegmentFile and saveInfo store the
 * new index and settings. The block list is guarded by its own monitor, and SAVE_LOCK serializes
 * cache writes across all managers.
 */
package com.galnono.android.widget.textwidget;

import android.net.Uri;
import android.os.ConditionVariable;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;
import com.galnono.android.StoragePaths;
import com.galnono.android.utils.NativeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;

import app.item.FileItem2;
import app.item.RemoteException2;
import app.util2.AndroidUtils;
import app.util2.BinaryBundle;
import app.util2.FileUtils;
import app.util2.StreamUtils;
import app.util2.LogUtil;
import app.util2.PathUtils2;
import app.util2.TypedMap;

public class TextSegmentManager {
    /**
     * Directory holding the per-file .segment index and .info settings; each file name is the
     * escapePath form of the source path plus that suffix.
     */
    public static final String segmentDirAlt = PathUtils2.getAppDir() + "/segments1";
    /**
     * loadInfo deletes this directory on every load; the caches are read and written under
     * segmentDirAlt only.
     */
    public static final String segmentDir = PathUtils2.getAppDir() + "/segments";

    public static final byte[] CR_BYTES = new byte[1];
    public static final byte[] LF_BYTES = new byte[1];

    static {
        CR_BYTES[0] = '\r';
        LF_BYTES[0] = '\n';
    }

    /**
     * Starts with the app-wide text size preference; loadInfo may read a stored size but calls
     * loadDefaultTextSize again afterwards.
     */
    public TextSegmentManager() {
        loadDefaultTextSize();
    }

    /**
     * Merges a block into its predecessor, or block 1 into block 0, and removes the later block
     * from the list. Returns false when either is null; with a single block, blocks.get(1) throws,
     * the exception is swallowed and false is returned.
     */
    public boolean mergeWithNeighbor(TextBlock block) {
        try {
            TextBlock another = null;
            TextBlock head = block;
            if (block.seq > 0) {
                head = blocks.get(block.seq - 1);
                another = block;
            } else {
                another = blocks.get(block.seq + 1);
            }

            if (head == null || another == null) {
                return false;
            }
            // An edited head holds its text without its line break, so the break is put back as a
            // separator sized by crlfLength (two chars as CRLF, one as LF); an unedited head is
            // decoded with its break kept, so no separator is added.
            String sep = "";
            if (head.text != null) {
                if (head.crlfLength == 2)
                    sep = "\r\n";
                else if (head.crlfLength == 1) {
                    sep = "\n";
                }
            } else {
                head.text = decodeBlockRaw(head, false);
            }

            if (another.text == null) {
                // The later block is decoded without its trailing break; that break becomes the
                // merged block's break through crlfLength below.
                another.text = decodeBlockTrimmed(another);
            }

            head.text += sep + another.text;
            head.crlfLength = another.crlfLength;
            // chars and size both count the trailing break, matching how parseSegments and
            // setBlockText size blocks; e.g. 3000 chars of text plus a CRLF give chars 3002.
            head.chars = head.text.length() + head.crlfLength;
            head.size = head.text.getBytes(charset).length + head.crlfLength;
            // another is always the later of the two blocks, so removing it shifts the seq of
            // every block after it down by one.
            removeBlock(another.seq);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Locks this and then the list, the same order used by findBlockAt and recalcOffsets.
     * Out-of-range indexes are ignored; seq values after the removed block are decremented so they
     * stay equal to list positions, and the manager is marked dirty.
     */
    public synchronized void removeBlock(int blockIndex) {
        if (blocks == null)
            return;
        synchronized (blocks) {
            if (blockIndex >= 0 && blockIndex < blocks.size()) {
                // shift the sequence numbers of the following blocks
                for (int i = blockIndex + 1; i < blocks.size(); i++) {
                    blocks.get(i).seq--;
                }
                blocks.remove(blockIndex);
                dirty = true;
            }
        }
    }

    /**
     * One segment of the file: seq is its list position, offset and size its byte range, chars its
     * character count, and crlfLength the number of line-break characters at its end. size and
     * chars include that break. text is null for unedited blocks, which are read from disk on
     * demand; when set, it holds the content without the trailing break.
     */
    public static class TextBlock {
        int seq = 0;
        int chars = 0;
        long offset = 0;
        int size = 0;
        int crlfLength = 0;

        String text = null;
    }

    /**
     * Cursor for findNext: blockIndex and blockText are the block being searched and its decoded
     * text, position is where the next search in it starts, and matchStart holds the last hit.
     * startBlock and startPos place the first search; backward reverses the direction.
     */
    public static class SearchState {
        String keyword;
        int startPos;
        int flags;

        int startBlock;

        boolean done = false;
        boolean backward = false;
        int position;

        int blockIndex;
        int matchStart;
        String blockText;

        ConditionVariable ready = new ConditionVariable();
    }

    /**
     * Shared by all managers; guards writes of the .info and .segment caches and the updates of
     * savedCharset and charset.
     */
    private static Object SAVE_LOCK = new Object();
    /**
     * Byte length of the source file, -1 until loadSegments or readFileHead records it.
     */
    private long fileSizeRaw = -1;
    /**
     * Set while cleanupOrphanFiles runs, so a second call returns at once.
     */
    private static boolean cleaningUp = false;
    /**
     * When non-null, writeContent writes the saved text to this path or content URI instead of
     * renaming over filePath; close also checks whether it lies under the temp directory.
     */
    public String externalPath;

    /**
     * Returns at once. When no cached index exists, blocks fill in on a background thread and
     * isLoading reports true until parseSegments finishes. saveToFile becomes externalPath.
     */
    public static TextSegmentManager open(String srcFile, String saveToFile,
            String suggestedCharset) {
        // A usable index yields a manager with blocks and stored settings. A null result, from a
        // broken index or an uncreatable file item, is replaced by a fresh manager without the
        // stored settings.
        TextSegmentManager mgr = loadSegments(srcFile);
        if (mgr != null) {
            mgr.closed = false;
        } else
            mgr = new TextSegmentManager();

        // detect charset
        if (AndroidUtils.isEmpty(suggestedCharset)) {
            // Without a suggested charset, one read from .info is kept, and only when none is
            // known is the file head sniffed, falling back to UTF-8; a suggested charset replaces
            // either.
            if (AndroidUtils.isEmpty(mgr.charset)) {
                String detectedCharset = detectCharset(srcFile, mgr);
                if (AndroidUtils.isEmpty(detectedCharset)) {
                    mgr.charset = "UTF-8";
                } else
                    mgr.charset = detectedCharset;
            }
        } else {
            mgr.charset = suggestedCharset;
        }

        // crlfType is still -1 only when neither .info nor detectCharset set it; the first 10240
        // bytes are decoded and counted by detectLineBreakType, and an empty file or any failure
        // means CRLF (0).
        if (mgr.crlfType == -1) {
            // detect line break type
            byte[] line = readFileHead(srcFile, 10240, mgr);
            if (line != null && line.length != 0) {
                try {
                    mgr.crlfType = detectLineBreakType(
                            new String(line, mgr.charset));
                } catch (Exception e) {
                    mgr.crlfType = 0;
                }
            } else
                mgr.crlfType = 0;
        }

        mgr.filePath = srcFile;
        mgr.externalPath = saveToFile;

        // loading is set here, before the thread starts, so isLoading is already true when open
        // returns.
        if (mgr.blocks == null) {
            mgr.loading = true;
            final TextSegmentManager manager = mgr;
            new Thread() {
                @Override
                public void run() {
                    LogUtil.logError("EEE", "start segment file with charset:" + manager.charset);
                    parseSegments(manager, false);
                    manager.loading = false;
                };
            }.start();
        }

        return mgr;
    }

    /**
     * Reads the settings written by saveInfo, each key falling back to a default when absent. An
     * exception stops the reading and is only printed, so fields read before it keep their new
     * values.
     */
    private void loadInfo() {
        try {
            // Removes the segmentDir tree on every call, before the settings are read.
            FileUtils.deleteEntry(FileItem2.create(segmentDir));
        } catch (RemoteException2 e) {
            e.printStackTrace();
        }

        try {
            FileItem2 file = FileItem2.create(
                    segmentDirAlt + "/" + escapePath(filePath) + ".info");

            if (file.loadFromCache()) {
                BinaryBundle info = BinaryBundle
                        .parse(FileUtils.readFileBytes(file.getIdentifier()));
                viewMode = (Integer) info.get("viewMode", 0);
                String charsetTmp = (String) info.get("charset", null);
                if (!AndroidUtils.isEmpty(charsetTmp))
                    charset = charsetTmp;

                // The stored size is overwritten at once by loadDefaultTextSize, so the app-wide
                // preference decides textSize.
                textSize = (Integer) info.get("textSize", 16);
                loadDefaultTextSize();

                progressBlock = (Integer) info.get("progressBlock", 0);
                progressCharOffset = (Integer) info.get("progressCharOffset", 0);
                progressHeightOffset = (Integer) info.get("progressHeightOffset", 0);
                fullscreen = (Boolean) info.get("fullscreen", false);
                // -1 here leaves line-break detection to open.
                crlfType = (Integer) info.get("crlfType", -1);
                lightMode = (Boolean) info.get("lightmode", false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the block's bytes from filePath and decodes them with charset2; a block that already
     * has text returns that text unchanged, whatever removeCrlf says. Returns null when reading or
     * decoding fails.
     */
    private String decodeBlock(TextBlock b, boolean removeCrlf, String charset2) {
        if (b.text != null)
            return b.text;

        byte[] data = new byte[b.size];

        FileItem2 file = FileItem2.create(filePath);

        InputStream is = null;
        try {
            TypedMap opts = null;
            // An options map with the offset is passed only for blocks past the start of the file;
            // block 0 is opened with null options.
            if (b.offset != 0) {
                opts = new TypedMap();
            }

            if (opts != null) {
                opts.putValue("offset", b.offset);
            }

            is = file.openInputStream3(opts);

            AndroidUtils.readFully(is, data, 0, b.size);
            // The trailing break is found by byte value: LF gives 1, CR LF gives 2, and in CR-only
            // files (crlfType 2) a lone CR gives 1. For the bytes "ab\r\n", size 4, this sets
            // crlfLength 2, and a trimmed decode yields "ab".
            int crlfLength = 0;
            if (b.size >= 1 && data[b.size - 1] == '\n') {
                crlfLength = 1;
                if (b.size >= 2 && data[b.size - 2] == '\r')
                    crlfLength = 2;
            } else if (crlfType == 2 && b.size >= 1 && data[b.size - 1] == '\r')
                crlfLength = 1;

            // crlfLength is stored on the block even when the break stays in the result, since
            // blocks loaded by loadSegments start with crlfLength 0.
            b.crlfLength = crlfLength;
            if (!removeCrlf)
                crlfLength = 0;
            String ret = new String(data, 0, b.size - crlfLength, charset2);
            // In CR-only files every CR in the result becomes LF, so callers see LF breaks.
            if (crlfType == 2)
                ret = ret.replaceAll("\r", "\n");
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (Exception e2) {
                }
        }

        return null;

    }

    /**
     * Builds a manager from the cached .segment index after loadInfo has read the settings. With
     * no index, or one recorded for a different file size, the manager has no blocks, so open
     * parses again. An index without a blocks array, or whose last block doesn't end at the file
     * size, is deleted and null is returned.
     */
    private static TextSegmentManager loadSegments(String filePath) {
        final TextSegmentManager manager = new TextSegmentManager();
        manager.filePath = filePath;
        manager.loadInfo();
        FileItem2 file = FileItem2.create(filePath);
        if (file == null)
            return null;
        manager.fileSizeRaw = file.getSize();
        File f = new File(
                segmentDirAlt + "/" + escapePath(filePath) + ".segment");
        if (f.exists()) {
            BinaryBundle b = BinaryBundle
                    .parse(FileUtils.readFileBytes(f.getAbsolutePath()));

            if (b != null) {
                long size = (Long) b.get("size", 0l);
                if (size != file.getSize()) {
                    LogUtil.logError("EEE", "!! fileSize changed, discard all segments");
                    f.delete();
                    manager.totalChars = 0;
                    return manager;
                }

                BinaryBundle[] bs = (BinaryBundle[]) b.get("blocks", null);
                if (bs == null) {
                    f.delete();
                    manager.blocks = null;
                    manager.savedCharset = null;
                    manager.totalChars = 0;
                    return null;
                }

                // An empty blocks array leaves blocks null, so open parses the file as well.
                if (bs.length > 0) {
                    manager.blocks = new ArrayList<TextBlock>();
                    manager.savedCharset = (String) b.get("charset", null);
                }

                TextBlock lastBlock = null;
                manager.totalChars = 0;
                for (int i = 0; i < bs.length; i++) {
                    BinaryBundle bundle = bs[i];
                    lastBlock = new TextBlock();
                    // crlfLength and text are not in the index; blocks start with crlfLength 0
                    // until decodeBlock fills it in.
                    lastBlock.size = (Integer) bundle.get("size", 0);
                    lastBlock.chars = (Integer) bundle.get("chars", 0);
                    lastBlock.seq = (Integer) bundle.get("seq", 0);
                    lastBlock.offset = (Long) bundle.get("offset", 0l);
                    manager.blocks.add(lastBlock);
                    manager.totalChars += lastBlock.chars;
                }

                if (lastBlock != null) {
                    // The last block must end exactly at the file size, e.g. offset 40960 plus
                    // size 1200 for a 42160-byte file; otherwise the offsets can't be trusted.
                    if (size != lastBlock.offset + lastBlock.size) {
                        LogUtil.logError("EEE",
                                "!! last block size mismatch filesize, discard all segments");
                        f.delete();
                        manager.totalChars = 0;
                        manager.blocks = null;
                        manager.savedCharset = null;
                        return null;
                    }
                }

                return manager;
            }

        }

        return manager;
    }

    /**
     * Rewrites every CRLF, every lone LF and, for CR-only input, every lone CR into the break for
     * outCrlfType; other lone CRs are copied. Returns in unchanged when outCrlfType is -1 or
     * equals inCrlfType.
     */
    private String converLineBreaks(String in, int inCrlfType, int outCrlfType, int[] stats,
            long[] offsets) {

        if (outCrlfType != -1 && outCrlfType != inCrlfType) {
            String lineBreakOut = lineBreakString(outCrlfType);
            StringBuilder out = new StringBuilder();
            // For each entry with stats 1, offsets holds a char position inside this block's
            // input; tmpOffsets is a working copy counted down as input is consumed, and when it
            // reaches zero, offsets gets the matching position in the output. Entries with other
            // stats are left alone.
            long[] tmpOffsets = stats == null ? null : new long[offsets.length];
            if (tmpOffsets != null) {
                for (int j = 0; j < tmpOffsets.length; j++) {
                    tmpOffsets[j] = offsets[j];
                }
            }
            // crlf is how many input chars the previous step consumed: 0 before the first char, 2
            // after a CRLF, 1 otherwise. Example: converting "a\r\nb" to LF with offset 3 counts
            // 3, 2, 0 and maps it to 2, the index of b in "a\nb".
            int crlf = 0;
            for (int i = 0; i < in.length(); i++) {
                if (tmpOffsets != null) {
                    for (int j = 0; j < tmpOffsets.length; j++) {
                        if (stats[j] == 1 && tmpOffsets[j] >= 0) {
                            tmpOffsets[j] -= crlf;
                            // An offset at the very end of the input never reaches zero inside the
                            // loop and keeps its input value.
                            if (tmpOffsets[j] <= 0) {
                                offsets[j] = out.length();
                                tmpOffsets[j] = -1;
                            }
                        }
                    }
                }

                Character c = in.charAt(i);
                if (c == '\r') {
                    if (i + 1 < in.length() && in.charAt(i + 1) == '\n') {
                        i++;
                        out.append(lineBreakOut);
                        crlf = 2;
                        continue;
                    } else if (inCrlfType == 2) {
                        out.append(lineBreakOut);
                    } else {
                        out.append(c);
                    }
                } else if (c == '\n') {
                    out.append(lineBreakOut);
                } else {
                    out.append(c);
                }
                crlf = 1;
            }

            return out.toString();
        }
        return in;
    }

    /**
     * Reverses escapePath; %25 is restored last so that a literal "%2F" in the original name,
     * escaped as "%252F", comes back intact. Example: "%2Fsd%2Fa%3Ab%25c" gives "/sd/a:b%c".
     */
    public static String unescapePath(String origin) {
        if (origin == null)
            return null;
        String tmp = origin.replaceAll("%2F", "/");
        tmp = tmp.replaceAll("%3A", ":");
        tmp = tmp.replaceAll("%25", "%");
        return tmp;
    }

    /**
     * Re-encodes every block into a temp file, in pendingCharset if set and charset otherwise,
     * converting line breaks when a change is pending, then puts the result in place of filePath
     * or at externalPath. Returns 0 on success, 1 when a block can't be encoded in the target
     * charset, and 2 when writing or replacing fails, with errorMessage set; every failure path
     * deletes the temp file. Block size, chars, crlfLength and offset are updated as the loop
     * goes.
     */
    private int writeContent(boolean ignoreEncodeError, long[] offsets) {
        // save content to file
        int ENCODE_ERROR = 1;
        int WRITE_ERROR = 2;

        if (blocks == null)
            return 0;

        AndroidUtils.ensureDataDir();

        // offsets holds absolute char positions to be carried across a line-break change. stats
        // per entry: 0 not yet reached, 1 inside the current block and relative to it, 2 mapped
        // and absolute again.
        int[] stats = offsets == null ? null : new int[offsets.length];

        if (offsets != null) {
            for (int j = 0; j < stats.length; j++) {
                stats[j] = 0;
            }
        }

        String charsetUsed = AndroidUtils.isEmpty(pendingCharset) ? charset
                : pendingCharset;

        // When the target charset equals the current one, unedited blocks skip the encodability
        // check, since their text was decoded from that charset.
        boolean keepCharset = AndroidUtils.equalsIgnoreCaseNullable(pendingCharset,
                charset);
        // With ignoreEncodeError set there is no encoder and both canEncode checks are skipped;
        // unmappable characters are then replaced as String.getBytes does.
        CharsetEncoder encoder = ignoreEncodeError ? null
                : Charset.forName(charsetUsed).newEncoder();

        String tmpFilePath = PathUtils2
                .normalizePath(StoragePaths.tmpDir + "/" + escapePath(filePath) + ".tmp");
        File f = new File(tmpFilePath);
        try {
            // The list stays locked through the write and the replacement, so code that locks
            // blocks waits until both finish.
            synchronized (blocks) {

                FileOutputStream out = new FileOutputStream(f);
                try {
                    long offsetResult = 0;

                    // tmpLineBreak is null when no change is pending; it is used only when
                    // crlfChanged is true, which requires pendingCrlfType to be set.
                    String tmpLineBreak = lineBreakString(pendingCrlfType);
                    String lineBreak = lineBreakString(crlfType);
                    boolean crlfChanged = hasPendingCrlfChange();

                    for (int i = 0; i < blocks.size(); i++) {
                        TextBlock b = blocks.get(i);
                        // Each pending offset is made relative by subtracting the chars of the
                        // blocks it lies past, and the one that falls inside block i is marked
                        // stats 1. E.g. offset 25000 over blocks of 10000 and 20000 chars becomes
                        // 15000 in block 1.
                        if (offsets != null && crlfChanged) {
                            for (int j = 0; j < offsets.length; j++) {
                                if (stats[j] == 0 && offsets[j] != -1) {
                                    if (offsets[j] >= b.chars) {
                                        offsets[j] -= b.chars;
                                    } else {
                                        stats[j] = 1;
                                    }
                                }
                            }
                        }

                        // Edited block: its text lacks the trailing break, which is written
                        // separately after the data.
                        if (b.text != null) {
                            if (!ignoreEncodeError && !encoder.canEncode(b.text)) {
                                f.delete();
                                return ENCODE_ERROR;
                            }
                            String newText = b.text;
                            if (crlfChanged) {
                                newText = converLineBreaks(newText, crlfType,
                                        pendingCrlfType, stats, offsets);
                                b.text = newText;
                                // Mapped offsets become absolute again by adding the chars of all
                                // earlier blocks, which already hold their new counts from this
                                // loop.
                                if (offsets != null) {
                                    long minus = 0;
                                    for (int j = 0; j < offsets.length; j++) {
                                        if (stats[j] == 1) {
                                            stats[j] = 2;
                                            if (minus == 0) {
                                                for (int k = 0; k < i; k++) {
                                                    minus += blocks.get(k).chars;
                                                }
                                            }
                                            offsets[j] += minus;
                                        }
                                    }
                                }
                            }

                            byte[] data = newText.getBytes(charsetUsed);
                            StreamUtils.write(data, out);
                            // When converting, a break of any length takes the new break's length;
                            // otherwise a two-char break is written as CRLF and a one-char break
                            // as the string for crlfType.
                            if (b.crlfLength > 0 && crlfChanged) {
                                b.crlfLength = tmpLineBreak.length();
                            }
                            b.size = data.length + b.crlfLength;
                            b.chars = newText.length() + b.crlfLength;
                            if (b.crlfLength > 0) {
                                if (crlfChanged) {
                                    StreamUtils.write(tmpLineBreak, out);
                                } else {
                                    if (b.crlfLength == 2) {
                                        StreamUtils.write("\r\n", out);
                                    } else {
                                        StreamUtils.write(lineBreak, out);
                                    }
                                }
                            }
                        } else {
                            // Unedited block: decoded with its break kept, so size, chars and the
                            // written bytes all include it, and crlfLength is derived from the
                            // converted text's ending only when breaks change.
                            String text = decodeBlockRaw(b, false);
                            if (!ignoreEncodeError && !keepCharset) {
                                if (!encoder.canEncode(text)) {
                                    f.delete();
                                    return ENCODE_ERROR;
                                }
                            }

                            if (crlfChanged) {
                                text = converLineBreaks(text, crlfType,
                                        pendingCrlfType, stats, offsets);
                                if (offsets != null) {
                                    long minus = 0;
                                    for (int j = 0; j < offsets.length; j++) {
                                        if (stats[j] == 1) {
                                            stats[j] = 2;
                                            if (minus == 0) {
                                                for (int k = 0; k < i; k++) {
                                                    minus += blocks.get(k).chars;
                                                }
                                            }
                                            offsets[j] += minus;
                                        }
                                    }
                                }
                            }

                            byte[] data = text.getBytes(charsetUsed);
                            b.size = data.length;
                            b.chars = text.length();
                            if (crlfChanged)
                                b.crlfLength = text.endsWith(tmpLineBreak) ? tmpLineBreak.length() : 0;

                            StreamUtils.write(data, out);
                        }

                        // Offsets are reassigned from the running byte total so the index matches
                        // the new file; e.g. blocks of 10240 and 9000 bytes start at 0 and 10240.
                        b.offset = offsetResult;
                        offsetResult += b.size;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    f.delete();
                    errorMessage = e.toString();
                    return WRITE_ERROR;
                } finally {
                    out.close();
                }

                // In-place save: the original is renamed to filePath.bak and the temp file renamed
                // onto filePath. When that final rename fails, or externalPath is set, the temp
                // file is copied through a stream instead.
                String bakFile = filePath + ".bak";
                File old = new File(bakFile);
                old.delete();
                File target = new File(PathUtils2.normalizePath(filePath));
                boolean success = false;
                if (externalPath == null) {
                    target.renameTo(old);
                    success = f.renameTo(target);
                }

                if (!success) {
                    InputStream fis = new FileInputStream(tmpFilePath);

                    OutputStream os = null;
                    try {
                        TypedMap params = new TypedMap();
                        // The temp file's length is passed to the output stream as fileLength.
                        params.putValue("fileLength", f.length());
                        if (externalPath != null) {
                            if (externalPath.startsWith("content://")) {
                                os = FooApp.context
                                        .getContentResolver()
                                        .openOutputStream(Uri.parse(externalPath));
                            } else {
                                os = FileItem2.create(externalPath)
                                        .openOutputStream2(params);
                            }
                        } else
                            os = FileItem2.create(filePath).openOutputStream2(params);

                        // Copies in 128 KB chunks until read returns 0 or -1.
                        byte[] buf = new byte[1024 * 128];
                        int n = 0;
                        while ((n = fis.read(buf)) > 0) {
                            os.write(buf, 0, n);
                        }

                        success = true;
                        fis.close();
                        fis = null;

                        // After copying to externalPath, the local filePath is replaced by the
                        // temp file too, so later block reads at the new offsets match the bytes
                        // written.
                        if (externalPath != null) {
                            target.delete();
                            LogUtil.logError("####", "####rename " + f.renameTo(target));
                        }
                    } catch (Exception e) {
                        success = false;
                        f.delete();
                        errorMessage = e.getMessage();
                        return WRITE_ERROR;
                    } finally {
                        try {
                            if (os != null)
                                os.close();

                            if (fis != null)
                                fis.close();

                            // On success the temp file is deleted; on failure filePath.bak is
                            // renamed back to filePath.
                            if (success)
                                f.delete();
                            else {
                                // restore the original file from the backup
                                FileItem2.create(bakFile).rename(filePath);
                            }
                        } catch (Exception e2) {
                        }
                    }
                }

                return 0;
            }
        } catch (Exception e) {
            f.delete();
            errorMessage = e.toString();
            return WRITE_ERROR;
        }
    }

    /**
     * Writes the view settings, charset and crlfType to the .info file read by loadInfo, creating
     * the cache directory first; write failures are ignored.
     */
    private void saveInfo() {
        File dir = new File(segmentDirAlt);
        if (!dir.exists())
            dir.mkdirs();
        File info = new File(
                segmentDirAlt + "/" + escapePath(filePath) + ".info");

        BinaryBundle b = new BinaryBundle();
        b.putInt("viewMode", viewMode);
        b.putString("charset", charset);
        b.putInt("textSize", textSize);
        b.putInt("progressBlock", progressBlock);
        b.putInt("progressCharOffset", progressCharOffset);
        b.putInt("progressHeightOffset", progressHeightOffset);
        b.putBoolean("fullscreen", fullscreen);
        b.putInt("crlfType", crlfType);
        b.putBoolean("lightmode", lightMode);

        try {
            synchronized (SAVE_LOCK) {
                FileUtils.writeBytes(info, b.toBytes());
            }
        } catch (Exception e) {
        }

    }

    /**
     * Creates the list on the first call, before locking it.
     */
    private void addBlock(TextBlock b) {
        if (blocks == null)
            blocks = new ArrayList<TextBlock>();
        synchronized (blocks) {
            blocks.add(b);
        }
    }

    /**
     * Save segments information to file
     * 
     * @return true on success
     */
    private boolean saveSegmentFile() {
        // Writes the index to name.segment: the file size, savedCharset, and each block's size,
        // chars, seq and offset; totalChars is recomputed along the way.
        try {
            File dir = new File(segmentDirAlt);
            dir.mkdirs();
            File f = new File(
                    segmentDirAlt + "/" + escapePath(filePath) + ".segment");
            BinaryBundle segment = new BinaryBundle();
            // The recorded size is the current file length on disk, which loadSegments compares
            // against the file size on the next open.
            long fsize = new File(filePath).length();
            segment.putLong("size", fsize);
            // savedCharset, not charset, is stored: it names the charset the block sizes were
            // computed with.
            segment.putString("charset", savedCharset);
            int n = getBlockCount();
            BinaryBundle[] bs = new BinaryBundle[n];
            long totalChars = 0;
            synchronized (blocks) {
                for (int i = 0; i < n; i++) {
                    TextBlock b = blocks.get(i);
                    BinaryBundle bs1 = new BinaryBundle();
                    bs1.putInt("size", b.size);
                    bs1.putInt("chars", b.chars);
                    bs1.putInt("seq", b.seq);
                    bs1.putLong("offset", b.offset);
                    totalChars += b.chars;
                    bs[i] = bs1;
                    // Cached texts are dropped, so every block is next read from disk; edits must
                    // already be written before this runs.
                    b.text = null;
                }

                if (n > 0) {
                    // last block size
                    TextBlock lastBlock = blocks.get(n - 1);
                    // A mismatch is only logged; the index is still written, and loadSegments
                    // rejects it on the next open.
                    if (fsize != lastBlock.offset + lastBlock.size) {
                        LogUtil.logError("EEE", "!!! file size mismatch last blockSize, length:" + fsize + ", last block offset:" + lastBlock.offset + ", size:" + lastBlock.size);
                    }
                }
            }

            this.totalChars = totalChars;

            segment.putObjectArray("blocks", bs);

            synchronized (SAVE_LOCK) {
                FileUtils.writeBytes(f, segment.encode(true));
            }
            return true;

        } catch (Exception e) {
            // Any exception, including a null block list at the synchronized statement, gives
            // false.
            return false;
        }
    }

    /**
     * Reads text_size_dp from the app settings, 16 when unset.
     */
    private void loadDefaultTextSize() {
        textSize = AppSettings2.getInstance().getIntPref("text_size_dp", 16);
    }

    /**
     * Charset the next save encodes into; it becomes charset only after writeContent succeeds.
     */
    private String pendingCharset;
    /**
     * Charset the stored block sizes were computed with; setCharset re-segments only when this is
     * empty or iso-8859-1.
     */
    private String savedCharset;

    /**
     * Reassigns byte offsets in list order and normalizes edited blocks: one shorter than 2048
     * chars is merged with a neighbor, one of 20480 chars or more is split. After any merge or
     * split the walk restarts from block 0 with offset 0, since the positions and offsets of the
     * following blocks have changed.
     */
    private synchronized void recalcOffsets() {
        if (blocks == null)
            return;

        synchronized (blocks) {
            long offset = 0;
            for (int i = 0; i < blocks.size(); i++) {
                TextBlock b = blocks.get(i);
                b.offset = offset;

                if (b.text != null) {
                    if (b.text.length() < 2048) {
                        if (mergeWithNeighbor(b)) {
                            offset = 0;
                            // Setting i to -1 makes the loop's increment restart at 0.
                            i = -1;
                            continue;
                        }
                    } else if (b.text.length() >= 20480) {
                        if (splitBlock(b) > 0) {
                            offset = 0;
                            i = -1;
                            continue;
                        }
                    }
                }

                offset += b.size;
            }
        }
    }

    /**
     * Deletes cached indexes and settings whose source no longer loads: for each name.segment,
     * both it and name.info are removed when FileItem2 can't load the unescaped path, and
     * name.pdf.info files get the same check. cleaningUp is reset in finally, also after the early
     * return for a missing directory.
     */
    public static void cleanupOrphanFiles() {
        try {
            if (cleaningUp)
                return;
            cleaningUp = true;
            AndroidUtils.notifyTaskStart();

            File dir = new File(segmentDirAlt);
            File[] fs = dir.listFiles();
            if (fs == null)
                return;
            for (int i = 0; i < fs.length; i++) {
                String fn = fs[i].getAbsolutePath();
                String name = fs[i].getName();
                if (name.endsWith(".segment")) {
                    try {
                        // 8 is the length of ".segment"; the rest is the escaped source path.
                        String shortname = name.substring(0, name.length() - 8);
                        FileItem2 file = FileItem2.create(unescapePath(shortname));
                        if (!file.loadFromCache()) {
                            new File(fn).delete();
                            new File(segmentDirAlt + "/" + shortname + ".info").delete();
                        }
                    } catch (Exception e) {

                    }
                } else if (name.endsWith(".pdf.info") || name.endsWith(".PDF.info")) {
                    try {
                        // Removing the 5 chars of ".info" leaves the escaped path of the PDF.
                        String shortname = name.substring(0, name.length() - 5);
                        FileItem2 file = FileItem2.create(unescapePath(shortname));
                        if (!file.loadFromCache()) {
                            new File(fn).delete();
                        }
                    } catch (Exception e) {

                    }
                }
            }
        } catch (Exception e) {

        } finally {
            AndroidUtils.notifyTaskEnd();
            cleaningUp = false;
        }
    }

    /**
     * Parses again in retry mode on a new thread: parseSegments backs up the current blocks and
     * restores them if the charset changes mid-parse or the result doesn't match the file size.
     */
    private Runnable reloadTask = new Runnable() {

        @Override
        public void run() {
            new Thread() {
                public void run() {
                    LogUtil.logError("EEE", "try segment with charset:" + charset);
                    parseSegments(TextSegmentManager.this, true);
                };
            }.start();
        }
    };

    /**
     * Turns a path into a single file name for the cache directory. "%" is escaped first, so the
     * "%" in the later %2F and %3A codes isn't escaped again; unescapePath reverses this.
     */
    public static String escapePath(String origin) {
        if (origin == null)
            return null;
        String tmp = origin.replaceAll("%", "%25");
        tmp = tmp.replaceAll("/", "%2F");
        tmp = tmp.replaceAll(":", "%3A");
        return tmp;
    }

    private boolean fullscreen = false;
    /**
     * Reads the whole file as chars in manager.charset and cuts it into blocks at line breaks,
     * computing each block's byte size by re-encoding its chars. When the byte total matches the
     * file size, savedCharset and totalChars are set and the index is saved. In retry mode the
     * existing blocks are backed up and restored when parsing aborts or fails the size check;
     * otherwise a mismatch restarts parsing once in iso-8859-1.
     */
    private static void parseSegments(final TextSegmentManager manager,
            boolean tryDetectCharset) {
        final FileItem2 file = FileItem2.create(manager.filePath);
        if (file == null)
            return;

        int BUF_SIZE = 10240;
        long fileSize = file.getSize();

        InputStream zis = null;
        try {
            AndroidUtils.notifyTaskStart();
            manager.loading = true;
            zis = file.openInputStream3(null);
            InputStreamReader reader = new InputStreamReader(zis, manager.charset);

            TextBlock oldBlock = null;
            String charset2 = manager.charset;

            ArrayList<TextBlock> backup = null;
            // The list is emptied in place, so readers see it refill as blocks are added.
            if (tryDetectCharset) {
                backup = new ArrayList<TextBlock>();
                if (manager.blocks != null) {
                    synchronized (manager.blocks) {
                        backup.addAll(manager.blocks);
                        manager.blocks.clear();
                    }
                }
            }

            char[] buf = new char[BUF_SIZE];
            int count = reader.read(buf);
            long absOffset = 0;
            int blockIndex = 0;
            int len = 0;
            int lastCharsNumber = 0;
            int lastBlockByteSize = 0;
            // len counts chars in buf; reads continue at buf[len] until the 10240-char buffer is
            // full, and only a full buffer is cut into a block.
            while (count != -1) {
                len += count;

                if (len == BUF_SIZE) {
                    // check last crlf
                    int crlf = 0;
                    int offsetOfCrlf = 0;
                    // Looks back at most 1024 chars from the buffer's end for LF (CR in CR-only
                    // files); offsetOfCrlf is its distance from the last char, and a CR right
                    // before the LF makes the break two chars. With no break found, offsetOfCrlf
                    // stays 0 and the whole buffer becomes the block with crlfLength 0.
                    for (int i = 0; i < 1024; i++) {
                        if (buf[BUF_SIZE - 1 - i] == '\n') {
                            crlf = 2;
                            offsetOfCrlf = i;
                            if (buf[BUF_SIZE - 2 - i] != '\r')
                                crlf = 1;
                            break;
                        } else if (manager.crlfType == 2) {
                            if (buf[BUF_SIZE - 1 - i] == '\r') {
                                offsetOfCrlf = i;
                                crlf = 1;
                                break;
                            }
                        }
                    }

                    TextBlock b = new TextBlock();
                    b.crlfLength = crlf;
                    // count is the number of chars up to and including the break; e.g. an LF 5
                    // chars from the end gives offsetOfCrlf 5, count 10235 and 5 chars left over.
                    if (offsetOfCrlf < 1024)
                        count = BUF_SIZE - offsetOfCrlf;
                    else
                        count = BUF_SIZE;

                    b.offset = oldBlock == null ? 0
                            : (oldBlock.offset + oldBlock.size);
                    // The block's bytes are those of its count chars plus the bytes of the chars
                    // carried over from the previous buffer, which lie at its start.
                    b.size = new String(buf, 0, count).getBytes(manager.charset).length
                            + lastBlockByteSize;

                    b.chars = count + lastCharsNumber;
                    // the chars after the line break are counted in the next block
                    int restChars = BUF_SIZE - count;
                    String lastBlockString = null;
                    // Leftover chars are not moved to the front of buf; only their char and byte
                    // counts carry into the next block, whose byte range starts right after this
                    // break. With up to 1023 carried chars plus a full buffer, a block can reach
                    // 11263 chars.
                    if (restChars == 0)
                        lastBlockByteSize = 0;
                    else {
                        lastBlockString = new String(buf, BUF_SIZE - restChars, restChars);
                        lastBlockByteSize = lastBlockString.getBytes(manager.charset).length;
                    }

                    lastCharsNumber = restChars;
                    b.seq = blockIndex++;
                    manager.addBlock(b);

                    absOffset += b.chars;
                    oldBlock = b;
                    len = 0;
                }

                count = reader.read(buf, len, BUF_SIZE - len);
                // In retry mode, a change of manager.charset since parsing began aborts this pass
                // and puts the backed-up blocks back.
                if (backup != null && !charset2.equalsIgnoreCase(manager.charset)) {
                    if (manager.blocks != null) {
                        synchronized (manager.blocks) {
                            manager.blocks.clear();
                            manager.blocks.addAll(backup);
                        }
                    }
                    return;
                }
            }

            // The rest of the file, plus any carried-over chars, always becomes a final block,
            // even an empty one, so oldBlock is set for the size check below.
            if (len >= 0) {
                // create a new block
                TextBlock b = new TextBlock();
                b.offset = oldBlock == null ? 0 : (oldBlock.offset + oldBlock.size);
                byte[] bytes = new String(buf, 0, len).getBytes(manager.charset);
                b.size = bytes.length + lastBlockByteSize;
                b.chars = len + lastCharsNumber;
                b.seq = blockIndex++;

                // The final block's break is judged from the last encoded bytes of the chars still
                // in buf.
                if (bytes.length > 0 && bytes[bytes.length - 1] == '\n') {
                    if (bytes.length >= 2 && bytes[bytes.length - 2] == '\r')
                        b.crlfLength = 2;
                    else
                        b.crlfLength = 1;
                } else {
                    b.crlfLength = 0;
                }

                manager.addBlock(b);

                absOffset += b.chars;
                oldBlock = b;
            }

            // Byte sums differ from the file size when re-encoding the chars doesn't reproduce the
            // file's bytes, e.g. for input malformed in the charset; iso-8859-1 maps each byte to
            // one char and back, so that pass matches.
            if (fileSize != oldBlock.offset + oldBlock.size) {
                if (tryDetectCharset) {
                    if (manager.blocks != null) {
                        synchronized (manager.blocks) {
                            manager.blocks.clear();
                            manager.blocks.addAll(backup);
                        }
                    }
                    return;
                }

                // Only one fallback: once the charset is iso-8859-1, a mismatch just returns with
                // the blocks as parsed and no index saved.
                if (!manager.charset.equalsIgnoreCase("iso-8859-1")) {
                    LogUtil.logError("EEE", "block size mismatch the filesize, use ascii charset to block");
                    manager.charset = "iso-8859-1";
                    manager.blocks.clear();
                    parseSegments(manager, false);
                }
                return;
            }
            // Recorded under SAVE_LOCK, which setCharset also holds while reading savedCharset.
            synchronized (SAVE_LOCK) {
                manager.savedCharset = charset2;
            }

            // totalChars becomes the sum of all block chars.
            manager.totalChars = absOffset;
            manager.saveSegmentFile();
        } catch (Exception e) {
        } finally {
            AndroidUtils.notifyTaskEnd();
            manager.loading = false;

            if (zis != null)
                try {
                    zis.close();
                } catch (Exception e) {
                }

            LogUtil.logError("EEE", "end segment file");
        }
    }

    /**
     * Counts CRLF pairs, lone CRs and lone LFs and returns a type for lineBreakString: 0 (CRLF)
     * when the CRLF count is at least each other count, 1 (LF) when LF beats CRLF and is at least
     * CR, 2 (CR) otherwise; empty text gives 0. E.g. "a\r\nb\nc\n" has one CRLF and two LFs and
     * gives 1.
     */
    private static int detectLineBreakType(String text) {
        if (AndroidUtils.isEmpty(text))
            return 0;

        int crlf = 0;
        int cr = 0;
        int lf = 0;

        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\r') {
                if (i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                    crlf++;
                    i++;
                } else {
                    cr++;
                }
            } else if (text.charAt(i) == '\n') {
                lf++;
            }
        }

        if (crlf >= lf) {
            if (crlf >= cr)
                return 0;

            return 2;
        } else if (lf >= cr)
            return 1;

        return 2;
    }

    /**
     * Cuts an edited block whose text has 20480 chars or more into pieces of about 10240 chars
     * ending at line breaks. The first piece reuses source, the others are inserted after it with
     * seq renumbered to list positions, and the final piece keeps source's original crlfLength.
     * Returns the number of blocks added.
     */
    private int splitBlock(TextBlock source) {
        int MAX_SIZE = 20480;
        int BUF_SIZE = 10240;
        TextBlock oldBlock = source;

        int crlfTypeBlock = source.crlfLength;
        // find lineend to avoid any character broken

        int i = 0;
        int len = source.text.length();
        int indexChg = 0;
        int totalByte = 0;
        long offset = source.offset;
        int seq = source.seq;
        String text = source.text;
        while (len >= MAX_SIZE) {
            int crlf = 0;
            int index = 0;
            // Looks back up to 1024 chars from i+10240 for LF (CR in CR-only files); a CR before
            // the LF makes crlf 2.
            for (index = 0; index < 1024; index++) {
                if (text.charAt(i + BUF_SIZE - index) == '\n') {
                    crlf = 2;
                    if (text.charAt(i + BUF_SIZE - 1 - index) != '\r')
                        crlf = 1;
                    break;
                } else if (crlfType == 2) {
                    if (text.charAt(i + BUF_SIZE - index) == '\r') {
                        crlf = 1;
                        break;
                    }
                }
            }

            if (indexChg != 0) {
                oldBlock = new TextBlock();
                blocks.add(seq + indexChg, oldBlock);
                for (int j = seq + indexChg; j < blocks.size(); j++) {
                    blocks.get(j).seq = j;
                }
            }

            // The piece runs through the break char; e.g. an LF at i+10239 gives index 1, 10240
            // chars and text of 10239 chars without it. With no break in range the piece is 10240
            // chars with crlf 0.
            if (index < 1024)
                oldBlock.chars = BUF_SIZE + 1 - index;
            else
                oldBlock.chars = BUF_SIZE;
            oldBlock.text = text.substring(i, i + oldBlock.chars - crlf);
            try {
                // With an unsupported charset getBytes throws and size keeps its previous value, 0
                // for a new block.
                oldBlock.size = oldBlock.text.getBytes(charset).length + crlf;
            } catch (Exception e) {
            }
            oldBlock.crlfLength = crlf;
            oldBlock.seq = seq + indexChg;
            // Offsets follow from source's start plus the bytes of the earlier pieces.
            oldBlock.offset = offset + totalByte;
            totalByte += oldBlock.size;

            indexChg++;
            i = i + oldBlock.chars;
            len -= oldBlock.chars;

        }

        // Texts under 20480 chars are left untouched.
        if (indexChg == 0)
            return 0;

        oldBlock = new TextBlock();
        blocks.add(seq + indexChg, oldBlock);
        for (int j = seq + indexChg; j < blocks.size(); j++) {
            blocks.get(j).seq = j;
        }

        // E.g. 25000 chars with an LF at 10239 leave a 14760-char tail here, and 1 is returned.
        oldBlock.text = text.substring(i);
        oldBlock.chars = oldBlock.text.length() + crlfTypeBlock;
        oldBlock.crlfLength = crlfTypeBlock;
        try {
            oldBlock.size = oldBlock.text.getBytes(charset).length + crlfTypeBlock;
        } catch (Exception e) {
        }
        oldBlock.seq = seq + indexChg;
        oldBlock.offset = offset + totalByte;

        return indexChg;
    }

    /**
     * Maps crlfType values to break strings: 0 CRLF, 1 LF, 2 CR; -1 or any other value gives null.
     */
    private String lineBreakString(int type) {
        if (type == 1)
            return "\n";
        if (type == 2)
            return "\r";
        if (type == 0)
            return "\r\n";
        return null;
    }

    /**
     * Reading position saved in .info: the block index and the char offset within it, with
     * progressHeightOffset stored alongside.
     */
    private int progressBlock;
    private int progressCharOffset;
    private int progressHeightOffset;
    /**
     * Sum of all block chars, set by parsing and by saveSegmentFile; progress fractions are taken
     * against it.
     */
    private long totalChars = 0;

    private boolean closed = false;

    private String charset;
    private int textSize = 16;
    private boolean lightMode = false;

    /**
     * Passes the first 10240 bytes to NativeUtils.detectCharset and, while crlfType is still
     * unknown, also sets it by decoding those bytes with the detected name; a decoding failure,
     * including one from a null name, sets CRLF (0).
     */
    private static String detectCharset(String filePath,
            TextSegmentManager manager) {
        byte[] line = readFileHead(filePath, 10240, manager);

        String ret = NativeUtils.detectCharset(line);
        if (manager.crlfType == -1) {
            if (line != null && line.length != 0) {
                try {
                    manager.crlfType = detectLineBreakType(new String(line, ret));
                } catch (Exception e) {
                    manager.crlfType = 0;
                }
            } else
                manager.crlfType = 0;
        }

        return ret;
    }

    /**
     * Returns the first 10240 bytes, or the whole file when it is shorter, and records the file
     * size on mgr. Returns null when the file item can't be created, the stream doesn't open, or
     * reading throws.
     */
    private static byte[] readFileHead(String filePath, int len,
            TextSegmentManager mgr) {
        FileItem2 file = FileItem2.create(filePath);
        if (file == null)
            return null;

        InputStream zis = null;
        try {
            zis = file.openInputStream3(null);
            if (zis == null)
                return null;
            mgr.fileSizeRaw = file.getSize();
            // E.g. a 3000-byte file gives a 3000-byte buffer, and an empty file an empty array.
            byte[] buf = new byte[10240 >= mgr.fileSizeRaw ? (int) mgr.fileSizeRaw : 10240];
            AndroidUtils.readFully(zis, buf, 0, buf.length);
            return buf;
        } catch (Exception e1) {
        } finally {
            if (zis != null)
                try {
                    zis.close();
                } catch (Exception e2) {
                }
        }
        return null;

    }

    /**
     * Fraction of the text before the reading position; this is float division, so totalChars 0
     * gives NaN or Infinity instead of throwing.
     */
    public float getProgress() {
        return 1f * getProgressChars() / totalChars;
    }

    public int getProgressBlock() {
        return progressBlock;
    }

    public int getProgressCharOffset() {
        return progressCharOffset;
    }

    public int getProgressHeightOffset() {
        return progressHeightOffset;
    }

    /**
     * Chars of all blocks with seq below progressBlock plus the offset inside it; e.g. blocks of
     * 10000 and 8000 chars, progressBlock 2 and offset 50 give 18050.
     */
    public long getProgressChars() {
        long ret = 0;
        synchronized (blocks) {
            for (TextBlock b : blocks) {
                if (b.seq < progressBlock)
                    ret += b.chars;
            }
        }

        ret += progressCharOffset;
        return ret;
    }

    public int getTextSize() {
        return textSize;
    }

    public int getTextSizeSetting() {
        return textSize;
    }

    public int getViewMode() {
        return viewMode;
    }

    private int viewMode = 0;

    /**
     * Logs one line per block, numbered from 1, with its offset, size and chars.
     */
    public void logBlocks() {
        if (blocks == null || blocks.size() == 0) {
            LogUtil.logError("EEE", "no txt block found");
            return;
        }
        int i = 0;
        for (TextBlock block : blocks) {
            i++;
            LogUtil.logError("EEE", i + " block, offset: " + block.offset + ", size:" + block.size + ", chars:" + block.chars);

        }
    }

    /**
     * Set by text edits and block removal, cleared by a successful save or by reloadSegments.
     */
    boolean dirty = false;

    /**
     * A pending line-break change alone makes the manager dirty; a pending charset alone does not.
     */
    public boolean isDirty() {
        if (dirty)
            return true;
        if (hasPendingCrlfChange())
            return true;
        return false;
    }
    
    /**
     * -1 means no change was requested, and requesting the current type is not a change.
     */
    public boolean hasPendingCrlfChange() {
        return (pendingCrlfType == -1 ? false : pendingCrlfType != crlfType);
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    /**
     * Message of the last failed write in writeContent; save clears it before writing.
     */
    public String errorMessage = null;
    /**
     * True only while save runs.
     */
    private boolean saving = false;

    public boolean isSaving() {
        return saving;
    }

    /**
     * True while parseSegments runs, and already set by open or setCharset before the parse thread
     * starts.
     */
    boolean loading = false;

    public boolean isLoading() {
        return loading;
    }

    /**
     * Block text without its trailing break, decoded in the current charset.
     */
    public String decodeBlockTrimmed(TextBlock block) {
        return decodeBlock(block, true, charset);
    }

    /**
     * tmp is passed as removeCrlf; with false the trailing break stays in the result.
     */
    public String decodeBlockRaw(TextBlock block, boolean tmp) {
        return decodeBlock(block, tmp, charset);
    }

    /**
     * Drops unsaved edits by replacing the blocks with those from the cached index on disk. Does
     * nothing when not dirty; dirty is cleared even when the index can't be loaded, and pending
     * charset and line-break changes are cleared only when it loads.
     */
    public synchronized void reloadSegments() {
        if (!dirty)
            return;
        
        dirty = false;
        TextSegmentManager tmp = loadSegments(filePath);
        if (tmp == null || tmp.blocks == null)
            return;

        synchronized (blocks) {
            blocks.clear();
            for (int i = 0; i < tmp.blocks.size(); i++) {
                blocks.add(tmp.blocks.get(i));
            }
            // A loaded index always has at least one block, so progressBlock ends within 0 to
            // size-1.
            if (progressBlock < 0) {
                progressBlock = 0;
            }
            if (progressBlock >= blocks.size()) {
                progressBlock = blocks.size() - 1;
            }
        }

        pendingCrlfType = -1;
        pendingCharset = null;
    }

    /**
     * forceSave skips the encodability checks. Returns 0 when nothing is dirty or the write
     * succeeded; otherwise returns writeContent's 1 or 2 and leaves the pending settings and dirty
     * flag as they are.
     */
    public int save(boolean forceSave, long[] offsets) {
        try {
            AndroidUtils.notifyTaskStart();
            saving = true;
            if (!isDirty())
                return 0;

            errorMessage = null;
            int ret = writeContent(forceSave, offsets);
            if (ret == 0) {
                boolean charsetChanged = AndroidUtils.isEmpty(pendingCharset) ? false
                        : !pendingCharset
                                .equalsIgnoreCase(charset);

                boolean crlfChanged = hasPendingCrlfChange();

                // Pending charset and line-break type are applied only after the file is written,
                // and before recalcOffsets, so merges and splits size text in the new charset and
                // scan for the new break type.
                if (charsetChanged) {
                    charset = pendingCharset;
                    pendingCharset = null;
                    savedCharset = charset;
                }

                if (crlfChanged) {
                    crlfType = pendingCrlfType;
                    pendingCrlfType = -1;
                }

                LogUtil.logError("EEE", "before save");
                logBlocks();
                // recalcOffsets runs while the edited texts are still cached; saveSegmentFile then
                // stores the final offsets and drops those texts.
                recalcOffsets();
                saveSegmentFile();
                LogUtil.logError("EEE", "after save");
                logBlocks();
                saveInfo();
                dirty = false;
            }
            return ret;
        } finally {
            saving = false;
            AndroidUtils.notifyTaskEnd();
        }
    }

    /**
     * newText is taken as the text without the trailing break, which writeContent writes after it;
     * size and chars add crlfLength. With an unsupported charset getBytes throws, the text is
     * still set, and size and chars keep their old values.
     */
    public void setBlockText(TextBlock b, String newText) {
        b.text = newText;
        try {
            b.size = b.text.getBytes(charset).length + b.crlfLength;
            b.chars = b.text.length() + b.crlfLength;
        } catch (Exception e) {
        }
        dirty = true;
    }

    /**
     * Advances ss to the next match of keyword, moving from block to block in the chosen
     * direction. Returns true with matchStart and position set, or false when the blocks run out
     * or an exception is thrown, e.g. by a block that fails to decode.
     */
    public boolean findNext(SearchState ss) {
        try {
            while (!ss.done) {
                if (ss.blockText == null) {
                    if (getBlock(ss.blockIndex) == null) {
                        // A forward search from index -1 begins at block 0, and a backward one
                        // past the end begins at the last block; any other missing block ends the
                        // search.
                        if (ss.blockIndex == -1 && !ss.backward) {
                            ss.blockIndex = 0;
                            continue;
                        }
                        if (blocks != null && ss.blockIndex >= blocks.size() && ss.backward) {
                            ss.blockIndex = blocks.size() - 1;
                            continue;
                        }
                        break;
                    }

                    ss.blockText = decodeBlockTrimmed(getBlock(ss.blockIndex));
                    // The start block begins at startPos; other blocks begin at their end when
                    // searching backward and at 0 when searching forward.
                    if (ss.blockIndex == ss.startBlock) {
                        ss.position = ss.startPos;
                    } else if (ss.backward) {
                        ss.position = ss.blockText.length();
                    } else {
                        ss.position = 0;
                    }
                }

                // Backward matches must end at or before position. E.g. "ab" in "xxabyyab":
                // forward from 0 finds 2 and moves position to 4, then finds 6; backward from 8
                // finds 6, then 2.
                int index = ss.backward ? ss.blockText.substring(0, ss.position)
                        .lastIndexOf(ss.keyword)
                        : ss.blockText.indexOf(ss.keyword, ss.position);
                if (index >= 0) {
                    ss.matchStart = index;
                    ss.position = ss.backward ? index : index + ss.keyword.length();
                    return true;
                }

                ss.blockText = null;
                if (ss.backward)
                    ss.blockIndex--;
                else
                    ss.blockIndex++;
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Sets the charset used for decoding. When the stored index is missing or was built with the
     * iso-8859-1 fallback, the file is segmented again in the new charset by reloadTask; if a
     * parse is running, the retry is posted 500 ms later on the main handler, replacing any retry
     * already queued.
     */
    public void setCharset(String newCharset) {
        synchronized (SAVE_LOCK) {
            charset = newCharset;
            if ("iso-8859-1".equalsIgnoreCase(savedCharset) || AndroidUtils.isEmpty(savedCharset)) {
                // try to re-segment with new charset
                FooApp.mainHandler.removeCallbacks(reloadTask);
                if (loading) {
                    FooApp.mainHandler.postDelayed(reloadTask, 500);
                } else {
                    // loading is set before the task starts its thread, so another call during
                    // this parse posts a delayed retry instead of starting a second parse at once.
                    loading = true;
                    reloadTask.run();
                }
            }
        }

    }

    /**
     * -1 cancels a pending change; save applies the type after the write succeeds.
     */
    public void setPendingCrlfType(int frontCrlfType) {
        pendingCrlfType = frontCrlfType;
    }

    public void setFullscreen(boolean b) {
        fullscreen = b;
    }

    public void setLightMode(boolean b) {
        lightMode = b;
    }

    public void setProgress(int progressBlock2, int progressCharOffset2,
            int progressHeightOffset2) {
        progressBlock = progressBlock2;
        progressCharOffset = progressCharOffset2;
        progressHeightOffset = progressHeightOffset2;
    }

    /**
     * Applied by the next successful save; until then charset still decodes the blocks.
     */
    public void setPendingCharset(String charset2) {
        pendingCharset = charset2;
    }

    /**
     * Marks the manager closed and saves its settings; when externalPath lies under the temp
     * directory, the local working copy at filePath is deleted.
     */
    public void close() {
        closed = true;
        saveInfo();
        if (externalPath != null && externalPath.startsWith(StoragePaths.tmpDir))
            FileUtils.deletePathRecursive(filePath);
    }

    public void setTextSize(int newSize) {
        textSize = newSize;
    }

    public void setViewMode(int mode) {
        viewMode = mode;
    }

    /**
     * Returns null for a null list or an index outside 0 to size-1.
     */
    public TextBlock getBlock(int blockIndex) {
        if (blocks == null || blockIndex < 0)
            return null;

        synchronized (blocks) {
            if (blockIndex >= blocks.size())
                return null;

            return blocks.get(blockIndex);
        }
    }

    /**
     * prog is a fraction of totalChars; e.g. 0.5 of 50000 chars looks up char 25000.
     */
    public TextBlock getBlockForProgress(float prog, int[] offset) {
        return findBlockAt((long) (totalChars * prog), offset);
    }

    /**
     * The search begins in startBlock at char offset; matchStart -1 means no match yet.
     */
    public SearchState newSearch(String text, int startBlock, int offset,
            int searchFlag) {
        SearchState ss = new SearchState();
        ss.keyword = text;
        ss.startPos = offset;
        ss.position = offset;
        ss.flags = searchFlag;
        ss.startBlock = startBlock;
        ss.blockIndex = startBlock;
        ss.matchStart = -1;
        ss.blockText = null;
        return ss;
    }

    /**
     * Returns the first block whose cumulative char end reaches charOffset and puts the position
     * inside it in offset[0]. A position exactly at a block's end stays in that block: with blocks
     * of 100 and 200 chars, 100 gives block 0 at 100 and 150 gives block 1 at 50. Past the total
     * it returns null.
     */
    public TextBlock findBlockAt(long charOffset, int[] offset) {
        if (blocks == null)
            return null;

        synchronized (this) {
            synchronized (blocks) {
                long chars = 0;
                for (TextBlock b : blocks) {
                    if (chars + b.chars >= charOffset) {
                        if (offset != null) {
                            offset[0] = (int) (charOffset - chars);
                        }
                        return b;
                    }
                    chars += b.chars;
                }
            }
        }

        return null;
    }

    /**
     * blockIndex must be at most the block count, or blocks.get throws.
     */
    public synchronized long getCharsBefore(int blockIndex) {
        if (blocks == null)
            return 0;

        long chars = 0;
        synchronized (blocks) {
            for (int i = 0; i < blockIndex; i++) {
                chars += blocks.get(i).chars;
            }
        }

        return chars;
    }

    /**
     * Blocks in file order, with seq equal to list position; null until an index is loaded or
     * parsing adds a block. Structural changes lock the list itself.
     */
    private ArrayList<TextBlock> blocks = null;

    public int getBlockCount() {
        if (blocks == null)
            return 0;
        synchronized (blocks) {
            return blocks.size();
        }

    }

    public String getCharset() {
        return charset;
    }

    /**
     * Line-break type of the file as in lineBreakString, -1 until it is loaded or detected;
     * pendingCrlfType -1 means no change requested.
     */
    private int crlfType = -1;
    private int pendingCrlfType = -1;

    /**
     * A pending type, when set, is reported in place of the file's current one.
     */
    public int getCrlfType() {
        int ret = pendingCrlfType;
        if (ret != -1)
            return ret;

        return crlfType;
    }

    public long getTotalChars() {
        return totalChars;
    }

    private String filePath;

    public String getFilePath() {
        return filePath;
    }

    /**
     * -1 until loadSegments or readFileHead has read the size.
     */
    public long getFileSize() {
        return fileSizeRaw;
    }

    /**
     * Throws on an empty list, since index -1 is then requested.
     */
    public TextBlock getLastBlock() {
        if (blocks == null)
            return null;

        synchronized (blocks) {
            return blocks.get(blocks.size() - 1);
        }
    }

}
