/*
 * Shows a centred row of oval dots, rebuilding every dot on each redraw. The size setters store
 * pixel sizes and then redraw with the last count and selected position.
 */
package pt.aldalor.imageslider.Indicators;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/** One dot per slide; the current slide's dot is opaque. */
public class PagerIndicator extends LinearLayout {

    public enum IndicatorVisibility { Invisible }

    /**
     * The size setters always convert their values as dp, whatever unit is passed.
     */
    public enum Unit { DP }

    /**
     * Sizes are kept in pixels, converted once at construction.
     */
    private int selectedWidth = dp(6), selectedHeight = dp(6);
    private int unselectedWidth = dp(6), unselectedHeight = dp(6);
    /**
     * These hold the arguments of the last redraw so the size setters can repeat it. Both are 0
     * before the first redraw, so a setter called then draws nothing.
     */
    private int count, selected;

    public PagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    private int dp(int value) {
        // The cast truncates, e.g. 6 dp at density 2.625 is 15.75 px, kept as 15.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setDefaultSelectedIndicatorSize(int width, int height, Unit unit) {
        selectedWidth = dp(width);
        selectedHeight = dp(height);
        redraw(count, selected);
    }

    public void setDefaultUnselectedIndicatorSize(int width, int height, Unit unit) {
        unselectedWidth = dp(width);
        unselectedHeight = dp(height);
        redraw(count, selected);
    }

    /** Draws count dots with the one at position selected marked. */
    public void redraw(int count, int selected) {
        this.count = count;
        this.selected = selected;
        // Old dots are cleared first so repeated redraws do not stack rows.
        removeAllViews();
        for (int i = 0; i < count; i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            // Unselected dots are half-transparent white. A selected value outside 0..count-1
            // leaves every dot unselected.
            dot.setColor(i == selected ? Color.WHITE : 0x88FFFFFF);
            View view = new View(getContext());
            view.setBackground(dot);
            LayoutParams params = i == selected ? new LayoutParams(selectedWidth, selectedHeight)
                    : new LayoutParams(unselectedWidth, unselectedHeight);
            // Adds 3 dp on each side, so neighbouring dots sit 6 dp apart.
            params.setMargins(dp(3), 0, dp(3), 0);
            addView(view, params);
        }
    }
}
