package app.item;

import app.gdrive.GDriveFile;
import app.gdrive.GDriveFile2;
import app.netdisk2.BaiduHelper;
import app.onedrive.OneDriveFile;
import app.onedrive.OneDriveFile2;
import app.util2.PathUtils2;
import netdisk.NetDiskSource;

public abstract class NetdiskFile extends MediaItem {

    @Override
    public boolean isVirtual() {
        return true;
    }

    public static NetdiskFile fromPath(String path) {
        // A null path, or one without the netdisk scheme, yields null.
        if (path == null || !path.startsWith("netdisk://"))
            return null;

        if (path.equals("netdisk://"))
            return new NetDiskSource();

        String netdiskName = PathUtils2.getProviderName(path);
        // An unknown provider, here or below, yields null.
        if (netdiskName == null) {
            return null;
        }

        String relativePath = PathUtils2.getRelativePath(path);
        if (netdiskName.equals("googleDrive")) {
            // A relative path of "/" selects the provider's root class. So googleDrive at "/"
            // gives GDriveFile2, and deeper paths give GDriveFile.
            if (relativePath.equals("/"))
                return new GDriveFile2(path);
            else
                return new GDriveFile(path);
        } else if (netdiskName.equals("oneDrive")) {
            if (relativePath.equals("/"))
                return new OneDriveFile2(path);
            else
                return new OneDriveFile(path);
        } else if (netdiskName.equals("baidu")) {
            if (relativePath.equals("/"))
                return BaiduHelper.createRootFile(path);
            else
                return BaiduHelper.createFile(path);
        }

        return null;
    }

    public abstract boolean matchesChild(FileItem2 child);

    /**
     * Does nothing by default; a subclass can override it to accept a display name.
     */
    public void setRootName(String name){};
}
