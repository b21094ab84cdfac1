/*
 * Builds a BrowserView in a Robolectric activity, gives its Browser an HTML page and waits until
 * the UrlListener's doneLoading sets a flag. It then inspects the laid-out HtmlItems for fonts,
 * colour, list indent, table cell positions and link target. A tap is sent as down and up touch
 * events to the innermost child view and must reach urlSelected. The second test checks that the
 * input position stays the same across two relayouts made by changing the right margin, with a tap
 * and a scroll between them.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.browser.Browser;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.browser.BrowserFont;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.browser.BrowserView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The Android Browser lays out a page through AbstractBrowser; a tap on a link reaches the
 * UrlListener.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BrowserLayoutTest {
    /**
     * One page covering head title, underline, bold, italic, an entity, a coloured font, a
     * heading, preformatted text, a list, a bordered two-by-two table and a link.
     */
    private static final String HTML = "<html><head><title>Hidden</title></head><body>"
        + "<p>Plain <u>under</u> <b>bold</b>, <i>italic</i> &amp; <font color=\"red\">red</font> text.</p><h1>Head</h1>"
        + "<pre><b>code</b></pre><ul><li>One</li><li>Two</li></ul>"
        + "<table border=\"1\"><tr><td>A</td><td>B</td></tr><tr><td>C</td><td>D</td></tr></table>"
        + "<p>See <a href=\"next.htm\">Go</a></p></body></html>";

    /**
     * Set by the listener's urlSelected; read after a tap.
     */
    private String selectedUrl;
    /**
     * Set by doneLoading and polled by waitForLayout.
     */
    private boolean loaded;

    @Test
    public void rendersPageAndFollowsTappedLink() throws Exception {
        BrowserView view = open(HTML);
        Browser browser = view.getBrowser();

        // Text inside the head's title must produce no item.
        assertNull(find(browser, "Hidden"));
        assertEquals(Typeface.NORMAL, style(find(browser, "Plain")));
        assertTrue(((BrowserFont) find(browser, "under").font).getPaint().isUnderlineText());
        assertEquals(Typeface.BOLD, style(find(browser, "bold")));
        assertEquals(Typeface.ITALIC, style(find(browser, "italic")));
        assertEquals(Typeface.BOLD, style(find(browser, "Head")));
        assertEquals(0xFF0000, find(browser, "red").color);
        // The entity "&amp;" must become an item whose text is "&".
        assertNotNull(find(browser, "&"));
        assertEquals(Typeface.BOLD, style(find(browser, "code")));
        assertTrue(find(browser, "code").font.isFixedWidth());

        // list: each item on its own line, its text indented past the bullet
        HtmlItem one = find(browser, "One");
        HtmlItem two = find(browser, "Two");
        // The bullet is the character U+2022; it must share a line with "One" and end left of its
        // text.
        HtmlItem bullet = find(browser, "\u2022");
        assertTrue(two.rect.y >= one.rect.Y2());
        assertEquals(one.line, bullet.line);
        assertTrue(bullet.rect.X2() <= one.rect.x);
        // List items are indented past the heading's left edge.
        assertTrue(one.rect.x > find(browser, "Head").rect.x);

        // table: two rows of two cells inside the bordered table
        HtmlItem table = null;
        // Walks each line's linked items and keeps the last HtmlTable seen.
        for (int i = 0; i < browser.lines.size(); i++) {
            for (HtmlItem item = ((Line) browser.lines.elementAt(i)).getFirstItem(); item != null; item = item.next) {
                if (item instanceof HtmlTable) table = item;
            }
        }
        assertEquals(20, table.type);
        HtmlItem a = find(browser, "A"), b = find(browser, "B"), c = find(browser, "C"), d = find(browser, "D");
        assertEquals(a.rect.y, b.rect.y);
        assertEquals(a.rect.x, c.rect.x);
        // A is top left: B lies right of it on the same row, C lies below it in the same column,
        // and D lies right of C.
        assertTrue(b.rect.x >= a.rect.X2() && c.rect.y >= a.rect.Y2() && d.rect.x >= c.rect.X2());
        assertTrue(table.rect.contains(a.rect) && table.rect.contains(d.rect));
        // Text after the table must start below the table's bottom edge.
        assertTrue(find(browser, "See").rect.y >= table.rect.Y2());

        // tap the link
        HtmlItem link = find(browser, "Go");
        assertEquals("next.htm", link.link);
        // Taps the centre of the link's rectangle.
        tap(view, link.rect.x + link.rect.width / 2f, link.rect.y + link.rect.height / 2f);
        assertEquals("next.htm", selectedUrl);
    }

    @Test
    public void keepsReadingPositionWhenWidthChangesTwice() throws Exception {
        StringBuilder html = new StringBuilder();
        // Eighty paragraphs give a page long enough for the scroll positions 300 and 600 set
        // below.
        for (int i = 0; i < 80; i++) {
            html.append("<p>Line ").append(i).append("</p>");
        }
        BrowserView view = open(html.toString());
        Browser browser = view.getBrowser();
        browser.setPosition(new BrowserPoint(0, 300));
        // Read before the relayout; the same value must come back once the narrower layout is
        // done.
        int first = browser.getInputPosition(null);
        relayout(view, 20);
        assertEquals(first, browser.getInputPosition(null));

        // the user touches the page and scrolls on before the width changes again
        tap(view, 5, 5);
        browser.setPosition(new BrowserPoint(0, 600));
        int second = browser.getInputPosition(null);
        relayout(view, 40);
        assertEquals(second, browser.getInputPosition(null));
    }

    private BrowserView open(String html) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BrowserView view = new BrowserView(activity);
        activity.setContentView(view);
        Browser browser = view.getBrowser();
        browser.setUrlListener(new UrlListener() {
            public void urlSelected(String url) { selectedUrl = url; }
            public void previousSection() { }
            public void nextSection() { }
            public AbstractImage readImageFromURL(String url) { return null; }
            public void doneLoading() { loaded = true; }
            public void refreshUrl(String url) { }
        });
        browser.setText(html);
        waitForLayout();
        return view;
    }

    // a narrower screen: the browser lays the page out again at the next measure
    private void relayout(BrowserView view, int rightMargin) throws Exception {
        // The new margin takes effect only when the inner view is measured again, so a layout is
        // requested and awaited.
        view.getBrowser().setRMargin(rightMargin);
        inner(view).requestLayout();
        waitForLayout();
    }

    private void waitForLayout() throws Exception {
        // Cleared first, so a doneLoading from an earlier layout cannot end the wait.
        loaded = false;
        // Idles the main looper up to 500 times with 10 ms sleeps, about 5 seconds in all, and
        // fails if doneLoading never ran.
        for (int i = 0; i < 500 && !loaded; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(loaded);
    }

    private static View inner(BrowserView view) {
        // The touch target is the first child three levels down in BrowserView's view tree.
        return ((ViewGroup) ((ViewGroup) view.getChildAt(0)).getChildAt(0)).getChildAt(0);
    }

    private static void tap(BrowserView view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, both sent to the inner view.
        inner(view).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        inner(view).dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    // the typeface's style: Robolectric's legacy Typeface answers getStyle but not isBold
    private static int style(HtmlItem item) {
        return ((BrowserFont) item.font).getPaint().getTypeface().getStyle();
    }

    private static HtmlItem find(Browser browser, String text) {
        for (int i = 0; i < browser.items.size(); i++) {
            HtmlItem item = (HtmlItem) browser.items.elementAt(i);
            // Matches the trimmed text exactly and returns the first such item in the browser's
            // item order, or null when none matches.
            if (item.text != null && item.text.trim().equals(text)) {
                return item;
            }
        }
        return null;
    }
}
