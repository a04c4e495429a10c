package com.tallatra.onlinecollege;

/**
 * Attribute sets of the app's custom views.
 */
public class ViewAttributes {

    public static final class Styleable {
        /** 0 fit flags, 1 height ratio, 2 reference view id, 3 width ratio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
