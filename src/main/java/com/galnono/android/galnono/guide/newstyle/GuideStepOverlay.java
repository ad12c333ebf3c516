/*
 * Draws a guide step whose animated child sits in a phone-screen-sized area, with hand and thumb
 * bitmaps painted on top of that child. createContent builds the OverlayFrame once, places the
 * child from createOverlayChild and stores the child's top-left offset in position. A drawOverlay
 * or drawOverlayFrame request is recorded by the frame, shifted by position and painted after the
 * children. position is only set in createContent, so the draw calls need it to have run first.
 */
package com.galnono.android.galnono.guide.newstyle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import app.util2.ViewDimens;

public abstract class GuideStepOverlay extends GuideStepView {
   GuideStepOverlay.OverlayFrame overlay;
   int overlayTopPadding;
   /**
    * Top-left offset of the child inside the frame, as {leftMargin, topMargin}; both the hand and
    * the thumb rectangles are shifted by it.
    */
   int[] position;

   public GuideStepOverlay() {
      this.overlayTopPadding = ViewDimens.dpToPx(30);
   }

   @Override
   protected View createContent(Context context, LayoutInflater inflater) {
      // The frame and its child are built only once; later calls reuse them and only refresh the
      // subtitle.
      if (this.overlay == null) {
         this.overlay = new GuideStepOverlay.OverlayFrame(context);
         int[] offsets = new int[2];
         FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
         params.topMargin = this.phoneTopPadding;
         // Centers the child horizontally: with screenWidth 1080 and phoneScreenWidth 600 the
         // margin is 240 on each side.
         params.leftMargin = (this.getScreenWidth() - this.phoneScreenWidth) / 2;
         params.rightMargin = params.leftMargin;
         params.height = this.phoneScreenHeight;
         this.overlay.addView(this.createOverlayChild(context), params);
         offsets[0] = params.leftMargin;
         offsets[1] = params.topMargin;
         this.position = offsets;
      }

      this.setSubTitle(this.getSubTitle());
      return this.overlay;
   }

   public void drawOverlay(Canvas canvas, Bitmap bitmap, Rect source, Rect bounds, Paint paint) {
      this.overlay.drawHand(bitmap, source, bounds, paint);
   }

   public void drawOverlayFrame(Canvas canvas, Bitmap bitmap, Rect source, Rect bounds, Paint paint) {
      this.overlay.drawThumb(bitmap, source, bounds, paint);
   }

   abstract View createOverlayChild(Context context);

   class OverlayFrame extends FrameLayout {
      Rect thumbBounds = new Rect();
      Bitmap thumbBitmap;
      Rect handBounds;
      Rect thumbSource;
      Bitmap handBitmap;
      Rect handSource;
      Paint thumbPaint;
      Paint handPaint;

      public OverlayFrame(Context context) {
         super(context);
         this.handBounds = new Rect();
      }

      @Override
      protected void dispatchDraw(Canvas canvas) {
         // Clears requests left from an earlier pass, so only a hand or thumb recorded while
         // super.dispatchDraw draws the children is painted, and it lands above them.
         this.thumbBitmap = null;
         this.handBitmap = null;
         super.dispatchDraw(canvas);
         if (this.handBitmap != null) {
            canvas.drawBitmap(this.handBitmap, this.handSource, this.handBounds, this.handPaint);
            this.handBitmap = null;
         }

         if (this.thumbBitmap != null) {
            canvas.drawBitmap(this.thumbBitmap, this.thumbSource, this.thumbBounds, this.thumbPaint);
            this.thumbBitmap = null;
         }

      }

      protected void drawHand(Bitmap bitmap, Rect source, Rect bounds, Paint paint) {
         this.handBitmap = bitmap;
         this.handSource = source;
         this.handPaint = paint;
         // Only the top-left of bounds is used; the size always comes from handWidth and
         // handHeight. Example: position {240, 60}, bounds left 100 top 200, hand 80x120 gives
         // (340, 260, 420, 380).
         this.handBounds.set(bounds.left + GuideStepOverlay.this.position[0], bounds.top + GuideStepOverlay.this.position[1], GuideStepOverlay.this.position[0] + bounds.left + GuideStepOverlay.this.handWidth, GuideStepOverlay.this.position[1] + bounds.top + GuideStepOverlay.this.handHeight);
      }

      protected void drawThumb(Bitmap bitmap, Rect source, Rect bounds, Paint paint) {
         this.thumbBitmap = bitmap;
         this.thumbSource = source;
         this.thumbPaint = paint;
         // bounds.left is ignored: the right edge sits at position[0] - 13dp + leftHandThumb and
         // the thumb extends leftHandWidth to the left. Example: 240 - 39 + 50 = 251, minus width
         // 90 gives left 161.
         int left = GuideStepOverlay.this.position[0] - ViewDimens.dpToPx(13);
         left = left + GuideStepOverlay.this.leftHandThumb;
         int width = GuideStepOverlay.this.leftHandWidth;
         left -= width;
         this.thumbBounds.set(left, GuideStepOverlay.this.position[1] + bounds.top, left + width, GuideStepOverlay.this.position[1] + bounds.top + GuideStepOverlay.this.leftHandHeight);
      }

      @Override
      public void invalidate() {
         super.invalidate();
         this.getChildAt(0).invalidate();
      }
   }
}
