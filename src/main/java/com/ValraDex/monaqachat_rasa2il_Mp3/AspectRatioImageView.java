/*
 * Sizes an image view so that it keeps its drawable's intrinsic aspect ratio. The constructor
 * reads the styled attributes once into final fields: a bit mask that picks which dimensions to
 * adjust, an optional ancestor id, and width and height ratios. onMeasure takes the content space
 * from the measure specs minus padding and may cap it at a fraction of that ancestor's size. It
 * then builds exact specs from the drawable's proportions and passes them to ImageView's own
 * measuring. Without a drawable, without positive intrinsic sizes, or with neither flag set, the
 * incoming specs are passed on unchanged.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int targetViewId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attr) {
		this(context, attr, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attr, int defaultStyle) {
		super(context, attr, defaultStyle);

		TypedArray a = context.obtainStyledAttributes(attr,
				R.styleable.AspectRatioImageView, defaultStyle, 0);

		// Bit 1 of adjustDimensions turns on width-driven sizing and bit 2 turns on height-driven
		// sizing. A value of 3 sets both, and the default 0 sets neither.
		adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjustDimensions, 0) & 1) == 1);
		adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjustDimensions, 0) & 2) == 2);
		// -1 stands for "no target view" and turns off the ancestor cap in onMeasure.
		targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetView, -1);
		// Both ratios default to 1. When both stay at 1, the ancestor lookup is skipped even if a
		// target id is set.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

		// The TypedArray goes back to the pool only after all five reads and must not be touched
		// afterwards.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int wMode = MeasureSpec.getMode(widthMeasureSpec);
		final int hMode = MeasureSpec.getMode(heightMeasureSpec);
		final int wSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		final int hSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		
		final int pWidth = getPaddingLeft() + getPaddingRight();
		final int pHeight = getPaddingTop() + getPaddingBottom();
		
		// The spec size is used whatever the mode. These bounds cover the content area only,
		// because padding is subtracted here and added back when the final sizes are built.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - pWidth;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - pHeight;
		
		if ((targetViewId != -1) && ((widthRatio != 1) || (heightRatio != 1))) {
			
			View targetView = null;
			ViewParent parent = getParent();

			// Walks up the parent views until one with the target id is found; the walk ends at the
			// window's root, whose parent is not a View.
			while (parent instanceof View) {
				if (((View) parent).getId() == targetViewId) {
					targetView = (View) parent;
					break;
				}
				parent = parent.getParent();
			}

			if (targetView != null) {
				
				final ViewGroup.LayoutParams targetLayout = targetView.getLayoutParams();
				
				if (targetLayout != null) {
					
					double targetWidth, targetHeight;
					
					// A positive layout width is a fixed pixel size. Otherwise (match_parent,
					// wrap_content or 0) the target's last measured width is used. Example:
					// measured 400, widthRatio 0.5, padding 20 gives 400*0.5-20 = 180.
					targetWidth = (double) ((targetLayout.width > 0) ? targetLayout.width : targetView.getMeasuredWidth()) * widthRatio - pWidth;
					targetHeight = (double) ((targetLayout.height > 0) ? targetLayout.height : targetView.getMeasuredHeight()) * heightRatio - pHeight;
		
					// The cap can only shrink the bound, and only when it is positive. A target
					// that is unmeasured or too small leaves the spec bound as it is.
					if ((targetWidth > 0) && (maxWidth > targetWidth)) {
						maxWidth = targetWidth;
					}
					if ((targetHeight > 0) && (maxHeight > targetHeight)) {
						maxHeight = targetHeight;
					}
				}
			}
		}

		final Drawable d = getDrawable();

		if (d != null) {

			if (adjustWidth && adjustHeight) {

				final double originalWidth = (double) d.getIntrinsicWidth();
				final double originalHeight = (double) d.getIntrinsicHeight();

				// Intrinsic sizes are over zero
				if ((originalWidth > 0) && (originalHeight > 0)) {

					// Use minimum as an scale
					final double scaleW = Math.abs(maxWidth / originalWidth);
					final double scaleH = Math.abs(maxHeight / originalHeight);
					// The smaller scale makes the image fit both bounds. Example: bounds 300x300
					// and a drawable of 200x100 give scaleW 1.5 and scaleH 3, so scale 1.5 and a
					// content size of 300x150.
					final double scale = Math.min(scaleW, scaleH);

					// Adding 0.5 before the int cast rounds positive values to the nearest pixel.
					// Padding is added back because the spec describes the whole view.
					final int width = (int) (scale * originalWidth + 0.5) + pWidth;
					final int height = (int) (scale * originalHeight + 0.5) + pHeight;
					// EXACTLY specs make ImageView take these sizes rather than work out its own.
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

				// We couldn't get our intrinsic sizes
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else if (adjustWidth) {

				final double originalWidth = (double) d.getIntrinsicWidth();

				if (originalWidth > 0) {

					final double originalHeight = (double) d.getIntrinsicHeight();

					// Height follows the width bound. With maxWidth 300 and a 200x100 drawable,
					// the height is (int)(0.5+150) = 150 plus vertical padding, and the width spec
					// passes through unchanged.
					final int height = (int) (0.5 + maxWidth * originalHeight / originalWidth) + pHeight;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

				// We couldn't get our intrinsic sizes
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else if (adjustHeight) {

				final double originalHeight = (double) d.getIntrinsicHeight();

				if (originalHeight > 0) {

					final double originalWidth = (double) d.getIntrinsicWidth();

					// Width follows the height bound. With maxHeight 300 and a 200x100 drawable,
					// the width is 600 plus horizontal padding, and the height spec passes through
					// unchanged.
					final int width = (int) (0.5 + maxHeight * originalWidth / originalHeight) + pWidth;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);

				// We couldn't get our intrinsic sizes
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				
			} else {
				// Neither bit is set in adjustDimensions, so normal ImageView measuring applies.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		
		// We have no drawables
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
