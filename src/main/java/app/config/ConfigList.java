/*
 * Keeps an ordered list of FileItem2 entries that survives restarts by storing it in a binary file
 * whose path a subclass supplies. The constructor calls load, which rebuilds the list from each
 * entry's "path" string under a "cfg" array, or falls back to the subclass's default items when
 * the file is absent or has no such array. The reorder and remove methods change the shared list
 * and, when forceSave is set, call save. save writes every item's identifier back under "cfg", and
 * it uses the filePath that load recorded.
 */
package app.config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.item.FileItem2;
import app.util2.BinaryBundle;
import app.util2.FileUtils;
import app.util2.PathUtils2;

public abstract class ConfigList
{
    /**
     * Set to true only after a file with a "cfg" array has been read. The default-item paths leave
     * it false, so a later load() call reads the file again.
     */
    private boolean loaded = false;
    private String filePath = null;
    protected List items = new ArrayList();

    protected abstract List getDefaultItems();

    protected abstract String getFilePath();

    /**
     * getFilePath and getDefaultItems run from here, inside the superclass constructor. Subclass
     * overrides therefore execute before the subclass's own field initializers and must not depend
     * on them.
     */
    protected ConfigList()
    {
        load();
    }

    private void save()
    {
        try
        {
            // An empty or null list is stored by replacing the file with an empty one rather than
            // by writing a bundle.
            if( items == null || items.size() == 0)
            {
                File file = new File(filePath);
                file.delete();
                file.createNewFile();
                return;
            }
            
            BinaryBundle bb = new BinaryBundle();
            BinaryBundle[] ilist = new BinaryBundle[items.size()];
            for (int i = 0; i < items.size(); i++)
            {
                FileItem2 item = (FileItem2)items.get(i);
                ilist[i] = new BinaryBundle();
                ilist[i].putString("path", item.getIdentifier());
            }
            bb.putObjectArray("cfg", ilist);
            byte[] bytes = bb.toBytes();
            File file = new File(filePath);
            FileUtils.writeBytes(file, bytes);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Each item is moved to the front in turn, so the passed order ends up reversed at the head.
     * For example, passing [A, B, C] into [X] yields [C, B, A, X]. The per-item saves are
     * suppressed so that at most one write happens at the end.
     */
    public void moveAllToFront(List items, boolean forceSave)
    {
        for (FileItem2 item : (List<FileItem2>)items)
            moveToFront(item, false);
        if (forceSave)
            save();
    }

    public void moveToFront(FileItem2 item, boolean forceSave)
    {
        // remove drops the first equal entry, if there is one, so an item already in the list is
        // relocated rather than duplicated.
        items.remove(item);
        items.add(0, item);
        if (forceSave)
            save();
    }

    public void removeAll(List items, boolean forceSave)
    {
        for (FileItem2 item : (List<FileItem2>)items)
            removeItem(item, false);
        if (forceSave)
            save();
    }

    public void removeItem(FileItem2 item, boolean forceSave)
    {
        items.remove(item);
        if (forceSave)
            save();
    }

    public List getItems()
    {
        return items;
    }

    public void load()
    {
        if (!loaded)
            synchronized (items)
            {
                try
                {
                    filePath = getFilePath();
                    // The list is cleared before reading, so a repeated load rebuilds it from the
                    // file instead of appending to it.
                    items.clear();
                    FileUtils.ensureDirectory(PathUtils2.getParentPath(filePath));
                    FileItem2 file = FileItem2.create(filePath);
                    if (file.loadFromCache())
                    {
                        BinaryBundle bb = BinaryBundle.parse(FileUtils.readStreamBytes(file.openInputStream3(null)));
                        BinaryBundle[] shares = (BinaryBundle[]) bb.get("cfg", null);
                        if (shares == null)
                        {
                            // A file without a "cfg" array falls back to the defaults without
                            // saving and returns early, which leaves loaded false.
                            moveAllToFront(getDefaultItems(), false);
                            return;
                        }
                        BinaryBundle[] entries;
                        int j = (entries = shares).length;
                        for (int i = 0; i < j; i++)
                        {
                            BinaryBundle b = entries[i];
                            // An entry missing "path" becomes an item created from an empty
                            // string.
                            FileItem2 item = FileItem2.create((String) b.get("path", ""));
                            items.add(item);
                        }
                        
                        loaded = true;
                    }
                    else
                    {
                        moveAllToFront(getDefaultItems(), false);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
    }
}
