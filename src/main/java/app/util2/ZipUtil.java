package app.util2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.item.FileItem2;
import app.item.RemoteException2;

public abstract class ZipUtil {
    /**
     * Writes each entry under targetFile's identifier path, overwriting files of the same name. A
     * failing entry is printed and skipped, so the remaining entries still extract.
     */
    public static void unzipStream(InputStream in, FileItem2 targetFile) throws IOException, RemoteException2 {
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(in));
        if (!targetFile.loadFromCache()) {
            targetFile.reload();
        }
        ZipEntry zipEntry;
        while ((zipEntry = zin.getNextEntry()) != null) {
            try {
                int buffersize = 60 * 1024;
                byte[] buffer = new byte[buffersize];
                String zipPath = zipEntry.getName();
                // Entry names containing "../" are skipped rather than written.
                if (zipPath.contains("../")) {
                    continue;
                }

                File absFile = new File(targetFile.getIdentifier() + "/" + zipPath);

                // Directory entries only create folders. A file entry needs its parent folder to
                // exist already, or it fails and is skipped by the catch.
                if (zipEntry.isDirectory()) {
                    if (!absFile.exists()) {
                        absFile.mkdirs();
                    }
                    continue;
                }
                FileOutputStream fout = new FileOutputStream(absFile);
                BufferedOutputStream bufferdOut = new BufferedOutputStream(fout, buffersize);
                int size = 0;
                while ((size = zin.read(buffer, 0, buffer.length)) != -1)
                    bufferdOut.write(buffer, 0, size);
                bufferdOut.flush();
                bufferdOut.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        zin.close();
    }

    public static void unzipPath(String inputFile, FileItem2 targetFile) throws IOException, RemoteException2 {
        InputStream in = new FileInputStream(inputFile);
        unzipStream(in, targetFile);
    }

    /**
     * Every entry is written to the same targetName, so the file ends up holding the last entry
     * that was not skipped.
     */
    public static void extractStream(InputStream in, String targetName) throws IOException {
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(in));
        ZipEntry zipEntry;
        while ((zipEntry = zin.getNextEntry()) != null) {
            try {
                int buffersize = 4096;
                byte[] buffer = new byte[buffersize];
                String zipPath = zipEntry.getName();
                if (zipPath.contains("../")) {
                    continue;
                }
                File absFile = new File(targetName);

                // Creates missing parent folders so a nested targetName can be opened for writing.
                File parent = new File(absFile.getParent());
                if (!parent.exists()) {
                    parent.mkdirs();
                }

                FileOutputStream fout = new FileOutputStream(absFile);
                BufferedOutputStream bufferdOut = new BufferedOutputStream(fout, buffersize);
                int size = 0;
                while ((size = zin.read(buffer, 0, buffer.length)) != -1)
                    bufferdOut.write(buffer, 0, size);
                bufferdOut.flush();
                bufferdOut.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        zin.close();
    }

    public static void extractPath(String inputFile, String targetName) throws IOException {
        InputStream in = new FileInputStream(inputFile);
        extractStream(in, targetName);
    }
}
