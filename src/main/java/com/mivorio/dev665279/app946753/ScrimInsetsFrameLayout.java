/*
 * Paints one drawable over the edge bands reported as system-window insets, on top of the frame's
 * content and children. The drawable is read from the insetForeground attribute when the view is
 * built. fitSystemWindows stores the insets and turns drawing on, after which draw covers the top,
 * bottom, left and right bands.
 */
package com.mivorio.dev665279.app946753;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that draws something in the insets passed to {@link #fitSystemWindows(android.graphics.Rect)}, i.e. the
 * area above UI chrome (status and navigation bars, overlay action bars).
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    private Drawable scrimDrawable;

    /**
     * Null until the first fitSystemWindows call; draw skips the scrim while it is null.
     */
    private Rect insets;
    private Rect drawBounds = new Rect();

    private OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Reads the scrim drawable from the insetForeground attribute.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        // A null array leaves scrimDrawable null, so no scrim is drawn.
        if (a == null) {
            return;
        }

        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

        a.recycle();

        // Nothing to draw until insets are known.
        setWillNotDraw(true);

    }

    @Override
    public void draw(Canvas canvas) {
        // The scrim is painted after super.draw so it lies over the children.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int saveCount = canvas.save();
            // Translating by the scroll offset keeps the bands on the visible edges while content
            // scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            drawBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(drawBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            drawBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(drawBounds);
            scrimDrawable.draw(canvas);

            // Left
            drawBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(drawBounds);
            scrimDrawable.draw(canvas);

            // Right
            drawBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(drawBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The insets are copied, and returning true consumes them so they are not passed on to
        // children.
        this.insets = new Rect(insets);

        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);

        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // As the drawable's callback the view is redrawn when the drawable invalidates itself;
        // detaching clears the link.
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(this);        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }

    }

    public void setOnInsetsCallback(OnInsetsCallback callback) {
        this.insetsCallback = callback;
    }

    public interface OnInsetsCallback {
    }
}
