/*
 * Android View hosting a Browser. onMeasure runs browser.layout, onDraw runs browser.paint, and
 * focus changes are forwarded to it. Touches and D-pad keys become link selection and activation.
 * The view sits in an outer BrowserView that scrolls vertically and a separate view that scrolls
 * horizontally, both used by Browser's scroll methods. Touch handling carries state across events:
 * the link selected on ACTION_DOWN is compared on ACTION_UP, and the time of a short tap is kept
 * to detect a double click.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.browser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.browser.AbstractBrowser;

class BrowserInnerView extends View implements View.OnTouchListener, View.OnFocusChangeListener
{
    private Browser browser;
    private BrowserView browserOuterView;
    private View horizontalScrollView;
    /**
     * Wall-clock time of the last short tap outside any link. 0 means no first tap is pending.
     */
    private long lastClickTime;
    /**
     * Link selected at ACTION_DOWN, or -1 once a link touch has been handled.
     */
    private int lastSelectedLinkId;
    private Runnable doubleClickAction;

    public BrowserInnerView(Context context, BrowserView outerView, View scrollView)
    {
        super(context);
    
        this.browserOuterView = outerView;
        this.horizontalScrollView = scrollView;
        setBackgroundColor(0xffffffff);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setOnTouchListener(this);
        setOnFocusChangeListener(this);
        // Padding 2, and the extent takes at least the whole visible width.
        browser = new Browser(this, 2, AbstractBrowser.USE_ALL_WIDTH);
        this.setId(25);
        this.setBackgroundColor(Color.TRANSPARENT);        
    }

    public BrowserView getOuterView()
    {
        return this.browserOuterView;
    }
    
    public View getHorizontalScrollView()
    {
        return this.horizontalScrollView;        
    }
    
    public Browser getBrowser()
    {
        return browser;
    }

    public void onFocusChange(View v, boolean hasFocus)
    {
        // Browser paints link highlights only while it has focus, so losing focus changes how
        // links are drawn.
        browser.setFocus(hasFocus);
    }

    public void setDoubleClickAction(Runnable action)
    {
        this.doubleClickAction = action;
    }

    /**
     * Only ACTION_DOWN and ACTION_UP are consumed. Move and cancel events return false.
     */
    public boolean onTouch(View v, MotionEvent event)
    {
        boolean consumed = false;
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            browser.select((int)event.getX(), (int)event.getY());
            lastSelectedLinkId = browser.getSelectedHyperlink();
            consumed = true;
        }
        else if (event.getAction() == MotionEvent.ACTION_UP)
        {
            browser.select((int)event.getX(), (int)event.getY());
            if (browser.getSelectedHyperlink() == -1)
            {
                // Two short taps within 500 ms outside a link form a double click
                if ((event.getEventTime() - event.getDownTime()) < 250)
                {
                    // Counts from the previous short tap's release. For example, two 100 ms taps
                    // released 300 ms apart run the action. Resetting to 0 means a third tap
                    // starts a new pair.
                    if ((System.currentTimeMillis() - lastClickTime) < 500)
                    {
                        if (doubleClickAction != null)
                        {
                            doubleClickAction.run();
                        }
                        lastClickTime = 0;
                    }
                    else
                    {
                        lastClickTime = System.currentTimeMillis();
                    }
                }
            }
            else
            {
                // Follow the link only if the touch ended on the link where it started
                if (browser.getSelectedHyperlink() == lastSelectedLinkId)
                {
                    browser.handleSelection();
                }
                // Any release on a link clears both the pending tap and the down link, whether or
                // not the link was followed.
                lastClickTime = 0;
                lastSelectedLinkId = -1;
            }
            consumed = true;
        }
        return consumed;
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        // Outside touch mode, meaning D-pad or keyboard use, scrolling moves the browser origin.
        // When checkHyperlink returns false, the selection moves to the next link.
        if (!isInTouchMode())
        {
            Browser browser = getBrowser();
            browser.setOrigin(l, t);
            if (!browser.checkHyperlink())
            {
                browser.nextHyperlink();
            }
        }
    }

    protected void setExtent(int maxWidth, int maxHeight)
    {
        // Android requires onMeasure to call setMeasuredDimension. Here that call is made only
        // through this method, which Browser.setExtent forwards to.
        super.setMeasuredDimension(maxWidth, maxHeight);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        browser.paint(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The raw measure specs are passed as width and height, not decoded sizes.
        browser.layout(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Up and left select the previous link, and down and right the next. Center and Enter
        // activate the selection but leave consumed false, so those keys still go to the default
        // handling. The view is redrawn only when a move was consumed.
        boolean consumed = false;
        Rect r = new Rect();
        getFocusedRect(r);
        getGlobalVisibleRect(r);
        getLocalVisibleRect(r);

        // Each call above refills r, so the origin comes from the local visible rectangle alone.
        browser.setOrigin(r.left, r.top);
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
        {
            consumed = browser.prevHyperlink();
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
        {
            consumed = browser.nextHyperlink();
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
        {
            consumed = browser.prevHyperlink();
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
        {
            consumed = browser.nextHyperlink();
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
        {
            browser.handleSelection();
        }

        if (consumed)
        {
            this.invalidate();
        }
        return consumed;
    }
}
