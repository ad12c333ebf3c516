/*
 * Declares the single accept test and shares one instance per filter as implicit static constants;
 * AUDIO_FILES and OFFICE_FILES are backed by ZipFilter and ArchiveFilter.
 */
package file.filter;

import app.item.ExtraItem;

public interface FileFilter {
    FileFilter DIRECTORIES_ONLY = new DirectoryFilter();
    FileFilter VISIBLE_ONLY = new VisibleFileFilter();
    FileFilter DIRECTORY_OR_LARGE = new DirectoryOrLargeFilter();
    FileFilter LONG_MEDIA = new MinDurationFilter();
    FileFilter NOT_IGNORED = new IgnoreListFilter();
    FileFilter IMAGE_FILES = new ImageFilter();
    FileFilter VIDEO_FILES = new VideoFilter();
    FileFilter AUDIO_FILES = new ZipFilter();
    FileFilter OFFICE_FILES = new ArchiveFilter();

    boolean accept(ExtraItem item);
}
