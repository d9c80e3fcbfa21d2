/*
 * Stand-in for the ad banner container: the ad network is not rebuilt here. It is an empty layout
 * container that takes the banner's place in the layouts and answers its lifecycle calls.
 */
package com.velvonia.app.phrasebooklib.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdContainer extends FrameLayout {

    public AdContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void destroy() {
    }

    public void handleResume() {
    }

    public void handlePause() {
    }
}
