/*
 * Runs the built-in plugin registration and then the default shortcut task setup, guarded by a
 * static flag so later calls return early.
 */
package app.ai;

/**
 * 应用统一初始化工具类。
 */
public abstract class AppInitializer {

    private static boolean initialized = false;

    /**
     * 首次调用时初始化 BuiltinPlugins 和 ShortcutTasks。
     * 可安全地多次调用。
     */
    public static void init() {
        if (initialized) return;
        BuiltinPlugins.init();
        ShortcutTasks.registerDefaultTasks();
        initialized = true;
    }
}
