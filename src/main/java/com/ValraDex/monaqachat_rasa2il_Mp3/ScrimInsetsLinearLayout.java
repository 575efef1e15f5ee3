/*
 * LinearLayout that paints a drawable over the system-window inset margins around its children,
 * reading the same ScrimInsetsFrameLayout styleable, so both views accept insetForeground.
 * fitSystemWindows stores a copy of the insets and turns drawing on only when a scrim exists, and
 * draw then paints four strips over the children. Attaching and detaching bind and clear the
 * drawable's callback.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

    private OnInsetsCallback insetsCallback;
    private Rect insets;
    private Rect scrimBounds = new Rect();

    private Drawable scrim;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    /**
     * Reads insetForeground and marks the view as not drawing itself until fitSystemWindows
     * supplies insets.
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {

        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null)
            return;

        scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();

        setWillNotDraw(true);
    }

    /**
     * Paints the children first and then the four strips. Example: 720x1280 with top 48, bottom
     * 96, left 40, right 0 gives top (0,0,720,48), bottom (0,1184,720,1280) and left
     * (0,48,40,1184), while the right strip has zero width.
     */
    @Override
    public void draw(Canvas canvas) {

        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int sc = canvas.save();

            // Shifting by the scroll offset keeps the strips fixed over the window edges while
            // content scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Bottom strip across the full width.
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Left strip, limited to the space between the top and bottom strips so the corners
            // are not painted twice.
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {

        // A copy is kept so later changes to the caller's Rect don't alter what draw uses.
        // Returning true consumes the insets, so children do not apply them.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(
                this);

        return true;
    }

    /**
     * Any Drawables from the framework get unbound via
     * {@link #onDetachedFromWindow onDetachedFromWindow}
     */
    @Override
    protected void onAttachedToWindow() {

        super.onAttachedToWindow();
        // Binding the callback lets an animated or stateful scrim request redraws of this view.
        if (scrim != null)
            scrim.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {

        super.onDetachedFromWindow();
        if (scrim != null)
            scrim.setCallback(null);
    }

    public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback) {

        this.insetsCallback = onInsetsCallback;
    }

    public interface OnInsetsCallback {
    }
}
