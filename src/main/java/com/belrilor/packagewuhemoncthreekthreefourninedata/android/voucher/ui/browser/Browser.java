/*
 * Adapts the platform-neutral AbstractBrowser to Android. Screen and visible sizes come from the
 * visible rectangles of the host's outer view. Fonts come from BrowserFont and images from
 * BrowserImage drawables. Each item kind is drawn on a Canvas, which is passed in as a plain
 * Object. Scroll changes, redraws and other UI work go through BrowserInnerView, mostly by posting
 * to its message queue. The single Paint and each font's TextPaint are shared by every item drawn
 * with them, so each paint method sets colour, style and path effect itself and resets the path
 * effect once the item is drawn.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.browser;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.R;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.browser.AbstractBrowser;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.browser.AbstractFont;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.browser.AbstractImage;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.browser.BrowserPoint;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.browser.BrowserRect;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.browser.FormItem;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.browser.HtmlItem;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.StringParser;

public class Browser extends AbstractBrowser {
  /**
   * Host view. Every Android call for sizes, scrolling, resources and invalidation goes through it
   * or its outer and scroll views.
   */
  private BrowserInnerView view;
  /**
   * Copy of the last text given to setText, kept so relayout can lay the same text out again.
   */
  private String text;
  /**
   * Pixels taken off the right of both the screen width and the visible width. Starts at 0.
   */
  private int rMargin;
  private DisplayMetrics displayMetrics;
  /**
   * Dash of 2 px drawn and 2 px skipped, used for link underlines and for the borders of linked
   * areas that are not focused.
   */
  private DashPathEffect stipple;
  /**
   * Shared by image, line and area painting. Its colour, style and alpha carry over from one call
   * to the next, so each method sets them first.
   */
  private Paint paint;
  private AbstractFont defaultFont;

  public Browser(BrowserInnerView view, int padding, int style) {
    super(padding, style);
    this.view = view;
    this.rMargin = 0;
    this.displayMetrics = new DisplayMetrics();
    this.displayMetrics.setToDefaults();
    this.stipple = new DashPathEffect(new float[] { 2.0f, 2.0f }, 0.0f);
    this.paint = new Paint();
    setBackgroundColor(0xffffffff);
    this.defaultFont = BrowserFont.defaultFont;
    // Rebuilds the shared default at the size from FontSizeSelectionDialog, anti-aliased and
    // proportional, keeping its style. A new font is derived, so the static
    // BrowserFont.defaultFont itself is never resized.
    this.defaultFont = this.defaultFont.derive(this.defaultFont.getStyle(),
        FontSizeSelectionDialog.getFontSize(), true, false);
    // Inset applied on every side of form text in paintFormItem, so a field 120 px wide leaves 112
    // px for text.
    setFormPadding(4);
  }

  public void setRMargin(int margin) {
    this.rMargin = margin;
  }

  @Override
  public void setFontSize(int pointSize) {
    // Only replaces the default font. Text already laid out keeps its old fonts until relayout or
    // setText runs.
    this.defaultFont = this.defaultFont.derive(this.defaultFont.getStyle(),
        pointSize, true, false);
  }

  public int getFontSize() {
    return this.defaultFont.getPointSize();
  }

  @Override
  public void setText(String text) {
    super.setText(text);
    this.text = text;
  }

  /**
   * Lays out the stored text again, for example after a font size change. First it captures the
   * input cursor, the selected link and the form values, then it restores them in that order once
   * super.setText has rebuilt the items. cursor_pos is handed back unchanged to setInputPosition.
   */
  public void relayout() {
    BrowserPoint cursor_pos = new BrowserPoint(0, 0);
    int cursor_text_pos = getInputPosition(cursor_pos);
    int selected_hyperlink = getSelectedHyperlink();
    String[] input_values = getInputValues();
    super.setText(this.text);
    setInputPosition(cursor_text_pos, cursor_pos);
    setSelectedHyperlink(selected_hyperlink);
    setInputValues(input_values);

  }

  protected void paint(Object g) {
    super.paint(g);
  }

  protected void layout(int w, int h) {
    super.layout(w, h);
  }

  /**
   * The outer view's global visible width minus rMargin. For example, 720 visible with rMargin 16
   * gives 704. When the view is not visible at all, it falls back to 320 minus rMargin.
   */
  protected int getScreenWidth() {
    Rect globalVisibleRect = new Rect();
    if (view.getOuterView().getGlobalVisibleRect(globalVisibleRect)) {
      return globalVisibleRect.width() - rMargin;
    } else {
      return 320 - rMargin;
    }
  }

  /**
   * Global visible height, or 480 when the outer view is not visible. No margin is applied
   * vertically.
   */
  protected int getScreenHeight() {
    Rect globalVisibleRect = new Rect();
    if (view.getOuterView().getGlobalVisibleRect(globalVisibleRect)) {
      return globalVisibleRect.height();
    } else {
      return 480;
    }
  }

  /**
   * Uses the local visible rectangle of the outer view, minus rMargin. It gives 0 when none of the
   * view is visible, unlike the screen-size fallbacks.
   */
  protected int getVisibleWidth() {
    Rect localVisibleRect = new Rect();
    if (view.getOuterView().getLocalVisibleRect(localVisibleRect)) {
      return localVisibleRect.width() - rMargin;
    } else {
      return 0;
    }
  }

  protected int getVisibleHeight() {
    Rect localVisibleRect = new Rect();
    if (view.getOuterView().getLocalVisibleRect(localVisibleRect)) {
      return localVisibleRect.height();
    } else {
      return 0;
    }
  }

  /**
   * A new placeholder BrowserImage wrapping a drawable resource is built on every call.
   */
  protected AbstractImage getNoImage() {
    Drawable noImageDrawable = view.getResources().getDrawable(
                                    R.drawable.transparant);
    return new BrowserImage(noImageDrawable);
  }

  protected AbstractFont getDefaultFont() {
    return defaultFont;
  }

  protected void setDefaultFont(AbstractFont font) {
    this.defaultFont = font;
  }

  /**
   * Canvas clip bounds are stored as left, top, right and bottom. BrowserRect takes x, y, width
   * and height, so width and height are derived.
   */
  protected BrowserRect getClipRect(Object g) {
    Canvas canvas = (Canvas) g;
    Rect clipRect = canvas.getClipBounds();
    return new BrowserRect(clipRect.left, clipRect.top, clipRect.width(),
        clipRect.height());
  }

  /**
   * postInvalidate queues the redraw, so this may be called off the UI thread.
   */
  protected void invalidate() {
    view.postInvalidate();
  }

  @Override
  protected void obtainInputValue(FormItem item) {
  }

  @Override
  protected void runInUiThread(Runnable runnable) {
    // Queues the runnable on the view's UI thread. It runs later, not before this method returns.
    view.post(runnable);
  }

  @Override
  protected void setExtent(int width, int height) {
    view.setExtent(width, height);
  }

  @Override
  protected void setHorizontalScroll(final int position) {
    // Posted so the scroll runs on the UI thread after pending layout. The horizontal scroll view
    // is moved while the outer view's vertical offset is kept. The fading edge length is
    // subtracted so the target is not under the fade. For example, position 100 with a 20 px edge
    // scrolls to 80, while position 10 scrolls to 10, so the result never goes below zero.
    view.post(new Runnable() {
                @Override
                public void run() {
                  View scrollView = view.getHorizontalScrollView();
                  View innerView = view.getOuterView();
                  int fadingEdgeLength = scrollView.getHorizontalFadingEdgeLength();
                  if (position > fadingEdgeLength) {
                    scrollView.scrollTo((position - fadingEdgeLength),
                                        innerView.getScrollY());
                  } else {
                    scrollView.scrollTo(position, innerView.getScrollY());
                  }
                }
              });
  }

  /**
   * Horizontal offset is read from the scroll view and vertical offset from the outer view,
   * mirroring the two setters.
   */
  protected int getHorizontalScroll() {
    return view.getHorizontalScrollView().getScrollX();
  }

  @Override
  protected void setVerticalScroll(final int position) {
    // Vertical counterpart of setHorizontalScroll. It scrolls the outer view, keeps the scroll
    // view's current X, and subtracts the outer view's vertical fading edge in the same way.
    view.post(new Runnable() {
                @Override
                public void run() {
                  View scrollView = view.getHorizontalScrollView();
                  View innerView = view.getOuterView();
                  int fadingEdgeLength = innerView.getVerticalFadingEdgeLength();
                  if (position > fadingEdgeLength) {
                    innerView.scrollTo(scrollView.getScrollX(),
                                       (position - fadingEdgeLength));
                  } else {
                    innerView.scrollTo(scrollView.getScrollX(), position);
                  }
                }
              });
  }

  protected int getVerticalScroll() {
    return view.getOuterView().getScrollY();
  }

  @Override
  protected void showIncorrectAnswer(String incorrectAnswer) {
  }

  @Override
  protected void updateLayout() {
    view.requestLayout();
    view.invalidate();
  }

  protected void paintBackground(Object g) {
    Canvas canvas = (Canvas) g;
    canvas.drawColor(backgroundColor);
  }

  /**
   * linkId -1 marks an item that is not a link. A linked image always gets a dashed underline 2 px
   * below its bottom. When its link is selected and the browser has focus, it also gets a solid
   * box 1 px outside it. The path effect is cleared so later strokes are solid.
   */
  protected void paintImageItem(Object g, HtmlItem item) {
    Canvas canvas = (Canvas) g;
    if (item.linkId != -1) {
      paint.setColor(0xff2949e7);
      paint.setStyle(Paint.Style.STROKE);
      if (item.linkId == selectedHyperlink && hasFocus()) {
        canvas.drawRect(item.rect.x - 1, item.rect.y - 1, item.rect.X2() + 2,
                        item.rect.Y2() + 2, paint);
      }
      paint.setPathEffect(stipple);
      int y = item.rect.Y2() + 2;
      canvas.drawLine(item.rect.x, y, item.rect.X2() - 1, y, paint);
      paint.setPathEffect(null);
    }
    // With no image only the link decoration is drawn. Otherwise the drawable is stretched to the
    // item rectangle.
    BrowserImage image = (BrowserImage) item.image;
    if (image != null) {
      Drawable drawable = image.getDrawable();
      drawable.setBounds(item.rect.x, item.rect.y, item.rect.X2(),
                         item.rect.Y2());
      drawable.draw(canvas);
    }
  }

  protected void paintLineItem(Object g, HtmlItem item) {
    Canvas canvas = (Canvas) g;
    // The OR sets alpha to 255 whatever the top byte of item.color holds, so 0x336699 is drawn as
    // 0xff336699.
    paint.setColor(0xff000000 | item.color);
    paint.setStyle(Paint.Style.STROKE);
    canvas.drawLine(item.rect.x, item.rect.y, item.rect.X2(), item.rect.Y2(),
        paint);
  }

  /**
   * The TextPaint belongs to the item's font and is shared by every item using that font, so
   * colour and style are set on each call. A selected, focused link is drawn as a box, stroked and
   * then filled in the highlight colour, with its text in white on top. Any other link gets a
   * dashed underline in the highlight colour instead.
   */
  protected void paintTextItem(Object g, HtmlItem item) {
    Canvas canvas = (Canvas) g;
    BrowserFont browserFont = (BrowserFont) item.font;
    TextPaint textPaint = browserFont.getPaint();
    textPaint.setColor(0xff000000 | item.color);
    textPaint.setStyle(Paint.Style.STROKE);

    if (item.linkId != -1) {
      if (item.linkId == selectedHyperlink && hasFocus) {
        textPaint.setColor(0xff2949e7);
        textPaint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(item.rect.x, item.rect.y, item.rect.X2(),
            item.rect.Y2() + 1, textPaint);
        textPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(item.rect.x, item.rect.y, item.rect.X2(),
            item.rect.Y2() + 1, textPaint);
        textPaint.setColor(0xffffffff);
      } else {
        textPaint.setColor(0xff2949e7);
        textPaint.setPathEffect(stipple);
        // Underline sits at item top plus ascent plus leading plus 2. With ascent 15 and leading
        // 0, an item at y 40 is underlined at 57.
        int y = item.rect.y + item.font.getAscent() + item.font.getLeading() + 2;
        canvas.drawLine(item.rect.x, y, item.rect.X2() - 1, y,
                        textPaint);
        textPaint.setPathEffect(null);
      }
    }
    // The baseline comes from the line, not the item, so items of different fonts on one line
    // share a baseline.
    canvas.drawText(item.text, item.rect.x, item.line.rect.y
                        + item.line.ascent, textPaint);
  }

  /**
   * Draws a background, then a black border, then the text. Type 18 items use corners of radius 8
   * and get a 0xffcccccc fill when not highlighted. When the item's link is selected and focused,
   * any type is filled in the highlight colour and its text is drawn in white. Type 18 text is
   * drawn unclipped on one line. Type 19 text is split on newlines. Other types draw one line cut
   * to fit with an ellipsis.
   */
  protected void paintFormItem(Object g, HtmlItem item) {
    Canvas canvas = (Canvas) g;
    BrowserFont browserFont = (BrowserFont) item.font;
    TextPaint textPaint = browserFont.getPaint();
    textPaint.setStyle(Paint.Style.FILL);
    RectF rect = new RectF(item.rect.x, item.rect.y, item.rect.x
                               + item.rect.width, item.rect.y + item.rect.height);

    if (item.linkId == selectedHyperlink && hasFocus) {
      textPaint.setColor(0xff2949e7);
      if (item.type == 18) {
        canvas.drawRoundRect(rect, 8, 8, textPaint);
      } else {
        textPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(rect, textPaint);
      }
    } else if (item.type == 18) {
      textPaint.setColor(0xffcccccc);
      canvas.drawRoundRect(rect, 8, 8, textPaint);
    }

    // Border drawn in black stroke after the fill, so it stays visible over the highlight.
    textPaint.setColor(0xff000000);
    textPaint.setStyle(Paint.Style.STROKE);

    if (item.type == 18) {
      canvas.drawRoundRect(rect, 8, 8, textPaint);
    } else {
      canvas.drawRect(rect, textPaint);
    }

    textPaint.setStyle(Paint.Style.FILL_AND_STROKE);

    if (item.linkId == selectedHyperlink && hasFocus) {
      textPaint.setColor(0xffffffff);
    } else {
      textPaint.setColor(0xff000000 | item.color);
    }

    int formPadding = getFormPadding();
    int ascent = item.line.ascent;
    if (item.text != null) {
      if (item.type == 18) {
        canvas.drawText(item.text, item.rect.x + formPadding, item.rect.y
                            + ascent, textPaint);
      } else if (item.type == 19) {
        // Show at most three lines; the third becomes "..." when more follow
        StringParser st = new StringParser(item.text, "\n");
        int lineOffset = 0;
        for (int jj = 0; jj < 3 && jj < st.countTokens(); ++jj) {
          String s = ((jj == 2 && st.countTokens() > 3) ? "..." : st.nextToken());
          // Width available for each line is the rectangle width minus padding on both sides.
          // Overlong lines end in an ellipsis.
          CharSequence ellipsized = TextUtils.ellipsize(s, textPaint,
                                               (item.rect.width - formPadding * 2),
                                               TextUtils.TruncateAt.END);
          canvas.drawText(ellipsized.toString(), item.rect.x + formPadding,
                          item.rect.y + lineOffset + ascent, textPaint);
          // Each line is placed one font height below the last, leading included.
          lineOffset += browserFont.getHeight();
        }
      } else {
        CharSequence s = TextUtils.ellipsize(item.text, textPaint,
                                             (item.rect.width - formPadding * 2),
                                             TextUtils.TruncateAt.END);
        canvas.drawText(s.toString(), item.rect.x + formPadding,
                        item.rect.y + ascent, textPaint);
      }
    }
  }

  /**
   * A linked area is filled translucent: alpha 192 when its link is selected and focused, 64
   * otherwise. An unlinked area is drawn opaque. Area op 0x4 fills a rectangle inset by 1 px. Area
   * op 0xc fills an oval. Area op 0x8 strokes and then fills the full rectangle. Area op 0 draws
   * no fill. For example, type 0x1c gives area op 0xc with a border, so a filled oval with an
   * outline.
   */
  protected void paintAreaItem(Object g, HtmlItem item) {
    Canvas canvas = (Canvas) g;
    paint.setColor(0xff000000 | item.color);
    paint.setStyle(Paint.Style.FILL);
    // Bits 2-3 of the type select the area shape, bit 4 requests a border
    int area_op = item.type & 0xc;
    boolean border = false;
    if ((item.type & 0x10) == 0x10) {
      border = true;
    }
    if (item.linkId != -1) {
      if (item.linkId == selectedHyperlink && hasFocus) {
        paint.setAlpha(192);
      } else {
        paint.setAlpha(64);
      }
    }
    if (area_op == 0x4) {
      canvas.drawRect(item.rect.x + 1, item.rect.y + 1, item.rect.X2() - 1,
                      item.rect.Y2() - 1, paint);
    } else if (area_op == 0xc) {
      RectF rect = new RectF(item.rect.x, item.rect.y, item.rect.X2(),
          item.rect.Y2());
      canvas.drawArc(rect, 0, 360, false, paint);
    } else if (area_op == 0x8) {
      paint.setStyle(Paint.Style.STROKE);
      canvas.drawRect(item.rect.x, item.rect.y, item.rect.X2(),
                      item.rect.Y2(), paint);
      paint.setStyle(Paint.Style.FILL);
      canvas.drawRect(item.rect.x, item.rect.y, item.rect.X2(),
                      item.rect.Y2(), paint);
    }
    // Alpha is reset before the border, because setColor below replaces it and later items expect
    // an opaque paint.
    paint.setAlpha(255);
    paint.setStyle(Paint.Style.STROKE);
    if (border) {
      // The border is solid only for the selected link while focused, or for an unlinked area.
      // Other linked areas get a dashed border.
      if (item.linkId != -1 && (item.linkId != selectedHyperlink || !hasFocus)) {
        paint.setPathEffect(stipple);
      }
      paint.setColor(0xff000000);
      if (area_op == 0xc) {
        RectF rect = new RectF(item.rect.x, item.rect.y, item.rect.X2(),
            item.rect.Y2());
        canvas.drawArc(rect, 0, 360, false, paint);
      } else {
        canvas.drawRect(item.rect.x, item.rect.y, item.rect.X2(),
                        item.rect.Y2(), paint);
      }
      paint.setPathEffect(null);
    }
  }

  /**
   * select only moves focus to the touched point. click also runs handleSelection, as activating
   * the link there would.
   */
  public void select(int x, int y) {
    moveFocus(x, y, 0, 0);
  }

  public void click(int x, int y) {
    moveFocus(x, y, 0, 0);
    handleSelection();
  }

  @Override
  protected int getSuperscriptOffset(AbstractFont font,
                                     AbstractFont superscriptFont) {
    // Superscript offset is the base font height minus the superscript ascent, so height 19 and
    // ascent 11 give 8.
    return font.getHeight() - superscriptFont.getAscent();
  }

  @Override
  protected int getSubscriptOffset(AbstractFont font, AbstractFont subscriptFont) {
    // Subscript offset is the subscript descent minus the base descent, so descent 4 with
    // subscript descent 3 gives -1.
    return (0 - font.getDescent()) + subscriptFont.getDescent();
  }
}
