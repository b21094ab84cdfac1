/*
 * Renders a block of tagged markup as lines of positioned items, and lets the user scroll through
 * them and move a selection among links and form fields. setText discards the old layout and
 * creates a LayoutThread but does not start it; layout() starts it once the visible width is known
 * and the right margin can be set. On that thread, layoutHtml walks the markup element by element
 * and fills the shared items, lines, linkItems and formItems vectors, using xpos and ypos as the
 * pen. When the pass finishes, done() runs on the UI thread: it sizes the extent and replays any
 * anchor, selection, position or input-position requests that arrived while layout was running.
 * focusRect is the viewport in document coordinates; scrolling, hit-testing and painting all read
 * it, and subclasses supply drawing, fonts, scroll bars and UI-thread dispatch through the
 * abstract methods.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.browser;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.impl.ArraysImpl;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.impl.ComparatorImpl;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.KeyValueTokenizer;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.StringParser;

import java.util.Hashtable;
import java.util.Vector;

public abstract class AbstractBrowser
{
  /**
   * Placeholder text given to every non-button form field at layout time, before the user enters a
   * value.
   */
  public static final String DEFAULT_INPUT_VALUE = "[Select to enter value]";
  public static final String FULL_INPUT_VALUE = "[Select to view full text]";

  private static final boolean debug = false;

  /**
   * setAnchor snaps the viewport to the very top when the anchor item starts above this y value,
   * so a heading near the top is not shown with a sliver cut off.
   */
  public static final int DEFAULT_BASELINE = 4;

  /**
   * Number of font-height rows given to a type 19 form field; other field types get one row.
   */
  public static final int FORM_AREA_LINES = 3;

  /**
   * Percentages used by layout() when popupScreenDefault is false: the extent is grown to at least
   * 60% of the visible width and 30% of the visible height.
   */
  private static final double MINUMUM_POPUP_WIDTH_FACTOR = 60.0;
  private static final double MINUMUM_POPUP_HEIGHT_FACTOR = 30.0;

  public static final int CHECKBOX_WIDTH = 10;
  public static final int CHECKBOX_HEIGHT = 10;
  public static final int HORIZONTAL_OVERLAP = 10;

  /**
   * Values for lastDirection, which moveFocus uses to detect a second horizontal push against the
   * same edge.
   */
  private static final int DIRECTION_LEFT = 1;
  private static final int DIRECTION_RIGHT = 2;

  // style
  public static final int USE_ALL_WIDTH = 1;
  /**
   * Style bits tested with a mask in layout(); they can be OR-ed together to fill both dimensions.
   */
  public static final int USE_ALL_HEIGHT = 2;

  /**
   * The stored left and right margins already include this padding; getPreferredWidth adds it
   * again on both sides.
   */
  protected int padding;
  protected int leftMargin;
  protected int rightMargin;
  protected AbstractImage backgroundImage;
  protected int backgroundColor = 0x00FFFFFF;

  /**
   * Bit set of USE_ALL_WIDTH and USE_ALL_HEIGHT; 0 sizes the extent to the content only.
   */
  private int style = 0;

  /**
   * All laid-out items in document order; getFirstVisibleItem, getAnchorItem and getSelectedItem
   * rely on that order, and layoutImageElement rewrites a contiguous run of it when sorting map
   * areas.
   */
  protected Vector items = new Vector();
  protected Vector lines = new Vector();
  /**
   * Form fields in layout order; the array index in getInputValues and setInputValues is the
   * position in this vector.
   */
  protected Vector formItems = new Vector();
  /**
   * Every item that carries a link id, in layout order; hyperlink navigation and touch hit-testing
   * search only this vector.
   */
  private Vector linkItems = new Vector();
  private String text;
  /**
   * Scratch buffer reused by layoutTextElement for each run of text; it is cleared before every
   * item is emitted.
   */
  private StringBuffer buf = new StringBuffer();
  /**
   * Screen width seen by the last layout() call; 0 until the first call, and a change triggers a
   * full relayout.
   */
  private int screenWidth;
  /**
   * Id to give the next link; a closing A tag, each form field and each image-map area advance it,
   * so items of one href share one id.
   */
  private int hyperlinkId;
  /**
   * Visible window in document coordinates; paint() reloads it from the platform scroll position,
   * and navigation methods move it directly.
   */
  protected BrowserRect focusRect = new BrowserRect();
  /**
   * Link id of the highlighted link, or -1 when nothing is selected.
   */
  protected int selectedHyperlink = -1;
  protected int formPadding = 2;

  /**
   * Content extent found by the last layout pass; both are 0 before layout and make
   * getPreferredWidth and getPreferredHeight fall back to the screen size.
   */
  private int maxHeight;
  private int maxWidth;
  /**
   * Layout pen; ypos is the baseline of the line being filled, and items are created there and
   * then raised by their ascent.
   */
  private int xpos;
  private int ypos;

  /**
   * Cleared by setText; the first layout() call after that only sets a screen-sized extent and
   * sets this flag, and a later call with a visible width starts the layout thread.
   */
  private boolean layoutDone;
  /**
   * Table cell that receives finished lines through addNewLine; null outside cells.
   */
  private HtmlCell currentCell;
  /**
   * Non-null while a layout pass is pending or running; most positioning setters store their
   * request in the delayed fields instead of acting while it is set.
   */
  private LayoutThread layoutThread;
  /**
   * Keeps layout() from calling start() twice on the same thread object, which Thread does not
   * allow.
   */
  private boolean layoutThreadInvoked;
  /**
   * Polled by the layoutHtml loop so that an interrupted pass stops at the next element.
   */
  private boolean interrupted;
  protected UrlListener urlListener;
  protected boolean hasFocus;
  /**
   * Time argument of the previous moveFocus call, compared with the next one to decide when a
   * blocked horizontal push changes section.
   */
  private int directionTime;
  private int lastDirection;
  /**
   * Multiplier for a single step; each step scrolls this many eighths of the viewport.
   */
  protected int scrollDistance = 1;
  protected boolean scrollOverlap = true;
  protected boolean wordWrap = true;
  protected boolean imageScaling = true;
  protected boolean antiAliasing = false;
  protected boolean popupScreenDefault = true;
  /**
   * Half the side of the square around a touch point in which links are hit-tested.
   */
  private int touchArea = 30;
  /**
   * Requests saved while layout is running; -1 or null means none, and done() replays them.
   */
  private int delayedHyperlinkId = -1;
  private int delayedInputPosition = -1;
  private String delayedAnchor;

  protected String fontFamily = "BBSansSerif";
  protected int fontSize = 8;
  /**
   * Image maps by name, each a detached Line holding area items; created on the first MAP tag, and
   * an image with usemap removes its map from here.
   */
  protected Hashtable maps;

  /**
   * Target and delay of a META refresh; done() asks the listener to refresh only when the delay
   * parsed to exactly 0, and -1 means no usable delay.
   */
  private String metaUrl;
  private long metaDelay;
  private BrowserPoint delayedPosition;
  private BrowserPoint delayedInputPositionOffset;
  /**
   * True from setText with non-null text until the layout pass finishes, is interrupted or is
   * disposed.
   */
  private boolean loading;

  public AbstractBrowser(int padding)
  {
    this(padding, 0);
  }

  /**
   * The right margin stays 0 here; layout() sets it from the visible width before the layout
   * thread starts.
   */
  public AbstractBrowser(int
                         padding, int style)
  {
    this.padding = padding;
    this.leftMargin = padding;
    this.style = style;
  }

  public boolean isLoading()
  {
    return loading;
  }

  public String getFontFamily()
  {
    return fontFamily;
  }

  public void setFontFamily(String
                            family)
  {
    fontFamily = family;
  }

  public int getFontSize()
  {
    return fontSize;
  }

  public void setFontSize(int
                          size)
  {
    fontSize = size;
  }

  public void setWordWrap(boolean
                          b)
  {
    wordWrap = b;
  }

  public void setPopupScreenDefault(boolean
                                    b)
  {
    popupScreenDefault = b;
  }

  public boolean getWordWrap()
  {
    return wordWrap;
  }

  public boolean getPopupScreenDefault()
  {
    return popupScreenDefault;
  }

  public void setImageScaling(boolean
                              b)
  {
    imageScaling = b;
  }

  public boolean getImageScaling()
  {
    return imageScaling;
  }

  public void setAntiAliasing(boolean
                              b)
  {
    antiAliasing = b;
  }

  public boolean getAntiAliasing()
  {
    return antiAliasing;
  }

  public void setUrlListener(UrlListener
                             l)
  {
    urlListener = l;
  }

  public UrlListener getUrlListener()
  {
    return urlListener;
  }

  public void setScrollDistance(int
                                distance)
  {
    scrollDistance = distance;
  }

  public int getScrollDistance()
  {
    return scrollDistance;
  }

  public void setScrollOverlap(boolean
                               overlap)
  {
    scrollOverlap = overlap;
  }

  public boolean getScrollOverlap()
  {
    return scrollOverlap;
  }

  public int getPadding()
  {
    return padding;
  }

  /**
   * Stores padding plus the margin, so with padding 4 a margin of 6 gives 10; it applies from the
   * next layout, since disposeLayout resets the pen to this value.
   */
  public void setLeftMargin(int
                            margin)
  {
    this.leftMargin = padding + margin;
  }

  public int getLeftMargin()
  {
    return leftMargin;
  }

  /**
   * Adds padding like setLeftMargin, but layout() replaces rightMargin with visibleWidth - padding
   * whenever it runs with a visible width.
   */
  public void setRightMargin(int
                             margin)
  {
    this.rightMargin = padding + margin;
  }

  public int getRightMargin()
  {
    return rightMargin;
  }

  public void setTouchArea(int
                           pixels)
  {
    touchArea = pixels;
  }

  public int getTouchArea()
  {
    return touchArea;
  }

  public void setFormPadding(int
                             padding)
  {
    formPadding = padding;
  }

  public int getFormPadding()
  {
    return formPadding;
  }

  /**
   * Lays the new text out and refreshes the layout immediately; layout() uses the private overload
   * so it does not re-enter updateLayout.
   */
  public void setText(String text)
  {
    setText(text, true);
  }

  /**
   * Replaces the content: stops any running pass, disposes the old layout, and prepares (but does
   * not start) a new thread; null text leaves the browser empty and not loading.
   */
  private void setText(String text, boolean updateLayout)
  {
    if (layoutThread != null)
    {
      try
      {
        // LayoutThread.interrupt sets the shared interrupted flag so layoutHtml leaves its loop,
        // and join waits until the old pass has stopped touching the shared vectors.
        layoutThread.interrupt();
        layoutThread.join();
      }
      catch (Exception e)
      {
      }
      layoutThread = null;
      // Cleared so the new pass is not stopped by the flag the old one left set.
      interrupted = false;
    }

    // Disposal runs after layoutThread is null, so the setPosition(0, 0) inside it applies
    // directly instead of being saved as a delayed position.
    disposeLayout();
    this.text = text;
    if (text != null)
    {
      loading = true;
      // The state gets the current default font and anti-aliasing; its margins are filled in by
      // layout() just before the thread starts.
      LayoutState ls = new LayoutState(getDefaultFont(), antiAliasing);
      layoutThread = new LayoutThread(text, ls);
      layoutThreadInvoked = false;
      layoutDone = false;

      if (updateLayout)
      {
        updateLayout();
      }
    }
  }

  public void setBackgroundImage(AbstractImage image)
  {
    this.backgroundImage = image;
  }

  public AbstractImage getBackgroundImage()
  {
    return backgroundImage;
  }

  public void setBackgroundColor(int
                                 color)
  {
    this.backgroundColor = color;
  }

  public int getBackgroundColor()
  {
    return backgroundColor;
  }

  /**
   * Scrolls so the item carrying the named anchor is at the top, matching case-insensitively and
   * ignoring a leading '#', and drops any link selection; while layout runs, the name is saved and
   * done() replays it; an unknown name changes nothing.
   */
  public void setAnchor(String
                        anchor)
  {
    if (layoutThread == null)
    {
      delayedAnchor = null;
      HtmlItem item = getAnchorItem(anchor.startsWith("#") ? anchor.substring(1) : anchor);
      if (item != null)
      {
        // setXPosition scrolls horizontally only as far as needed to show the item, taking its
        // right edge into account.
        setXPosition(item.rect.x, item.rect.X2());
        focusRect.y = item.rect.y;
        if (focusRect.y < AbstractBrowser.DEFAULT_BASELINE)
        {
          focusRect.y = 0;
        }
        setVerticalScroll(focusRect.y);
        if (selectedHyperlink != -1)
        {
          selectedHyperlink = -1;
          invalidate();
        }
      }
    }
    else
    {
      delayedAnchor = anchor;
    }
  }

  /**
   * Selects a link and scrolls only if no item of it is already fully inside the viewport; a
   * negative id just clears the selection; while layout runs, the id is saved for done().
   */
  public void setSelectedHyperlink(int hyperlinkId)
  {
    if (layoutThread == null)
    {
      delayedHyperlinkId = -1;
      selectedHyperlink = hyperlinkId;
      if (hyperlinkId >= 0)
      {
        HtmlItem item = getSelectedItem();
        if (item != null)
        {
          if (!focusRect.contains(item.rect))
          {
            setXPosition(item.rect.x, item.rect.X2());
            focusRect.y = item.rect.y;
            setVerticalScroll(focusRect.y);
          }
        }
      }
    }
    else
    {
      delayedHyperlinkId = hyperlinkId;
    }
  }

  public int getSelectedHyperlink()
  {
    return selectedHyperlink;
  }

  /**
   * Keeps the selection only if some item of that link overlaps the viewport with its right and
   * bottom edges inside it; otherwise clears it and repaints.
   */
  protected void checkSelectedHyperlink()
  {
    if (selectedHyperlink != -1)
    {
      // Scans backwards and returns as soon as a qualifying item is found, so the clearing below
      // runs only when no item of the link qualifies.
      for (int i = items.size() - 1; i >= 0; i--)
      {
        HtmlItem item = (HtmlItem) items.elementAt(i);
        if (item.linkId == selectedHyperlink)
        {
          if (focusRect.intersects(item.rect))
          {
            if (item.rect.X2() <= focusRect.X2() && item.rect.Y2() <= focusRect.Y2())
            {
              return;
            }
          }
        }
      }
      selectedHyperlink = -1;
      invalidate();
    }
  }

  /**
   * Moves the viewport without clamping or repainting, then drops the selection if its link is no
   * longer in view.
   */
  public void setOrigin(int x, int y)
  {
    focusRect.x = x;
    focusRect.y = y;
    this.checkHyperlink();
  }

  /**
   * Scrolls to a document point, clamped so the viewport stays within the content: with maxHeight
   * 500 and a 200-high view, y 450 becomes 300; x is clamped against the widest line in the new
   * vertical range; the passed point is updated to the clamped values.
   */
  public void setPosition(BrowserPoint position)
  {
    if (layoutThread == null)
    {
      delayedPosition = null;

      // Clamping y first matters, because getLineWidthInFocus measures lines at the new
      // focusRect.y.
      if (position.y > maxHeight - focusRect.height)
      {
        position.y = Math.max(0, maxHeight - focusRect.height);
      }
      focusRect.y = position.y;

      int width = getLineWidthInFocus();
      if (position.x > width - focusRect.width)
      {
        position.x = Math.max(0, width - focusRect.width);
      }
      focusRect.x = position.x;

      setVerticalScroll(focusRect.y);
      setHorizontalScroll(focusRect.x);
      checkSelectedHyperlink();
    }
    else
    {
      delayedPosition = position;
    }
  }

  /**
   * Chooses a horizontal scroll for an item spanning x to x2: 0 when x2 fits in one viewport
   * width; the last page when x lies past it; otherwise x minus one eighth of the view, so with a
   * 240-wide view, x 500 and a 1000-wide line it gives 470.
   */
  public void setXPosition(int x, int x2)
  {
    if (x2 < focusRect.width)
    {
      focusRect.x = 0;
    }

    else
    {
      int width = getLineWidthInFocus();
      if (x > width - focusRect.width)
      {
        focusRect.x = width - focusRect.width;
      }
      else
      {
        focusRect.x = x - focusRect.width / 8;
      }
    }

    setHorizontalScroll(focusRect.x);
  }

  public BrowserPoint getPosition()
  {
    return new BrowserPoint(focusRect.x, focusRect.y);
  }

  /**
   * Scrolls to the item built from a source offset, for instance one saved by getInputPosition;
   * negative offsets are ignored, and during layout the request is saved for done().
   */
  public void setInputPosition(int inputPosition, BrowserPoint offset)
  {
    if (inputPosition >= 0)
    {
      if (layoutThread == null)
      {
        int n = items.size();
        for (int i = 0; i < n; i++)
        {
          HtmlItem item = (HtmlItem) items.elementAt(i);
          // Text items match any offset from their start to start + text length inclusive; images
          // match only their exact offset; the first match in document order wins.
          if (
            (item.type == 0 && item.inputPosition <= inputPosition &&
             item.inputPosition + item.text.length() >= inputPosition) ||
            (item.type == 1 && item.inputPosition == inputPosition))
          {
            BrowserPoint itemOffset = new BrowserPoint(item.rect.x, item.rect.y);
            if (offset != null)
            {
              // The offset restores the viewport's position relative to the item, and setPosition
              // then clamps the result.
              itemOffset.translate(offset);
            }

            setPosition(itemOffset);
            break;
          }
        }
      }
      else
      {
        delayedInputPosition = inputPosition;
        delayedInputPositionOffset = offset;
      }
    }
  }

  /**
   * Returns the source offset of the first visible text or image item, or -1 when none is visible;
   * the offset point, if given, receives the viewport's top-left relative to that item, so that
   * setInputPosition can restore the view after a relayout.
   */
  public int getInputPosition(BrowserPoint offset)
  {
    int inputPosition;
    HtmlItem item = getFirstVisibleItem();
    if (item != null)
    {
      if (offset != null)
      {
        offset.set(focusRect.x - item.rect.x, focusRect.y - item.rect.y);
      }
      inputPosition = item.inputPosition;
    }
    else
    {
      inputPosition = -1;
    }

    return inputPosition;
  }

  /**
   * Returns the current text of every form field in layout order, or null rather than an empty
   * array when the page has none.
   */
  public String[] getInputValues()
  {
    String[] inputValues;
    if (formItems.size() == 0)
    {
      inputValues = null;
    }
    else
    {
      inputValues = new String[formItems.size()];
      for (int i = 0; i < formItems.size(); i++)
      {
        FormItem formItem = (FormItem) formItems.elementAt(i);
        inputValues[i] = formItem.text;
      }
    }

    return inputValues;
  }

  /**
   * Copies values into fields by index; extra values are ignored and fields beyond the array keep
   * their text.
   */
  public void setInputValues(String[] inputValues)
  {
    if (inputValues != null)
    {
      for (int i = 0; i < inputValues.length; i++)
      {
        if (i < formItems.size())
        {
          FormItem formItem = (FormItem) formItems.elementAt(i);
          formItem.text = inputValues[i];
        }
      }
    }
  }

  /**
   * Runs on the UI thread after a pass; a thread that setText has since replaced fails the
   * identity check and is ignored.
   */
  private void done(LayoutThread currentInstance)
  {
    if (layoutThread == currentInstance)
    {
      try
      {
        // Cleared first so that the setters below act at once instead of saving their requests
        // again.
        layoutThread = null;
        loading = false;
        // The extent is set before the visible size is read, since the visible size can depend on
        // it.
        setExtent(getPreferredWidth(), getPreferredHeight());
        updateLayout();

        focusRect.width = getVisibleWidth();
        focusRect.height = getVisibleHeight();

        // Resets to the top, then replays the delayed requests in the order anchor, selection,
        // position, input position; each later one can override the scroll of an earlier one.
        setPosition(new BrowserPoint(0, 0));

        if (delayedAnchor != null)
        {
          setAnchor(delayedAnchor);
        }

        if (delayedHyperlinkId != -1)
        {
          setSelectedHyperlink(delayedHyperlinkId);
        }

        if (delayedPosition != null)
        {
          setPosition(delayedPosition);
        }

        if (delayedInputPosition != -1)
        {
          setInputPosition(delayedInputPosition, delayedInputPositionOffset);
        }

        if (urlListener != null)
        {
          urlListener.doneLoading();
        }

        // Only a zero-delay refresh is handled here; a positive delay is kept in metaDelay.
        if (metaUrl != null && metaDelay == 0 && urlListener != null)
        {
          urlListener.refreshUrl(metaUrl);
        }
      }
      catch (Exception e)
      {
        // Any failure while finishing leaves an empty layout rather than a partial one.
        System.out.println("BrowserField.done: " + e);
        disposeLayout();
      }
    }
  }

  /**
   * Hands the finished line to the active cell before replacing it, and sets runningWhitespace so
   * whitespace at the start of the new line is dropped by layoutTextElement.
   */
  private Line addNewLine(int ypos, LayoutState ls)
  {
    if (currentCell != null)
    {
      currentCell.addLine(currentLine);
    }

    Line l = Line.newLine(ypos);
    lines.addElement(l);
    currentLine = l;
    ls.runningWhitespace = true;
    return l;
  }

  /**
   * Only space, carriage return, line feed and tab count as whitespace; other blank characters are
   * laid out as text.
   */
  boolean isWhitespace(char ch)
  {
    return (ch == ' ' || ch == '\r' || ch == '\n' || ch == '\t');
  }

  /**
   * Resets to an empty document: passes every item and line to its class's put method, clears all
   * collections, resets the pen to the left margin, the link counter, the selection, every delayed
   * request and the META refresh.
   */
  public synchronized void disposeLayout()
  {
    int i;
    for (i = 0; i < items.size(); i++)
    {
      HtmlItem item = (HtmlItem) items.elementAt(i);
      HtmlItem.put(item);
    }

    for (i = 0; i < lines.size(); i++)
    {
      Line line = (Line) lines.elementAt(i);
      Line.put(line);
    }

    items.removeAllElements();
    linkItems.removeAllElements();
    lines.removeAllElements();
    formItems.removeAllElements();
    linkItems.removeAllElements();
    hyperlinkId = 0;
    maxHeight = 0;
    maxWidth = 0;
    ypos = 0;
    xpos = leftMargin;

    this.delayedHyperlinkId = -1;
    selectedHyperlink = -1;
    this.delayedPosition = null;
    this.delayedInputPosition = -1;
    this.delayedAnchor = null;

    // Runs before text is cleared; with no lines, maxHeight is 0 and the position clamps to the
    // origin.
    setPosition(new BrowserPoint(0, 0));
    text = null;
    this.metaDelay = -1;
    this.metaUrl = null;
    loading = false;
  }

  /**
   * Lays out the markup on the layout thread: each loop reads one element, lays out text or
   * applies a tag to the layout state, and after every tag recomputes the font style; it ends by
   * finishing the last line and trimming trailing empty lines.
   */
  private synchronized void layoutHtml(String text, LayoutState ls)
  {
    boolean ignoreCase = true;
    addNewLine(ypos, ls);

    Element elt = new Element(0, null, null);
    int idx = 0;
    int maxidx = text.length();

    boolean initialPaint = false;
    while (idx < maxidx && !interrupted)
    {
      // One early repaint, once the pen passes one viewport height outside any table, so the first
      // screen shows while the rest is still being laid out.
      if (!initialPaint && ypos > focusRect.height && ls.getTable() == null)
      {
        invalidate();
        initialPaint = true;
      }

      // Records where this element starts in the source, so the items it creates can be found
      // again by setInputPosition.
      ls.inputPos = idx;
      idx = elt.readNextElement(text, idx);
      if (elt.type == 0)
      {
        layoutTextElement(elt, ls, wordWrap);
      }
      else if (elt.type == 1)
      {
        int taglength = elt.tag.length();
        // Parses a refresh META: content is split on ';'; one token is the URL with the delay left
        // at -1; with two, the first is the delay (a leading "url=" is stripped) and the second
        // the URL token, so "0;url=x" gives delay 0; a delay that fails to parse keeps -1 and a
        // null token.
        if (Element.stringMatch(ignoreCase, "META", elt.tag))
        {
          String httpEquiv = elt.getAttributeVal("http-equiv");
          String content = elt.getAttributeVal("content");
          if ("refresh".equalsIgnoreCase(httpEquiv) && content != null)
          {
            metaDelay = -1;
            metaUrl = null;
            String[] tokens = StringParser.split(content, ";");
            String urlToken = null;
            if (tokens.length == 1)
            {
              urlToken = tokens[0];
            }
            else if (tokens.length == 2)
            {
              try
              {
                String delay = tokens[0].toLowerCase();
                if (delay.startsWith("url="))
                {
                  delay = delay.substring(4);
                }
                metaDelay = Integer.parseInt(delay);
                urlToken = tokens[1];
              }
              catch (Exception e)
              {
              }
            }
            try
            {
              // The token's url value is used when the tokenizer finds one; otherwise the whole
              // token is taken as the URL.
              KeyValueTokenizer kvt = new KeyValueTokenizer(urlToken);
              this.metaUrl = kvt.getValue("url");
              if (metaUrl == null)
              {
                metaUrl = urlToken;
              }
            }
            catch (Exception e)
            {
            }
          }
        }
        else if (Element.stringMatch(ignoreCase, "BR", elt.tag))
        {
          forcedLineBreak(ls);
        }
        else if (Element.stringMatch(ignoreCase, "P", elt.tag))
        {
          if (elt.isClosingTag())
          {
            endParagraph(ls);
          }
          else
          {
            startParagraph(ls);
          }
        }
        else if (Element.stringMatch(ignoreCase, "TABLE", elt.tag))
        {
          // Closing a table moves the pen 2 below the table's bottom, widens maxWidth to fit,
          // restores the browser's right margin and clears the overflow; for a nested table, the
          // enclosing table's cell becomes current again.
          if (elt.isClosingTag())
          {
            HtmlTable table = ls.popTable();
            if (table != null)
            {
              currentLine.rect.y = ypos = (table.rect.Y2() + 2);

              maxWidth = Math.max(table.rect.width, maxWidth);

              ls.rightMargin = rightMargin;
              ls.overflow = 0;

              table = ls.getTable();
              if (table != null)
              {
                currentCell = table.currentCell;
              }
            }
          }
          else
          {
            lineBreakIfNeeded(ls);
            currentLine.rect.y = ypos += 2;

            HtmlTable table = ls.pushTable(ypos, currentLine, elt.getIntVal("border", 0));
            if (table != null)
            {
              table.alignment = AbstractGraphics.LEFT | elt.getAlignVal("valign", AbstractGraphics.VCENTER);
              table.color = elt.getColorVal("bgcolor", AbstractGraphics.WHITE);

              // Lets text in the table run past the margin by a quarter of the right margin (59
              // when it is 236) before it is broken mid-word; see layoutTextElement.
              ls.overflow = rightMargin / 4;
              currentLine.addItem(table);
              addNewLine(ypos, ls);
              currentCell = null;
            }
          }
        }
        else if (Element.stringMatch(ignoreCase, "TR", elt.tag))
        {
          if (elt.isClosingTag())
          {
            HtmlTable table = ls.getTable();
            if (table != null)
            {
              // newRow returns the baseline at which the next row starts.
              currentLine.rect.y = ypos = table.newRow();
            }
          }
          else
          {
            HtmlTable table = ls.getTable();
            if (table != null)
            {
              // Row colour and alignment default to the table's; horizontal and vertical alignment
              // are read separately and OR-ed.
              table.currentRow.color = elt.getColorVal("bgcolor", table.color);
              table.currentRow.alignment = elt.getAlignVal("align", table.alignment & AbstractGraphics.HALIGN_MASK) |
                                           elt.getAlignVal("valign", table.alignment & AbstractGraphics.VALIGN_MASK);
            }
          }
        }
        else if (Element.stringMatch(ignoreCase, "TD", elt.tag))
        {
          if (elt.isClosingTag())
          {
            endCell(ls);
          }
          else
          {
            startCell(elt, ls);
          }
        }
        else if (Element.stringMatch(ignoreCase, "TH", elt.tag))
        {
          if (elt.isClosingTag())
          {
            // TH is a TD with bold text; closing clears bold, which also ends any bold opened
            // before the cell.
            endCell(ls);
            ls.isBold = false;
          }
          else
          {
            startCell(elt, ls);
            ls.isBold = true;
          }
        }
        else if (Element.stringMatch(ignoreCase, "A", elt.tag))
        {
          if (elt.isClosingTag())
          {
            // The id advances only when a link was open, so every item between an href and its
            // closing tag shares one id.
            if (ls.isLink)
            {
              ls.isLink = false;
              hyperlinkId++;
            }
          }
          else
          {
            // An anchor name not yet claimed by an item gets an empty text item here, so setAnchor
            // can still find it.
            if (ls.anchor != null)
            {
              createNewTextItem(ls, "");
            }

            ls.anchor = elt.getAttributeVal("name");
            ls.linkTarget = elt.getAttributeVal("href");
            ls.isLink = ls.linkTarget != null;

            if (ls.isLink)
            {
              // An href that describes an embedded field becomes a form element, which closes the
              // link itself.
              if (FormItem.isEmbeddedField(ls.linkTarget))
              {
                layoutFormElement(elt, ls);
              }
            }
          }
        }
        else if (taglength == 2 && (elt.tag.charAt(0) == 'h' || elt.tag.charAt(0) == 'H') &&
                 "123456".indexOf(elt.tag.charAt(1)) != -1)
        {
          if (elt.isClosingTag())
          {
            ls.isBold = false;
          }
          else
          {
            ls.isBold = true;
          }

          lineBreakIfNeeded(ls);
          ls.padding = LayoutState.PARA_SPACING;
        }
        else if (Element.stringMatch(ignoreCase, "PRE", elt.tag))
        {
          // Preformatted text keeps line breaks and uses a fixed-width font of the current style
          // and size; closing restores the previous font.
          ls.preformat = !elt.isClosingTag();
          if (ls.preformat)
          {
            forcedLineBreak(ls);
            ls.pushFont(ls.getFontStyle(), ls.getFontSize(), true);
            ls.padding = LayoutState.PARA_SPACING;
          }
          else
          {
            lineBreakIfNeeded(ls);
            ls.popFont();
          }
        }
        else if (Element.stringMatch(ignoreCase, "CENTER", elt.tag))
        {
          lineBreakIfNeeded(ls);
          if (elt.isClosingTag())
          {
            ls.popAlignment();
          }
          else
          {
            ls.pushAlignment(AbstractGraphics.HCENTER);
          }
        }
        else if (Element.stringMatch(ignoreCase, "DIV", elt.tag))
        {
          lineBreakIfNeeded(ls);
          if (elt.isClosingTag())
          {
            ls.popAlignment();
          }
          else
          {
            ls.pushAlignment(elt.getAlignVal("align", AbstractGraphics.LEFT));
          }
        }
        else if (Element.stringMatch(ignoreCase, "UL", elt.tag))
        {
          // Closing a list restores the margins, bounded by the browser's left margin, and puts
          // the pen back at the list's left margin.
          lineBreakIfNeeded(ls);
          ls.padding = LayoutState.PARA_SPACING;

          if (elt.isClosingTag())
          {
            ls.popList(leftMargin);
            xpos = ls.leftMargin;
          }
          else
          {
            ls.pushUnorderedList(elt.getAttributeVal("type"));
          }
        }
        else if (Element.stringMatch(ignoreCase, "OL", elt.tag))
        {
          lineBreakIfNeeded(ls);
          ls.padding = LayoutState.PARA_SPACING;

          if (elt.isClosingTag())
          {
            ls.popList(leftMargin);
            xpos = ls.leftMargin;
          }
          else
          {
            ls.pushOrderedList(elt.getAttributeVal("type", "1"), elt.getIntVal("start", 1));
          }
        }
        else if (Element.stringMatch(ignoreCase, "LI", elt.tag))
        {
          lineBreakIfNeeded(ls);
          if (!elt.isClosingTag())
          {
            // The bullet or number is laid out at the hanging margin; the left margin then moves
            // to where it ended, so wrapped item lines align after it: with hanging margin 20 and
            // a 12-wide bullet, later lines start at 32, capped to leave MIN_WIDTH before the
            // right margin.
            xpos = ls.hangingMargin;
            ListInfo li = ls.getList();
            String listNumber = li.getListNumber(li.type, li.value++);
            bulletElement.readNextElement(listNumber, 0);
            layoutTextElement(bulletElement, ls, wordWrap);
            // Cleared so a P right after the bullet does not add a break between the bullet and
            // its text.
            ls.charAdded = false;
            if (xpos < ls.leftMargin)
            {
              xpos = ls.leftMargin;
            }
            else
            {
              ls.leftMargin = Math.min(xpos, ls.rightMargin - LayoutState.MIN_WIDTH);
            }
          }
        }
        else if (Element.stringMatch(ignoreCase, "DL", elt.tag))
        {
          // DL saves the current left margin as the hanging margin, and DD indents from it by
          // LIST_INDENT; DT and the closing tags return to it.
          if (elt.isClosingTag())
          {
            ls.leftMargin = ls.hangingMargin;
          }
          else
          {
            ls.hangingMargin = ls.leftMargin;
          }

          lineBreakIfNeeded(ls);
          ls.padding = LayoutState.PARA_SPACING;
        }
        else if (Element.stringMatch(ignoreCase, "DD", elt.tag))
        {
          if (elt.isClosingTag())
          {
            ls.leftMargin = ls.hangingMargin;
          }
          else
          {
            ls.leftMargin = Math.min(ls.hangingMargin + LayoutState.LIST_INDENT, ls.rightMargin - LayoutState.MIN_WIDTH);
          }

          lineBreakIfNeeded(ls);
        }
        else if (Element.stringMatch(ignoreCase, "DT", elt.tag))
        {
          ls.leftMargin = ls.hangingMargin;
          lineBreakIfNeeded(ls);
        }
        else if (Element.stringMatch(ignoreCase, "BLOCKQUOTE", elt.tag))
        {
          if (elt.isClosingTag())
          {
            // Each blockquote level takes 12 from both sides: margins 4 and 236 become 16 and 224;
            // opening never leaves less than MIN_WIDTH, and closing never goes past the browser
            // margins.
            ls.leftMargin = Math.max(ls.leftMargin - 12, leftMargin);
            ls.rightMargin = Math.min(ls.rightMargin + 12, rightMargin);
          }
          else
          {
            ls.leftMargin = Math.min(ls.leftMargin + 12, ls.rightMargin - LayoutState.MIN_WIDTH);
            ls.rightMargin = Math.max(ls.rightMargin - 12, ls.leftMargin + LayoutState.MIN_WIDTH);
          }

          lineBreakIfNeeded(ls);
          ls.padding = LayoutState.PARA_SPACING;
        }
        else if (Element.stringMatch(ignoreCase, "HR", elt.tag))
        {
          // A rule always gets a line of its own: break before, the rule line, then a forced break
          // after.
          lineBreakIfNeeded(ls);
          layoutLineElement(elt, ls);
          forcedLineBreak(ls);
        }
        else if (Element.stringMatch(ignoreCase, "FONT", elt.tag))
        {
          if (elt.isClosingTag())
          {
            // Colour and font are pushed together on FONT, so the closing tag pops one of each.
            ls.popColor();
            ls.popFont();
          }
          else
          {
            ls.pushColor(elt.getColorVal("color", ls.getColor()));
            ls.pushFont(ls.getFontStyle(), elt.getSizeVal("size", ls.getBaseFontSize()), ls.isFixedWidthFont());
          }
        }
        else if (Element.stringMatch(ignoreCase, "BIG", elt.tag))
        {
          if (elt.isClosingTag())
          {
            ls.popFont();
          }
          else
          {
            ls.pushFont(ls.getFontStyle(), ls.getFontSize() + 1, ls.isFixedWidthFont());
          }
        }
        else if (Element.stringMatch(ignoreCase, "SMALL", elt.tag))
        {
          if (elt.isClosingTag())
          {
            ls.popFont();
          }
          else
          {
            ls.pushFont(ls.getFontStyle(), ls.getFontSize() - 1, ls.isFixedWidthFont());
          }
        }
        else if (Element.stringMatch(ignoreCase, "SUP", elt.tag))
        {
          if (elt.isClosingTag())
          {
            ls.popFont();
            ls.baselineOffset = 0;
          }
          else
          {
            AbstractFont normal = ls.getFont();
            ls.pushFont(ls.getFontStyle(), ls.getFontSize() - 3, ls.isFixedWidthFont());
            // The subclass measures the raise from the normal and the three-sizes-smaller font;
            // adjustLinePosition subtracts it from each item's y.
            ls.baselineOffset = this.getSuperscriptOffset(normal, ls.getFont());
          }
        }
        else if (Element.stringMatch(ignoreCase, "SUB", elt.tag))
        {
          if (elt.isClosingTag())
          {
            ls.popFont();
            ls.baselineOffset = 0;
          }
          else
          {
            AbstractFont normal = ls.getFont();
            ls.pushFont(ls.getFontStyle(), ls.getFontSize() - 3, ls.isFixedWidthFont());
            ls.baselineOffset = this.getSubscriptOffset(normal, ls.getFont());
          }
        }
        else if (Element.stringMatch(ignoreCase, "IMG", elt.tag))
        {
          layoutImageElement(elt, ls);
        }
        else if (Element.stringMatch(ignoreCase, "TITLE", elt.tag))
        {
          // Everything up to the closing TITLE, text included, is read and dropped, so it is never
          // laid out.
          if (!elt.isClosingTag())
          {
            // skip everything up to the closing TITLE tag
            while (idx < maxidx)
            {
              idx = elt.readNextElement(text, idx);
              if (elt.type == 1 && Element.stringMatch(ignoreCase, "TITLE", elt.tag) &&
                  elt.isClosingTag())
              {
                break;
              }
            }
          }
        }
        else if (Element.stringMatch(ignoreCase, "STRONG", elt.tag) ||
                 Element.stringMatch(ignoreCase, "B", elt.tag))
        {
          // Style flags are plain booleans, not counters, so any closing B, STRONG, I, EM or U
          // ends the style even inside an outer one.
          ls.isBold = !elt.isClosingTag();
        }
        else if (Element.stringMatch(ignoreCase, "I", elt.tag) ||
                 Element.stringMatch(ignoreCase, "EM", elt.tag))
        {
          ls.isItalic = !elt.isClosingTag();
        }
        else if (Element.stringMatch(ignoreCase, "U", elt.tag))
        {
          ls.isUnderline = !elt.isClosingTag();
        }
        else if (Element.stringMatch(ignoreCase, "MAP", elt.tag))
        {
          if (elt.isClosingTag())
          {
            ls.mapLine = null;
          }
          else
          {
            // Areas that follow are collected on a detached line registered under the map name;
            // the line is displayed only after an image with a matching usemap claims it.
            String name = elt.getAttributeVal("name");
            if (name != null)
            {
              ls.mapLine = Line.newLine(0);
              if (maps == null)
              {
                maps = new Hashtable(11);
              }

              maps.put(name, ls.mapLine);
            }
          }
        }
        else if (Element.stringMatch(ignoreCase, "AREA", elt.tag))
        {
          addMapArea(elt, ls);
        }

        // 0 = plain, 1 = bold, 2 = italic, 4 = underlined
        int fontStyle = AbstractFont.PLAIN;
        if (ls.isBold && ls.isItalic)
        {
          fontStyle = AbstractFont.BOLD_ITALIC;
        }
        else if (ls.isBold)
        {
          fontStyle = AbstractFont.BOLD;
        }
        else if (ls.isItalic)
        {
          fontStyle = AbstractFont.ITALIC;
        }
        if (ls.isUnderline)
        {
          fontStyle |= AbstractFont.UNDERLINED;
        }
        // Runs after every tag, so the font always reflects the current bold, italic and underline
        // flags for the following text.
        ls.adjustFont(fontStyle);
      }
    }

    // Finishing the last line sets its height, so its bottom is the document height.
    adjustLinePosition(currentLine, ls);
    maxHeight = currentLine.rect.Y2();

    // Drops trailing empty lines but always keeps the first line; currentLine ends as the last
    // non-empty line.
    for (int i = lines.size() - 1; i > 0; i--)
    {
      currentLine = (Line) lines.elementAt(i);
      if (!currentLine.isEmpty())
      {
        break;
      }

      lines.removeElementAt(i);
    }
  }

  private Line currentLine;
  /**
   * Reused for each list bullet or number, which LI lays out like ordinary text.
   */
  Element bulletElement = new Element(0, null, null);
  Element horizontalRuleElement = new Element(0, null, null);

  /**
   * Breaks only if text was added since the last paragraph boundary, so repeated P tags do not
   * stack empty lines; the spacing is applied when the next line is finished.
   */
  private void startParagraph(LayoutState ls)
  {
    if (ls.charAdded)
    {
      lineBreakIfNeeded(ls);
      ls.charAdded = false;
    }

    ls.padding = LayoutState.PARA_SPACING;
  }

  /**
   * Ends the line only if it holds text, then marks the paragraph boundary.
   */
  private void endParagraph(LayoutState ls)
  {
    if (ls.charAdded)
    {
      forcedLineBreak(ls);
      ls.charAdded = false;
    }
  }

  private void startCell(Element elt, LayoutState ls)
  {
    HtmlTable table = ls.getTable();
    if (table != null)
    {
      lineBreakIfNeeded(ls);
      ls.padding = 0;
      ls.charAdded = false;

      HtmlCell cell = table.createCell(ypos, currentLine);
      cell.color = elt.getColorVal("bgcolor", table.currentRow.color);
      cell.colSpan = elt.getIntVal("colspan", 1);
      cell.rowSpan = elt.getIntVal("rowspan", 1);
      cell.alignment = elt.getAlignVal("align", table.currentRow.alignment & AbstractGraphics.HALIGN_MASK) |
                       elt.getAlignVal("valign", table.currentRow.alignment & AbstractGraphics.VALIGN_MASK);
      table.addCell(cell);
      currentLine.addItem(cell);

      ypos += 2;
      this.addNewLine(ypos, ls);
      // Set after addNewLine, so the line finished just before the cell is not added to the cell.
      this.currentCell = cell;

      // The width comes from the "fixed" attribute, or else colSpan times half the browser's right
      // margin minus 5; with margin 236 and colspan 2 that is 226.
      ls.rightMargin = elt.getIntVal("fixed", 0);
      if (ls.rightMargin == 0)
      {
        ls.rightMargin = cell.colSpan * ((rightMargin >> 1) - 5);
      }
      ls.pushAlignment(AbstractGraphics.LEFT);
    }
  }

  private void endCell(LayoutState ls)
  {
    if (this.currentCell != null)
    {
      endParagraph(ls);
      ls.popAlignment();
      // Returns the pen to the cell's top, so the next cell in the row starts at the same height.
      currentLine.rect.y = ypos = currentCell.rect.y;
      currentCell = null;
    }
  }

  /**
   * Adds an image-map area: shapes starting with "circ" become type 28, every other shape type 20;
   * the area is stored only when its coordinates parse and a MAP is open.
   */
  private void addMapArea(Element elt, LayoutState ls)
  {
    String shape = elt.getAttributeVal("shape", "");
    String href = elt.getAttributeVal("href");
    boolean circle = shape.startsWith("circ");
    BrowserRect rect = elt.getCoordVal("coords", circle);

    if (rect != null)
    {
      if (ls.mapLine != null)
      {
        HtmlItem item = HtmlItem.newHtmlItem("", rect.x, rect.y, rect.width, rect.height, ls.getFont(), ls.mapLine, ls.inputPos, ls.baselineOffset);
        // Areas go into items at once and in source order; layoutImageElement later expects a
        // map's areas to form one contiguous run there.
        items.addElement(item);

        if (circle)
        {
          item.type = 28;
        }
        else
        {
          item.type = 20;
        }
        item.color = AbstractGraphics.RIMBLUE;
        item.link = href;
        ls.mapLine.addItem(item);
      }
    }
  }

  /**
   * Places an IMG item at the pen: the image is read through the listener, or the placeholder's
   * size is used; the item may wrap to a new line, is aligned to the baseline and, with a usemap,
   * brings its map's areas onto the line as separate links.
   */
  private void layoutImageElement(Element elt, LayoutState ls)
  {
    String src = elt.getAttributeVal("src");
    if (src != null)
    {
      HtmlItem item = HtmlItem.newHtmlItem(xpos, ypos, 0, 0, ls.getFont(), currentLine, ls.inputPos, ls.baselineOffset);
      item.type = 1;
      items.addElement(item);
      if (ls.isLink)
      {
        item.linkId = hyperlinkId;
        item.link = ls.linkTarget;
        linkItems.addElement(item);
      }

      // The image claims any pending anchor name, so setAnchor can scroll to it.
      item.anchor = ls.anchor;
      ls.anchor = null;
      item.image = this.readImageFromURL(src);
      Line mapLine = null;

      if (item.image == null)
      {
        AbstractImage noImage = this.getNoImage();
        item.rect.setSize(noImage.getWidth(), noImage.getHeight());
      }
      else
      {
        int availableWidth = ls.rightMargin - ls.leftMargin;
        String mapName = elt.getAttributeVal("usemap");
        if (mapName != null && maps != null)
        {
          if (mapName.startsWith("#"))
          {
            mapName = mapName.substring(1);
          }
          mapLine = (Line) maps.remove(mapName);
        }

        // Only images wider than the available width are scaled, and never mapped ones, whose area
        // coordinates are offset by the image's unscaled position below.
        if (item.image.getWidth() > availableWidth && imageScaling && mapLine == null)
        {
          item.image.setScale(item.image.getWidth() / availableWidth);
          item.rect.setSize(item.image.getScaledWidth(), item.image.getScaledHeight());
        }
        else
        {
          item.image.setScale(1);
          item.rect.setSize(item.image.getWidth(), item.image.getHeight());
        }
      }

      boolean overrun;
      if (xpos + item.rect.width > ls.rightMargin)
      {
        overrun = true;
      }
      else
      {
        overrun = false;
      }

      boolean emptyLine = currentLine.isEmpty();
      // Wraps only when something is already on the line; an image too wide for an empty line
      // stays there and overruns.
      if (overrun && !ls.preformat && !emptyLine)
      {
        adjustLinePosition(currentLine, ls);
        addNewLine(ypos, ls);
        xpos = ls.leftMargin;
        item.rect.x = xpos;
        item.rect.y = ypos;
      }

      currentLine.addItem(item);
      ls.charAdded = true;
      ls.runningWhitespace = false;

      // The item's y is the baseline, so BOTTOM alignment (the default) lifts the image by its
      // full height and VCENTER by half.
      item.alignment = elt.getAlignVal("align", AbstractGraphics.BOTTOM);
      if (item.alignment == AbstractGraphics.VCENTER)
      {
        item.rect.y -= (item.rect.height >> 1);
      }
      else if (item.alignment == AbstractGraphics.BOTTOM)
      {
        item.rect.y -= item.rect.height;
      }

      xpos += item.rect.width;
      if (mapLine != null)
      {
        // Shifts every area by the image's top-left, turning image-relative coordinates into
        // document ones.
        mapLine.adjustXPos(item.rect.x);
        mapLine.adjustYPos(item.rect.y);

        Vector itemsToSort = new Vector();
        item = mapLine.getFirstItem();
        int pos;
        // Finds where the map's first area sits in items; the areas are expected to follow it
        // contiguously.
        for (pos = 0; pos < items.size() && item != items.elementAt(pos); pos++)
        {
        }

        for (int j = 0; item != null; j++)
        {
          if (items.elementAt(pos + j) != item)
          {
            System.out.println("BrowserField.LayoutImageElement: internal error while sorting items!");
          }
          itemsToSort.addElement(item);
          item = item.next;
        }

        HtmlItem[] itemArray = new HtmlItem[itemsToSort.size()];
        itemsToSort.copyInto(itemArray);
        // Sorts the areas top to bottom, so their ids and their order in items follow vertical
        // position.
        ArraysImpl.sort(itemArray, new ComparatorImpl()
        {
          public int compare(Object o1, Object o2)
          {
            return ((HtmlItem) o1).rect.y - ((HtmlItem) o2).rect.y;
          }
        });

        // The image's own link id is left behind, so the areas get ids after it and do not share
        // it.
        if (ls.isLink)
        {
          hyperlinkId++;
          System.out.println("BrowserField.layoutImageElement: Possible problem with link IDs");
        }

        // Each area is written back into the same slots of items, gets its own consecutive id, and
        // moves onto the current line so it is painted and hit-tested with the image.
        for (int i = 0; i < itemArray.length; i++)
        {
          item = itemArray[i];
          items.setElementAt(item, pos + i);
          item.linkId = hyperlinkId++;
          linkItems.addElement(item);

          item.line = currentLine;
          currentLine.addItem(item);
        }
      }
    }
  }

  /**
   * Lays out a form field from the link target: a button is sized to its caption and stays inline;
   * any other field starts on a new line if less than half the width is left, spans to the right
   * margin and ends the line.
   */
  private void layoutFormElement(Element elt, LayoutState ls)
  {
    FormItem formItem = new FormItem();
    formItem.font = ls.getFont();
    formItem.line = currentLine;
    formItem.linkId = this.hyperlinkId;
    formItem.link = ls.linkTarget;

    formItem.anchor = ls.anchor;
    // From here, parse has filled in the field's type and caption from the link text.
    formItem.parse(formItem.link);

    if (formItem.isButton())
    {
      String buttonCaption = formItem.getText();
      int width = ls.getFont().getStringWidth(buttonCaption) + 2 * this.formPadding;

      if (ls.rightMargin - xpos < width)
      {
        forcedLineBreak(ls);
      }

      // The top sits above the baseline by the font ascent, the default font's leading and the
      // padding; the height is one font height plus padding above and below.
      formItem.rect.set(xpos,
                        ypos - (ls.getFont().getAscent() + getDefaultFont().getLeading() + this.formPadding),
                        width,
                        ls.getFontSizeInPixels() + 2 * this.formPadding);
      xpos += width;

      items.addElement(formItem);
      formItems.addElement(formItem);
      linkItems.addElement(formItem);
      currentLine.addItem(formItem);
    }
    else
    {
      if (ls.rightMargin - xpos < (ls.rightMargin - ls.leftMargin) / 2)
      {
        forcedLineBreak(ls);
      }

      int height = ls.getFontSizeInPixels();
      if (formItem.type == 19)
      {
        height *= AbstractBrowser.FORM_AREA_LINES;
      }
      formItem.text = AbstractBrowser.DEFAULT_INPUT_VALUE;

      formItem.rect.set(xpos, ypos - (ls.getFont().getAscent() + getDefaultFont().getLeading() + this.formPadding), ls.rightMargin - xpos, 2 * this.formPadding + height);
      items.addElement(formItem);
      formItems.addElement(formItem);
      linkItems.addElement(formItem);

      currentLine.addItem(formItem);
      forcedLineBreak(ls);
    }

    // A field consumes its link: the id advances here and isLink is cleared, so the later closing
    // A does not advance it again.
    ls.anchor = null;
    ls.isLink = false;
    hyperlinkId++;
  }

  /**
   * Splits a text run into items that fit between the margins: characters collect in buf while
   * their width is summed; on overrun the run is cut at the last space (or, once a word has
   * wrapped, by one character), emitted as an item and continued on a new line.
   */
  private void layoutTextElement(Element elt, LayoutState ls, boolean wordWrap)
  {
    char ch;
    int width = 0;

    buf.setLength(0);
    int idx = 0;
    int maxidx = elt.value.length();
    int inputPosition = ls.inputPos;
    int lastWhitespaceIdx = 0;
    int lastWhitespaceBuf = 0;
    boolean wrapped = false;
    while (idx < maxidx)
    {
      ch = elt.value.charAt(idx++);

      boolean charInserted = false;
      if (ls.preformat)
      {
        if (ch == '\n')
        {
          // In preformatted text, each newline emits the pending text and forces a break; other
          // characters, spaces included, are kept.
          if (buf.length() > 0)
          {
            xpos += createNewTextItem(ls, buf.toString());
            buf.setLength(0);
          }

          forcedLineBreak(ls);
          width = 0;
        }
        else
        {
          buf.append(ch);
          charInserted = true;
        }
      }
      else
      {
        boolean whitespace = isWhitespace(ch);
        if (!whitespace)
        {
          charInserted = true;
          buf.append(ch);
          ls.runningWhitespace = false;
        }
        else
        {
          // Whitespace collapses to a single space, and not even that at the start of a line,
          // where runningWhitespace is already set.
          ch = ' ';
          if (!ls.runningWhitespace)
          {
            ls.runningWhitespace = true;

            // Remembers where to resume (just after the space) and the buffer length before the
            // space, so a wrap drops the trailing space.
            lastWhitespaceIdx = idx;
            lastWhitespaceBuf = buf.length();
            charInserted = true;
            wrapped = false;

            buf.append(ch);
          }
        }
      }

      if (charInserted)
      {
        ls.charAdded = true;
        width += ls.getAdvance(ch);

        boolean overrun;
        if (xpos + width > ls.rightMargin)
        {
          overrun = true;
        }
        else
        {
          overrun = false;
        }

        // Once a word has wrapped with no space seen in the element, text may run past the margin
        // by up to overflow before it breaks; this applies only where a table has set an overflow.
        if (overrun && wrapped && ls.overflow > 0 && lastWhitespaceIdx == 0)
        {
          if (xpos + width > ls.rightMargin + ls.overflow)
          {
            overrun = true;
          }
          else
          {
            overrun = false;
          }
        }

        if (overrun && !ls.preformat)
        {
          // Example: margin 100, pen 60, 10-wide characters, "hello": the 'o' reaches 110; with no
          // space seen, the buffer empties, idx returns to 0, the line breaks and the word
          // restarts on the next line; a second overrun in the same word then breaks it by one
          // character.
          if (wordWrap && !wrapped)
          {
            buf.delete(lastWhitespaceBuf, buf.length());
            idx = lastWhitespaceIdx;
          }
          else
          {
            buf.deleteCharAt(buf.length() - 1);
            idx--; // rollback one character
          }
          wrapped = true;

          if (buf.length() > 0)
          {
            xpos += createNewTextItem(ls, buf.toString());
            buf.setLength(0);
            // The next item's source offset is the position where reading resumes.
            ls.inputPos = inputPosition + idx;
          }

          // A break happens only when the line has content and the pen is past the margin, so a
          // word that does not fit an empty line goes on splitting where it is.
          if (!currentLine.isEmpty() && xpos > ls.leftMargin)
          {
            forcedLineBreak(ls);
          }
          width = 0;
        }
      }
    }

    // Emits the remaining text; the pen stays after it, so the next element continues on the same
    // line.
    if (buf.length() > 0)
    {
      xpos += createNewTextItem(ls, buf.toString());
      buf.setLength(0);
      ls.inputPos = inputPosition + idx;
    }

  }

  /**
   * Lays out an HR rule: the width is the "width" attribute or, if given as a percentage, that
   * share of the available width (50% of 200 is 100); a narrower rule is centred by default: (200
   * - 100) >> 1 moves it 50, since subtraction binds tighter than the shift.
   */
  private void layoutLineElement(Element elt, LayoutState ls)
  {
    HtmlItem item = createNewItem(ls);
    item.type = 8;
    int availableWidth = ls.rightMargin - ls.leftMargin;
    int width = elt.getIntVal("width", availableWidth);
    int percent = elt.getPercentVal("width", -1);
    if (percent != -1)
    {
      width = availableWidth * percent / 100;
    }
    item.rect.y += 3;
    item.rect.setSize(width, elt.getIntVal("size", 1));

    if (width < availableWidth)
    {
      int align = elt.getAlignVal("align", AbstractGraphics.HCENTER);
      switch (align)
      {
        case AbstractGraphics.HCENTER:
          item.rect.x += availableWidth - width >> 1;
          break;
        case AbstractGraphics.RIGHT:
          // RIGHT sets x to availableWidth - width rather than offsetting from the pen.
          item.rect.x = availableWidth - width;
          break;
      }
    }

    currentLine.addItem(item);
    // The line is as tall as the rule plus 3 above and 3 below.
    currentLine.rect.setSize(availableWidth, item.rect.height + 3 * 2);
    ls.padding = 0;
  }

  /**
   * Finishes the current line, which advances ypos by its height, then starts a new line at the
   * new ypos with the pen at the left margin.
   */
  void forcedLineBreak(LayoutState ls)
  {
    adjustLinePosition(currentLine, ls);

    addNewLine(ypos, ls);

    xpos = ls.leftMargin;
  }

  /**
   * Never creates an empty line, but always resets the pen to the left margin.
   */
  void lineBreakIfNeeded(LayoutState ls)
  {
    if (!currentLine.isEmpty())
    {
      forcedLineBreak(ls);
    }
    xpos = ls.leftMargin;
  }

  /**
   * Finishes a line: heights come from each item's ascent (line baseline minus item top) and
   * descent; pending paragraph padding goes above the text; alignment shifts the items; ypos moves
   * past the line and the padding is used up.
   */
  void adjustLinePosition(Line line, LayoutState ls)
  {
    line.rect.setSize(0, 0);
    int maxAscent = 0;
    int maxDescent = 0;

    for (HtmlItem item = line.getFirstItem(); item != null; item = item.getNext())
    {
      int ascent = line.rect.y - item.rect.y;
      maxAscent = Math.max(maxAscent, ascent);

      // Example: an item 16 high whose top is 12 above the baseline gives ascent 12 and descent 4;
      // the line is 16 high, 22 with padding 6, and ypos advances by 22.
      maxDescent = Math.max(maxDescent, item.rect.height - ascent);
      line.rect.width = Math.max(line.rect.width, item.rect.x - line.rect.x + item.rect.width);
      // Super- and subscript items are raised or lowered only here, after their extents were
      // measured at the baseline.
      item.rect.y -= item.baselineOffset;
    }

    line.rect.height = maxAscent + maxDescent;

    // A line with no measurable items still takes one base font size of height, so empty
    // paragraphs keep some space.
    if (line.rect.height == 0)
    {
      line.rect.height = ls.getBaseFontSize();
    }
    else
    {
      line.ascent = maxAscent;
      line.adjustYPos(line.rect.y + maxAscent + ls.padding);
      line.rect.y -= ls.padding + maxAscent;
      line.rect.height += ls.padding;
    }

    // Free width is measured against the current margins: with 200 available and a 120-wide line,
    // centring shifts it 40 and right alignment 80.
    int hSpace = (ls.rightMargin - ls.leftMargin) - line.rect.width;
    if (hSpace > 0)
    {
      if (ls.getAlignment() == AbstractGraphics.RIGHT)
      {
        line.adjustXPos(line.rect.x + hSpace);
      }
      else if (ls.getAlignment() == AbstractGraphics.HCENTER)
      {
        line.adjustXPos(line.rect.x + (hSpace >> 1));
      }
    }

    if (line.rect.width > maxWidth)
    {
      maxWidth = line.rect.width;
    }
    ypos += line.rect.height;
    ls.padding = 0;
  }

  /**
   * Creates a text-type item at the pen on the current line, carrying the current colour, the
   * current link id when inside a link, and any pending anchor name, which is then cleared.
   */
  HtmlItem createNewItem(LayoutState ls)
  {
    HtmlItem item = HtmlItem.newHtmlItem(xpos, ypos, 0, 0, ls.getFont(), currentLine, ls.inputPos, ls.baselineOffset);

    item.color = ls.getColor();
    if (ls.isLink)
    {
      item.linkId = this.hyperlinkId;
      item.link = ls.linkTarget;
      linkItems.addElement(item);
    }

    item.anchor = ls.anchor;
    ls.anchor = null;
    item.type = 0;
    items.addElement(item);

    currentLine.addItem(item);

    return item;
  }

  /**
   * Returns the item's width so callers can advance the pen; empty text gives a zero-size item
   * that only holds an anchor.
   */
  int createNewTextItem(LayoutState ls, String text)
  {
    HtmlItem item = createNewItem(ls);
    item.text = text;

    AbstractFont font = ls.getFont();
    // Items are created at the baseline; raising by ascent plus leading turns that into the item's
    // top.
    item.rect.y -= font.getAscent() + font.getLeading();

    if (text.length() == 0)
    {
      item.rect.setSize(0, 0);
    }
    else
    {
      item.rect.setSize(ls.getAdvance(text), font.getHeight());
    }

    return item.rect.width;
  }

  /**
   * Content width plus padding on both sides (300 with padding 4 gives 308), or the screen width
   * before any layout.
   */
  public int getPreferredWidth()
  {
    return maxWidth != 0 ? maxWidth + padding * 2 : getScreenWidth();
  }

  public int getPreferredHeight()
  {
    return maxHeight != 0 ? maxHeight : getScreenHeight();
  }

  public BrowserRect getFocusRect(BrowserRect r)
  {
    r.set(focusRect);
    return r;
  }

  /**
   * Gaining focus refreshes the viewport size; losing it leaves the size as it was.
   */
  public void setFocus(boolean b)
  {
    if (b)
    {
      focusRect.width = getVisibleWidth();
      focusRect.height = getVisibleHeight();
    }

    hasFocus = b;
  }

  public boolean hasFocus()
  {
    return hasFocus;
  }

  /**
   * Counts only horizontal movement as navigation; the vertical delta is not consulted.
   */
  protected boolean navigationMovement(int dx, int dy, int status, int time)
  {
    return dx != 0;
  }

  /**
   * Moves by amount steps, positive forward: a step scrolls one eighth of the view times
   * scrollDistance (50 for a 200-high view and distance 2), or a page less one eighth of overlap
   * with shift; returns the steps left once an edge stops movement.
   */
  protected int moveFocus(int amount, boolean horizontal, boolean shift, int time)
  {
    this.delayedInputPosition = -1;
    boolean checkHyperlinks;
    // Only vertical steps carrying a non-zero time try first to move the selection to the next
    // visible link without scrolling; paging never does.
    if (!horizontal && time != 0)
    {
      checkHyperlinks = true;
    }
    else
    {
      checkHyperlinks = false;
    }

    int distance;
    if (shift)
    {
      if (horizontal)
      {
        distance = focusRect.width;
      }
      else
      {
        distance = focusRect.height;
      }

      if (scrollOverlap)
      {
        if (horizontal)
        {
          distance -= focusRect.width / 8;
        }
        else
        {
          distance -= focusRect.height / 8;
        }
      }

      checkHyperlinks = false;
    }
    else
    {
      if (horizontal)
      {
        distance = (focusRect.width / 8) * this.scrollDistance;
      }
      else
      {
        distance = (focusRect.height / 8) * this.scrollDistance;
      }
    }

    int newDirection = 0;

    boolean movement = true;
    while (movement && amount != 0)
    {
      if (amount > 0)
      {
        if (checkHyperlinks && nextHyperlink())
        {
          amount--;
          continue;
        }

        if (horizontal)
        {
          movement = scrollRight(distance);
          newDirection = DIRECTION_RIGHT;
        }
        else
        {
          movement = scrollDown(distance);
        }

        if (movement)
        {
          setVerticalScroll(focusRect.y);
          setHorizontalScroll(focusRect.x);
          amount--;

          // After a scroll the selection is kept if still visible, else the next link in view in
          // the scroll direction is picked.
          if (!checkHyperlink())
          {
            nextHyperlink();
          }
        }
      }
      else if (amount < 0)
      {
        if (checkHyperlinks && prevHyperlink())
        {
          amount++;
          continue;
        }

        if (horizontal)
        {
          movement = scrollLeft(distance);
          newDirection = DIRECTION_LEFT;
        }
        else
        {
          movement = scrollUp(distance);
        }

        if (movement)
        {
          setVerticalScroll(focusRect.y);
          setHorizontalScroll(focusRect.x);
          amount++;

          if (!checkHyperlink())
          {
            prevHyperlink();
          }
        }
      }

    }

    // A horizontal push blocked at an edge is first only remembered; a second blocked push the
    // same way asks the listener for the next or previous section if more than 400 time units
    // passed since the previous call, or at once when the page is not wider than the view; firing
    // resets the direction, so two more pushes are needed.
    if (newDirection != 0 && !movement && urlListener != null)
    {
      if (newDirection == lastDirection)
      {
        if (time - directionTime > 400 || (focusRect.x == 0 && getLineWidthInFocus() <= focusRect.width))
        {
          if (newDirection == DIRECTION_RIGHT)
          {
            urlListener.nextSection();
          }
          else if (newDirection == DIRECTION_LEFT)
          {
            urlListener.previousSection();
          }
          lastDirection = 0;
        }
      }
      else
      {
        lastDirection = newDirection;
      }

    }
    else
    {
      lastDirection = 0;
    }
    directionTime = time;

    invalidate();
    return amount;
  }

  /**
   * Touch or pointer movement: selects the link nearest the point and repaints only if the
   * selection changed.
   */
  protected void moveFocus(int x, int y, int status, int time)
  {
    this.delayedInputPosition = -1;
    if (checkHyperlink(x, y))
    {
      invalidate();
    }
  }

  /**
   * Called by the platform with new dimensions: sizes the extent and starts the pending layout
   * thread once the visible width is known and a first pass has set layoutDone.
   */
  protected void layout(int width, int height)
  {
    int prefWidth = getPreferredWidth();
    int prefHeight = getPreferredHeight();
    int visibleWidth = getVisibleWidth();
    int visibleHeight = getVisibleHeight();

    // On a change of screen width, the view state (live, or delayed when a pass is pending) is
    // captured, the text is laid out again, and the state is requested anew; the new thread is
    // pending, so the requests are saved and done() replays them.
    if (screenWidth != 0 && screenWidth != getScreenWidth())
    {
      BrowserPoint inputPositionOffset = new BrowserPoint(0, 0);

      int inputPosition = getInputPosition(inputPositionOffset);
      int selection = getSelectedHyperlink();
      BrowserPoint position = delayedPosition;
      String anchor = delayedAnchor;
      if (delayedInputPosition != -1)
      {
        inputPositionOffset = delayedInputPositionOffset;
        inputPosition = delayedInputPosition;
      }

      if (delayedHyperlinkId != -1)
      {
        selection = delayedHyperlinkId;
      }

      this.setText(this.text, false);

      setInputPosition(inputPosition, inputPositionOffset);
      if (position != null)
      {
        setPosition(position);
      }

      if (selection != -1)
      {
        setSelectedHyperlink(selection);
      }

      if (anchor != null)
      {
        setAnchor(anchor);
      }

      // Zero width forces the branch below, which sets a screen-sized extent and schedules
      // updateLayout.
      visibleWidth = 0;
    }

    screenWidth = getScreenWidth();

    if (visibleWidth != 0 && layoutDone)
    {
      if ((this.style & AbstractBrowser.USE_ALL_WIDTH) == AbstractBrowser.USE_ALL_WIDTH)
      {
        if (prefWidth < visibleWidth)
        {
          prefWidth = visibleWidth;
        }
      }
      else
      {
        if (!this.popupScreenDefault)
        {
          // Example: with popupScreenDefault off and a 320-wide view, a narrower content is
          // widened to 192.
          int minScrWidth = (int)(visibleWidth * AbstractBrowser.MINUMUM_POPUP_WIDTH_FACTOR / 100);

          if (prefWidth < minScrWidth)
          {
            prefWidth = minScrWidth;
          }
        }
      }

      if ((this.style & AbstractBrowser.USE_ALL_HEIGHT) == AbstractBrowser.USE_ALL_HEIGHT)
      {
        if (prefHeight < visibleHeight)
        {
          prefHeight = visibleHeight;
        }
      }
      else
      {
        if (!this.popupScreenDefault)
        {
          int minScrHeight = (int)(visibleHeight * AbstractBrowser.MINUMUM_POPUP_HEIGHT_FACTOR / 100);

          if (prefHeight < minScrHeight)
          {
            prefHeight = minScrHeight;
          }
        }
      }

      setExtent(prefWidth, prefHeight);

      // Margins are set on the layout state just before start; the pass then lays out to this
      // width.
      rightMargin = visibleWidth - padding;
      if (layoutThread != null && !layoutThreadInvoked)
      {
        layoutThread.ls.rightMargin = rightMargin;
        layoutThread.ls.leftMargin = leftMargin;
        layoutThread.start();
        layoutThreadInvoked = true;
      }
    }
    else
    {
      setExtent(getScreenWidth(), getScreenHeight());
      layoutDone = true;
      runInUiThread(new Runnable()
      {
        public void run()
        {
          updateLayout();
        }
      });
    }
  }

  /**
   * Acts on the selected link: type 2 is ignored; types 17 and 19 ask the subclass for input and
   * navigate only for free-text answers; type 18 checks every field; any other type navigates to
   * its link.
   */
  public void handleSelection()
  {
    if (selectedHyperlink != -1)
    {
      HtmlItem selectedItem = getSelectedItem();
      if (selectedItem != null && selectedItem.type != 2)
      {
        if (selectedItem.type == 17 || selectedItem.type == 19)
        {
          FormItem formItem = (FormItem) selectedItem;

          this.obtainInputValue(formItem);
          if (formItem.isFreeTextAnswer())
          {
            if (urlListener != null)
            {
              urlListener.urlSelected(selectedItem.link);
            }
          }
        }
        else if (selectedItem.type == 18)
        {
          this.checkFields((FormItem) selectedItem);
        }
        else
        {
          if (urlListener != null)
          {
            urlListener.urlSelected(selectedItem.link);
          }
        }
      }
    }
  }

  /**
   * Stops at the first field that fails its check and shows the button's caption; only when every
   * field passes does it navigate to the button's URL.
   */
  private void checkFields(FormItem buttonItem)
  {
    for (int i = 0; i < formItems.size(); i++)
    {
      FormItem formItem = (FormItem) formItems.elementAt(i);

      if (!formItem.isCorrect())
      {
        this.showIncorrectAnswer(buttonItem.getCaption());
        return;
      }
    }

    if (urlListener != null)
    {
      urlListener.urlSelected(buttonItem.getUrl());
    }
  }

  /**
   * Only text and image items count; the first one in document order that overlaps the view wins.
   */
  private HtmlItem getFirstVisibleItem()
  {
    HtmlItem item = null;

    int n = items.size();
    for (int i = 0; i < n; i++)
    {
      item = (HtmlItem) items.elementAt(i);
      if ((item.type == 0 || item.type == 1) && focusRect.intersects(item.rect))
      {
        return item;
      }
    }

    return null;
  }

  /**
   * Keeps the selection if any item of the link overlaps the view even partly; otherwise clears
   * it, without repainting; returns whether a selection remains.
   */
  public boolean checkHyperlink()
  {
    if (selectedHyperlink != -1)
    {
      for (int i = 0; i < linkItems.size(); i++)
      {
        HtmlItem item = (HtmlItem) linkItems.elementAt(i);
        if (item.linkId == selectedHyperlink && focusRect.intersects(item.rect))
        {
          return true;
        }
      }
      selectedHyperlink = -1;
    }

    return false;
  }

  /**
   * Selects the link under a touch: every link item overlapping a square of side 2 * touchArea
   * around the point is a candidate; one candidate wins outright; with several, one containing the
   * point wins, else the nearest; returns whether the selection changed.
   */
  public boolean checkHyperlink(int x, int y)
  {
    int previouslySelectedHyperlink = selectedHyperlink;
    selectedHyperlink = -1;
    BrowserRect rect = new BrowserRect(x - touchArea, y - touchArea, touchArea * 2, touchArea * 2);
    Vector selectedItems = new Vector();
    int i;

    for (i = 0; i < linkItems.size(); i++)
    {
      HtmlItem item = (HtmlItem) linkItems.elementAt(i);
      // Items whose link id is -1 are skipped here even though they are in linkItems.
      if (item.linkId == -1)
      {
        continue;
      }

      if (item.rect.intersects(rect))
      {
        selectedItems.addElement(item);
      }
    }

    int n = selectedItems.size();
    HtmlItem item;
    if (n == 1)
    {
      item = (HtmlItem) selectedItems.elementAt(0);
      selectedHyperlink = item.linkId;
    }
    else if (n > 1)
    {
      int distance = Integer.MAX_VALUE;
      int closestItemIndex = -1;
      for (i = 0; i < n; i++)
      {
        item = (HtmlItem) selectedItems.elementAt(i);
        if (item.rect.contains(x, y))
        {
          closestItemIndex = i;
          break;
        }

        // Per-axis distance is positive outside the item and negative inside; with the item to the
        // left and spanning the point vertically, the x gap (say 10) is the distance; diagonally
        // off, gaps 6 and 8 give sqrt(36 + 64) = 10.
        int xDistance = Math.max(item.rect.x - x, x - item.rect.X2());
        int yDistance = Math.max(item.rect.y - y, y - item.rect.Y2());
        int newDistance = Math.max(xDistance, yDistance);

        if (xDistance > 0 && yDistance > 0)
        {
          newDistance = (int) Math.sqrt(xDistance * xDistance + yDistance * yDistance);
        }

        // Strictly smaller only, so on a tie the earlier item in link order wins.
        if (newDistance < distance)
        {
          distance = newDistance;
          closestItemIndex = i;
        }
      }

      if (closestItemIndex != -1)
      {
        item = (HtmlItem) selectedItems.elementAt(closestItemIndex);
        selectedHyperlink = item.linkId;
      }
    }

    return previouslySelectedHyperlink != selectedHyperlink;
  }

  /**
   * Moves the selection to the previous link overlapping the view, scanning linkItems backwards;
   * from no selection, MAX_VALUE makes the last visible link qualify; returns true only if the new
   * link's item lies fully in view, so moveFocus still scrolls for a partly visible one.
   */
  public boolean prevHyperlink()
  {
    if (selectedHyperlink == -1)
    {
      selectedHyperlink = Integer.MAX_VALUE;
    }

    boolean selectedHyperlinkVisible = false;
    for (int i = linkItems.size() - 1; i >= 0; i--)
    {
      HtmlItem item = (HtmlItem) linkItems.elementAt(i);

      if (item.linkId == selectedHyperlink)
      {
        // Once any item of the current link is found in view, the flag stays set; if none is, and
        // no earlier link qualifies, the selection is cleared.
        if (selectedHyperlinkVisible || focusRect.intersects(item.rect))
        {
          selectedHyperlinkVisible = true;
        }
        else
        {
          selectedHyperlinkVisible = false;
        }
      }
      else if (item.linkId != -1 && item.linkId < selectedHyperlink && focusRect.intersects(item.rect))
      {
        selectedHyperlink = item.linkId;
        return focusRect.contains(item.rect);
      }
    }

    if (!selectedHyperlinkVisible)
    {
      selectedHyperlink = -1;
    }

    return false;
  }

  /**
   * Mirror of prevHyperlink, scanning forwards; with no selection (-1), any link id from 0 up
   * qualifies.
   */
  public boolean nextHyperlink()
  {
    boolean selectedHyperlinkVisible = false;
    for (int i = 0; i < linkItems.size(); i++)
    {
      HtmlItem item = (HtmlItem) linkItems.elementAt(i);

      if (item.linkId == selectedHyperlink)
      {
        if (selectedHyperlinkVisible || focusRect.intersects(item.rect))
        {
          selectedHyperlinkVisible = true;
        }
        else
        {
          selectedHyperlinkVisible = false;
        }
      }
      else if (item.linkId != -1 && item.linkId > selectedHyperlink && focusRect.intersects(item.rect))
      {
        selectedHyperlink = item.linkId;
        return focusRect.contains(item.rect);
      }
    }

    if (!selectedHyperlinkVisible)
    {
      selectedHyperlink = -1;
    }

    return false;
  }

  /**
   * Moves the view up by amount, stopping at 0; returns false only if already at the top.
   */
  public boolean scrollUp(int amount)
  {
    boolean result;
    if (focusRect.y != 0)
    {
      if (focusRect.y < amount)
      {
        focusRect.y = 0;
      }
      else
      {
        focusRect.y -= amount;
      }

      int width = getLineWidthInFocus();
      // If the lines now in view are narrower, x is pulled back to their last page, but only when
      // it lies more than amount past it.
      if (focusRect.x > width - focusRect.width + amount)
      {
        focusRect.x = Math.max(0, width - focusRect.width);
      }

      result = true;
    }
    else
    {
      result = false;
    }

    return result;
  }

  /**
   * Moves left by amount, stopping at 0; returns false only if already at the left edge.
   */
  public boolean scrollLeft(int amount)
  {
    boolean result;
    if (focusRect.x > 0)
    {
      focusRect.x -= amount;
      if (focusRect.x < 0)
      {
        focusRect.x = 0;
      }
      result = true;
    }
    else
    {
      result = false;
    }

    return result;
  }

  /**
   * Scrolls up by a page, less one eighth when overlap is on (175 for a 200-high view), then keeps
   * or moves the selection backwards.
   */
  public void pageUp()
  {
    int distance = focusRect.height;
    if (scrollOverlap)
    {
      distance -= focusRect.height / 8;
    }

    if (scrollUp(distance))
    {
      invalidate();
      setVerticalScroll(focusRect.y);

      if (!checkHyperlink())
      {
        prevHyperlink();
      }
    }
  }

  /**
   * Right edge of the widest line overlapping the view's vertical range, or 0 when none does;
   * horizontal scroll limits are measured against it.
   */
  private int getLineWidthInFocus()
  {
    int width = 0;

    int focusY2 = focusRect.Y2();
    boolean inTable = false;
    int n = lines.size();
    for (int i = 0; i < n; i++)
    {
      Line line = (Line) lines.elementAt(i);
      if (line.rect.Y2() > focusRect.y && line.rect.y < focusY2)
      {
        width = Math.max(width, line.rect.X2());
      }
    }

    if (focusRect.X2() < width && inTable)
    {
      width += 4;
    }

    return width;
  }

  /**
   * Moves right by the full amount while the view's right edge is short of the widest line in
   * view; returns false once it reaches it.
   */
  public boolean scrollRight(int amount)
  {
    int width = getLineWidthInFocus();
    boolean result;
    if (focusRect.X2() < width)
    {
      focusRect.x += amount;
      result = true;
    }
    else
    {
      result = false;
    }

    return result;
  }

  /**
   * Returns the first line with text that overlaps the view and whose bottom is below the view's
   * top, or null.
   */
  public Line getFirstVisibleLine()
  {
    int n = lines.size();
    for (int i = 0; i < n; i++)
    {
      Line line = (Line) lines.elementAt(i);
      if (line.hasText() && focusRect.intersects(line.rect) && line.rect.Y2() > focusRect.y)
      {
        return line;
      }
    }
    return null;
  }

  /**
   * Moves down, with the bottom stopping at maxHeight: with maxHeight 1000, a 200-high view at 750
   * and amount 100, y becomes 800.
   */
  public boolean scrollDown(int amount)
  {
    boolean result;
    if (focusRect.Y2() < maxHeight)
    {
      focusRect.y += amount;
      if (focusRect.Y2() > maxHeight)
      {
        focusRect.y = maxHeight - focusRect.height;
      }

      int width = getLineWidthInFocus();
      if (focusRect.x > width - focusRect.width + amount)
      {
        focusRect.x = Math.max(0, width - focusRect.width);
      }

      result = true;
    }
    else
    {
      result = false;
    }

    return result;
  }

  /**
   * Pages down with the same overlap rule as pageUp, then keeps the selection or moves it
   * forwards.
   */
  public void pageDown()
  {
    int distance = focusRect.height;
    if (scrollOverlap)
    {
      distance -= focusRect.height / 8;
    }

    if (scrollDown(distance))
    {
      invalidate();
      setVerticalScroll(focusRect.y);

      if (!checkHyperlink())
      {
        nextHyperlink();
      }
    }
  }

  /**
   * Pages right by one view width less overlap, selecting forward when the current link leaves
   * view.
   */
  public void pageRight()
  {
    int distance = focusRect.width;
    if (scrollOverlap)
    {
      distance -= focusRect.width / 8;
    }

    if (scrollRight(distance))
    {
      invalidate();
      setHorizontalScroll(focusRect.x);

      if (!checkHyperlink())
      {
        nextHyperlink();
      }
    }
  }

  /**
   * Pages left the same way, selecting backwards.
   */
  public void pageLeft()
  {
    int distance = focusRect.width;
    if (scrollOverlap)
    {
      distance -= focusRect.width / 8;
    }

    if (scrollLeft(distance))
    {
      invalidate();
      setHorizontalScroll(focusRect.x);

      if (!checkHyperlink())
      {
        prevHyperlink();
      }
    }
  }

  /**
   * Reloads focusRect from the platform's scroll position and size, so navigation starts from what
   * is shown; an exception stops painting the remaining lines and is printed rather than thrown.
   */
  protected void paint(Object graphics)
  {
    BrowserRect clip = getClipRect(graphics);

    focusRect.x = getHorizontalScroll();
    focusRect.y = getVerticalScroll();
    focusRect.width = getVisibleWidth();
    focusRect.height = getVisibleHeight();

    try
    {
      paintBackground(graphics);
      for (int i = 0; i < lines.size(); i++)
      {
        Line line = (Line) lines.elementAt(i);
        paintLine(graphics, line, clip);
      }
    }
    catch (Exception e)
    {
      System.out.println(e);
    }
  }

  /**
   * Skips lines outside the clip, then hands each item to the painter for its type: 1 image, 3
   * line, 0 text, 17, 18 and 19 form fields; type 2 is not painted, and every other type goes to
   * paintAreaItem.
   */
  void paintLine(Object graphics, Line line, BrowserRect clip)
  {
    if (!clip.intersects(line.rect))
    {
      return;
    }

    HtmlItem item = line.getFirstItem();
    while (item != null)
    {
      if (item.type == 1)
      {
        this.paintImageItem(graphics, item);
      }
      else if (item.type == 2)
      {
        // items of this type are not painted
      }
      else if (item.type == 3)
      {
        this.paintLineItem(graphics, item);
      }
      else if (item.type == 0)
      {
        this.paintTextItem(graphics, item);
      }
      else if (item.type == 18 || item.type == 17 ||
               item.type == 19)
      {
        this.paintFormItem(graphics, item);
      }
      else
      {
        this.paintAreaItem(graphics, item);
      }

      item = item.getNext();
    }
  }

  /**
   * With no listener, this returns null and the layout uses the placeholder image size.
   */
  public AbstractImage readImageFromURL(String url)
  {
    return urlListener != null ? urlListener.readImageFromURL(url) : null;
  }

  /**
   * Matches names case-insensitively by upper-casing both sides; the first item in document order
   * wins.
   */
  private HtmlItem getAnchorItem(String anchor)
  {
    anchor = anchor.toUpperCase();
    for (int i = 0; i < items.size(); i++)
    {
      HtmlItem item = (HtmlItem) items.elementAt(i);
      if (item.anchor != null)
      {
        if (item.anchor.toUpperCase().equals(anchor))
        {
          return item;
        }
      }
    }

    return null;
  }

  /**
   * Returns the first item, in document order, that carries the selected link id; the selection
   * scroll and handleSelection use it.
   */
  private HtmlItem getSelectedItem()
  {
    for (int i = 0; i < items.size(); i++)
    {
      HtmlItem item = (HtmlItem) items.elementAt(i);
      if (item.linkId == selectedHyperlink)
      {
        return item;
      }
    }

    return null;
  }

  /**
   * Background pass that owns one text and layout state; interrupt raises the browser's shared
   * flag before interrupting the thread, so layoutHtml stops at the next element.
   */
  private class LayoutThread extends Thread
  {
    private String text;
    private LayoutState ls;

    LayoutThread(String text, LayoutState ls)
    {
      this.text = text;
      this.ls = ls;
    }

    public void interrupt()
    {
      AbstractBrowser.this.interrupted = true;
      super.interrupt();
    }

    /**
     * An interrupted pass clears its state here; a completed one posts done() to the UI thread,
     * where the identity check ignores it if setText has replaced the thread meanwhile.
     */
    public void run()
    {
      try
      {
        layoutHtml(text, ls);

        // Releases the text, which the finished pass no longer needs.
        text = null;
        if (AbstractBrowser.this.interrupted)
        {
          AbstractBrowser.this.interrupted = false;
          loading = false;
          layoutThread = null;
        }
        else
        {
          runInUiThread(new Runnable()
          {
            public void run()
            {
              done(LayoutThread.this);
            }
          });
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
        System.out.println("LayoutThread.run: " + e);
        // A failed pass leaves an empty layout rather than a partial one.
        disposeLayout();
      }
    }
  }

  /**
   * Called by handleSelection for field types 17 and 19 so the subclass can collect the user's
   * value.
   */
  protected abstract void obtainInputValue(FormItem formItem);

  protected abstract void showIncorrectAnswer(String caption);

  protected abstract void paintLineItem(Object graphics, HtmlItem item);

  protected abstract void paintTextItem(Object graphics, HtmlItem item);

  protected abstract void paintBackground(Object graphics);

  protected abstract void paintImageItem(Object graphics, HtmlItem item);

  protected abstract void paintFormItem(Object graphics, HtmlItem item);

  protected abstract void paintAreaItem(Object graphics, HtmlItem item);

  /**
   * Called by setText, done() and, on the UI thread, layout(); each call follows a change to the
   * content or the extent.
   */
  protected abstract void updateLayout();

  protected abstract int getHorizontalScroll();

  protected abstract void setHorizontalScroll(int position);

  protected abstract int getVerticalScroll();

  protected abstract void setVerticalScroll(int position);

  protected abstract int getVisibleWidth();

  protected abstract int getVisibleHeight();

  protected abstract int getScreenWidth();

  protected abstract int getScreenHeight();

  protected abstract AbstractFont getDefaultFont();

  /**
   * done() and layout() call this before reading the visible size.
   */
  protected abstract void setExtent(int width, int height);

  /**
   * layout() and LayoutThread.run hand work to the UI thread through this, so layout results are
   * applied there.
   */
  protected abstract void runInUiThread(Runnable runnable);

  protected abstract void invalidate();

  protected abstract BrowserRect getClipRect(Object graphics);

  protected abstract AbstractImage getNoImage();

  /**
   * The offsets are set as baselineOffset, which adjustLinePosition subtracts from item y, so a
   * positive result raises the text.
   */
  protected abstract int getSuperscriptOffset(AbstractFont font, AbstractFont superscriptFont);

  protected abstract int getSubscriptOffset(AbstractFont font, AbstractFont subscriptFont);
}
