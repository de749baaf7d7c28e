/*
 * A ViewPager with only the XML constructor, so it is made by inflation; its listener type adds
 * nothing to ViewPager's.
 */
package pt.aldalor.imageslider.Tricks;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/** The pager inside SliderLayout. */
public class ViewPagerEx extends ViewPager {

    public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
    }

    public ViewPagerEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
