/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio. The constructor reads four styled
 * attributes once: two match flags packed as bits, an optional ancestor id, and two ratios.
 * onMeasure first works out the space available inside the padding. If an ancestor id is set and a
 * ratio differs from 1, it may cap that space by the ancestor's size times the ratios. Depending
 * on which flags are set, it then passes exact width and/or height specs to ImageView.
 */
package com.cyrevik.souratealbaqarah;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that resizes itself to maintain the aspect ratio of the drawable resource shown.
 */
public class AspectRatioImageView extends ImageView {
	/**
	 * Bit 0x1 of the flags attribute: keep the incoming width spec and derive the height from the
	 * drawable's ratio.
	 */
	private final boolean matchWidth;
	/**
	 * Bit 0x2 of the flags attribute; when both bits are set, the image is scaled to fit inside
	 * both available dimensions.
	 */
	private final boolean matchHeight;
	/**
	 * -1 (the default) disables the ancestor lookup in onMeasure.
	 */
	private final int parentId;
	/**
	 * Fraction of the ancestor's width usable by this view; the ancestor lookup is skipped when
	 * both ratios are exactly 1.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray attributes = context.obtainStyledAttributes(attrs, ViewAttributes.Styleables.AspectRatioImageView, defStyle, 0);
		// Attribute indexes: 0 = match flags, 1 = parent id, 2 = width ratio, 3 = height ratio
		matchWidth = (attributes.getInt(0, 0) & 0x1) == 0x1;
		matchHeight = (attributes.getInt(0, 0) & 0x2) == 0x2;
		parentId = attributes.getResourceId(1, -1);
		widthRatio = attributes.getFloat(2, 1f);
		heightRatio = attributes.getFloat(3, 1f);
		// All four values are copied into fields first, because the TypedArray must not be read
		// after recycle().
		attributes.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int specModeWidth = MeasureSpec.getMode(widthMeasureSpec);
		final int specModeHeight = MeasureSpec.getMode(heightMeasureSpec);
		final int specWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int specHeight = MeasureSpec.getSize(heightMeasureSpec);

		final int paddingLeftRight = this.getPaddingLeft() + this.getPaddingRight();
		final int paddingTopBottom = this.getPaddingTop() + this.getPaddingBottom();
		// Available content size, which is the spec size minus padding; it goes negative when the
		// padding exceeds the spec size.
		double widthMatch = MeasureSpec.getSize(widthMeasureSpec) - paddingLeftRight;
		double heightMatch = MeasureSpec.getSize(heightMeasureSpec) - paddingTopBottom;

		// Adjust the size of the image based on parent's view
		if (parentId != -1 && (widthRatio != 1d || heightRatio != 1d)) {
			// The walk ends at the window root, whose parent is not a View.
			View parent = getParent() instanceof View ? (View) getParent() : null;
			// Climbs the hierarchy and stops at the first ancestor whose id matches, or at the
			// root.
			while (parent != null) {
				if (parent.getId() == parentId) {
					final ViewGroup.LayoutParams lp = parent.getLayoutParams();
					if (lp != null) {
						// A positive layout width is a fixed pixel size; MATCH_PARENT,
						// WRAP_CONTENT or 0 fall back to the ancestor's last measured width.
						// Example: lp.width 400, widthRatio 0.5, horizontal padding 20 gives 180.
						final double pMaxWidth = lp.width > 0
								? lp.width * widthRatio - paddingLeftRight
								: parent.getMeasuredWidth() * widthRatio - paddingLeftRight;
						final double pMaxHeight = lp.height > 0
								? lp.height * heightRatio - paddingTopBottom
								: parent.getMeasuredHeight() * heightRatio - paddingTopBottom;
						// The caps only ever shrink the available size, and a non-positive cap is
						// ignored.
						heightMatch = pMaxHeight > 0d && heightMatch > pMaxHeight ? pMaxHeight : heightMatch;
						widthMatch = pMaxWidth > 0d && widthMatch > pMaxWidth ? pMaxWidth : widthMatch;
					}
					// The walk ends at the first matching id even when that ancestor has no layout
					// params.
					break;
				}
				parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
			}
		}

		final Drawable d = this.getDrawable();
		if (d == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else if (matchWidth && matchHeight) {
			final double width = d.getIntrinsicWidth();
			final double height = d.getIntrinsicHeight();
			if (width > 0 && height > 0) {
				// Scale up or down to match both dimensions while maintaining the aspect ratio
				final double sc = Math.min(Math.abs(widthMatch / width), Math.abs(heightMatch / height));
				// Adding 0.5 before the int cast rounds to the nearest pixel.
				final int scaledWidth = (int) (width * sc + 0.5) + paddingLeftRight;
				final int scaledHeight = (int) (height * sc + 0.5) + paddingTopBottom;
				super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else if (matchWidth) {
			final double dwidth = d.getIntrinsicWidth();
			if (dwidth > 0) {
				// Scale width to height while maintaining the aspect ratio
				final int height = (int) ((widthMatch * d.getIntrinsicHeight() / dwidth) + 0.5) + paddingTopBottom;
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else if (matchHeight) {
			final double dheight = d.getIntrinsicHeight();
			if (dheight > 0) {
				// Scale height to width while maintaining the aspect ratio
				final int width = (int) ((heightMatch * d.getIntrinsicWidth() / dheight) + 0.5) + paddingLeftRight;
				super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
