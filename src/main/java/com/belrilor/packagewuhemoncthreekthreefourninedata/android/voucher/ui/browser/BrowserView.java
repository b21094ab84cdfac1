/*
 * Nests views so browser content scrolls both ways: this vertical ScrollView holds a FrameLayout,
 * which holds a HorizontalScrollView around the BrowserInnerView. While loading, a translucent
 * glass view is stacked over the content inside the FrameLayout. Browser access and double-click
 * handling pass through to the inner view.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.browser;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

public class BrowserView extends ScrollView {
    private BrowserInnerView browserInnerView;
    private FrameLayout frameLayout;
    private HorizontalScrollView horizontalScrollView;
    private View glassView;

    public BrowserView(Context context) {
        super(context);
        frameLayout = new FrameLayout(context);
        horizontalScrollView = new HorizontalScrollView(context);
        browserInnerView = new BrowserInnerView(context, this,
                horizontalScrollView);
        glassView = new View(context);
        // A 1024 by 1024 minimum lets the overlay cover the content before layout sizes it.
        glassView.setMinimumWidth(1024);
        glassView.setMinimumHeight(1024);
        // Semi-transparent white overlay shown while loading
        glassView.setBackgroundColor(0xAAFFFFFF);

        horizontalScrollView.addView(browserInnerView);
        frameLayout.addView(horizontalScrollView);
        addView(frameLayout);

        browserInnerView.requestFocus(View.FOCUS_DOWN);
        setFillViewport(true);
        setBackgroundColor(0x00000000);
    }

    public Browser getBrowser() {
        return browserInnerView.getBrowser();
    }

    public void setLoading(boolean isLoading) {
        // Removing first keeps repeated true calls from adding the glass view twice, which Android
        // rejects for a view that already has a parent.
        frameLayout.removeView(glassView);
        if (isLoading) {
            frameLayout.addView(glassView);
        }
    }

    /**
     * Method to allow external processing of the doubleclick event
     */
    public void setDoubleClickAction(final Runnable runnable) {
        browserInnerView.setDoubleClickAction(runnable);
    }

}
