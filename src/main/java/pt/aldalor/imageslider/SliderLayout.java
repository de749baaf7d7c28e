/*
 * Hosts a pager and a dot indicator inflated from a layout, and feeds the pager from a list of
 * slider views through an inner adapter. Every change to that list goes through changed(), which
 * refreshes the adapter and redraws the dots. A page listener keeps the dots on the selected page.
 * Auto cycling is a Runnable that reposts itself on this view's queue, and a flag can make the
 * whole view ignore touches.
 */
package pt.aldalor.imageslider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import pt.aldalor.imageslider.Indicators.PagerIndicator;
import pt.aldalor.imageslider.SliderTypes.BaseSliderView;
import pt.aldalor.imageslider.Tricks.ViewPagerEx;
import pt.aldalor.sam_brasil.R;

/**
 * An image slider: one page per added slider, indicator dots under the pages, and optional auto
 * cycling. Views declared inside it in XML are drawn over the pages.
 */
public class SliderLayout extends RelativeLayout {

    /**
     * Milliseconds between automatic page steps.
     */
    private static final long CYCLE_DELAY = 4000;

    private final ViewPagerEx pager;
    private final PagerIndicator indicator;
    private final List<BaseSliderView> sliders = new ArrayList<>();
    /**
     * Only listeners added through addOnPageChangeListener go here, so removeAllSliders detaches
     * those and keeps the internal indicator listener.
     */
    private final List<ViewPagerEx.OnPageChangeListener> listeners = new ArrayList<>();
    /**
     * When false, dispatchTouchEvent drops every touch before the pager sees it.
     */
    private boolean interactions = true;

    private final PagerAdapter adapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return sliders.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Each page's key object is its view itself, as returned by instantiateItem.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The slider's view is asked for again each time the pager builds this page.
            View view = sliders.get(position).getView();
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Every page counts as gone after notifyDataSetChanged, so the pager rebuilds all of
            // them and list changes always show.
            return POSITION_NONE;
        }
    };

    private final Runnable cycle = new Runnable() {
        @Override
        public void run() {
            if (sliders.size() > 1) {
                // Wraps to the first page, e.g. with 3 sliders, page 2 moves to (2+1)%3 = 0.
                pager.setCurrentItem((pager.getCurrentItem() + 1) % sliders.size(), true);
            }
            // It reposts even with fewer than two sliders, so cycling resumes once more are added
            // and runs until stopAutoCycle.
            postDelayed(this, CYCLE_DELAY);
        }
    };

    public SliderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaching to this view must happen before findViewById, which finds the pager and
        // indicator among the inflated children.
        LayoutInflater.from(context).inflate(R.layout.slider_layout, this, true);
        pager = findViewById(R.id.slider_pager);
        indicator = findViewById(R.id.slider_indicator);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the dots in step with swipes and automatic steps alike.
                indicator.redraw(sliders.size(), position);
            }
        });
    }

    public void addSlider(BaseSliderView slider) {
        sliders.add(slider);
        changed();
    }

    /** Empties the slider and gives back the default dots and swiping, without the page listeners added to it. */
    public void removeAllSliders() {
        sliders.clear();
        for (ViewPagerEx.OnPageChangeListener listener : listeners) pager.removeOnPageChangeListener(listener);
        listeners.clear();
        // Undoes disableInteractions and setIndicatorVisibility.
        interactions = true;
        indicator.setVisibility(VISIBLE);
        changed();
    }

    private void changed() {
        adapter.notifyDataSetChanged();
        // After a clear, the count is 0, so every dot is removed.
        indicator.redraw(sliders.size(), pager.getCurrentItem());
    }

    public int getSliderCount() {
        return sliders.size();
    }

    public int getCurrentPosition() {
        return pager.getCurrentItem();
    }

    public PagerIndicator getPagerIndicator() {
        return indicator;
    }

    public void setIndicatorVisibility(PagerIndicator.IndicatorVisibility visibility) {
        // Any value hides the dots. INVISIBLE keeps their space in the layout.
        indicator.setVisibility(INVISIBLE);
    }

    public void addOnPageChangeListener(ViewPagerEx.OnPageChangeListener listener) {
        listeners.add(listener);
        pager.addOnPageChangeListener(listener);
    }

    public void startAutoCycle() {
        // Removing first means repeated starts never queue two cycles at once.
        removeCallbacks(cycle);
        postDelayed(cycle, CYCLE_DELAY);
    }

    public void stopAutoCycle() {
        removeCallbacks(cycle);
    }

    /** Touches then pass through the slider to the views under it. */
    public void disableInteractions() {
        interactions = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When disabled, super is never called, so neither the pager nor the overlaid views get
        // the event, and false reports it as unhandled.
        return interactions && super.dispatchTouchEvent(ev);
    }
}
