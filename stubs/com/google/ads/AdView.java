// Stand-in for the ad SDK's AdView (ad services are not rebuilt): it contacts nothing and shows a
// plain "Ad" placeholder in the background and text colours of the request's extras.
package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Contacts no ad service, unlike the SDK's loadAd, which requests an ad.
     */
    public void loadAd(AdRequest request) {
        setBackgroundColor(Color.parseColor("#" + request.extras.get("color_bg")));
        setTextColor(Color.parseColor("#" + request.extras.get("color_text")));
        setGravity(Gravity.CENTER);
        setText("Ad");
    }
}
