/*
 * A slide whose whole view is one ImageView, built on the first getView call and reused after.
 */
package pt.aldalor.imageslider.SliderTypes;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/** A slide that is just its image. */
public class DefaultSliderView extends BaseSliderView {

    private ImageView view;

    public DefaultSliderView(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        // Binding runs only once, so image, URL or scale type set after the first getView never
        // reach the view.
        if (view == null) {
            view = new ImageView(context);
            bindEventAndShow(view, view);
        }
        return view;
    }
}
