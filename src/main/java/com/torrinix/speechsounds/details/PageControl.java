/*
 * Builds a row of round dots used as a page indicator, one per page, with spacers between them,
 * and tints one dot to mark the current page. loadDots must run first: resetDots and setDotAtIndex
 * read the dots list, which is null until then. setDotAtIndex resets every dot before tinting the
 * chosen one, so only one dot is dark at a time.
 */
package com.torrinix.speechsounds.details;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.torrinix.speechsounds.R;

import java.util.ArrayList;
import java.util.List;

public class PageControl extends LinearLayout {
    Context context;
    private List<View> dots;

    public PageControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void loadDots(int numPages) {
        dots = new ArrayList<>();
        for (int i = 0; i < numPages; i++) {
            View dot = new View(context);
            float scale = context.getResources().getDisplayMetrics().density;
            // Converts 10 dp to pixels. At density 2.0 that gives 20 px, used for both the dot
            // size and the spacer size.
            int dpWidthInPx = (int) (10 * scale);
            LayoutParams layoutParams = new LayoutParams(dpWidthInPx, dpWidthInPx);
            dot.setLayoutParams(layoutParams);
            dot.setBackgroundResource(R.drawable.background_rounded);

            // Add spacer between dots
            View v = new View(context);
            LayoutParams lpView = new LayoutParams(dpWidthInPx, dpWidthInPx);
            v.setLayoutParams(lpView);

            // Add dot and add space after each dot
            dots.add(dot);
            this.addView(dot);
            // The spacer is added only between dots. For three pages the children are dot, spacer,
            // dot, spacer, dot. Existing children are not removed, so a second call appends more
            // dots.
            if (i < numPages - 1) this.addView(v);
        }
    }

    public void resetDots() {
        for(int i = 0; i < dots.size(); i++){
            View dot = dots.get(i);
            // Multiplying by white leaves each pixel's color unchanged, so this restores the
            // drawable's normal look.
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.MULTIPLY);
            dot.getBackground().setColorFilter(colorFilter);
        }
    }

    public void setDotAtIndex(int index) {
        resetDots();
        // index must be from 0 to numPages - 1, or get throws IndexOutOfBoundsException.
        View dot = dots.get(index);
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.MULTIPLY);
        dot.getBackground().setColorFilter(colorFilter);
    }
}
