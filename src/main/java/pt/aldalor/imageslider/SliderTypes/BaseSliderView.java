/*
 * Holds one slide's image source, scale type and tap listener, set through chained setters.
 * bindEventAndShow applies them, and a subclass's getView calls it on the view it builds. A URL
 * wins over a resource id. The listener is read when the slide is tapped, not when it is bound.
 */
package pt.aldalor.imageslider.SliderTypes;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

/** One slide: an image from a URL or a resource, and what a tap on it does. */
public abstract class BaseSliderView {

    public interface OnSliderClickListener {
        void onSliderClick(BaseSliderView slider);
    }

    public enum ScaleType { CenterCrop, CenterInside }

    protected final Context context;
    private String url;
    /**
     * res 0 means no resource image. placeholder and error are only set together with the URL.
     */
    private int res, placeholder, error;
    private ScaleType scaleType = ScaleType.CenterCrop;
    private OnSliderClickListener listener;

    protected BaseSliderView(Context context) {
        this.context = context;
    }

    /** The image comes from url; placeholder shows while it loads and error if it fails. */
    public BaseSliderView setUrl(String url, int placeholder, int error) {
        this.url = url;
        this.placeholder = placeholder;
        this.error = error;
        return this;
    }

    public BaseSliderView image(int res) {
        this.res = res;
        return this;
    }

    public void setImage(int res) {
        image(res);
    }

    public BaseSliderView setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        return this;
    }

    public void setOnSliderClickListener(OnSliderClickListener listener) {
        this.listener = listener;
    }

    /** The slide's view, made once. */
    public abstract View getView();

    /** Makes v report taps to the listener and loads the image into target. */
    protected void bindEventAndShow(View v, ImageView target) {
        // The lambda reads listener at tap time, so a listener set after the view is bound still
        // gets the tap.
        v.setOnClickListener(view -> {
            if (listener != null) listener.onSliderClick(this);
        });
        target.setScaleType(scaleType == ScaleType.CenterCrop
                ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.CENTER_INSIDE);
        RequestBuilder<Drawable> request;
        // With both set, the URL is loaded. With neither, nothing is loaded, but the click handler
        // and scale type are still applied.
        if (url != null) {
            request = Glide.with(context).load(url);
        } else if (res != 0) {
            request = Glide.with(context).load(res);
        } else {
            return;
        }
        request.placeholder(placeholder).error(error).into(target);
    }
}
