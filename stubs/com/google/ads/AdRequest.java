// Stand-in for the ad SDK's AdRequest (ad services are not rebuilt): it only carries the extras
// that the activity sets to the AdView stand-in.
package com.google.ads;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {

    Map<String, Object> extras = new HashMap<String, Object>();

    public void setExtras(Map<String, Object> extras) {
        this.extras = extras;
    }
}
