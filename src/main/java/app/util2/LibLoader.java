package app.util2;

import dalvik.system.DexClassLoader;

/**
 * Loads the libraries that are downloaded or installed at run time.
 */
public class LibLoader {
    /** Loads a native library file. */
    public static void load(String path) {
        System.load(path);
    }

    /** A class loader over a plugin jar, with optDir for its optimised code. */
    public static ClassLoader loadLibrary(String jarPath, String optDir) {
        return new DexClassLoader(jarPath, optDir, null, LibLoader.class.getClassLoader());
    }
}
