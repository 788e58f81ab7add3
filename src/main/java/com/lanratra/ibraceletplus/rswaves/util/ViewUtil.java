/*
 * Screen and TextView helpers: display metrics, dp to pixel conversion, replacing one compound
 * drawable while keeping the others, and the typeface for large numbers.
 */
package com.lanratra.ibraceletplus.rswaves.util;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.widget.TextView;

public class ViewUtil {

    public static DisplayMetrics getScreen(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 is 27.5,
        // which gives 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Puts the drawable resId on one side of the text (0 left, 1 top, 2 right, 3 bottom);
     * resId 0 removes the drawable of that side.
     */
    public static void setDrawable(Context context, TextView textView, int resId, int side) {
        // All four drawables are read first so that the other three sides stay as they are.
        Drawable[] drawables = textView.getCompoundDrawables();
        drawables[side] = resId == 0 ? null : context.getResources().getDrawable(resId, context.getTheme());
        // The WithIntrinsicBounds form sizes each drawable to its own size, so no setBounds call
        // is needed.
        textView.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    /**
     * The typeface of the big numbers.
     */
    public static Typeface getTypeface(Context context) {
        return Typeface.DEFAULT_BOLD;
    }
}
