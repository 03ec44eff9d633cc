// Stand-in for the StartApp SDK, which no registry serves: no ad service is behind it, so the
// banner is an empty view.
package com.startapp.android.publish.ads.banner;

import android.app.Activity;
import android.widget.FrameLayout;

public class Banner extends FrameLayout {
    public Banner(Activity activity) {
        super(activity);
    }
}
