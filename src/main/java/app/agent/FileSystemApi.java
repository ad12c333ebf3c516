/*
 * Exposes file operations to QuickJS scripts as one group of callable functions. Each JsFunction
 * carries a display title, a global name, a doc comment and a TypeScript-style signature alongside
 * its Java callback. registerModule builds all ten descriptors into one ToolGroup named "File
 * System". The delete, rename, move, copy, compress and decompress callbacks hand work to
 * FooApp.WebWidgetHelper, then wait on the current JsExecutor until the helper's callback signals
 * a Boolean. The list, create, read and write callbacks use FileItem2 directly, and listing relies
 * on registerTypeAdapters having installed FileEntryAdapter so FileItem2 values become GalnonoFile
 * objects.
 */
package app.agent;

import com.galnono.android.FooApp;
import com.shiqi.quickjs.JSArray;
import com.shiqi.quickjs.JSArrayBuffer;
import com.shiqi.quickjs.JSBoolean;
import com.shiqi.quickjs.JSContext;
import com.shiqi.quickjs.JSObject;
import com.shiqi.quickjs.JSString;
import com.shiqi.quickjs.JSValue;
import com.shiqi.quickjs.QuickJS;
import com.shiqi.quickjs.TypeAdapter;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import app.item.FileItem2;
import app.util2.FileUtils;
import app.util2.TypedMap;

public abstract class FileSystemApi {
    /**
     * TypeScript interface given to scripts as the description of galnonoListFile. Its four field
     * names must stay in step with the keys FileEntryAdapter.toJSObject sets, and modified is in
     * seconds because the adapter divides by 1000.
     */
    static String typeDeclaration = "interface GalnonoFile { \n" +
            "   path: string; //full path of the file. \n" +
            "   isDir: boolean;  //if the file is directory. \n" +
            "   size: number;  //size of the file. \n" +
            "   modified: number;  //modified time in seconds that has elapsed since the epoch. \n" +
            "}";

    private static JsFunction compressFileFunction() {
        JsFunction func = new JsFunction();
        func.title = "compress the input files";
        func.name = "galnonoCompressFile";
        func.description = null;
        func.docComment = "/** \n * compress the input files into target file with a optional password, return boolean result. \n */";
        func.signature = func.name + ": (files: string[], targetFile: string, password?: string) => boolean;";
        // Argument 0 is a JS array of path strings, copied into a Java list, and argument 1 is the
        // target. The password is read only when a third argument was passed; otherwise null goes
        // to the helper.
        func.callback = ((cx, args) -> {
            JSArray inputFiles = args[0].cast(JSArray.class);
            String targetFile = args[1].cast(JSString.class).getString();
            String password = args.length > 2 ? args[2].cast(JSString.class).getString() : null;
            List<String> files = new ArrayList<>();
            for (int i = 0; i < inputFiles.getLength(); i++) {
                String file = inputFiles.getProperty(i).cast(JSString.class).getString();
                files.add(file);
            }
            // This is a one-element array because a lambda cannot assign a captured local
            // variable. The helper callback writes the outcome here before signalling.
            boolean[] result = new boolean[1];
            JsExecutor executor = JsExecutor.getCurrent();
            // The same counter value goes to signal inside the callback and to waitFor after the
            // call, which pairs this wait with this callback.
            int counter = executor.getCounter();
            FooApp.WebWidgetHelper.showCategory(targetFile, files, password, (s, o) -> {
                // s must be a Boolean: a null fails on unboxing with a NullPointerException, and
                // any other type fails the cast, inside the helper's callback.
                result[0] = (Boolean) s;
                executor.signal(counter);
            });
            // Waits until the callback has signalled this counter, so result[0] is read only after
            // the helper has reported.
            executor.waitFor(counter);
            return cx.createJSBoolean(result[0]);
        });
        return func;
    }

    /**
     * Builds either galnonoMoveFile or galnonoCopyFile from one body. isMove chooses the texts and
     * is passed through to exportItems, so both functions share the same helper and waiting
     * pattern.
     */
    private static JsFunction moveOrCopyFunction(boolean isMove) {
        JsFunction func = new JsFunction();
        func.title = (isMove ? "move" : "copy") + " a file or directory to target directory";
        func.name = isMove ? "galnonoMoveFile" : "galnonoCopyFile";
        func.description = null;
        func.docComment = "/** \n"
                + (isMove ?
                " * move the input file or directory to target directory, return boolean result. \n"
                :
                " * copy the input file or directory to target directory, return boolean result. \n")
                + " */";
        // The signature is spelled out in each branch rather than built from func.name, so
        // renaming a function means changing both strings.
        func.signature = isMove ?
                "galnonoMoveFile: (path: string, targetDir: string) => boolean;" :
                "galnonoCopyFile: (path: string, targetDir: string) => boolean;";
        func.callback = ((cx, args) -> {
            String path = args[0].cast(JSString.class).getString();
            String targetDir = args[1].cast(JSString.class).getString();
            List<String> files = new ArrayList<>();
            boolean[] result = new boolean[1];
            // exportItems takes a list, so the single path is wrapped in a one-element list. The
            // fourth argument is fixed at false for both move and copy.
            files.add(path);
            JsExecutor executor = JsExecutor.getCurrent();
            int counter = executor.getCounter();
            FooApp.WebWidgetHelper.exportItems(files, targetDir, isMove, false, (s, o) -> {
                result[0] = (Boolean) s;
                executor.signal(counter);
            });
            executor.waitFor(counter);
            return cx.createJSBoolean(result[0]);
        });
        return func;
    }

    private static JsFunction createFileFunction() {
        JsFunction func = new JsFunction();
        func.title = "create a file or directory";
        func.name = "galnonoCreateFile";
        func.description = null;
        func.docComment = "/** \n * create a file or directory, return boolean result. \n */";
        func.signature = "galnonoCreateFile: (path: string, isDirectory: boolean) => boolean;";
        // There is no executor wait here; the result comes straight from FileItem2. loadDir is
        // used when isDirectory is true and loadMetadata otherwise, so what each case does rests
        // on those two methods.
        func.callback = ((context, values) -> {
            String path = values[0].cast(JSString.class).getString();
            boolean isDir = values[1].cast(JSBoolean.class).getBoolean();
            if (isDir) {
                FileItem2 fileItem2 = FileItem2.create(path);
                return context.createJSBoolean(fileItem2.loadDir());
            } else {
                FileItem2 fileItem2 = FileItem2.create(path);
                return context.createJSBoolean(fileItem2.loadMetadata());
            }
        });
        return func;
    }

    private static JsFunction decompressFileFunction() {
        JsFunction func = new JsFunction();
        func.title = "decompress the zip file";
        func.name = "galnonoDecompressFile";
        func.description = null;
        func.docComment = "/** \n * decompress the zip file into target directory with a optional password, return boolean result. \n */";
        func.signature = func.name + ": (zipFile: string, targetDirectory: string, password?: string) => boolean;";
        func.callback = ((cx, args) -> {
            String zipFile = args[0].cast(JSString.class).getString();
            String targetDir = args[1].cast(JSString.class).getString();
            // The password is optional exactly as in the compress function: it is null when only
            // two arguments are passed.
            String password = args.length > 2 ? args[2].cast(JSString.class).getString() : null;
            boolean[] result = new boolean[1];
            JsExecutor executor = JsExecutor.getCurrent();
            int counter = executor.getCounter();
            // addBookmark receives the zip path, the target, the optional password and a null
            // fourth argument. Its callback releases the counter wait in the same way as the other
            // helper-backed functions.
            FooApp.WebWidgetHelper.addBookmark(zipFile, targetDir, password, null, (s, o) -> {
                result[0] = (Boolean) s;
                executor.signal(counter);
            });
            executor.waitFor(counter);
            return cx.createJSBoolean(result[0]);
        });
        return func;
    }

    private static JsFunction deleteFileFunction() {
        JsFunction func = new JsFunction();
        func.title = "delete a file or directory";
        func.name = "galnonoDeleteFile";
        func.description = null;
        func.docComment = "/** \n * delete the input file or directory, return boolean result. \n */";
        func.signature = "galnonoDeleteFile: (path: string) => boolean;";
        func.callback = ((cx, args) -> {
            String path = args[0].cast(JSString.class).getString();
            List<String> files = new ArrayList<>();
            boolean[] result = new boolean[1];
            // The single path is wrapped in a list for showItems, and its Boolean comes back after
            // the same counter wait.
            files.add(path);
            JsExecutor executor = JsExecutor.getCurrent();
            int counter = executor.getCounter();
            FooApp.WebWidgetHelper.showItems(files, (s, o) -> {
                result[0] = (Boolean) s;
                executor.signal(counter);
            });
            executor.waitFor(counter);
            return cx.createJSBoolean(result[0]);
        });
        return func;
    }

    private static JsFunction listFileFunction() {
        JsFunction func = new JsFunction();
        func.title = "list files in the directory";
        func.name = "galnonoListFile";
        // Only this function carries a description: the GalnonoFile declaration that its
        // signature's return type refers to.
        func.description = typeDeclaration;
        func.docComment = "/** \n * list the files in the input directory, return an array of type 'GalnonoFile' object. \n */";
        func.signature = "galnonoListFile: (path: string) => GalnonoFile[];";
        func.callback = ((context, values) -> {
            String path = values[0].cast(JSString.class).getString();
            // Each entry from listAll is converted by the FileItem2 adapter and stored at its
            // index. The JS array therefore keeps listAll's order, and an empty list gives an
            // empty array.
            List<FileItem2> files = FileItem2.create(path).listAll();
            JSObject jsFiles = context.createJSArray();
            // This resolves to FileEntryAdapter when registerTypeAdapters was applied to the
            // builder that produced this QuickJS.
            TypeAdapter adapter = context.getQuickJS().getAdapter(FileItem2.class);
            for (int i = 0; i < files.size(); i++) {
                jsFiles.setProperty(i, adapter.toJSValue(context, files.get(i)));
            }
            return jsFiles;
        });
        return func;
    }

    private static JsFunction readFileFunction() {
        JsFunction func = new JsFunction();
        func.title = "read the file content";
        func.name = "galnonoReadFile";
        func.description = null;
        func.docComment = "/** \n * read the file content, return an ArrayBuffer object \n */";
        func.signature = "galnonoReadFile: (path: string) => ArrayBuffer;";
        func.callback = ((context, values) -> {
            String path = values[0].cast(JSString.class).getString();
            FileItem2 entry = FileItem2.create(path);
            // Returns JS null, not an exception, when loadFromCache fails, when the entry is a
            // directory, or when the size exceeds 10 * 1024 * 1024 = 10485760; a file of exactly
            // 10485760 still passes. The checks short-circuit left to right, so size is read only
            // for loaded non-directories.
            if (!entry.loadFromCache() || entry.isDirectory2() || entry.getSize() > 10 * 1024 * 1024)
                return context.createJSNull();
            byte[] bytes = FileUtils.readFileBytes(path);
            // A null from readFileBytes also maps to JS null, so scripts must test for null before
            // using the buffer.
            if (bytes == null)
                return context.createJSNull();
            JSArrayBuffer buffer = context.createJSArrayBuffer(bytes);
            JsExecutor.getCurrent().recordHash(buffer, false);
            return buffer;
        });
        return func;
    }

    /**
     * Appends one ToolGroup to the caller's list. The order of the add calls sets the order of the
     * ten functions in the group, and every call builds new JsFunction objects.
     */
    public static void registerModule(List<ToolGroup> result) {
        ToolGroup fsModule = new ToolGroup();
        fsModule.functions.add(listFileFunction());
        fsModule.functions.add(deleteFileFunction());
        fsModule.functions.add(renameFileFunction());
        fsModule.functions.add(moveOrCopyFunction(true));
        fsModule.functions.add(moveOrCopyFunction(false));
        fsModule.functions.add(compressFileFunction());
        fsModule.functions.add(decompressFileFunction());
        fsModule.functions.add(createFileFunction());
        fsModule.functions.add(readFileFunction());
        fsModule.functions.add(writeFileFunction());
        fsModule.name = "File System";
        result.add(fsModule);
    }

    private static JsFunction renameFileFunction() {
        JsFunction func = new JsFunction();
        func.title = "rename a file or directory";
        func.name = "galnonoRenameFile";
        func.description = null;
        func.docComment = "/** \n * rename the input file or directory to the newName, return boolean result. \n */";
        func.signature = "galnonoRenameFile: (path: string, newName: string) => boolean;";
        func.callback = ((cx, args) -> {
            String path = args[0].cast(JSString.class).getString();
            String newName = args[1].cast(JSString.class).getString();
            List<String> files = new ArrayList<>();
            boolean[] result = new boolean[1];
            files.add(path);
            JsExecutor executor = JsExecutor.getCurrent();
            int counter = executor.getCounter();
            // Same waiting pattern as delete, but path and newName go straight to renameFile.
            // newName is passed unchanged, so what forms it may take is decided by renameFile.
            FooApp.WebWidgetHelper.renameFile(path, newName, (s, o) -> {
                result[0] = (Boolean) s;
                executor.signal(counter);
            });
            executor.waitFor(counter);
            return cx.createJSBoolean(result[0]);
        });
        return func;
    }

    private static JsFunction writeFileFunction() {
        JsFunction func = new JsFunction();
        func.title = "write the content into file";
        func.name = "galnonoWriteFile";
        func.description = null;
        func.docComment = "/** \n * write or append the content into the file. \n * default 'append' value is true. \n */";
        func.signature = "galnonoWriteFile: (path: string, content: ArrayBuffer, append?: boolean) => void;";
        func.callback = ((context, values) -> {
            String path = values[0].cast(JSString.class).getString();
            byte[] bytes = values[1].cast(JSArrayBuffer.class).toByteArray();
            // append defaults to true when the third argument is absent, matching the doc comment.
            boolean append = values.length > 2 ? values[2].cast(JSBoolean.class).getBoolean() : true;
            FileItem2 entry = FileItem2.create(path);
            TypedMap options = null;
            // An offset is set only when the file already has content and append is true. For
            // example, a 120-byte file with append true opens at offset 120, while an empty file
            // or append false passes null options.
            if (entry.getSize() > 0 && append) {
                options = new TypedMap();
                options.putValue("offset", entry.getSize());
            }
            OutputStream out = entry.openOutputStream2(options);
            // finally closes the stream even when write throws; the exception still reaches the
            // script call. On success the function returns undefined.
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            return context.createJSUndefined();
        });
        return func;
    }

    /**
     * Call this on the builder whose QuickJS runs these functions, because galnonoListFile looks
     * up the FileItem2 adapter from that QuickJS.
     */
    public static void registerTypeAdapters(QuickJS.Builder builder) {
        builder.registerTypeAdapter(FileItem2.class, new FileSystemApi.FileEntryAdapter());
    }

    /**
     * Converts between FileItem2 and plain JS objects shaped like GalnonoFile.
     */
    private static class FileEntryAdapter extends TypeAdapter {

        @Override
        public FileItem2 fromJSValue(JSContext context, JSValue value) {
            // A null value yields null. Otherwise the item is rebuilt from the path property
            // alone; isDir, size and modified on the JS side are ignored.
            if (value == null)
                return null;
            return FileItem2.create(value.cast(JSObject.class).getProperty("path").cast(JSString.class).getString());
        }

        public JSValue toJSObject(JSContext context, FileItem2 entry) {
            // A null entry becomes JS null. Otherwise four properties are filled from the item's
            // identifier, directory flag, size and last-modified value.
            if (entry == null)
                return context.createJSNull();
            JSObject entryObj = context.createJSObject();
            entryObj.setProperty("path", context.createJSString(entry.getIdentifier()));
            entryObj.setProperty("isDir", context.createJSBoolean(entry.isDirectory2()));
            entryObj.setProperty("size", context.createJSNumber(entry.getSize()));
            // Divides by 1000 so that modified is in seconds, as the declaration states. For
            // example, 1500000 becomes 1500.
            entryObj.setProperty("modified", context.createJSNumber(entry.getLastModified() / 1000));
            return entryObj;
        }

        @Override
        public JSValue toJSValue(JSContext context, Object value) {
            return toJSObject(context, (FileItem2) value);
        }
    }

}
