/*
 * Holds one node of a captured view tree: class name, screen bounds, text, an id, index fields and
 * links to parent and children. A static SimplePool can be filled with reusable instances.
 * findNode searches a subtree depth first for a node that matches a class, text and rectangle.
 */
package accessibility.input;

import android.graphics.Rect;

import androidx.core.util.Pools;

import app.util2.AndroidUtils;
import app.util2.LogUtil;

public class ViewNode {
  public static Pools.SimplePool pool = null;
  public long nodeId;
  public String className;
  public Rect bounds = new Rect();
  public boolean marked = false;
  public int startIndex = -1;
  public int endIndex = -1;
  public int parentIndex = -1;
  public int firstChildIndex = -1;
  public int lastChildIndex = -1;
  public String text;

  public ViewNode parent = null;
  public int childCount = 0;
  public ViewNode[] children = null;

  /**
   * Creates and fills the pool only the first time; later calls are ignored even with a different
   * max.
   */
  public static void initPool(int max){
    if(pool == null) {
      pool = new Pools.SimplePool(max);
      for (int i = 0; i < max; i++) {
        pool.release(new ViewNode());
      }
    }
  }

  public static void clearPool(){
    if(pool != null){
      pool = null;
    }
  }

  /**
   * A null class name or empty text matches anything; text is compared ignoring case. Bounds must
   * intersect rect, and unless cn is an edit-text class each dimension must lie within 10 percent:
   * a node 100 px wide accepts rect widths 90 to 110. Returns the first match in pre-order and
   * logs every node it visits.
   */
  public static ViewNode findNode(String cn, Rect rect, String text, ViewNode node){
    if(node == null){
      return null;
    }

    LogUtil.logError("EEE", "find class:" + node.className + ",rect:" + node.bounds + ", text:" + node.text);
    if( ( cn == null||cn.equals(node.className) ) &&
            ( AndroidUtils.isEmpty(text) || AndroidUtils.equalsIgnoreCaseNullable(text, node.text)) &&
            node.bounds.intersects(rect.left, rect.top, rect.right, rect.bottom)) {

      if(AndroidUtils.isEditTextClass(cn)
              || (rect.width() >= node.bounds.width()*0.9 && rect.width() <= node.bounds.width() * 1.1
              && rect.height() >= node.bounds.height()*0.9 && rect.height() <= node.bounds.height() * 1.1)) {
        return node;
      }
    }

    ViewNode ret = null;
    // Reads only the first childCount entries of children and stops at the first child subtree
    // that yields a match.
    for(int i=0;i<node.childCount && ret == null; i++){
      ret = findNode(cn, rect, text, node.children[i]);
    }

    return ret;
  }

  @Override
  public String toString() {
    return "node:" + className + " " + bounds.toString() + ", id: " + nodeId;
  }


}
