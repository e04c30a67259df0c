/*
 * Collects the generated styleable arrays in one place for the custom views' constructors to read.
 */
package com.cyrevik.souratealbaqarah;

/** The styleable attribute arrays that the app's custom views read. */
final class ViewAttributes {
    private ViewAttributes() {
    }

    static final class Styleables {
        /** Indexes 0 match flags, 1 parent id, 2 width ratio, 3 height ratio (res/values/attrs.xml). */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleables() {
        }
    }
}
