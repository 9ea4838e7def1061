package com.Ixlalor.songs.PrincessShahrzad;

/**
 * The view attributes that aapt generates in R, under the names the views use.
 */
final class ViewResources {

	static final class styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
