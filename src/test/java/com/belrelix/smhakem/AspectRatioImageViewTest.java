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
		target.setId(android.R.id.content);
		target.setLayoutParams(new FrameLayout.LayoutParams(200, 100));
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(100);
		drawable.setIntrinsicHeight(50);
		view.setImageDrawable(drawable);
		target.addView(view);

		int spec = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
		view.measure(spec, spec);

		// The target gives 100 x 40; the drawable scales by min(100/100, 40/50) = 0.8.
		assertEquals(80, view.getMeasuredWidth());
		assertEquals(40, view.getMeasuredHeight());
	}

	/** Width mode alone: the height follows the width at the drawable's aspect. */
	@Test
	public void widthModeSetsHeightFromWidth() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.mode, "width").build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(100);
		drawable.setIntrinsicHeight(50);
		view.setImageDrawable(drawable);

		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}
}
