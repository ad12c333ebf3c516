/*
 * Runs a small game on a SurfaceView: launcher icons of installed apps drop from above the top
 * edge, and strings passed to markMatches that prefix an icon's label, pinyin or English label
 * make it shatter into tiles. The caller sets the listeners and background provider, calls
 * loadAppsAsync to fill the parallel icon and app lists, then startGame, which starts one game
 * thread. That thread spawns, draws and steps sprites every 20 ms, while surface callbacks,
 * touches and pause or stop calls from other threads change the shared gameState and sprite lists.
 * The game ends when an icon reaches the bottom edge.
 */
package com.galnono.android.modules.smash;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.ConditionVariable;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.galnono.android.FooApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import app.util2.AppCache;
import app.util2.ResourceUtil;
import app.util2.AndroidUtils;
import app.util2.ViewDimens;
import com.galnono.android.galnono.fvvideoplayer.R;

public class FooSmashGameView extends SurfaceView {
    /**
     * Length of one game step in milliseconds. The loop runs 1000 / 20 = 50 steps per second, and
     * each shattering sprite loses one life per step.
     */
    private static final int LIFE_TICK = 20;
    /**
     * Written into hitTimer when a touch lands on a sprite; drawActive shows the sprite's letter
     * while hitTimer is above zero.
     */
    private static final int HIT_TICK = 2000;
    private Context context;
    private boolean initialized = false;
    private int cellSize = 0;

    private SurfaceHolder surfaceHolder = null;
    /**
     * Held by the surface callbacks while they swap the holder and record the surface size.
     */
    private Object surfaceLock = new Object();
    private ConditionVariable frameCondition = new ConditionVariable();

    private int surfaceWidth = 0;
    private int surfaceHeight;

    /**
     * Sprites still dropping. Once matched or once they reach the bottom, updateActive moves them
     * into fallingIcons, where they are drawn as tiles until their life runs out.
     */
    ArrayList activeIcons = new ArrayList();
    ArrayList fallingIcons = new ArrayList();

    private Bitmap lostBackground = null;
    private Rect lostBackgroundSrc = new Rect();
    private Rect lostBackgroundDst = new Rect();

    Paint textPaint = null;
    Paint bgPaint = null;

    /**
     * Per-icon state. tick counts down the milliseconds left until the sprite's next step, life
     * counts the remaining shatter steps, and frames is set only by addFalling.
     */
    public class IconSprite {
        AppCache.AppItem appInfo;
        int x, y;
        int size;
        Bitmap icon;
        float speed;
        boolean matched = false;
        /**
         * Starts above 255 so the first fade step lands exactly on it: 265 - 10 = 255. Later steps
         * go 245, 235 … 5, then -5, which clamps to 0 and flips alphaStep, so the glow pulses.
         */
        int alpha = 265;
        int alphaStep = 10;
        int life = 10;
        int tick = LIFE_TICK;
        int hitTimer = 0;  // show icon label when hit
        TileSplitter.Tile[] frames;
    }

    /**
     * Besides its meaning at start, INIT also ends a running game loop, which is how startGame
     * retires the previous thread.
     */
    private static int GAME_STATE_INIT = 0;
    private static int GAME_STATE_RUNNING = 1;
    private static int GAME_STATE_PAUSE = 2;
    private static int GAME_STATE_LOST = 3;
    private static int GAME_STATE_STOPPED = 4;

    private int gameState = GAME_STATE_INIT;

    private ConditionVariable pauseCondition = new ConditionVariable();

    /**
     * pkgIcons and appInfos are parallel: one index names the same app in both, so every add or
     * remove must touch both at that index.
     */
    private ArrayList pkgIcons = null;
    private List appInfos = null;
    /**
     * Maps an app key to its label loaded under the US locale and lowercased, used for matching
     * and for the letter shown on touch.
     */
    private HashMap appLabels = new HashMap();

    private Random random = new Random(System.currentTimeMillis());

    private Rect surfaceRect = new Rect();

    public interface BkDrawableProvider {
        Drawable getDrawable();
    }

    BkDrawableProvider bkProvider = null;

    /**
     * Surface-sized copy of the provider's drawable; it is rebuilt when cachedBackgroundWidth
     * differs from the surface width or the copy is missing.
     */
    Bitmap cachedBackground = null;
    int cachedBackgroundWidth = 0;

    /**
     * Count of matched sprites. The game loop resets it to 0 at start, and getTotalIcons reads it.
     */
    private int score = 0;

    public FooSmashGameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Runs only while pkgIcons is null or empty. For each app from AppCache.search it loads the
     * activity icon and keeps the item only when an icon was found, so the two lists stay
     * index-aligned. The default locale is switched to US for the whole pass and restored in the
     * finally block.
     */
    private synchronized void loadAppIcons() {
        if (pkgIcons != null && pkgIcons.size() != 0) {
            return;
        }
        pkgIcons = new ArrayList();
        appInfos = AppCache.search(null, true, null, true, false, false, false);

        Locale systemLocal = Locale.getDefault();
        Locale.setDefault(Locale.US);
        try {
            PackageManager pm = context.getPackageManager();
            List loadedInfos = new ArrayList();
            for (AppCache.AppItem item : (List<AppCache.AppItem>) appInfos) {
                ComponentName comp = new ComponentName(item.packageName, item.activityName);
                try {
                    Drawable drawable = pm.getActivityIcon(comp);
                    if (drawable != null) {
                        pkgIcons.add(AndroidUtils.drawableToBitmap(drawable));
                        loadedInfos.add(item);
                    }
                    // Each key's English label is fetched once, and this app's own package is
                    // skipped. applyLocale forces the other package's resources to US first, so
                    // loadLabel returns that text; it is lowercased for prefix matching.
                    if (appLabels.get(item.getKey()) == null && !item.packageName.equals(this.getContext().getPackageName())) {
                        applyLocale(Locale.US, item.packageName);
                        String strEnLabel = pm.getActivityInfo(comp, 0).loadLabel(pm).toString().toLowerCase();
                        appLabels.put(item.getKey(), strEnLabel);
                    }
                } catch (Throwable th) {
                }
            }
            // The unfiltered search result is replaced by the subset that got icons before the
            // invalid-label pass runs.
            appInfos = loadedInfos;
            removeInvalidIcons();
        } finally {
            Locale.setDefault(systemLocal);
        }
    }

    /**
     * Builds a context for the named package and updates its resources to the given locale with
     * this view's display metrics. Any failure leaves that package's labels unchanged.
     */
    private void applyLocale(Locale locale, String pkgName) {
        try {
            Context context = this.context.createPackageContext( pkgName,  Context.CONTEXT_IGNORE_SECURITY);
            Configuration modifyConfig = new Configuration();
            modifyConfig.locale = locale;
            Resources rs = context.getResources();
            rs.updateConfiguration(modifyConfig, this.context.getResources().getDisplayMetrics());
        } catch (Throwable th) { }
    }

    /**
     * Each call subtracts elapsed time; every full 20 ms costs one life. With life 10 and 20 ms
     * per call, a sprite is dropped after 10 calls, or 200 ms.
     */
    private void updateFalling(int elapsedTime) {
        ArrayList removedItems = new ArrayList();
        for (int i = 0; i < fallingIcons.size(); i++) {
            IconSprite sprite = (IconSprite) fallingIcons.get(i);
            sprite.tick -= elapsedTime;
            if (sprite.tick <= 0) {
                sprite.tick += LIFE_TICK;
                sprite.life--;
                if (sprite.life <= 0)
                    removedItems.add(sprite);
            }
        }
        // Removal happens in a second pass so indexes don't shift while the first loop is still
        // walking the list.
        for (int i = 0; i < removedItems.size(); i++) {
            fallingIcons.remove(removedItems.get(i));
        }
    }

    private void updateSprites(int elapsedTime) {
        // Active sprites are updated first, so any sprite that ends this step is already in
        // fallingIcons when updateFalling runs in the same call.
        updateActive(elapsedTime);
        updateFalling(elapsedTime);
    }

    /**
     * Matched sprites leave at once. Others move once per 20 ms of accumulated time. The compound
     * assignment truncates the float sum back to int, so the 0.5 rounds the step for non-negative
     * y: y 100 with speed 3.6 gives 104.
     */
    private void updateActive(int elapsedTime) {
        ArrayList removedItems = new ArrayList();
        for (int i = 0; i < activeIcons.size(); i++) {
            IconSprite sprite = (IconSprite) activeIcons.get(i);
            sprite.tick -= elapsedTime;
            if (sprite.matched)
                removedItems.add(sprite);
            else if (sprite.tick <= 0) {
                sprite.tick += LIFE_TICK;
                sprite.y += sprite.speed + 0.5;
                // Touching the bottom edge undoes the last move so the sprite shatters where it
                // was last drawn inside the surface, and it sets the lost state that ends
                // spawning.
                if (sprite.y >= surfaceHeight - sprite.size) {
                    sprite.y -= sprite.speed + 0.5;
                    removedItems.add(sprite);
                    gameState = GAME_STATE_LOST;
                } else if (sprite.y >= surfaceHeight / 2) {
                    sprite.alpha -= sprite.alphaStep;
                    if (sprite.alpha < 0) {
                        sprite.alpha = 0;
                        sprite.alphaStep = -sprite.alphaStep;
                    } else if (sprite.alpha > 255) {
                        sprite.alpha = 255;
                        sprite.alphaStep = -sprite.alphaStep;
                    }
                }

            }
        }
        for (int i = 0; i < removedItems.size(); i++) {
            IconSprite sprite = (IconSprite) removedItems.get(i);
            activeIcons.remove(sprite);
            addFalling(sprite);
        }
    }

    /**
     * Target number of icons on screen, raised by score: below 20 gives 1, 20 to 39 gives 2, 40 to
     * 59 gives 3, and 60 or more gives 4.
     */
    private int getTotalIcons() {
        int score = this.score;

        if (score < 20)
            return 1;

        if (score < 40)
            return 2;

        if (score < 60)
            return 3;

        return 4;
    }

    /**
     * The tile grid depends on size: a sprite as large as cellSize (64 dp) uses 4, one of 32 dp or
     * less uses 2, and the rest use 3. The tiles are made from the sprite's icon and current life,
     * and drawFalling draws them.
     */
    private void addFalling(IconSprite sprite) {
        int iconSplitSize = 3;
        if (sprite.size == cellSize)
            iconSplitSize = 4;
        else {
            if (sprite.size <= ViewDimens.toPixels(context, 32))
                iconSplitSize = 2;
            else
                iconSplitSize = 3;
        }
        sprite.frames = TileSplitter.split(sprite.icon, iconSplitSize, 3, sprite.life);
        fallingIcons.add(sprite);
    }

    /**
     * Synchronized with the other synchronized methods of this view. It draws nothing when no
     * provider or drawable is set. The drawable is scaled once into the ARGB_4444 cache, and later
     * frames blit the cache; exceptions are swallowed so a frame is still drawn without it.
     */
    private synchronized void drawBackground(Canvas c) {
        try {
            Drawable drawable = null;
            if (bkProvider != null)
                drawable = bkProvider.getDrawable();
            if (drawable != null) {
                surfaceRect.set(0, 0, surfaceWidth, surfaceHeight);
                if (cachedBackgroundWidth != surfaceWidth || cachedBackground == null) {
                    if (cachedBackground != null)
                        cachedBackground.recycle();
                    cachedBackground = Bitmap.createBitmap(surfaceWidth, surfaceHeight, Bitmap.Config.ARGB_4444);
                    Bitmap bitmap = AndroidUtils.drawableToBitmap(drawable);
                    Canvas cache = new Canvas(cachedBackground);

                    cache.drawBitmap(bitmap, null, surfaceRect, null);
                    cachedBackgroundWidth = surfaceWidth;
                }
                c.drawBitmap(cachedBackground, null, surfaceRect, null);
            }
        } catch (Exception e) {

        }
    }

    /**
     * With a null argument it locks the holder's canvas and posts it afterwards; a canvas passed
     * in is left for the caller to post. Tiles are drawn after active icons, so they appear on
     * top.
     */
    private void drawFrame(Canvas c) {
        Canvas canvas = c;
        SurfaceHolder holder = surfaceHolder;
        try {
            if (canvas == null)
                canvas = holder.lockCanvas();
            // CLEAR mode wipes every pixel to transparent whatever the color, so the translucent
            // surface shows what lies behind it wherever nothing is drawn.
            canvas.drawColor(0xffffff, PorterDuff.Mode.CLEAR);
            drawBackground(canvas);
            drawActive(canvas);
            drawFalling(canvas);
        } catch (Exception e) {

        } finally {
            if (c == null && canvas != null) {
                try {
                    holder.unlockCanvasAndPost(canvas);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * newStep counts the shatter steps taken so far, and both tile offset and fade grow with it.
     * For example life 7 gives newStep 3, alpha 255 - 765 / 10 = 179, and each tile displaced by
     * three times its stepX and stepY from its place around the icon's center.
     */
    private void drawFalling(Canvas c) {
        Paint paint = new Paint();
        for (int i = 0; i < fallingIcons.size(); i++) {
            IconSprite sprite = (IconSprite) fallingIcons.get(i);
            int centerX = sprite.x + sprite.size / 2;
            int centerY = sprite.y + sprite.size / 2;
            int newStep = 10 - sprite.life;
            paint.setAlpha(255 - newStep * 255 / 10);
            for (int k = 0; k < sprite.frames.length; k++) {
                TileSplitter.Tile tile = sprite.frames[k];
                Rect src = new Rect(tile.x, tile.y, tile.x + tile.width, tile.y + tile.height);
                Rect dst = new Rect(centerX + tile.centerOffsetX + tile.stepX * newStep,
                        centerY + tile.centerOffsetY + tile.stepY * newStep,
                        centerX + tile.centerOffsetX + tile.width + tile.stepX * newStep,
                        centerY + tile.centerOffsetY + tile.height + tile.stepY * newStep);
                c.drawBitmap(sprite.icon, src, dst, paint);
            }
        }
    }

    /**
     * Paints are created lazily on first draw. Sprites wholly above the top edge are skipped.
     * Sprites in the lower half get the warning image behind them at the pulsing alpha, and
     * sprites with hitTimer set get their first letter drawn.
     */
    private void drawActive(Canvas c) {
        if (bgPaint == null)
            bgPaint = new Paint();
        Paint paint = bgPaint;
        if (textPaint == null) {
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
            textPaint.setTextSize(ViewDimens.toPixels(context, 20));
        }
        for (int i = 0; i < activeIcons.size(); i++) {
            IconSprite sprite = (IconSprite) activeIcons.get(i);
            if (sprite.y + sprite.size <= 0)
                continue;
            if (sprite.y >= surfaceHeight / 2) {
                paint.setAlpha(sprite.alpha);
                if (lostBackground == null) {
                    lostBackground = ResourceUtil.getBitmap(R.drawable.smash_lost_bg);
                    lostBackgroundSrc.set(0, 0, lostBackground.getWidth(), lostBackground.getHeight());
                }
                int offset = sprite.size / 2;
                // The warning image extends half the icon size on every side: a 48 px icon at x
                // gives a destination from x - 24 to x + 72, twice the icon's width.
                lostBackgroundDst.set(sprite.x - offset, sprite.y - offset, sprite.x + sprite.size + offset, sprite.y + sprite.size + offset);
                c.drawBitmap(lostBackground, lostBackgroundSrc, lostBackgroundDst, paint);
            }
            c.drawBitmap(sprite.icon, sprite.x, sprite.y, null);
            if (sprite.hitTimer > 0) {
                // A first char outside 0 to 127 is replaced by the pinyin's first char, or else by
                // the English label's. The letter is drawn twice, black 2 px up and left as a
                // shadow, then white, with its baseline at the icon's top right corner.
                char first = sprite.appInfo.label.charAt(0);
                if (first < 0 || first > 127) {
                    if (sprite.appInfo.pinyin != null && sprite.appInfo.pinyin.length() > 0)
                        first = sprite.appInfo.pinyin.charAt(0);
                    else {
                        String strEn = (String) appLabels.get(sprite.appInfo.getKey());
                        if (!AndroidUtils.isEmpty(strEn))
                            first = strEn.charAt(0);
                    }
                }
                textPaint.setColor(0xff000000);
                c.drawText("" + Character.toUpperCase(first), sprite.x + sprite.size - 2, sprite.y - 2, textPaint);
                textPaint.setColor(0xffffffff);
                c.drawText("" + Character.toUpperCase(first), sprite.x + sprite.size, sprite.y, textPaint);
            }
        }
    }

    /**
     * Drops apps without pinyin whose label and English label both fail to start with an ASCII
     * letter or digit; if the English label is missing, the exception also leads to removal.
     * Removal touches both parallel lists at the same index, and setting i to -1 restarts the scan
     * from 0 after the loop's increment.
     */
    private void removeInvalidIcons() {
        for (int i = 0; i < appInfos.size(); i++) {
            AppCache.AppItem item = (AppCache.AppItem) appInfos.get(i);
            if (AndroidUtils.isEmpty(item.pinyin)) {
                try {
                    char p = item.lowerLabel.charAt(0);
                    if ('0' <= p && '9' >= p || 'a' <= p && 'z' >= p || 'A' <= p && 'Z' >= p)
                        continue;
                    p = ((String) appLabels.get(item.getKey())).charAt(0);
                    if ('0' <= p && '9' >= p || 'a' <= p && 'z' >= p || 'A' <= p && 'Z' >= p)
                        continue;
                } catch (Exception e) {
                }

                try {
                    appInfos.remove(i);
                    pkgIcons.remove(i);
                    appLabels.remove(item.getKey());
                } catch (Exception e) {
                }
                i = -1;

            }
        }
    }

    /**
     * Returns false until the surface size is known; the game loop then sleeps and retries. Each
     * new icon gets a random size, speed and app, and index pos picks the icon and app together.
     * Icons are laid out as a batch before joining activeIcons.
     */
    private synchronized boolean spawnIcons(int count) {
        if (surfaceWidth == 0 || surfaceHeight == 0)
            return false;
        int cellX = surfaceWidth / cellSize;
        int cellY = surfaceHeight / cellSize;

        ArrayList newIcons = new ArrayList();
        for (int i = 0; i < count; i++) {
            IconSprite sprite = new IconSprite();
            sprite.size = getBitmapSize();
            sprite.speed = randomSpeed();
            int pos = random.nextInt(pkgIcons.size());
            sprite.icon = scaleIcon((Bitmap) pkgIcons.get(pos), sprite.size);
            sprite.appInfo = (AppCache.AppItem) appInfos.get(pos);
            sprite.alpha = 265;
            sprite.alphaStep = 10;
            sprite.hitTimer = 0;
            newIcons.add(sprite);
        }
        layoutIcons(newIcons, cellX, cellY);
        for (int i = 0; i < newIcons.size(); i++) {
            activeIcons.add(newIcons.get(i));
        }
        return true;
    }

    /**
     * Flags every active sprite that any candidate matches and adds the count to score;
     * updateActive moves flagged sprites to the falling list on its next step.
     */
    public int markMatches(ArrayList<String> matches) {
        int m = 0;
        for (int i = 0; i < activeIcons.size(); i++) {
            IconSprite sprite = (IconSprite) activeIcons.get(i);
            if (isMatch(sprite, matches)) {
                sprite.matched = true;
                m++;
            }
        }
        score += m;
        return m;
    }

    /**
     * Each candidate is lowercased and tested as a prefix of the lowercase label, then the pinyin,
     * then the English label; the first hit returns true. For example "ca" matches a label
     * "camera".
     */
    public boolean isMatch(IconSprite sprite, ArrayList<String> matches) {
        for (String s : matches) {
            s = s.toLowerCase();
            if (sprite.appInfo.lowerLabel.startsWith(s))
                return true;
            if (sprite.appInfo.pinyin != null)
                if (sprite.appInfo.pinyin.startsWith(s))
                    return true;
            String strEn = (String) appLabels.get(sprite.appInfo.getKey());
            if (!AndroidUtils.isEmpty(strEn) && strEn.startsWith(s))
                return true;
        }
        return false;
    }

    /**
     * Arms hitTimer only on sprites not already showing their letter; the bounds are inclusive on
     * all four edges. The list is also changed by the game thread, and any exception from that
     * ends the scan quietly.
     */
    public void handleTouch(int x, int y) {
        try {
            for (int i = 0; i < activeIcons.size(); i++) {
                IconSprite sprite = (IconSprite) activeIcons.get(i);
                if (sprite.hitTimer == 0)
                    if (x >= sprite.x && y >= sprite.y && x <= sprite.x + sprite.size && y <= sprite.y + sprite.size) {
                        sprite.hitTimer = HIT_TICK;
                    }
            }
        } catch (Exception e) {

        }
    }

    public void pauseGame() {
        if (gameState == GAME_STATE_RUNNING)
            gameState = GAME_STATE_PAUSE;
    }

    /**
     * Loading runs on the main thread through the app's main handler; until it sets pkgIcons, the
     * game loop keeps waiting.
     */
    public void loadAppsAsync() {
        FooApp.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loadAppIcons();
            }
        });
    }

    public void resumeGame() {
        if (gameState == GAME_STATE_PAUSE) {
            gameState = GAME_STATE_RUNNING;
            pauseCondition.open();
        }
    }

    /**
     * Sets INIT and opens pauseCondition so a previous loop exits, even one blocked in pause, then
     * polls every 100 ms until that thread is dead. Only then is the condition closed and the
     * lists cleared, so the old thread no longer touches them.
     */
    public void startGame() {
        initSurface();
        cellSize = ViewDimens.toPixels(context, 64);
        gameState = GAME_STATE_INIT;
        pauseCondition.open();

        while (gameThread != null && gameThread.isAlive()) {
            AndroidUtils.sleepMillis(100);
        }
        pauseCondition.close();

        activeIcons.clear();
        fallingIcons.clear();

        gameThread = new Thread() {
            @Override
            public void run() {
                // 1000 / 20 = 50 steps per second, so each step passes 20 ms to the updates.
                int perSecondTicks = 1000 / LIFE_TICK;
                gameState = GAME_STATE_RUNNING;
                score = 0;
                int onSpawnIcons = 1;
                long lastTime = 0;
                int startedCallback = 0;
                int finishCallback = 0;
                // Runs until stopGame sets STOPPED or startGame sets INIT.
                while (gameState != GAME_STATE_STOPPED && gameState != GAME_STATE_INIT) {
                    if (gameState == GAME_STATE_LOST) {
                        // no new icons once the game is lost
                    } else {
                        // Waits while icons are not loaded or spawnIcons fails because the surface
                        // has no size yet. With an empty icon list it spawns nothing but keeps
                        // drawing. onSpawnIcons starts at 1, so the first pass spawns one icon.
                        if (pkgIcons == null || (pkgIcons.size() > 0 && onSpawnIcons >= 1 && !spawnIcons(onSpawnIcons))) {
                            AndroidUtils.sleepMillis(200);
                            lastTime = 0;
                            continue;
                        }
                    }

                    int total = getTotalIcons();

                    // draw
                    drawFrame(null);
                    // The start listener is posted to the main thread once, after the first frame
                    // has been drawn.
                    if (startedCallback == 0) {
                        FooApp.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (gameStartListener != null)
                                    gameStartListener.onGameStart();
                            }
                        });
                        startedCallback = 1;
                    }


                    // When paused, the loop sleeps, then blocks until resumeGame, stopGame or
                    // startGame opens the condition; closing re-arms it, and lastTime is reset so
                    // the pause is not counted as lag. No icons spawn on the pass after a
                    // non-running step.
                    if (gameState != GAME_STATE_RUNNING) {
                        if (gameState == GAME_STATE_PAUSE) {
                            AndroidUtils.sleepMillis(200);
                            pauseCondition.block();
                            pauseCondition.close();
                            lastTime = 0;
                        }
                        onSpawnIcons = 0;
                    } else {
                        updateSprites(1000 / perSecondTicks);
                        // How many icons are needed to reach the target; zero or less spawns none
                        // on the next pass.
                        onSpawnIcons = total - activeIcons.size();

                        // Paces steps to 20 ms: if 15 ms passed since the last step it sleeps 5
                        // ms, and if 25 ms passed it does not sleep.
                        int waitTime = 1000 / perSecondTicks;
                        long now = System.currentTimeMillis();
                        if (lastTime != 0) {
                            if (now - lastTime > waitTime)
                                waitTime = 0;
                            else
                                waitTime = (int) (waitTime - (now - lastTime));
                        }
                        if (waitTime > 0)
                            AndroidUtils.sleepMillis(waitTime);
                        lastTime = now;
                    }

                    // The game-over listener is called once, directly on the game thread. After
                    // that the loop idles at 200 ms per pass until stopGame or startGame changes
                    // the state.
                    if (gameState == GAME_STATE_LOST) {
                        if (gameOverListener != null && finishCallback == 0) {
                            gameOverListener.onGameOver();
                            finishCallback = 1;
                        }
                        AndroidUtils.sleepMillis(200);
                        lastTime = 0;
                    }

                }
            }
        };
        gameThread.start();
    }

    Thread gameThread = null;

    /**
     * Opens pauseCondition first, so a blocked loop can see the new state. In the lost state, only
     * a call with clean clears the icons and stops the loop. Otherwise the loop stops, clean also
     * clears the icons, and the background cache is dropped so the next game rebuilds it.
     */
    public void stopGame(boolean clean) {
        pauseCondition.open();
        if (gameState == GAME_STATE_LOST) {
            if (pkgIcons != null && clean) {
                pkgIcons.clear();
                gameState = GAME_STATE_STOPPED;
            }
            return;
        }

        gameState = GAME_STATE_STOPPED;

        if (pkgIcons != null && clean) {
            pkgIcons.clear();
        }

        cachedBackground = null;
        cachedBackgroundWidth = 0;

        return;
    }

    /**
     * One of five sizes with equal chance; the 64 dp size equals cellSize, which gives the 4-by-4
     * tile split in addFalling.
     */
    int getBitmapSize() {
        int randSize = random.nextInt(5);
        switch (randSize) {
            case 0:
                return ViewDimens.toPixels(context, 24);
            case 1:
                return ViewDimens.toPixels(context, 32);
            case 2:
                return ViewDimens.toPixels(context, 40);
            case 3:
                return ViewDimens.toPixels(context, 48);
            case 4:
                return ViewDimens.toPixels(context, 64);
        }
        return 0;
    }

    /**
     * div is 3 to 6, so speed ranges from height / 150 to height / 300 px per step. On a 1500 px
     * surface that is 10 to 5 px per 20 ms step, or 3 to 6 seconds to cross.
     */
    float randomSpeed() {
        int div = random.nextInt(4) + 3;
        return (float) surfaceHeight / (div * 50);
    }

    Bitmap scaleIcon(Bitmap b, int size) {
        return Bitmap.createScaledBitmap(b, size, size, false);
    }

    /**
     * Sprites past the first cellY get a random column and a random row times cellSize; min tracks
     * the sprite with the smallest y. Exceptions are swallowed, leaving any positions already set.
     */
    void layoutIcons(ArrayList iconList, int cellX, int cellY) {
        try {
            int minY = 100000000;
            IconSprite min = null;
            // Only the first cellY icons are placed here, one per cell-height step, and no more
            // than the list holds.
            for (int p = 0, y = cellY; p < cellY && p < iconList.size(); y += cellY) {
                IconSprite sprite = (IconSprite) iconList.get(p++);
                sprite.x = random.nextInt(cellX) * cellSize;
                sprite.y = y;
                if (y < minY) {
                    minY = y;
                    min = sprite;
                }
            }
            for (int i = cellY; i < iconList.size(); i++) {
                IconSprite sprite = (IconSprite) iconList.get(i);
                sprite.x = random.nextInt(cellX) * cellSize;
                sprite.y = (1 + random.nextInt(cellY)) * cellSize;
                if (sprite.y < minY) {
                    min = sprite;
                    minY = sprite.y;
                }
            }
            // place all icons above the top edge, relative to the highest one
            for (int i = 0; i < iconList.size(); i++) {
                ((IconSprite) iconList.get(i)).y = min.y - min.size - ((IconSprite) iconList.get(i)).y;
            }
        } catch (Exception e) {

        }

    }

    FooSmashUI.GameOverListener gameOverListener = null;

    public void setGameOverListener(FooSmashUI.GameOverListener l) {
        gameOverListener = l;
    }

    FooSmashUI.GameStartListener gameStartListener = null;

    public void setGameStartListener(FooSmashUI.GameStartListener l) {
        gameStartListener = l;
    }

    public void setGetBkDrawable(BkDrawableProvider p) {
        this.bkProvider = p;
    }

    /**
     * Registers the surface callbacks only once. Created stores the holder and resumes a paused
     * game, changed records the size used by spawning and drawing, and destroyed clears the holder
     * and pauses. The translucent format lets cleared pixels show the views behind.
     */
    public void initSurface() {

        if (initialized)
            return;
        initialized = true;

        getHolder().addCallback(new SurfaceHolder.Callback() {
            public void surfaceCreated(SurfaceHolder holder) {
                synchronized (surfaceLock) {
                    surfaceHolder = holder;
                    resumeGame();
                }
            }

            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                synchronized (surfaceLock) {
                    surfaceHolder = holder;
                    surfaceWidth = width;
                    surfaceHeight = height;
                }
            }

            public void surfaceDestroyed(SurfaceHolder holder) {
                synchronized (surfaceLock) {
                    surfaceHolder = null;
                    pauseGame();
                }
            }
        });

        getHolder().setFormat(PixelFormat.TRANSLUCENT);
    }

    public boolean isPaused() {
        return gameState == GAME_STATE_PAUSE;
    }
}
