/*
 * Measures an ImageView so its content box keeps the drawable's intrinsic aspect ratio. The
 * constructor reads the styled attributes once into final fields. onMeasure starts from the space
 * left inside the padding. It may shrink that space to a fraction of a matching ancestor's size,
 * then turns the drawable's intrinsic size into exact measure specs. With no drawable, no fit flag
 * or a non-positive intrinsic dimension, it falls back to ImageView's own measuring.
 */
package com.tallatra.onlinecollege;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Sizes the image to the drawable's aspect ratio. aspectFit is a flag set where bit 1 fits width
 * and bit 2 fits height. Both may be set. The size can also be capped by a fraction of a given
 * ancestor's size.
 */
public class AspectRatioImageView extends ImageView {

	/**
	 * Both flags come from the same aspectFit integer. A value of 3 sets both, and the default 0
	 * sets neither, so onMeasure uses ImageView's normal measuring.
	 */
	private final boolean fitWidth;
	private final boolean fitHeight;
	/**
	 * Id of the ancestor whose size caps this view; View.NO_ID turns the cap off.
	 */
	private final int referenceViewId;
	/**
	 * Both ratios default to 1. The cap only applies when at least one ratio differs from 1, so
	 * ratios of exactly 1 turn it off even when a reference id is set.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		fitWidth = ((a.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 1) == 1);	// bitmask with 0x01
		fitHeight = ((a.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 2) == 2);	// bitmask with 0x02
		referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_aspectReferenceView, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1);
		// The TypedArray is recycled only after all five attributes have been read from it.
		a.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		final int verticalPadding = getPaddingTop() + getPaddingBottom();
		// The spec mode is not consulted; the spec size minus padding is the starting budget.
		double maxWidth = widthSize - horizontalPadding;
		double maxHeight = heightSize - verticalPadding;
		if ((referenceViewId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
			// limit the available size by a ratio of the referenced ancestor's size
			ViewParent p = getParent();
			// The window's root parent is no View, so the climb ends there.
			while (p instanceof View) {
				View referenceView = (View) p;
				if (referenceView.getId() == referenceViewId) {
					ViewGroup.LayoutParams params = referenceView.getLayoutParams();
					if (params != null) {
						// A positive layout size is a fixed dimension and takes priority.
						// MATCH_PARENT and WRAP_CONTENT are negative, so those fall back to the
						// ancestor's last measured size. Example: width 400, ratio 0.5 and padding
						// 20 give a cap of 180.
						int layoutWidth = (params.width > 0) ? params.width : referenceView.getMeasuredWidth();
						double cappedWidth = (layoutWidth * widthRatio) - horizontalPadding;
						int layoutHeight = (params.height > 0) ? params.height : referenceView.getMeasuredHeight();
						double cappedHeight = (layoutHeight * heightRatio) - verticalPadding;
						// The cap can only shrink the budget, and a non-positive cap is ignored.
						if ((cappedWidth > 0d) && (maxWidth > cappedWidth)) {
							maxWidth = cappedWidth;
						}
						if ((cappedHeight > 0d) && (maxHeight > cappedHeight)) {
							maxHeight = cappedHeight;
						}
					}
					// The climb stops at the first ancestor with the id, even when that ancestor
					// has no layout params.
					break;
				}
				p = p.getParent();
			}
		}
		final Drawable d = getDrawable();
		if (d != null) {
			if (fitWidth && fitHeight) {
				// fit width & fit height
				final double srcWidth = d.getIntrinsicWidth();
				final double srcHeight = d.getIntrinsicHeight();
				if ((srcWidth > 0) && (srcHeight > 0)) {
					// The smaller scale wins so both sides fit. Example: a budget of 300x400 and a
					// drawable of 200x100 give scales 1.5 and 4. Scale 1.5 then yields 300x150
					// plus padding.
					final double scale = Math.min(Math.abs(maxWidth / srcWidth), Math.abs(maxHeight / srcHeight));
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)(srcWidth * scale + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)(srcHeight * scale + 0.5) + verticalPadding, MeasureSpec.EXACTLY)
					);
					return;
				}
			} else if (fitWidth) {
				// fit width
				final double srcWidth = d.getIntrinsicWidth();
				final double srcHeight = d.getIntrinsicHeight();
				if (srcWidth > 0) {
					// The width spec passes through unchanged, and the height follows the ratio.
					// Example: maxWidth 300 and a drawable of 200x100 give a height of 150 plus
					// vertical padding.
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int)(0.5 + (maxWidth * srcHeight / srcWidth)) + verticalPadding, MeasureSpec.EXACTLY)
					);
					return;
				}
			} else if (fitHeight) {
				// fit height
				final double srcWidth = d.getIntrinsicWidth();
				final double srcHeight = d.getIntrinsicHeight();
				if (srcHeight > 0) {
					// This mirrors the fit-width case: the height spec passes through and the
					// width is maxHeight times srcWidth/srcHeight, rounded.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)(0.5 + (maxHeight * srcWidth / srcHeight)) + horizontalPadding, MeasureSpec.EXACTLY),
							heightMeasureSpec
					);
					return;
				}
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
