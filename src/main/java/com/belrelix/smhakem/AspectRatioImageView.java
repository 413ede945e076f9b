/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio inside the space the parent
 * offers, optionally capped by a fraction of a chosen ancestor's size. The constructor reads a
 * mode bit mask, two ratios and a target id from styled attributes. onMeasure takes the spec sizes
 * minus padding as limits, may shrink them from the ancestor's layout or measured size, then hands
 * EXACTLY specs to ImageView's own measuring.
 */
package com.belrelix.smhakem;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView with a setting to control its height and width independently, 
 * keeping the drawable's aspect ratio.
 */
public class AspectRatioImageView extends ImageView {

	/**
	 * Set from the value-2 and value-1 bits of the mode attribute; when both are set, both
	 * dimensions are fitted together.
	 */
	private final boolean useHeightRatio;
	private final boolean useWidthRatio;
	private final double heightRatio;
	private final double widthRatio;
	/**
	 * Id of the ancestor whose size caps the limits, or -1 when none is given.
	 */
	private final int targetViewId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Mode 3 sets both flags, 2 only height, 1 only width, and 0 neither, so every branch
		// below defers to ImageView.
		useHeightRatio = (a.getInt(0, 0) & 2) == 2;
		useWidthRatio = (a.getInt(0, 0) & 1) == 1;
		targetViewId = a.getResourceId(2, -1);
		widthRatio = a.getFloat(3, 1.0F);
		heightRatio = a.getFloat(1, 1.0F);
		a.recycle();
	}

	@Override 
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) { 
		MeasureSpec.getMode(widthMeasureSpec);
		MeasureSpec.getMode(heightMeasureSpec);
		MeasureSpec.getSize(widthMeasureSpec);
		MeasureSpec.getSize(heightMeasureSpec);

		int desiredWidth = 0;
		int desiredHeight = 0;
		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

		// The ancestor search runs only when a target id is set and at least one ratio differs
		// from 1.
		if (targetViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			// Get target view width and height
			ViewParent parent = this.getParent();
			// Walks up the parent chain until the id matches or a parent is no View (the window
			// root's parent, or none).
			for (View tvw = (parent instanceof View) ? (View)parent : null; tvw != null; parent = tvw.getParent(), tvw = (parent instanceof View) ? (View)parent : null) {
				if (tvw.getId() == targetViewId) {
					ViewGroup.LayoutParams vLp = tvw.getLayoutParams();
					if (vLp != null) {
						// A fixed positive layout width is preferred; MATCH_PARENT or WRAP_CONTENT
						// fall back to the measured width. Example: width 600, ratio 0.5, padding
						// 20 gives 280.
						double tWidth = (vLp.width > 0 ? (double)vLp.width : (double)tvw.getMeasuredWidth());
						tWidth *= widthRatio;
						tWidth -= hPadding;
						double tHeight;
						if (vLp.height > 0)
							tHeight = (double)vLp.height * heightRatio;
						else
							tHeight = (double)tvw.getMeasuredHeight() * heightRatio;
						tHeight -= vPadding;
						// A result only narrows the limit, and a non-positive result is ignored.
						if (tWidth > 0 && maxWidth > tWidth)
							maxWidth = tWidth;
						if (tHeight > 0 && maxHeight > tHeight)
							maxHeight = tHeight;
					}
					// The search stops at the first ancestor whose id matches, even if it has no
					// layout params.
					break;
				}
			}
		}

		Drawable d = this.getDrawable();
		if (d != null) {
			if (useWidthRatio && useHeightRatio) {
				double iWidth = d.getIntrinsicWidth();
				double iHeight = d.getIntrinsicHeight();
				if (iWidth > 0 && iHeight > 0) {
					// The smaller scale makes both sides fit. Example: limits 300x300 and
					// intrinsic 200x100 give 1.5 and 3, so 1.5 wins and the size is 300x150 plus
					// padding.
					double wRatio = Math.abs(maxWidth / iWidth);
					double hRatio = Math.abs(maxHeight / iHeight);
					double ratio = Math.min(wRatio, hRatio);
					desiredWidth = (int)(iWidth * ratio + 0.5) + hPadding;
					desiredHeight = (int)(iHeight * ratio + 0.5) + vPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY),
										 MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY));
				} else {
					// Drawables with no intrinsic size report -1, which falls back to default
					// measuring.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (useWidthRatio) {
				double iWidth = d.getIntrinsicWidth();
				if (iWidth > 0) {
					// The height follows from the width limit and the width spec passes through
					// unchanged. Example: limit 400 and intrinsic 200x100 give 200 plus vertical
					// padding.
					desiredHeight = (int)(maxWidth * d.getIntrinsicHeight() / iWidth + 0.5) + vPadding;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (useHeightRatio) {
				double iHeight = d.getIntrinsicHeight();
				if (iHeight > 0) {
					// The width follows from the height limit, and the height spec is kept.
					desiredWidth = (int)(maxHeight * d.getIntrinsicWidth() / iHeight + 0.5) + hPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
