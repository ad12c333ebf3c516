/*
 * Path constants for OCR data, built once at class initialization under the app directory's ocr
 * folder. They cover tessdata with its configs subfolder, langtmp and backup, plus the version,
 * language-list and CJK config files; debugEnabled copies StoragePaths.debugMode.
 */
package app.ocr2;

import app.util2.PathUtils2;

import com.galnono.android.StoragePaths;

public abstract class OcrPaths {
    // 基础目录
    public static final String baseDir = PathUtils2.getAppDir() + "/ocr";
    // Tesseract 数据目录
    public static final String tessDataDir = baseDir + "/tessdata";
    // 配置目录
    public static final String configsDir = tessDataDir + "/configs";
    // 语言临时目录
    public static final String langTempDir = baseDir + "/langtmp";
    // 备份目录
    public static final String backupDir = baseDir + "/backup";

    // 是否启用调试
    public static final boolean debugEnabled = StoragePaths.debugMode;

    // 特定文件路径
    public static final String tessVersionFile = baseDir + "/tessversion";
    public static final String langListFile = baseDir + "/langlist";
    public static final String cjkConfigFile = configsDir + "/cjk_config";
}
