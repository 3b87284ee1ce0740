/*
 * Runs the main menu of the puzzle app: a horizontally swipeable strip of illustrations, start,
 * credit and exit buttons, and a credit screen. Touch callbacks record press and drag points.
 * OnDraw and Update turn those points into the carousel offset, the pressed-button images and a
 * fading credit for the focused illustration's illustrator. Pressing start builds a MoePuzzleBase
 * child (son), and while it exists every draw, update, touch and back event is passed to it.
 * DestroySon drops the child and runs Init again. The illustration list and focus are shared
 * between drawing and touch handling under the lock on this object, and background threads fill
 * illustration bitmaps.
 */
package com.Lorrefen.MoePuzzler;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;

import com.Lorrefen.Engine.AppManager;
import com.Lorrefen.Engine.Base;
import com.Lorrefen.Engine.DipCanvas;
import com.Lorrefen.Engine.DipPaint;
import com.Lorrefen.Engine.IDestroyable;
import com.Lorrefen.Engine.R;

import java.util.ArrayList;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class MoePuzzleMain extends Base implements IDestroyable {
    /**
     * Lazily loaded illustration with its illustrator; loadingStart marks that a load has begun,
     * loadingEnd that the bitmap may be returned.
     */
    private class IllustSet {
        private Bitmap illust;
        boolean loadingStart = false;
        boolean loadingEnd = false;
        int illustID;

        Illustrator illustrator;

        public IllustSet(int illustID, Illustrator illustrator) {
            this.illustID = illustID;
            this.illustrator = illustrator;
        }

        /**
         * Loads on the calling thread with double-checked locking on this set, so concurrent
         * callers load at most once, and sets both flags so RequestIllust then returns the bitmap
         * directly.
         */
        public Bitmap GetIllustDirect() {
            if (!loadingStart) {
                synchronized (this) {
                    if (!loadingStart) {
                        illust = AppManager.getInstance().getBitmap(illustID, 0.5f);
                        loaderDirect++;
                        loadingStart = true;
                        loadingEnd = true;
                    }
                }
            }
            return illust;
        }

        // Starts a background load on first request and returns null until the bitmap is ready.
        public Bitmap RequestIllust() {
            if (!loadingEnd) {
                if (!loadingStart) {
                    synchronized (this) {
                        loadingStart = true;
                        // The worker locks the same object as GetIllustDirect and loads only while
                        // illust is still null, so a direct load made in the meantime is not
                        // repeated.
                        Thread loader = new Thread() {
                            @Override
                            public void run() {
                                synchronized (IllustSet.this) {
                                    if (illust == null) {
                                        illust = AppManager.getInstance().getBitmap(illustID, 0.5f);
                                        // Loader threads for different sets run concurrently, so
                                        // the shared counter is incremented under the outer
                                        // object's lock.
                                        synchronized (MoePuzzleMain.this) {
                                            loaderReq++;
                                        }
                                        loadingEnd = true;
                                    }
                                }
                            }
                        };
                        loader.start();
                    }
                }
                return null;
            } else return illust;
        }

        public Illustrator GetIllustrator() {
            return illustrator;
        }

        public int GetIllustID() {
            return illustID;
        }
    }

    enum Illustrator {
        Kaylin,
        monicaNC,
        monami,
        miruslt,
        Sui
    }

    /**
     * Ordered carousel entries; currentFocus indexes into this list, which is cleared when a
     * puzzle starts and rebuilt by Init.
     */
    ArrayList<IllustSet> illustSet;
    Bitmap mainBase;
    Bitmap mainCover;
    Bitmap startButton;
    Bitmap startButtonClicked;
    Bitmap creditButton;
    Bitmap creditButtonClicked;
    Bitmap exitButton;
    Bitmap exitButtonClicked;
    Bitmap credit;
    Bitmap creditBackButtonClicked;
    Map<Illustrator, Bitmap> illustrators;
    float currentPointX;
    float currentPointY;
    float lastTouchDownPointX;
    float lastTouchDownPointY;
    boolean isCreditShow = false;
    boolean isInit = false;
    int currentFocus = -1;
    /**
     * Counts of loads done directly on the drawing path and through background requests; Init
     * resets both.
     */
    int loaderDirect = 0;
    int loaderReq = 0;
    /**
     * Layout constants are written as pixel values divided by three, e.g. exit button y = 1310 / 3
     * ≈ 436.67.
     */
    final float illustCreditStartXCoor = 56f;
    final float illustCreditStartYCoor = 320f;
    final float exampleStartYcoor = 82f;
    final float startButtonStartYcoor = 354f;
    final float creditButtonStartYcoor = 396f;
    final float exitButtonStartYcoor = 1310f / 3f;
    /**
     * One slot step in the carousel is fixedBetweenGap + fixedIllustSizeWidth / 2 = 16.67 + 133.33
     * = 150, the amount onTouchUp adds to touchDx per focus change.
     */
    final float fixedIllustSizeWidth = 800f / 3f;
    final float fixedIllustSizeHeight = 1400f / 3f;
    RectF illustCriticalBox;
    final float fixedBetweenGap = 50f / 3f;
    final float criticalBoxExtention = 10f / 3f;
    final float criticalBoxWidth = 700f / 3f;
    final float criticalBoxHeight = 100f / 3f;
    /**
     * Hit boxes pad each 33.33-high button by 3.33 above and below: start spans y 350.67–390.67,
     * credit 392.67–432.67 and exit 433.33–473.33, so no two boxes overlap.
     */
    final RectF startButtonCriticalBox = new RectF(0, startButtonStartYcoor - criticalBoxExtention, criticalBoxWidth, startButtonStartYcoor + criticalBoxHeight + criticalBoxExtention);
    final RectF creditButtonCriticalBox = new RectF(0, creditButtonStartYcoor - criticalBoxExtention, criticalBoxWidth, creditButtonStartYcoor + criticalBoxHeight + criticalBoxExtention);
    final RectF exitButtonCriticalBox = new RectF(0, exitButtonStartYcoor - criticalBoxExtention, criticalBoxWidth, exitButtonStartYcoor + criticalBoxHeight + criticalBoxExtention);
    /**
     * True only for a press that began inside illustCriticalBox; while set, dragging moves the
     * carousel.
     */
    boolean isIllustTouching = false;
    boolean isAnythingTouching = false;
    /**
     * Horizontal drag offset added to every illustration's position; it eases back to zero once
     * the finger lifts.
     */
    float touchDx = 0;
    IDestroyable upper;
    /**
     * Credit fade progress from 0 to 2; OnDraw maps it to alpha fadeDt * 127.5, so 2 gives full
     * opacity 255.
     */
    float fadeDt = 0;

    /**
     * Active child screen; non-null means the menu only forwards events to it.
     */
    Base son;

    public MoePuzzleMain(IDestroyable upper) {
        this.upper = upper;
    }

    @Override
    public void Init() {
        // The list is rebuilt on every call because starting a puzzle clears it, while
        // currentFocus is kept so the carousel returns to the same illustration.
        loaderDirect = loaderReq = 0;
        AppManager appManager = AppManager.getInstance();
        illustrators = new TreeMap<>();
        illustrators.put(Illustrator.Kaylin, appManager.getBitmap(R.drawable.creditkaylin));
        illustrators.put(Illustrator.miruslt, appManager.getBitmap(R.drawable.creditmiru));
        illustrators.put(Illustrator.monicaNC, appManager.getBitmap(R.drawable.creditmonica));
        illustrators.put(Illustrator.Sui, appManager.getBitmap(R.drawable.creditsui));
        illustrators.put(Illustrator.monami, appManager.getBitmap(R.drawable.creditmonami));

        illustSet = new ArrayList<>();
        illustSet.add(new IllustSet(R.drawable.kaylin01, Illustrator.Kaylin));
        illustSet.add(new IllustSet(R.drawable.kaylin02, Illustrator.Kaylin));
        illustSet.add(new IllustSet(R.drawable.kaylin03, Illustrator.Kaylin));
        illustSet.add(new IllustSet(R.drawable.kaylin04, Illustrator.Kaylin));
        illustSet.add(new IllustSet(R.drawable.kaylin05, Illustrator.Kaylin));
        illustSet.add(new IllustSet(R.drawable.kaylin06, Illustrator.Kaylin));
        illustSet.add(new IllustSet(R.drawable.kaylin07, Illustrator.Kaylin));
        illustSet.add(new IllustSet(R.drawable.kaylin08, Illustrator.Kaylin));
        illustSet.add(new IllustSet(R.drawable.kaylin09, Illustrator.Kaylin));
        illustSet.add(new IllustSet(R.drawable.kaylin10, Illustrator.Kaylin));
        illustSet.add(new IllustSet(R.drawable.miru1, Illustrator.miruslt));
        illustSet.add(new IllustSet(R.drawable.miru2, Illustrator.miruslt));
        illustSet.add(new IllustSet(R.drawable.miru3, Illustrator.miruslt));
        illustSet.add(new IllustSet(R.drawable.miru4, Illustrator.miruslt));
        illustSet.add(new IllustSet(R.drawable.monicanc1, Illustrator.monicaNC));
        illustSet.add(new IllustSet(R.drawable.sui1, Illustrator.Sui));
        illustSet.add(new IllustSet(R.drawable.sui2, Illustrator.Sui));
        illustSet.add(new IllustSet(R.drawable.monami01, Illustrator.monami));
        illustSet.add(new IllustSet(R.drawable.monami02, Illustrator.monami));
        illustSet.add(new IllustSet(R.drawable.monami03, Illustrator.monami));
        illustSet.add(new IllustSet(R.drawable.monami04, Illustrator.monami));
        illustSet.add(new IllustSet(R.drawable.monami05, Illustrator.monami));
        illustSet.add(new IllustSet(R.drawable.monami06, Illustrator.monami));
        illustSet.add(new IllustSet(R.drawable.monami07, Illustrator.monami));

        if (!isInit) {
            mainBase = appManager.getBitmap(R.drawable.mainuibase);
            mainCover = appManager.getBitmap(R.drawable.mainuicover);
            startButton = appManager.getBitmap(R.drawable.mainuistartbutton);
            startButtonClicked = appManager.getBitmap(R.drawable.mainuistartbuttonclicked);
            creditButton = appManager.getBitmap(R.drawable.mainuicreditbutton);
            creditButtonClicked = appManager.getBitmap(R.drawable.mainuicreditbuttonclicked);
            exitButton = appManager.getBitmap(R.drawable.mainuiexitbutton);
            exitButtonClicked = appManager.getBitmap(R.drawable.mainuiexitbuttonclicked);
            credit = appManager.getBitmap(R.drawable.credit);
            creditBackButtonClicked = appManager.getBitmap(R.drawable.creditbackclicked);

            illustCriticalBox = new RectF(0, exampleStartYcoor, appManager.getWidth(), 315.3333f);
        }
        // A random focus is picked only on the first call, when currentFocus is still -1.
        if (currentFocus == -1) currentFocus = new Random().nextInt(illustSet.size());
    }

    @Override
    public void Destroy() {

    }

    @Override
    public void OnDraw(DipCanvas canvas) {
        // The field is read once into a local so a concurrent DestroySon setting it to null cannot
        // affect this frame.
        Base son = this.son;
        if (son != null) {
            synchronized (son) {
                son.OnDraw(canvas);
            }
        } else {
            if (isCreditShow) {
                canvas.drawBitmap(credit, 0, 0, null);
                // A button shows its pressed image only while both the press point and the current
                // point are inside its box, so sliding off the button cancels the highlight.
                if (isAnythingTouching && creditButtonCriticalBox.contains(lastTouchDownPointX, lastTouchDownPointY) && creditButtonCriticalBox.contains(currentPointX, currentPointY))
                    canvas.drawBitmap(creditBackButtonClicked, 0, creditButtonStartYcoor, null);
            } else {
                canvas.drawBitmap(mainBase, 0, 0, null);
                if (isAnythingTouching && startButtonCriticalBox.contains(lastTouchDownPointX, lastTouchDownPointY) && startButtonCriticalBox.contains(currentPointX, currentPointY))
                    canvas.drawBitmap(startButtonClicked, 0, startButtonStartYcoor, null);
                else canvas.drawBitmap(startButton, 0, startButtonStartYcoor, null);
                if (isAnythingTouching && creditButtonCriticalBox.contains(lastTouchDownPointX, lastTouchDownPointY) && creditButtonCriticalBox.contains(currentPointX, currentPointY))
                    canvas.drawBitmap(creditButtonClicked, 0, creditButtonStartYcoor, null);
                else canvas.drawBitmap(creditButton, 0, creditButtonStartYcoor, null);
                if (isAnythingTouching && exitButtonCriticalBox.contains(lastTouchDownPointX, lastTouchDownPointY) && exitButtonCriticalBox.contains(currentPointX, currentPointY))
                    canvas.drawBitmap(exitButtonClicked, 0, exitButtonStartYcoor, null);
                else canvas.drawBitmap(exitButton, 0, exitButtonStartYcoor, null);
                synchronized (this) {
                    // Draws the focused illustration and up to three neighbours each side; the
                    // inner three load synchronously so they always appear, and the outer ones are
                    // requested in the background and skipped until ready.
                    for (int i = -3; i <= 3; i++) {
                        if (currentFocus + i < 0 || currentFocus + i >= illustSet.size()) continue;
                        Bitmap targetBitmap;
                        if (i >= -1 && i <= 1) {
                            targetBitmap = illustSet.get(currentFocus + i).GetIllustDirect();
                        } else targetBitmap = illustSet.get(currentFocus + i).RequestIllust();
                        if (targetBitmap == null) continue;
                        RectF targetRect = new RectF(0, 0, fixedIllustSizeWidth / 2f, fixedIllustSizeHeight / 2f);
                        // Each image is drawn at half its fixed size and centred: x = screen width
                        // / 2 − fixedIllustSizeWidth / 4, then shifted by i slot steps of 150 plus
                        // touchDx.
                        targetRect.offsetTo(AppManager.getInstance().getFixedWidth() / 2.0f - fixedIllustSizeWidth / 4.0f, exampleStartYcoor);
                        targetRect.offset(i * (fixedBetweenGap + fixedIllustSizeWidth / 2f), 0);
                        targetRect.offset(touchDx, 0);
                        Rect srcRect = new Rect(0, 0, targetBitmap.getWidth(), targetBitmap.getHeight());
                        // Clip illustrations that run past the screen edges
                        if (targetRect.left < 0) {
                            // Example: left = −33.33 with width 133.33 gives cutRate 0.25, so the
                            // source's left quarter is dropped and the rest is drawn from x = 0
                            // without distortion.
                            float cutRate = -(targetRect.left / targetRect.width());
                            srcRect.left = (int) (targetBitmap.getWidth() * cutRate);
                            targetRect.left = 0;
                        } else if (targetRect.right > AppManager.getInstance().getFixedWidth()) {
                            float cutRate = (targetRect.right - AppManager.getInstance().getFixedWidth()) / targetRect.width();
                            srcRect.right -= targetBitmap.getWidth() * cutRate;
                            targetRect.right = AppManager.getInstance().getFixedWidth() - 1;
                        }
                        canvas.drawBitmap(targetBitmap, srcRect, targetRect, null);
                    }
                    DipPaint paint = new DipPaint(canvas.getDpi());
                    paint.setAlpha((int) (fadeDt * 127.5f));
                    // Checked because starting a puzzle clears the list before the child is
                    // installed, and a frame drawn in between would otherwise index an empty list.
                    if (currentFocus < illustSet.size())
                        canvas.drawBitmap(illustrators.get(illustSet.get(currentFocus).GetIllustrator()), illustCreditStartXCoor, illustCreditStartYCoor, paint);
                }
                canvas.drawBitmap(mainCover, 0, exampleStartYcoor, null);
                if (upper.isDebugMode()) {
                    DipPaint paint = new DipPaint(canvas.getDpi());
                    paint.setColor(Color.BLACK);
                    paint.setTextSize(13);
                    canvas.drawText("lastTouchDown=(" + lastTouchDownPointX + ", " + lastTouchDownPointY + ")", 26, 515, paint);
                    canvas.drawText("currentPoint=(" + currentPointX + ", " + currentPointY + ")", 26, 528, paint);
                }
            }
        }
    }

    @Override
    public void Update(float dt) {
        Base son = this.son;
        if (son != null) {
            son.Update(dt);
        } else {
            if (!isIllustTouching) {
                // Without a finger on the strip the offset decays by 4 * dt of itself per update
                // (about 6.4% at dt = 0.016) and snaps to zero below 0.1.
                if (Math.abs(touchDx) < 0.1f) {
                    touchDx = 0;
                } else touchDx += -touchDx * 4 * dt;
            }
            fadeDt += 1.5f * dt;
            if (fadeDt > 2) fadeDt = 2;
        }

    }

    @Override
    public boolean onTouchDown(float pX, float pY) {
        if (son != null) {
            return son.onTouchDown(pX, pY);
        } else {
            // A drag on the strip can only start from the main view; on the credit screen only
            // button presses are tracked.
            if (!isCreditShow) if (illustCriticalBox.contains(pX, pY)) isIllustTouching = true;
            // The down point doubles as the drag origin for touchDx and as the start point of the
            // button press checks.
            lastTouchDownPointX = currentPointX = pX;
            lastTouchDownPointY = currentPointY = pY;
            isAnythingTouching = true;
            return false;
        }
    }

    @Override
    public boolean onTouchMove(float pX, float pY) {
        if (son != null) {
            return son.onTouchMove(pX, pY);
        } else {
            if (isIllustTouching) {
                touchDx = pX - lastTouchDownPointX;
            }
            currentPointX = pX;
            currentPointY = pY;
            return false;
        }
    }

    @Override
    public boolean onTouchUp(float pX, float pY) {
        if (son != null) {
            return son.onTouchUp(pX, pY);
        } else {
            if (isIllustTouching) {
                synchronized (this) {
                    touchDx = pX - lastTouchDownPointX;
                    Illustrator beforeIllustrator = illustSet.get(currentFocus).GetIllustrator();
                    // Large swipes are tested before small ones. Past 200 moves two slots and past
                    // fixedIllustSizeWidth / 4 ≈ 66.67 moves one, each only while the new index
                    // stays inside the list. Adding 300 or 150 back keeps the images where the
                    // finger left them, e.g. touchDx −250 at focus 5 becomes focus 7 with touchDx
                    // 50, which then eases to zero.
                    if (touchDx < -200f && currentFocus < illustSet.size() - 2) {
                        currentFocus += 2; touchDx += 300f;
                    } else if (touchDx < -(fixedIllustSizeWidth / 4f) && currentFocus < illustSet.size() - 1) {
                        currentFocus++; touchDx += 150f;
                    }
                    else if (touchDx > 200f && currentFocus > 1) {
                        currentFocus -= 2; touchDx -= 300f;
                    }
                    else if (touchDx > fixedIllustSizeWidth / 4f && currentFocus > 0) {
                        currentFocus--; touchDx -= 150f;
                    }
                    isIllustTouching = false;
                    // The credit fades in again only when the new focus belongs to a different
                    // illustrator.
                    if (beforeIllustrator != illustSet.get(currentFocus).GetIllustrator()) fadeDt = 0;
                }
            } else {
                if (isAnythingTouching && !isCreditShow) {
                    if (startButtonCriticalBox.contains(lastTouchDownPointX, lastTouchDownPointY) && startButtonCriticalBox.contains(pX, pY)) {
                        // The child receives the focused illustration's resource ID and its
                        // illustrator's credit bitmap before the list is cleared.
                        Base son = new MoePuzzleBase(this, illustSet.get(currentFocus).GetIllustID(), illustrators.get(illustSet.get(currentFocus).GetIllustrator()));
                        synchronized (this) {
                            illustSet.clear();
                        }
                        // The child is fully initialised under its own lock before it is published
                        // to the son field, so OnDraw never draws a half-initialised child.
                        synchronized (son) {
                            son.Init();
                        }
                        this.son = son;
                    }
                    if (creditButtonCriticalBox.contains(lastTouchDownPointX, lastTouchDownPointY) && creditButtonCriticalBox.contains(pX, pY)) {
                        isCreditShow = true;
                    }
                    if (exitButtonCriticalBox.contains(lastTouchDownPointX, lastTouchDownPointY) && exitButtonCriticalBox.contains(pX, pY)) {
                        upper.DestroySon();
                    }
                } else if (isAnythingTouching) {
                    // On the credit screen the back button shares the credit button's hit box.
                    if (creditButtonCriticalBox.contains(lastTouchDownPointX, lastTouchDownPointY) && creditButtonCriticalBox.contains(pX, pY)) {
                        isCreditShow = false;
                    }
                }
            }
            // Every release ends the press, so the pressed button images disappear on the next
            // frame.
            isAnythingTouching = false;
            return false;
        }
    }

    @Override
    public boolean onBackPressed() {
        if (son != null) {
            return son.onBackPressed();
        } else {
            return false;
        }
    }

    @Override
    public void DestroySon() {
        // Runs Init under this object's lock so a concurrent draw never sees the illustration list
        // while it is being rebuilt; touchDx is cleared so the carousel reappears unshifted.
        synchronized (son) {
            son.Destroy();
            son = null;
            touchDx = 0;
            synchronized (this) {
                Init();
            }
        }
    }

    @Override
    public boolean isDebugMode() {
        return upper.isDebugMode();
    }
}
