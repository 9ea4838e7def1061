/*
 * An ImageView that sizes itself to keep its drawable's intrinsic aspect ratio, driven by XML
 * attributes read once in the constructor. onMeasure takes the space inside padding, may cap it by
 * a scaled size of a chosen ancestor, then fits the drawable by width, by height or by both, per
 * the ratio flags.
 */
package com.Ixlalor.songs.PrincessShahrzad;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	private final double widthRatio;
	private final double heightRatio;
	private final int parentViewId;	

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle,
				0);
		// ratioFlags is a bit set: bit 1 sizes by width, bit 2 by height, so a value of 3 fits the
		// image inside both.
		useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_ratioFlags, 0) & 1) == 1;
		useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_ratioFlags, 0) & 2) == 2;
		parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_relativeViewId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int paddings = getPaddingLeft() + getPaddingRight();
		double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddings;
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - (getPaddingTop() + getPaddingBottom());
		
		// The ancestor cap is skipped when both ratios are 1.0, even if an ancestor id is set.
		if (parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View v = getParent() instanceof View ? (View)getParent() : null;
			ViewGroup.LayoutParams lp;
			while (v !=  null) {
				if (v.getId() == parentViewId) {
					lp = v.getLayoutParams();
					if (lp != null) {
						// A positive layout width wins over the measured one; e.g. ancestor 400
						// wide, ratio 0.5, padding 20 gives pw 180, used only if below the
						// available width.
						double pw = (lp.width > 0 ? lp.width: v.getMeasuredWidth()) * widthRatio;
						pw -= (getPaddingLeft() + getPaddingRight());
						double ph = (lp.height > 0 ? lp.height: v.getMeasuredHeight()) * heightRatio;						
						ph -= (getPaddingTop() + getPaddingBottom());
						if (pw > 0 && availableWidth > pw)
							availableWidth = pw;
						if (ph > 0 && availableHeight > ph)
							availableHeight = ph;
					}
					// The search stops at the first ancestor with the id, even if it has no layout
					// params.
					break;
				}
				v = v.getParent() instanceof View ? (View)v.getParent() : null;
			}
		}
		
		Drawable d = getDrawable();
		if (d != null) {
			if (useWidthRatio && useHeightRatio) {
				double w = d.getIntrinsicWidth();
				double h = d.getIntrinsicHeight();
				if (w > 0 && h > 0) {
					// The smaller scale keeps both sides inside the space; e.g. drawable 200x100
					// in 300x300 gives min(1.5, 3) = 1.5, so 300x150.
					double scale = Math.min(Math.abs(availableWidth/w), Math.abs(availableHeight/h));
					w *= scale;
					h *= scale;					
					int width = (int)(w + 0.5) + paddings;
					int height = (int)(h + 0.5) + getPaddingTop() + getPaddingBottom();
					
					width = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
					height = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
					super.onMeasure(width , height);
					return;
				}
			} else if (useWidthRatio) {
				double w = d.getIntrinsicWidth();
				if (w > 0) {
					// The width spec is kept and the height follows it; e.g. 300 wide and drawable
					// 200x100 gives 150 plus vertical padding.
					int height = (int)(0.5 + availableWidth * d.getIntrinsicHeight() / w) + getPaddingTop() + getPaddingBottom();
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
					return;
				}
			} else if (useHeightRatio) {
				double h = d.getIntrinsicHeight();
				if (h > 0) {
					// Keeps the given height spec and derives the width, plus horizontal padding.
					int width = (int)(0.5 + availableHeight * d.getIntrinsicWidth() / h) + paddings;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
					return;
				}
			}	
		}
		// Reached with no drawable, no flags, or a non-positive intrinsic size on the side that is
		// needed.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
