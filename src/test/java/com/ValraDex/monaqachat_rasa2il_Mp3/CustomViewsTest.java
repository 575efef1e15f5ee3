/*
 * Builds the custom views through their attribute-set constructors, lays them out by hand and
 * checks either their measured size or what they draw. The AspectRatioImageView case nests the
 * view inside an ancestor carrying the target id and checks the box its drawable is fitted into.
 * It then checks a view with no such ancestor, which gets no cap. Both scrim layouts go through
 * assertScrimOverInsets, which measures and lays out a 100x200 layout, feeds it insets through
 * fitSystemWindows, draws it to a recording canvas and compares the filled rectangles with the
 * four inset strips.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;

/** The custom views built with their XML attributes (the constructor a layout inflater calls). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY) // records what is drawn; native graphics has no Linux Arm build
public class CustomViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aspectRatioImageViewFitsItsDrawableInsideHalfTheTargetAncestorsWidth() {
        // <FrameLayout android:id="@android:id/content" 400x800><LinearLayout>
        //   <AspectRatioImageView app:adjustDimensions="width|height" app:targetView="@android:id/content"
        //       app:widthRatio="0.5" android:padding="10px" /></LinearLayout></FrameLayout>
        AspectRatioImageView image = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustDimensions, "width|height")
                .addAttribute(R.attr.targetView, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(android.R.attr.padding, "10px").build());
        // Setting its size gives the drawable an intrinsic size of 100x50, a 2:1 ratio that the
        // view keeps.
        GradientDrawable picture = new GradientDrawable();
        picture.setSize(100, 50);
        image.setImageDrawable(picture);
        FrameLayout target = new FrameLayout(context);
        target.setId(android.R.id.content);
        // The target is measured exactly at 400x800 below, so its width is the 400 that the 0.5
        // ratio applies to.
        target.setLayoutParams(new ViewGroup.LayoutParams(400, 800));
        LinearLayout row = new LinearLayout(context);
        // Both dimensions use wrap_content (-2), so the size comes from the view's own measuring.
        row.addView(image, new LinearLayout.LayoutParams(-2, -2));
        target.addView(row);
        target.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // box 400*0.5-20 = 180 wide: the 2:1 picture scales to 180x90, plus padding
        assertEquals(200, image.getMeasuredWidth());
        // Height is 90 plus 10 px of padding on top and bottom: 110.
        assertEquals(110, image.getMeasuredHeight());

        // in a window with no ancestor of the target id, the walk stops at the window's root: no cap
        AspectRatioImageView alone = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustDimensions, "width|height")
                .addAttribute(R.attr.targetView, "@android:id/list")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        alone.setImageDrawable(picture);
        // Setting the view as an activity's content attaches it to a window whose root does not
        // carry @android:id/list.
        Robolectric.buildActivity(android.app.Activity.class).setup().get().setContentView(alone);
        // With no cap, the AT_MOST 400 limit is all that bounds the width, and the view fills it.
        alone.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        assertEquals(400, alone.getMeasuredWidth());
    }

    @Test
    public void scrimInsetsFrameLayoutDrawsItsScrimOverTheInsetsAndConsumesThem() {
        // The scrim color is half-transparent red; each drawn strip must use exactly this color.
        assertScrimOverInsets(new ScrimInsetsFrameLayout(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#80ff0000").build()));
    }

    @Test
    public void scrimInsetsLinearLayoutDrawsItsScrimOverTheInsetsAndConsumesThem() {
        assertScrimOverInsets(new ScrimInsetsLinearLayout(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#80ff0000").build()));
    }

    private static void assertScrimOverInsets(ViewGroup layout) {
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 200);
        // Inset widths per side: left 5, top 24, right 8, bottom 48.
        Rect insets = new Rect(5, 24, 8, 48);
        // Each class declares its own fitSystemWindows, so the call needs the concrete type; true
        // means the layout consumed the insets.
        boolean consumed = layout instanceof ScrimInsetsFrameLayout
                ? ((ScrimInsetsFrameLayout) layout).fitSystemWindows(insets)
                : ((ScrimInsetsLinearLayout) layout).fitSystemWindows(insets);
        assertTrue(consumed);
        // Once insets arrive, the layout must be marked as drawing; otherwise its scrim would not
        // be painted in a window.
        assertFalse(layout.willNotDraw());
        Canvas canvas = new Canvas();
        layout.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        Set<String> strips = new HashSet<>();
        // Every recorded rectangle is checked for the scrim color, and its edges are stored as a
        // string so the set comparison ignores drawing order.
        for (int i = 0; i < drawn.getRectPaintHistoryCount(); i++) {
            ShadowCanvas.RectPaintHistoryEvent r = drawn.getDrawnRect(i);
            assertEquals(0x80ff0000, r.paint.getColor());
            strips.add((int) r.left + "," + (int) r.top + "," + (int) r.right + "," + (int) r.bottom);
        }
        Set<String> expected = new HashSet<>();
        expected.add("0,0,100,24"); // top
        // The bottom strip starts at 200 - 48 = 152; the side strips run between the top and
        // bottom insets, from 24 to 152.
        expected.add("0,152,100,200"); // bottom
        expected.add("0,24,5,152"); // left
        // The right strip starts at 100 - 8 = 92.
        expected.add("92,24,100,152"); // right
        assertEquals(expected, strips); // the four strips only, the inside is left clear
    }
}
