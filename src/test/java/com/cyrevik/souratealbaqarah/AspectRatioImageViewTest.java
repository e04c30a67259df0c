/*
 * Checks that AspectRatioImageView measures as a plain image when its parent-id attribute names a
 * view that none of its ancestors has. The view is built from a Robolectric attribute set, put in
 * a FrameLayout inside a visible activity, and then measured directly.
 */
package com.cyrevik.souratealbaqarah;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** AspectRatioImageView measured in a window, as a layout that uses it would be. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    @Test
    public void aParentIdThatNoAncestorHasLeavesTheSpaceUnchanged() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        // The attributes ask for width and height to be matched against the view with id recycler
        // at a 0.5 width ratio, but the frame that holds the view has no such id.
        final AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ariv_a_match, "width|height")
                .addAttribute(R.attr.ariv_b_parent, "@id/recycler")
                .addAttribute(R.attr.ariv_c_width_ratio, "0.5")
                .build();
        final AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        final FrameLayout frame = new FrameLayout(activity);
        frame.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // Attaching the frame to the visible activity gives the view a real chain of ancestors to
        // search while it measures.
        activity.setContentView(frame);
        // Width 200 and height 100, both AT_MOST: the image may shrink to fit within them but
        // never grow past them.
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST));
        // The drawable is square, so the smaller bound, unchanged, sets both sides.
        assertEquals(100, view.getMeasuredWidth());
        // A measured height of 100 together with a width of 100 shows that the 0.5 ratio was not
        // applied.
        assertEquals(100, view.getMeasuredHeight());
    }
}
