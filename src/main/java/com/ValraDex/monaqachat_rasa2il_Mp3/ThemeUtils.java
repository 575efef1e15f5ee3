/*
 * Static reads of the theme: resolveResourceId and resolveColor use the context's own theme, while
 * getTheme builds an overlay theme that getTextColor and getInactiveColor then read. Each
 * TypedArray is recycled right after its one read.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours of the screens' controls, read from the theme: a colour attribute, or the text colours of
 * a theme overlay such as the one the toolbar_theme attribute names.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The style or resource an attribute of the context's theme refers to; 0 when it is not set. */
    public static int resolveResourceId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        // With resolveRefs false the value stays a reference, so data is the resource id itself; a
        // literal colour and an unset attribute both give 0.
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    /** The colour a colour attribute of the context's theme has. */
    public static int resolveColor(Context context, int attr) {
        final TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // Black when the theme lacks the attribute.
        final int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /** The context's theme with the style themeResId laid over it. */
    public static Resources.Theme getTheme(Context context, int themeResId) {
        final Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        // force true lets the overlay's values win over those copied from the context's theme, and
        // the context's theme itself is left untouched.
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /** The primary text colour of a theme. */
    public static int getTextColor(Resources.Theme theme) {
        final TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        final int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /** The colour of a control that is off: the active colour dimmed by the theme's disabledAlpha. */
    public static int getInactiveColor(Resources.Theme theme, int activeColor) {
        final TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        final float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Only the alpha changes: 0xFF2196F3 with a disabledAlpha of 0.5 gives 255 × 0.5 = 127.5,
        // rounded to 128, so 0x802196F3.
        return (Math.round(Color.alpha(activeColor) * alpha) << 24) | (activeColor & 0xFFFFFF);
    }
}
