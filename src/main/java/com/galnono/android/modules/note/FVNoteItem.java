/*
 * Persistent note record that holds raw content text and its creation time, with keyword links
 * stored through ItemKeywordPair under item type 2. The parsed segments and a
 * first-line/first-image summary are computed lazily from content and cached, and setContent
 * clears both caches so later reads parse again. list returns notes newest first, limited to one
 * keyword when a keyword_id extra has been set with putExtra. Extras live in a map that is created
 * on the first put.
 */
package com.galnono.android.modules.note;

import com.galnono.android.keywords.ItemKeywordPair;
import com.galnono.android.keywords.LocalKeywords;
import com.galnono.android.simpleorm.IgnoreMarker;
import com.galnono.android.simpleorm.OrmEntity;
import com.galnono.android.simpleorm.BlockController;

import app.item.ExtraItem;
import app.item.RemoteException2;
import app.sort.ChildItem;
import app.util2.TypedMap;

import file.filter.FileFilter;

import java.util.List;

public class FVNoteItem extends OrmEntity implements ExtraItem,ChildItem {

    /**
     * Set to construction time. getLastModified returns it, and list uses it as the sort key.
     */
    public long createTime;
 
    @IgnoreMarker
    List<NoteSegment> elements;

    @IgnoreMarker
    String[] firstLineAndFirstImage;

    private String content;

    @IgnoreMarker
    protected TypedMap mExtras = null;

    public FVNoteItem() {
        createTime = System.currentTimeMillis();
    }

    /**
     * Type code 2 plus the note id identify this note in keyword pairs. addKeyword, delKeyword,
     * delete and getKeywords all use that same pair.
     */
    public void addKeyword(String keyword) {
        ItemKeywordPair.addPair(2, id, keyword);
    }

    public void delKeyword(String info) {
        ItemKeywordPair.deleteItemKeyword(2, id, info);
    }


    @Override
    public void delete() {
        super.delete();
        ItemKeywordPair.deleteItemKeyword(2, id, null);
    }

    /**
     * Returns an empty string rather than null when no content is set. The lazy parsers below call
     * this before parsing.
     */
    public String getContent() {
        if (content != null) {
            return content;
        } 
        return "";
    }


    @Override
    public long getChildId() {
        return id;
    }

    public void setContent(String content) {
        // Both caches are cleared so the next getter parses the new text instead of returning
        // stale segments or summary.
        this.content = content;
        this.elements = null;
        firstLineAndFirstImage = null;
    }

    /**
     * Joins the text of plain-text segments with spaces and trims the result. For segments text a,
     * an image, then text b, the result is a b.
     */
    public String getContentPlainText() {
        if (elements == null) {
            content = getContent();
            elements = NoteContentUtils.parseSegments(content, false);
        }
        StringBuilder tmpBuilder = new StringBuilder();
        for (NoteSegment element : elements) {
            if (element instanceof SimpleNote) {
                tmpBuilder.append(((SimpleNote) element).text);
                tmpBuilder.append(" ");
            }
        }
        return tmpBuilder.toString().trim();
    }

    @Override
    public List list(FileFilter filter, TypedMap map) throws RemoteException2 {
        // With a keyword_id extra, notes are joined to keyword pairs on id=itemId and filtered by
        // keywordId; otherwise all notes are queried. Both branches order by createTime, newest
        // first.
        Object kid = this.getExtra("keyword_id");
        List<FVNoteItem> list = null;
        if (kid != null) {
            BlockController tbManager = BlockController.getInstance(FVNoteItem.class);
            BlockController tbManager2 = BlockController.getInstance(ItemKeywordPair.class);
            String sql = "SELECT " + tbManager.getTableName() + ".* FROM " + tbManager.getTableName() + " INNER JOIN " 
                    + tbManager2.getTableName() + " ON " 
                    + tbManager.getTableName() + ".id=" 
                    + tbManager2.getTableName() + ".itemId";

            String whereStr = sql + " WHERE keywordId=" + kid;
            sql = whereStr + " ORDER BY createTime desc";
            list = OrmEntity.rawQuery(FVNoteItem.class, sql, null);
        } else {
            list = OrmEntity.query(FVNoteItem.class, false, null, null, null, null, "createTime desc", null, null);
        }
        return list;
    }

    /**
     * True only when the content parses to exactly one segment and that segment is plain text. An
     * empty parse gives false.
     */
    public boolean isSingleText() {
        if (elements == null) {
            content = getContent();
            elements = NoteContentUtils.parseSegments(content, false);               
        }

        if (elements.size() == 1 && elements.get(0) instanceof SimpleNote) {
            return true;
        } else {
            return false;
        }
    }

    public List<LocalKeywords> getKeywords() {
        return ItemKeywordPair.getKeywords(2, id);
    }

    public boolean isSingleImage() {
        if (elements == null) {
            content = getContent();
            elements = NoteContentUtils.parseSegments(content, false);                
        }

        if (elements.size() == 1 && elements.get(0) instanceof ImageElement) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Expects isSingleImage() to be true. With no segments, get(0) throws, and a first segment
     * that is not an image fails the cast.
     */
    public String getSingleImageURL() {
        if (elements == null) {
            content = getContent();
            elements = NoteContentUtils.parseSegments(content, false); 
        }
       
       return ((ImageElement)elements.get(0)).imageUrl; 
    }

    public String getFirstImage() {
        // summarize yields the first line at index 0 and the first image at index 1. The array is
        // cached until setContent clears it.
        if (firstLineAndFirstImage == null) {
            content = getContent();
            firstLineAndFirstImage = NoteContentUtils.summarize(content);
        }
        return firstLineAndFirstImage[1];
    }

    public String getFirstLine() {
        if (firstLineAndFirstImage == null) {
            content = getContent();
            firstLineAndFirstImage = NoteContentUtils.summarize(content);
        }
        return firstLineAndFirstImage[0];
    }

    @Override
    public String getText() {        
        return null;
    }

    @Override
    public String getTextForFilter() {
        return content;
    }

    @Override
    public String getTextForOrder() {
        return content;
    }

    @Override
    public String getTitle() {        
        return getFirstLine();
    }

    

    @Override
    public Object putExtra(String key, Object value) {
        // The map is created on the first put, so getExtra and removeExtra must handle a null map.
        if(mExtras == null) {
            mExtras = new TypedMap();
        }

        return mExtras.putValue(key, value);
    }


    @Override
    public Object getExtra(String key) {
        if (mExtras != null) {
            return mExtras.get(key);
        }
        return null;

    }

    public void removeExtra(String key) {
        if (mExtras != null) {
            mExtras.remove(key);
        }       
    }

    @Override
    public long getLastModified() {
        return createTime;
    }

}
