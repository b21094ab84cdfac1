package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.browser;

/**
 * One laid-out piece of a page: text, image, rule, form field, table, cell or map area. Type
 * codes: 0 text, 1 image, 3 line, 4 borderless cell, 8 rule or borderless table, 17 input,
 * 18 button, 19 text area, 20 bordered table or cell, or rectangular area, 28 circular area.
 * Plain items come from a static pool linked through next; subclasses are never pooled.
 */
public class HtmlItem
{
  public int type;
  public String text;
  public BrowserRect rect;
  public AbstractFont font;
  public Line line;
  public HtmlItem next;
  /** -1 when the item is not part of a link. */
  public int linkId = -1;
  public String link;
  public String anchor;
  public int color;
  public int alignment;
  public AbstractImage image;
  public int inputPosition;
  public int baselineOffset;

  private static HtmlItem poolHead;
  private static int count;

  protected HtmlItem()
  {
    rect = new BrowserRect();
  }

  /**
   * Takes an item from the pool, or a new one, with every field reset. The item is not added to
   * the line.
   */
  public static synchronized HtmlItem newHtmlItem(String text, int x, int y, int width, int height,
                                                  AbstractFont font, Line line, int inputPosition, int baselineOffset)
  {
    HtmlItem item = poolHead;
    if (item != null)
    {
      poolHead = item.next;
      count--;
    }
    else
    {
      item = new HtmlItem();
    }
    item.type = 0;
    item.text = text;
    item.rect.set(x, y, width, height);
    item.font = font;
    item.line = line;
    item.next = null;
    item.linkId = -1;
    item.link = null;
    item.anchor = null;
    item.color = 0;
    item.alignment = 0;
    item.image = null;
    item.inputPosition = inputPosition;
    item.baselineOffset = baselineOffset;
    return item;
  }

  public static HtmlItem newHtmlItem(int x, int y, int width, int height, AbstractFont font, Line line,
                                     int inputPosition, int baselineOffset)
  {
    return newHtmlItem(null, x, y, width, height, font, line, inputPosition, baselineOffset);
  }

  /**
   * Returns a plain item to the pool, which holds at most 500; subclasses are left alone.
   */
  public static synchronized void put(HtmlItem item)
  {
    if (item.getClass() == HtmlItem.class && count < 500)
    {
      item.next = poolHead;
      poolHead = item;
      count++;
    }
  }

  public HtmlItem getNext()
  {
    return next;
  }

  public void translateX(int dx)
  {
    rect.x += dx;
  }

  public void translateY(int dy)
  {
    rect.y += dy;
  }

  public boolean hasText()
  {
    return text != null && text.length() > 0;
  }
}
