/*
 * A RelativeLayout that turns a sideways drag into a step between items: once a touch moves more
 * than SWIPE_THRESHOLD pixels horizontally, it plays a 500 ms translate animation that carries the
 * whole view off screen to the left or right. When that animation ends, it steps curItem by one
 * and reports the new index to the OnItemChangeListener. onInterceptTouchEvent takes the gesture
 * from children, and onTouchEvent starts at most one slide per gesture. The animation callbacks
 * keep isAnimating, so no slide begins while another is running. Only the index and the motion are
 * handled here; what each item shows is left to the listener.
 */
package com.syvobex.express.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

public class MobileSlideViewGroup extends RelativeLayout implements Animation.AnimationListener {
    // 拖拽页面的水平方向移动的阀值
    private static final int SWIPE_THRESHOLD = 150;

    /**
     * onItemChange receives the index after a finished slide; showMenu is called when a rightward
     * slide is tried on item 0.
     */
    public interface OnItemChangeListener {

        public void onItemChange(int curItem);

        public void showMenu();
    }

    /**
     * X of the latest ACTION_DOWN, written by both touch methods and used for the drag distance
     * and its direction.
     */
    private float startX = 0;

    private boolean isDragging = false; // 滑动标志

    private boolean isAnimating = false; // 动画执行中标志

    /**
     * Set by the first move of a gesture that passes the threshold, so later moves in the same
     * gesture do nothing; cleared on up or cancel.
     */
    private boolean isMoveHandled = false;

    /**
     * Read by onAnimationEnd to decide which way moveItem steps.
     */
    private boolean lastMoveLeft = true; // 上个动画是否为左移

    /**
     * curItem is kept within 0..itemCount-1 by the clamping in setCurItem and moveItem.
     */
    private int itemCount = 1;
    private int curItem = 0;

    /**
     * Display width in pixels, read once in init; both animations travel exactly this far.
     */
    private int screenWidth = 0;

    private TranslateAnimation leftAnimation;

    private TranslateAnimation rightAnimation;

    private OnItemChangeListener itemChangeListener;

    public void setOnItemChangeListener(OnItemChangeListener listener) {
        itemChangeListener = listener;
    }

    /**
     * curItem is not re-clamped here; canMove and moveItem use the new count from the next gesture
     * on.
     */
    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public int getItemCount() {
        return itemCount;
    }

    /**
     * Clamps into range: with itemCount 3, a request of 5 becomes 2 and -1 becomes 0. isAnimating
     * is dropped before clearAnimation, so a slide still in flight cannot step the index away from
     * the value set here.
     */
    public void setCurItem(int curItem) {
        if (curItem < 0) {
            curItem = 0;
        } else if (curItem >= itemCount) {
            curItem = itemCount - 1;
        }
        this.curItem = curItem;
        isAnimating = false;
        clearAnimation();
    }

    public int getCurItem() {
        return curItem;
    }

    public MobileSlideViewGroup(Context context) {
        super(context);
        init(context);
    }

    public MobileSlideViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * 初始化方法
     *
     * @param context
     */
    private void init(Context context) {
        resetState();

        screenWidth = getScreenWidth(context);

        // The left animation runs from x 0 to -screenWidth and the right one to +screenWidth. Both
        // are reused for every gesture and report back through this view's AnimationListener
        // methods.
        leftAnimation = new TranslateAnimation(0, -screenWidth, 0, 0);
        leftAnimation.setDuration(500);
        rightAnimation = new TranslateAnimation(0, screenWidth, 0, 0);
        rightAnimation.setDuration(500);

        leftAnimation.setAnimationListener(this);
        rightAnimation.setAnimationListener(this);
    }

    private void resetState() {
        startX = 0;

        isDragging = false;
        isAnimating = false;
        isMoveHandled = false;
        lastMoveLeft = true;

        itemCount = 1;
        curItem = 0;
    }

    /**
     * Decides whether to take the gesture from children. On down, isDragging starts true only
     * while an animation runs, so touches during a slide go straight to onTouchEvent. On move, it
     * becomes true once the threshold is passed. Returning true routes the rest of the gesture to
     * onTouchEvent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int action = event.getAction();

        float x = event.getX();
        float y = event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                startX = x;

                isDragging = isAnimating;
                break;
            case MotionEvent.ACTION_MOVE:
                if (isDragging) return true;

                int movedDistance = (int) Math.abs(x - startX); // 滑动的距离
                if (movedDistance > SWIPE_THRESHOLD) {
                    isDragging = true;
                }

                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Ends interception for this gesture; the next down sets isDragging again.
                isDragging = false;

                break;

        }

        return isDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A down with edge flags set is declined, so this view does not handle that gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN && event.getEdgeFlags() != 0) {
            return false;
        }

        int action = event.getAction();

        float x = event.getX();
        float y = event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                startX = x;

                break;
            case MotionEvent.ACTION_MOVE:
                // A slide starts only once the drag passes the threshold, and at most once per
                // gesture. Interception sets isDragging when a child took the down event; when
                // none did, interception is not asked again and the distance is checked here.
                if (!isDragging && Math.abs(x - startX) > SWIPE_THRESHOLD) isDragging = true;
                // Wait until dragging starts, and stop once this gesture has already been handled.
                if (!isDragging || isMoveHandled) break;

                // A move during an animation still marks the gesture as handled, so the same
                // gesture cannot start a slide after the animation ends.
                if (!isAnimating) {
                    // Trace: startX 400 and x 200 give a distance of 200, which is over 150, so
                    // toLeft is true. With curItem 0 of 3, canMove passes and the view slides left
                    // toward item 1.
                    boolean toLeft = x < startX;
                    if (canMove(toLeft)) { // 可以继续滑动
                        startSlide(toLeft);
                    }
                }

                isMoveHandled = true;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Only isMoveHandled is reset here; isDragging is set again at the next down in
                // onInterceptTouchEvent.
                isMoveHandled = false;
                break;

        }

        return true;
    }

    private void startSlide(boolean isLeft) {
        if (isLeft) {
            startAnimation(leftAnimation);
        } else {
            startAnimation(rightAnimation);
        }

        // Recorded so that onAnimationEnd steps the index in the same direction.
        lastMoveLeft = isLeft;
    }

    /**
     * A left move needs a next item and a right move needs a previous one. A right move on item 0
     * calls showMenu and still returns false. With itemCount 1, neither direction moves.
     */
    private boolean canMove(boolean isLeft) {
        if (isLeft) {
            if (curItem < itemCount - 1) {
                return true;
            }

        } else {
            if (curItem > 0) {
                return true;
            } else if (curItem == 0 && itemChangeListener != null) {
                itemChangeListener.showMenu();
            }
        }

        return false;
    }

    /**
     * Steps one item and clamps: curItem 2 of 3 moved left gives 3, which is clamped back to 2.
     * The listener receives the index even when clamping left it unchanged.
     */
    private void moveItem(boolean isLeft) {
        if (isLeft) {
            curItem++;
            if (curItem >= itemCount) {
                curItem = itemCount - 1;
            }
        } else {
            curItem--;
            if (curItem < 0) {
                curItem = 0;
            }
        }

        if (itemChangeListener != null) itemChangeListener.onItemChange(curItem);
    }

    /**
     * Width of the default display, not the width of this view.
     */
    private int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display.getWidth();
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Set when the framework starts the animation, not in startSlide.
        isAnimating = true;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // clearAnimation in setCurItem may also end the animation here; isAnimating is already
        // false then, and the value just set stays.
        if (!isAnimating) return;
        // Cleared before moveItem, so a listener that calls setCurItem sees no slide in progress.
        isAnimating = false;

        moveItem(lastMoveLeft);
    }
}
