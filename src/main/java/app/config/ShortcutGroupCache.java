/*
 * Holds a static in-memory cache of named shortcut groups, each backed by a file under DIR named
 * after the group, plus a generated composite icon per group under DIR/icons. Every accessor that
 * reaches the cache calls load first if nothing has been loaded, and load reads every group file
 * at once. Mutators edit the cached Group objects and set changed. saveGroups writes only groups
 * marked changed, then deletes their composite icon. Deleting the icon makes the next renderIcon
 * call redraw it from the current items, up to four of them in a 2x2 grid. One Canvas, Paint and
 * Rect are created on first use and reused by every render.
 */
package app.config;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.items.LinkShortcut;
import app.items.Shortcut;
import app.items.ShortcutItem;
import app.theme.ThemeManager2;
import app.util2.BinaryBundle;
import app.util2.ImageUtils;
import app.util2.FileUtils;
import app.util2.PathUtils2;
import app.util2.ResourceUtil;
import app.util2.AndroidUtils;
import app.util2.ViewDimens;
import com.galnono.android.galnono.fvvideoplayer.R;

public abstract class ShortcutGroupCache 
{
	/**
	 * Set by loadGroups even when the directory listing fails, so that failure is not retried
	 * automatically.
	 */
	public static boolean loaded = false;
	public static final String DIR = PathUtils2.getAppDir() + "/data/shortcutGroups";
	
	public static class Group
    {
	    /**
	     * Marks unsaved edits. saveGroups skips groups where this is false and clears it after a
	     * successful write.
	     */
	    public boolean changed = false;
	    public String name;
	    /**
	     * This list stays null for a group whose file had no readable items. Every loop here
	     * guards against that.
	     */
	    public List items;
    }

    private static ArrayList groups = new ArrayList();
    
    /**
     * These are shared across renderIcon calls and allocated lazily by whichever branch first
     * needs them.
     */
    static Canvas canvas = null;
    static Paint paint = null;
    static Rect rect = null;
    
    public static void addGroup(Group g)
    {
        // Groups are unique by name. A second group with an existing name is ignored, not merged.
        synchronized (groups)
        {
            Group g2 = findGroup(g.name);
            if (g2 == null)
                groups.add(g);
        }
    }
    
    /**
     * Removes only the first item equal to the given one and does not save. When isDel is set, a
     * removed link's own icon file is deleted as well.
     */
    public static void removeItem(Group g, Shortcut item, boolean isDel)
    {
       if(g == null || g.items == null) return;
       
       for(int i = 0;i < g.items.size(); i ++)
       {
           if(((Shortcut)g.items.get(i)).equals(item))
           {
               Shortcut sc = (Shortcut)g.items.remove(i);
               g.changed = true;
               if(sc instanceof LinkShortcut)
               {
                   if(isDel && !AndroidUtils.isEmpty(((LinkShortcut)sc).icon))
                   {
                       File f = new File(((LinkShortcut)sc).icon);
                       f.delete();
                   }
               }
               break;
           }
       }
    }
    
    public static void deleteGroup(String name)
    {
        synchronized (groups)
        {
            // The cache is loaded first so the group exists in memory and its link icon paths are
            // known for deletion.
            if(!loaded)
                load();
            for (int i = 0; i < groups.size(); i++)
            {
                Group g = (Group) groups.get(i);
                if (g.name.equals(name))
                {
                    groups.remove(g);
                    // The index is stepped back after a removal so the element that shifted into
                    // slot i is still checked.
                    i--;
                    
                    // This deletes both the group's data file and its cached composite icon. The
                    // loop below then deletes the icon file of every link item in the group.
                    File f = new File(DIR + "/" + g.name);
                    f.delete();
                    f = new File(DIR + "/icons/" + g.name);
                    f.delete();
                    
                    for(int j = 0 ; j < (g.items != null ? g.items.size() : 0); j++)
                    {
                        if(g.items.get(j) instanceof LinkShortcut && !AndroidUtils.isEmpty(((LinkShortcut)g.items.get(j)).icon))
                        {
                            f = new File(((LinkShortcut)g.items.get(j)).icon);
                            f.delete();
                        }
                    }
                }
            }
        }
    }
    
    public static boolean removeMatchingItems(String arg1, int action)
    {
        synchronized (groups)
        {
            boolean removed = false;
            if(!loaded)
                load();
            for (int i = 0; i < groups.size(); i++)
            {
                // Errors are caught per group, so a failing item, such as one whose cast fails,
                // abandons only the rest of that group and the scan moves on to the next group.
                try
                {
                    Group g = (Group) groups.get(i);
                    for(int j = 0; j < (g.items != null ? g.items.size() : 0); j ++)
                    {
                        Shortcut s = (Shortcut)g.items.get(j);
                        if(s.type == 6)
                        {
                            ShortcutItem si = (ShortcutItem)g.items.get(j);
                            if(si.action == action && arg1.equals(si.arg1))
                            {
                                g.changed = true;
                                g.items.remove(j);
                                // The index is stepped back after a removal so the following item,
                                // now at j, is not skipped. Every match in every group is removed,
                                // not just the first.
                                j--;
                                removed = true;
                            }
                        }
                    }
                }
                catch(Exception e)
                {}
            }
            return removed;
        }
    }
    
    public static boolean updateShortcutTarget(String oldArg, String newArg, int action)
    {
        synchronized (groups)
        {
            if(!loaded)
                load();
            for (int i = 0; i < groups.size(); i++)
            {
                try
                {
                    Group g = (Group) groups.get(i);
                    for(int j = 0; j < (g.items != null ? g.items.size() : 0); j ++)
                    {
                        Shortcut s = (Shortcut)g.items.get(j);
                        if(s.type == 6)
                        {
                            ShortcutItem si = (ShortcutItem)g.items.get(j);
                            if(si.action == action && oldArg.equals(si.arg1))
                            {
                                g.changed = true;
                                si.arg1 = newArg;
                                // Only the first matching item across all groups is retargeted.
                                // The method returns at once, leaving any later duplicates
                                // unchanged.
                                return true;
                            }
                        }
                    }
                }
                catch(Exception e)
                {}
            }
            return false;
        }
    }
    
    /**
     * This removes only the generated composite icons, not link icons or group data. Each one is
     * redrawn on its next renderIcon call.
     */
    public static void deleteAllIcons()
    {
    	List gl = getGroups();
    	
		if(gl == null || gl.isEmpty()) return;
				
		for(Group g : (List<Group>)gl)
		{
			File f = new File(DIR + "/icons/" + g.name);
			f.delete();
		}
    }
    
    public static List getGroups()
    {
        if(!loaded)
            load();
        
        // The live shared list is returned, not a copy, and this method takes no lock on it.
        return groups;
    }
    
    public static Bitmap loadIcon(String name)
    {
        return renderIcon(name, false);
    }
    
    /**
     * A cached PNG under DIR/icons is used when it decodes. Otherwise, for a known group, a new
     * 40dp icon is drawn and saved to that path. With isFoo the result is framed in a 44dp square.
     * Any exception makes the method return null.
     */
    public static Bitmap renderIcon(String name, boolean isFoo)
    {
        try
        {
            String dir = DIR + "/icons/";
            File f = new File(dir);
            if(!f.exists())
                f.mkdirs();
            f = new File(dir + name);
            Bitmap b = null;
            if(f.exists())
            {
                b = BitmapFactory.decodeFile(f.getAbsolutePath());
            }
            
            Group g = findGroup(name);
            if(g != null && b == null)
            {
                // The grid works out as follows with s = 18, t = 20 and margin = 1 (all in dp).
                // Cell 0 spans 1 to 19 on both axes and cell 3 spans 21 to 39. That leaves a 1dp
                // outer border and a 2dp gap around the centre of the 40dp bitmap.
                int size = ViewDimens.dpToPx(40);
                b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                if(canvas == null)
                {
                    canvas = new Canvas(); 
                    paint = new Paint();
                    paint.setAntiAlias(true);
                    rect = new Rect();
                }
                
                canvas.setBitmap(b);
                // The bitmap is cleared to fully transparent, so areas without an item icon stay
                // see-through.
                canvas.drawColor(Color.TRANSPARENT,PorterDuff.Mode.CLEAR);
                // draw up to four item icons in a 2x2 grid
                int added = 0;
                for(int i = 0; i < (g.items != null ? g.items.size() : 0); i++)
                {
                    // Only items whose bitmap is non-null advance added, so an item without a
                    // bitmap does not leave an empty cell.
                    if(added >= 4)
                        break;
                    Bitmap b2 = ((Shortcut)g.items.get(i)).getBitmap();
                    int count = ((Shortcut)g.items.get(i)).getCount();
                    int addedSize = ((Shortcut)g.items.get(i)).getSortOrder();
                    if(b2 != null)
                    {
                        int s = ViewDimens.dpToPx(18);
                        int t = ViewDimens.dpToPx(20);
                        int margin = ViewDimens.dpToPx(1);
                        if(added == 0)
                        {   
                            rect.set(t - margin - s, t - margin - s, t - margin, t - margin);
                        }
                        else if(added == 1)
                        {
                            rect.set(t + margin, t - margin - s, t + margin + s, t - margin);
                        }
                        else if(added == 2)
                        {
                            rect.set(t - margin - s, t + margin, t - margin, t + margin + s);
                        }
                        else if(added == 3)
                        {
                            rect.set(t + margin, t + margin, t + margin + s, t + margin + s);
                        }
                        
                        // A zero value draws the icon to fill its cell. Any other value is used
                        // directly as the ARGB colour of a circle drawn behind the icon.
                        if(addedSize == 0)
                        {
                            canvas.drawBitmap(b2, null, rect, null);
                            if(count != 0)
                            {
                                Bitmap cb = ResourceUtil.getBitmap(count);
                                // The count bitmap is drawn into the bottom-right quarter of the
                                // cell's rectangle.
                                rect.left += rect.width()/2;
                                rect.top += rect.height()/2;
                                canvas.drawBitmap(cb,null,rect,null);
                            }
                        }
                        else
                        {
                            paint.setColor(addedSize);
                            paint.setStyle(Paint.Style.FILL);
                            ThemeManager2.getInstance().drawThemedCircle(canvas, rect.left + rect.width()/2, rect.top + rect.height()/2, s/2, paint);
                            // The icon is inset by s/6 on each side to sit inside the circle. With
                            // s = 18dp the inset is 3dp, leaving a 12dp icon.
                            rect.left += s/6;
                            rect.right -= s/6;
                            rect.top += s/6;
                            rect.bottom -= s/6;
                            
                            canvas.drawBitmap(b2, null, rect, null);
                            
                            if(count != 0)
                            {
                                Bitmap cb = ResourceUtil.getBitmap(count);
                                rect.left += rect.width()/2;
                                rect.top += rect.height()/2;
                                canvas.drawBitmap(cb,null,rect,null);
                            }
                        }
                        added++;
                    }
                }
                
                // The bitmap is detached so the shared canvas does not keep a reference to it. The
                // drawn icon is then cached as a PNG, so later calls decode it instead of
                // redrawing.
                canvas.setBitmap(null);
                ImageUtils.saveBitmap(b, f.getAbsolutePath(), Bitmap.CompressFormat.PNG, 100);
            }
            
            if(isFoo)
            {
                int s2 = ViewDimens.dpToPx(44);
                Bitmap b2 = Bitmap.createBitmap(s2, s2, Bitmap.Config.ARGB_8888);
                if(canvas == null)
                {
                    canvas = new Canvas(); 
                    paint = new Paint();
                    paint.setAntiAlias(true);
                    rect = new Rect();
                }
                canvas.setBitmap(b2);
                canvas.drawColor(Color.TRANSPARENT,PorterDuff.Mode.CLEAR);
                paint.setColor(ResourceUtil.getColor2(R.color.white_b2));
                paint.setStyle(Paint.Style.FILL);
                rect.set(0,0,s2,s2);
                canvas.drawRect(rect, paint);
                // The 2dp inset leaves a 2dp frame of the fill colour around the 40dp icon,
                // because 44 minus 2 times 2 equals 40.
                int boarder = ViewDimens.dpToPx(2);
                rect.left += boarder;
                rect.top += boarder;
                rect.bottom -= boarder;
                rect.right -= boarder;
                canvas.drawBitmap(b, null, rect, null);
                return b2;
            }
            else
                return b;  
        }
        catch(Exception e)
        {
            return null;
        }
    }
    
    public static int getGroupCount()
    {
        if(!loaded)
            load();
        
        return groups.size();
    }

    public static Group getGroup(int index)
    {
        synchronized (groups)
        {
            if(!loaded)
                load();
            
            // An out-of-range index returns null rather than throwing.
            if(index < 0 || index >= groups.size())
                return null;
            else
                return (Group)groups.get(index);
        } 
    }

    public static Group findGroup(String name)
    {
        synchronized (groups)
        {
            if(!loaded)
                load();
            
            for(Group g : (List<Group>)groups)
            {
                if(g.name.equals(name))
                    return g;
            }
            
            return null;
        } 
    }
    
    public static void load()
    {
        loadGroups(null);
    }
    
    /**
     * A null name clears the cache and reads every file in DIR. A non-empty name rereads only the
     * file with that name and replaces the cached group with that name in place. A group not
     * already cached is not added by that path.
     */
    public static void loadGroups(String name)
    {
        synchronized (groups)
        {
            File dirFile = new File(DIR);
            dirFile.mkdirs();
            if(name == null)
                groups.clear();
            File[] files = null;
            int total = 0;
            try
            {
                files = dirFile.listFiles();
            }
            catch(Exception e2)
            {
                
            }
            
            try
            {
                if (files != null && (total = files.length) > 0)
                {
                    for (int i = 0; i < total; i++)
                    {
                        if (files[i].isDirectory())
                            continue;
                        
                        // An empty but non-null name passes this filter for every file, and it
                        // does not clear the list.
                        if (!AndroidUtils.isEmpty(name) && !name.equals(files[i].getName()))
                            continue;

                        Group g = new Group();
                        g.name = files[i].getName().replace("/", "_");
                        
                        try
                        {
                            byte[] bytes = FileUtils.readFileBytes(files[i].getAbsolutePath());
                            if(bytes != null)
                            {
                                BinaryBundle bundle = BinaryBundle.parse(bytes); 
                                BinaryBundle[] shortcuts = (BinaryBundle[])bundle.get("items", null);
                                
                                if(shortcuts != null)
                                {
                                    for(int j = 0 ; j < shortcuts.length; j++)
                                    {
                                        // Entries for which Shortcut.create returns null are
                                        // dropped silently.
                                        Shortcut s = Shortcut.create(shortcuts[j]);
                                        if(s != null)
                                        {
                                            if(g.items == null)
                                                g.items = new ArrayList();
                                            g.items.add(s);
                                        }
                                    }
                                }
                            }
                        }
                        catch(Exception e)
                        {
                            // A file that cannot be read or parsed is skipped, and its group is
                            // left out of the cache.
                            continue;
                        }

                        if (AndroidUtils.isEmpty(name))
                            groups.add(g);
                        else
                        {
                            for (int j = 0; j < groups.size(); j++)
                            {
                                if (((Group) groups.get(j)).name.equals(name))
                                {
                                    groups.set(j, g);
                                }
                            }
                        }
                    }
                }
            }
            catch(Exception e)
            {
                
            }
            
            loaded = true;
        }
    }
    
    /**
     * Moves the group's link icons to the new name prefix, updates the links to point at the moved
     * files, and renames the data file and composite icon. saveGroups then writes the group only
     * if an icon move marked it changed. This method does not lock groups.
     */
    public static void renameGroup(Group g, String dest)
    {
        String origin = g.name;
        g.name = dest;

        File f;
        File[] subfiles = new File(DIR + "/icons").listFiles();
        // Link icons are stored as <group>_<millis> (see saveGroups), so this prefix narrows the
        // search; only files that a link of the renamed group refers to are moved.
        String prefix = DIR + "/icons/" + origin + "_";
        for (int j = 0; j < subfiles.length; j++)
        {
            String oldUrl = subfiles[j].getAbsolutePath();
            if (oldUrl.startsWith(prefix))
            {
                // For example, renaming group A to B turns DIR/icons/A_123_0 into
                // DIR/icons/B_123_0, keeping the suffix after the old prefix.
                String sp = oldUrl.substring(prefix.length());
                String newUrl = DIR + "/icons/" + dest + "_" + sp;
                boolean owned = false;
                
                for(int i = 0 ; i < (g.items != null ? g.items.size() : 0); i++)
                {
                    if(g.items.get(i) instanceof LinkShortcut && oldUrl.equals(((LinkShortcut)g.items.get(i)).icon))
                    {
                        ((LinkShortcut)g.items.get(i)).icon = newUrl;
                        owned = true;
                    }
                }
                // A file that matches the prefix but that no link in this group refers to is left
                // in place. Such a file may belong to another group whose name starts with the
                // same text.
                if(!owned)
                    continue;
                subfiles[j].renameTo(new File(newUrl));
                
                g.changed = true;
            }
        }

        try
        {
            f = new File(DIR + "/" + origin);
            f.renameTo(new File(DIR + "/" + dest));
    
            f = new File(DIR + "/icons/" + origin);
            f.renameTo(new File(DIR + "/icons/" + dest));
        }
        catch(Exception e)
        {
            
        }
        
        saveGroups(dest);
    }

    /**
     * A null or empty name saves every changed group. Any other name saves just that group, and
     * only if it is changed.
     */
    public static void saveGroups(String name)
    {
        synchronized (groups)
        {
            try
            {
                File dirFile = new File(DIR);
                dirFile.mkdirs();

                File f = null;
                for (int i = 0; i < groups.size(); i++)
                {
                    Group g = (Group) groups.get(i);

                    if (!AndroidUtils.isEmpty(name) && !name.equals(g.name))
                        continue;
                    
                    if(!g.changed)
                        continue;

                    try
                    {

                    BinaryBundle bundle = new BinaryBundle();
                    // A group with no items is written as a bundle without an "items" array.
                    // loadGroups reads that back as a group whose items list is null.
                    if (g.items != null && g.items.size() > 0)
                    {
                        BinaryBundle[] list = new BinaryBundle[g.items.size()];
                        for (int j = 0; j < g.items.size(); j++)
                        {
                            BinaryBundle bundle2 = new BinaryBundle();

                            if (g.items.get(j) instanceof LinkShortcut)
                            {
                                LinkShortcut ls = (LinkShortcut) g.items.get(j);
                                if (ls.bitmap != null
                                        && (AndroidUtils.isEmpty(ls.icon) || !new File(ls.icon).exists()))
                                {
                                    // A link that has an in-memory bitmap but no icon file gets
                                    // one, named <group>_<millis>_<index>, which starts with the
                                    // prefix renameGroup expects.
                                    ls.icon = DIR + "/icons/" + g.name + "_" + System.currentTimeMillis() + "_" + j;
                                    ImageUtils.saveBitmap(ls.bitmap, ls.icon, Bitmap.CompressFormat.PNG, 100);
                                }
                            }

                            ((Shortcut) g.items.get(j)).writeTo(bundle2);
                            list[j] = bundle2;
                        }
                        bundle.putObjectArray("items", list);
                    }

                    // The file is overwritten with the full current contents rather than updated
                    // in place.
                    FileUtils.writeBytesToPath(DIR + "/" + g.name, bundle.toBytes());
                    g.changed = false;
                    
                    // The composite icon is deleted after each write so renderIcon redraws it from
                    // the saved items.
                    f = new File(dirFile + "/" + "icons" + "/" + g.name);
                    f.delete();
                    }
                    catch (Exception e)
                    {
                        // This group stays marked changed, so a later save retries it.
                    }
                }
            }
            catch (Exception e)
            {

            }
        }
    }
}
