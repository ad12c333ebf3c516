package app.media2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a frame into the current EGL surface: the external texture of a SurfaceTexture (decoder or
 * screen output) or a loaded bitmap. A source rect crops the frame, a mask bitmap's alpha clips it
 * to a shape and an overlay bitmap (a watermark) is blended on top. Subclasses (the video filters)
 * give a colour matrix that is applied to every pixel.
 */
public class TextureRenderer {
    private static final String VERTEX_SHADER = "uniform mat4 uMVP;\nuniform mat4 uST;\n"
            + "attribute vec4 aPos;\nattribute vec4 aTex;\nvarying vec2 vTex;\nvarying vec2 vMask;\n"
            + "void main() {\n  gl_Position = uMVP * aPos;\n  vTex = (uST * aTex).xy;\n  vMask = vec2(aTex.x, 1.0 - aTex.y);\n}\n";
    private static final String FRAGMENT_BODY = "precision mediump float;\nvarying vec2 vTex;\nvarying vec2 vMask;\n"
            + "uniform sampler2D sMask;\nuniform float uUseMask;\nuniform mat4 uColor;\nuniform vec4 uOffset;\n"
            + "void main() {\n  vec4 c = uColor * texture2D(sTex, vTex) + uOffset;\n"
            + "  if (uUseMask > 0.5) c *= texture2D(sMask, vMask).a;\n  gl_FragColor = c;\n}\n";
    /** x, y, z, u, v of a full-viewport triangle strip. */
    private static final float[] FULL_QUAD = {-1f, -1f, 0f, 0f, 0f, 1f, -1f, 0f, 1f, 0f, -1f, 1f, 0f, 0f, 1f, 1f, 1f, 0f, 1f, 1f};

    private FloatBuffer vertices;
    private final float[] mvpMatrix = new float[16];
    private final float[] stMatrix = new float[16];
    private final float[] drawMatrix = new float[16];
    private final float[] cropMatrix = new float[16];
    private final float[] overlayMvp = new float[16];
    private Bitmap overlayBitmap, maskBitmap;
    private RectF maskClip;
    private Path maskPath;
    private int oesProgram, bitmapProgram;
    private int oesTexture = -1, bitmapTexture = -1, maskTexture = -1, overlayTexture = -1;
    private SurfaceTexture surfaceTexture;
    private boolean flipY;
    protected int width, height;

    public TextureRenderer() {
        setVertexCoords(FULL_QUAD);
        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.setIdentityM(stMatrix, 0);
        Matrix.setIdentityM(cropMatrix, 0);
        Matrix.setIdentityM(overlayMvp, 0);
    }

    /** Interleaved x, y, z, u, v for the four corners of a triangle strip. */
    public void setVertexCoords(float[] coords) {
        vertices = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertices.put(coords).position(0);
    }

    /** The colour matrix (column-major, on rgba) of this renderer; null keeps colours. */
    protected float[] getColorMatrix() {
        return null;
    }

    /** Added to each rgba after the colour matrix. */
    protected float[] getColorOffset() {
        return new float[]{0f, 0f, 0f, 0f};
    }

    /** A SurfaceTexture on a new external texture; flipY draws frames upside down (for read-back). */
    public SurfaceTexture initSurfaceTexture(boolean flipY) {
        this.flipY = flipY;
        return createSurfaceTexture();
    }

    public SurfaceTexture createSurfaceTexture() {
        ensurePrograms();
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        oesTexture = tex[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexture);
        setTextureParams(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        surfaceTexture = new SurfaceTexture(oesTexture);
        return surfaceTexture;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public void onSizeChanged(int width, int height) {
        this.width = width;
        this.height = height;
        GLES20.glViewport(0, 0, width, height);
    }

    public void updateTexImage() {
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(stMatrix);
    }

    /** The part of the frame to draw, in 0..1 of its width and height from the top left; null for all. */
    public void setSourceRect(RectF rect) {
        Matrix.setIdentityM(cropMatrix, 0);
        if (rect != null) {
            Matrix.translateM(cropMatrix, 0, rect.left, 1f - rect.bottom, 0f);
            Matrix.scaleM(cropMatrix, 0, rect.width(), rect.height(), 1f);
        }
    }

    /** Only pixels where the mask (scaled to the output) is opaque are drawn; null draws all. */
    public void setMask(Bitmap mask) {
        maskTexture = upload(maskTexture, mask);
    }

    /** Drawn over every frame, scaled to the output; null for none. */
    public void setOverlay(Bitmap overlay) {
        overlayTexture = upload(overlayTexture, overlay);
    }

    public void loadBitmap(Bitmap bitmap) {
        bitmapTexture = upload(bitmapTexture, bitmap);
    }

    public void drawFrameVariant(boolean useBitmap) {
        onDrawFrame(useBitmap, flipY);
    }

    /** Draws the loaded bitmap (useBitmap) or the SurfaceTexture's latest frame. */
    public void onDrawFrame(boolean useBitmap, boolean flip) {
        ensurePrograms();
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        float[] st = new float[16];
        if (useBitmap) {
            Matrix.setIdentityM(st, 0);
        } else {
            System.arraycopy(stMatrix, 0, st, 0, 16);
        }
        Matrix.multiplyMM(drawMatrix, 0, st, 0, cropMatrix, 0);
        if (flip) {
            float[] f = new float[16];
            Matrix.setIdentityM(f, 0);
            Matrix.translateM(f, 0, 0f, 1f, 0f);
            Matrix.scaleM(f, 0, 1f, -1f, 1f);
            Matrix.multiplyMM(drawMatrix, 0, drawMatrix.clone(), 0, f, 0);
        }
        draw(useBitmap ? bitmapProgram : oesProgram, useBitmap ? GLES20.GL_TEXTURE_2D : GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                useBitmap ? bitmapTexture : oesTexture, drawMatrix, getColorMatrix(), getColorOffset(), maskTexture, mvpMatrix);
        if (overlayTexture >= 0) {
            float[] upright = new float[16];
            Matrix.setIdentityM(upright, 0);
            Matrix.translateM(upright, 0, 0f, 1f, 0f);
            Matrix.scaleM(upright, 0, 1f, -1f, 1f);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            draw(bitmapProgram, GLES20.GL_TEXTURE_2D, overlayTexture, upright, null, new float[4], -1, overlayMvp);
            GLES20.glDisable(GLES20.GL_BLEND);
        }
        checkGlError("onDrawFrame");
    }

    private void draw(int program, int target, int texture, float[] st, float[] color, float[] offset, int mask, float[] mvp) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTex"), 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mask >= 0 ? mask : 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sMask"), 1);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uUseMask"), mask >= 0 ? 1f : 0f);
        float[] identity = new float[16];
        Matrix.setIdentityM(identity, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uColor"), 1, false, color != null ? color : identity, 0);
        GLES20.glUniform4fv(GLES20.glGetUniformLocation(program, "uOffset"), 1, offset, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVP"), 1, false, mvp, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uST"), 1, false, st, 0);
        int pos = GLES20.glGetAttribLocation(program, "aPos");
        int tex = GLES20.glGetAttribLocation(program, "aTex");
        vertices.position(0);
        GLES20.glVertexAttribPointer(pos, 3, GLES20.GL_FLOAT, false, 20, vertices);
        GLES20.glEnableVertexAttribArray(pos);
        vertices.position(3);
        GLES20.glVertexAttribPointer(tex, 2, GLES20.GL_FLOAT, false, 20, vertices);
        GLES20.glEnableVertexAttribArray(tex);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    /**
     * Draws the SurfaceTexture's frame of a video whose picture, once turned by rotation degrees, is
     * inW x inH, fitted into the viewport: only clip of it (picture pixels) when given, masked by
     * clipPath, with the drawer's objects at posMs (ms) over it.
     */
    public void drawVideoFrame(int rotation, int inW, int inH, RectF clip, Path clipPath, FrameDrawer drawer, long posMs) {
        if (inW <= 0 || inH <= 0) {
            inW = width;
            inH = height;
        }
        RectF src = clip != null && !clip.isEmpty() ? clip : new RectF(0, 0, inW, inH);
        float scale = Math.min(width / src.width(), height / src.height());
        int w = Math.max(1, (int) (src.width() * scale)), h = Math.max(1, (int) (src.height() * scale));
        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.scaleM(mvpMatrix, 0, w / (float) width, h / (float) height, 1f);
        System.arraycopy(mvpMatrix, 0, overlayMvp, 0, 16);
        Matrix.rotateM(mvpMatrix, 0, -rotation, 0f, 0f, 1f);
        setSourceRect(src == clip ? new RectF(src.left / inW, src.top / inH, src.right / inW, src.bottom / inH) : null);
        if (clip != maskClip || clipPath != maskPath) {
            maskClip = clip;
            maskPath = clipPath;
            maskBitmap = null;
            if (clipPath != null && src == clip) {
                maskBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
                android.graphics.Matrix m = new android.graphics.Matrix();
                m.setTranslate(-src.left, -src.top);
                m.postScale(scale, scale);
                Path path = new Path(clipPath);
                path.transform(m);
                new Canvas(maskBitmap).drawPath(path, new Paint(Paint.ANTI_ALIAS_FLAG));
            }
            setMask(maskBitmap);
        }
        Bitmap overlay = null;
        if (drawer != null && drawer.shouldDrawAt(posMs)) {
            if (overlayBitmap == null || overlayBitmap.getWidth() != w || overlayBitmap.getHeight() != h) {
                overlayBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
            overlayBitmap.eraseColor(0);
            android.graphics.Matrix m = new android.graphics.Matrix();
            m.setTranslate(-src.left, -src.top);
            m.postScale(scale, scale);
            drawer.drawToCanvas(new Canvas(overlayBitmap), new Rect(0, 0, w, h), m, posMs);
            overlay = overlayBitmap;
        }
        setOverlay(overlay);
        onDrawFrame(false, false);
    }

    private void ensurePrograms() {
        if (oesProgram == 0) {
            oesProgram = createProgram("#extension GL_OES_EGL_image_external : require\n"
                    + FRAGMENT_BODY.replace("uniform sampler2D sMask;", "uniform samplerExternalOES sTex;\nuniform sampler2D sMask;"));
            bitmapProgram = createProgram(FRAGMENT_BODY.replace("uniform sampler2D sMask;", "uniform sampler2D sTex;\nuniform sampler2D sMask;"));
        }
    }

    private static int createProgram(String fragmentSource) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("link failed: " + log);
        }
        return program;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("compile failed: " + log);
        }
        return shader;
    }

    private static void setTextureParams(int target) {
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /** Loads bitmap into texture (a new one when texture < 0); null deletes it and gives -1. */
    private static int upload(int texture, Bitmap bitmap) {
        if (bitmap == null) {
            if (texture >= 0) {
                GLES20.glDeleteTextures(1, new int[]{texture}, 0);
            }
            return -1;
        }
        if (texture < 0) {
            int[] tex = new int[1];
            GLES20.glGenTextures(1, tex, 0);
            texture = tex[0];
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        setTextureParams(GLES20.GL_TEXTURE_2D);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return texture;
    }

    public void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new RuntimeException(op + ": glError " + error);
        }
    }

    public void release() {
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        int[] textures = {oesTexture, bitmapTexture, maskTexture, overlayTexture};
        for (int t : textures) {
            if (t >= 0) {
                GLES20.glDeleteTextures(1, new int[]{t}, 0);
            }
        }
        oesTexture = bitmapTexture = maskTexture = overlayTexture = -1;
        if (oesProgram != 0) {
            GLES20.glDeleteProgram(oesProgram);
            GLES20.glDeleteProgram(bitmapProgram);
            oesProgram = bitmapProgram = 0;
        }
    }
}
