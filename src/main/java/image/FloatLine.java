/*
 * Computes the drawing width and opacity of a float line from app preferences and the current
 * thumbnail size, and leaves the actual drawing to subclasses through draw. The constructor and
 * updateWidth/updateAlpha use the same formulas, so calling the update methods after a preference
 * change brings an existing line up to date.
 */
package image;

import android.graphics.Canvas;

import com.galnono.android.AppSettings2;

public abstract class FloatLine {

	/**
	 * Width as a plain percentage of the thumbnail size, before the minimum of half a thumbnail is
	 * applied to lineWidth.
	 */
	protected int baseWidth;
	public int lineWidth;
	public int type;
	public int alpha;
	public String label;
	
	public FloatLine(int type, String label){
		this.type = type;
		this.label = label;
		int lw = AppSettings2.getInstance().getIntPref("float_line_width_2",30);
		int tsize = AppSettings2.thumbSizePx;
		// The preference is a percentage of thumbSizePx. For example, 30 with a 200 px thumbnail
		// gives 60, which the check below raises to 100, while baseWidth keeps 60.
		lineWidth = lw * tsize  / 100;
		this.baseWidth = lineWidth;
		
		if (lineWidth <= tsize / 2)
			lineWidth = tsize / 2;
		
		// The preference is a transparency percentage turned into a 0–255 alpha. For example, 20
		// gives (100 - 20) * 255 / 100 = 204.
		alpha = (int)((100 - AppSettings2.getInstance().getFloatLineAlpha()) * 255 / 100f);
	}
	
	public void updateAlpha(){
		alpha = (int)((100 - AppSettings2.getInstance().getFloatLineAlpha()) * 255 / 100f);
		
	}
	public void updateWidth() {
		int lw = AppSettings2.getInstance().getIntPref("float_line_width_2",30);
		int tsize = AppSettings2.thumbSizePx;
		lineWidth = lw * tsize  / 100;
		this.baseWidth = lineWidth;
		
		if (lineWidth <= tsize / 2)
			lineWidth = tsize / 2;
	}
	
	public abstract void draw(Canvas canvas, boolean left, int x, int y);
}
