/*
 * Multi-line text drawn into the rectangle it was given: the text is split on newlines, and each
 * line gets an equal share of the mapped box height. Its style is a TextStyle, so createPaint adds
 * font, bold, italic, underline and strike-through to the base paint and derives text size from
 * the scaled stroke width. Text with a code point in the two checked ranges is rendered into a
 * cached bitmap that is redrawn only on style changes and otherwise stretched into the mapped box.
 */
package app.annotation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;

import com.galnono.android.AppSettings2;
import com.galnono.android.FooApp;

import app.util2.AndroidUtils;
import editor.CropEditor;

public class TextShape extends BaseShape {

    private String[] lines;
    private Rect bounds8;
    private boolean hasEmoji = false;
    private Bitmap cache = null;
    private TextStyle cachedStyle = null;
    private float cachedTextSize = 0;
    private RectF mappedBounds = new RectF();

    public TextShape(CropEditor editor, String text, Rect rect) {
        super(editor);
        this.lines = text.split("\n");
        // The caller's Rect is kept by reference, so later changes to it move the text.
        this.bounds8 = rect;
        this.density = editor.getRotation();

        // Text containing emoji is rendered into a cached bitmap instead of drawn directly
        for (int i = 0; i < text.length(); i++) {
            // Stops at the first match; codePointAt reads a whole surrogate pair, so the extra
            // increment skips its low half.
            int ch = text.codePointAt(i);

            if ((ch >= 0x1F300 && ch <= 0x1F5FF)
                    || (ch >= 0x1F910 && ch <= 0x1F94F)) {

                hasEmoji = true;
                return;
            }

            if (ch >= 0x10000) {
                i++;
            }
        }
    }

    public void setFontName(String fontName) {
        TextStyle style = (TextStyle) this.getStyle();
        style.setFontName(fontName);
    }

    @Override
    protected ShapeStyle createStyle(ShapeStyle source) {
        return new TextStyle(source);
    }

    public Rect getBounds() {
        return this.bounds8;
    }

    /**
     * Typeface last set on the shared Paint and its key; it is rebuilt and set only when mode or
     * font name changes.
     */
    int typefaceStyle = 0;
    Typeface typeface = null;
    String typefaceName = null;

    @Override
    protected Paint createPaint(Matrix matrix) {
        Paint paint = super.createPaint(matrix);
        // The scaled stroke width doubles as a size in sp: a mapped width of 10 with a scaled
        // density of 2 gives 20 px.
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, paint.getStrokeWidth(), FooApp.context.getResources().getDisplayMetrics());
        paint.setTextSize(textSize);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        TextStyle style = (TextStyle) this.getStyle();
        AppSettings2.getInstance();
        // With no font path for the name, bold (bit 0) and italic (bit 1) pick the Typeface style:
        // 3 bold-italic, 1 bold, 2 italic, 0 normal; otherwise the named typeface is used without
        // these flags.
        if (AppSettings2.getFontPath(style.getFontName()) == null) {
            boolean bold = TextStyle.hasFlag(style.getStyleFlags(), 0);
            boolean italic = TextStyle.hasFlag(style.getStyleFlags(), 1);
            Typeface base = AndroidUtils.getTypeface(style.fontName);
            int mode = bold && italic ? 3 : (bold ? 1 : (italic ? 2 : 0));
            if (typeface == null || typefaceStyle != mode || !AndroidUtils.equalsIgnoreCaseNullable(typefaceName, style.fontName)) {
                typeface = Typeface.create(base, mode);
                typefaceStyle = mode;
                typefaceName = style.fontName;
                paint.setTypeface(typeface);
            }
        } else if (!AndroidUtils.equalsIgnoreCaseNullable(typefaceName, style.fontName) || typeface == null) {
            Typeface t = AndroidUtils.getTypeface(style.fontName);
            typeface = t;
            typefaceName = style.fontName;
            paint.setTypeface(typeface);
        }

        // Bits 2 and 3 drive underline and strike-through, reset every call because the Paint is
        // shared.
        if (TextStyle.hasFlag(style.getStyleFlags(), 2)) {
            paint.setUnderlineText(true);
        } else {
            paint.setUnderlineText(false);
        }

        if (TextStyle.hasFlag(style.getStyleFlags(), 3)) {
            paint.setStrikeThruText(true);
        } else {
            paint.setStrikeThruText(false);
        }

        return paint;
    }

    @Override
    public void draw(Canvas canvas, Rect rect, Matrix matrix) {
        this.mappedBounds.set((float)this.bounds8.left, (float)this.bounds8.top, (float)this.bounds8.right, (float)this.bounds8.bottom);

        matrix.mapRect(this.mappedBounds);

        Paint paint = this.createPaint(matrix);
        if (!this.hasEmoji) {
            // Integer line height, each baseline a fifth of a line above its slot bottom: a 100 px
            // box with 2 lines gives height 50 and baselines at top+40 and top+90.
            int lineHeight = (int) (this.mappedBounds.height() / lines.length);
            for (int i = 0; i < this.lines.length; i++) {
                String line = this.lines[i];
                canvas.drawText(line, this.mappedBounds.left, this.mappedBounds.top + (i + 1) * lineHeight - lineHeight / 5, paint);
            }
        } else {

            // cache == null is tested first, so cachedStyle is read only once it exists.
            if (cache == null || !cachedStyle.isSameAs(getStyle())) {
                int lineHeight;

                // The bitmap is sized once from the first mapped box, and createBitmap rejects a
                // box under 1 px either way; later re-renders keep that size and the first text
                // size.
                if (cache == null) {
                    cache = Bitmap.createBitmap((int) this.mappedBounds.width(), (int) this.mappedBounds.height(), Bitmap.Config.ARGB_8888);
                    lineHeight = (int) (this.mappedBounds.height() / lines.length);
                    cachedTextSize = paint.getTextSize();
                } else {
                    lineHeight = cache.getHeight() / lines.length;
                    paint.setTextSize(cachedTextSize);
                }

                Canvas c = new Canvas(cache);
                // Clears old pixels so re-rendered text does not overlay the previous render.
                c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);


                for (int i = 0; i < this.lines.length; i++) {
                    String line = this.lines[i];
                    c.drawText(line, 0, (i + 1) * lineHeight - lineHeight / 5, paint);
                }

                if (cachedStyle == null) {
                    cachedStyle = new TextStyle(getStyle());
                } else {
                    cachedStyle.copyFrom(getStyle());
                }
            }
            canvas.drawBitmap(cache, null, this.mappedBounds, null);
        }
    }

    public void setStyleFlags(int flags) {
        TextStyle style = (TextStyle) this.getStyle();
        style.setStyleFlags(flags);
    }
}
