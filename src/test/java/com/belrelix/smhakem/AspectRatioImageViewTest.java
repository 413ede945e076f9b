package com.belrelix.smhakem;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/** The view showing a 100 x 50 drawable. */
	private static AspectRatioImageView withImage(AspectRatioImageView view) {
		// 100 x 50 is a 2:1 aspect, so every size below keeps the width twice the height.
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(100);
		drawable.setIntrinsicHeight(50);
		view.setImageDrawable(drawable);
		return view;
	}

	/** Fits the drawable inside the target view scaled by both ratios: every styleable index is read. */
	@Test
	public void fitsInsideTheScaledTargetView() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.mode, "width|height")
				.addAttribute(R.attr.widthRatio, "0.5")
				.addAttribute(R.attr.heightRatio, "0.4")
				.addAttribute(R.attr.targetViewId, "@android:id/content")
				.build();
		FrameLayout target = new FrameLayout(activity);
		// Matches the "@android:id/content" in targetViewId, so the ancestor walk stops at this
		// layout.
		target.setId(android.R.id.content);
		// With ratios 0.5 and 0.4 this gives 200 * 0.5 = 100 wide and 100 * 0.4 = 40 high.
		target.setLayoutParams(new FrameLayout.LayoutParams(200, 100));
		AspectRatioImageView view = withImage(new AspectRatioImageView(activity, attrs));
		// The view has to sit inside the target, because the target is looked for among its
		// ancestors.
		target.addView(view);

		// 1000 is looser than the target's bound, so the 100 x 40 from the target decides the
		// size.
		int spec = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
		view.measure(spec, spec);

		// The target gives 100 x 40; the drawable scales by min(100/100, 40/50) = 0.8.
		assertEquals(80, view.getMeasuredWidth());
		assertEquals(40, view.getMeasuredHeight());
	}

	/** A target that is none of its ancestors, shown in a window: the walk ends at the window root and the spec bounds it. */
	@Test
	public void aTargetOutsideItsAncestorsLeavesTheSpec() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// No heightRatio is given, and button1 is no ancestor of the view, so no target bounds it.
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.mode, "width|height")
				.addAttribute(R.attr.widthRatio, "0.5")
				.addAttribute(R.attr.targetViewId, "@android:id/button1")
				.build();
		AspectRatioImageView view = withImage(new AspectRatioImageView(activity, attrs));
		// Puts the view in a window so that the ancestor walk has a root to end at.
		activity.setContentView(view);

		// The drawable fits 400 x 400 by min(400/100, 400/50) = 4, which gives 400 x 200.
		int spec = MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST);
		view.measure(spec, spec);

		assertEquals(400, view.getMeasuredWidth());
		assertEquals(200, view.getMeasuredHeight());
	}

	/** Width mode alone: the height follows the width at the drawable's aspect. */
	@Test
	public void widthModeSetsHeightFromWidth() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Only width mode is set, so no target and no ratios are read.
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.mode, "width").build();
		AspectRatioImageView view = withImage(new AspectRatioImageView(activity, attrs));

		// The width is fixed at 300, and the height is free to follow it: 300 * 50/100 = 150.
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}
}
