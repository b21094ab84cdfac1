/*
 * Tokenizes HTML text one element at a time. readNextElement is called with the index it last
 * returned, and each call overwrites type, tag, value, the closing flag and the attribute list of
 * this same instance. Tag names and attributes come from readAttributes, and text and attribute
 * values pass through decodeEntities. The typed getters read only the attributes of the last tag
 * read. They fall back to the given default, or to null for coordinates, when the attribute is
 * missing or cannot be parsed.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.browser;

import java.util.Vector;

/**
 * One element of an HTML text: a run of text (type 0, decoded into value) or a tag (type 1, its
 * name in tag without the '/', and its attributes). Comments, doctype and other "<!" or "<?"
 * declarations are skipped.
 */
public class Element
{
  public int type;
  public String tag;
  public String value;

  /**
   * True only for a tag read as "</name". It is reset at the start of every readNextElement call,
   * text runs included.
   */
  private boolean closing;
  /**
   * Attribute names as written, kept parallel to values by index. getAttributeVal matches them
   * without regard to case and returns the first of any duplicates.
   */
  private Vector names = new Vector();
  /**
   * Values that are already entity-decoded; an attribute written without '=' gets "".
   */
  private Vector values = new Vector();

  public Element()
  {
  }

  public Element(int type, String tag, String value)
  {
    this.type = type;
    this.tag = tag;
    this.value = value;
  }

  /**
   * Reads the element starting at idx and returns the index just past it. A '<' that does not
   * start a tag is text.
   */
  public int readNextElement(String text, int idx)
  {
    int len = text.length();
    names.removeAllElements();
    values.removeAllElements();
    closing = false;
    tag = null;

    // skip comments and declarations
    while (idx < len && text.startsWith("<", idx) && idx + 1 < len
           && (text.charAt(idx + 1) == '!' || text.charAt(idx + 1) == '?'))
    {
      // A comment ends only at "-->", so a '>' inside it does not end it. An unterminated comment
      // or declaration swallows the rest of the text.
      int end;
      if (text.startsWith("<!--", idx))
      {
        end = text.indexOf("-->", idx + 4);
        end = end < 0 ? len : end + 3;
      }
      else
      {
        end = text.indexOf('>', idx);
        end = end < 0 ? len : end + 1;
      }
      idx = end;
    }

    // Text that ends in comments or declarations gives an empty text run, and returning len tells
    // the caller that nothing is left.
    if (idx >= len)
    {
      type = 0;
      value = "";
      return len;
    }

    if (isTagStart(text, idx))
    {
      type = 1;
      value = null;
      int i = idx + 1;
      if (text.charAt(i) == '/')
      {
        closing = true;
        i++;
      }
      int start = i;
      // The name stops at the first character that is not a letter or digit, so "<h1 class=x>"
      // gives tag "h1" with its case kept, and attributes start at the space.
      while (i < len && Character.isLetterOrDigit(text.charAt(i)))
      {
        i++;
      }
      tag = text.substring(start, i);
      return readAttributes(text, i);
    }

    type = 0;
    // The first character counts as text even when it is '<', because it did not start a tag. For
    // example, "a < b" reads as one run up to the next real tag start.
    int end = idx + 1;
    while (end < len && !isTagStart(text, end))
    {
      end++;
    }
    value = decodeEntities(text.substring(idx, end));
    return end;
  }

  private static boolean isTagStart(String text, int i)
  {
    // A '<' that is the last character, or is followed by a digit, space or other non-letter, is
    // not a tag start. "</" counts only when a letter, '!' or '?' follows it.
    if (text.charAt(i) != '<' || i + 1 >= text.length())
    {
      return false;
    }
    char c = text.charAt(i + 1);
    if (c == '/' && i + 2 < text.length())
    {
      c = text.charAt(i + 2);
    }
    return Character.isLetter(c) || c == '!' || c == '?';
  }

  private int readAttributes(String text, int i)
  {
    int len = text.length();
    while (i < len)
    {
      char c = text.charAt(i);
      if (c == '>')
      {
        return i + 1;
      }
      // Skipping '/' lets "<br/>" end at its '>' without adding a "/" attribute.
      if (Character.isWhitespace(c) || c == '/')
      {
        i++;
        continue;
      }
      int start = i;
      while (i < len && "=>/".indexOf(text.charAt(i)) < 0 && !Character.isWhitespace(text.charAt(i)))
      {
        i++;
      }
      String name = text.substring(start, i);
      while (i < len && Character.isWhitespace(text.charAt(i)))
      {
        i++;
      }
      String val = "";
      if (i < len && text.charAt(i) == '=')
      {
        i++;
        while (i < len && Character.isWhitespace(text.charAt(i)))
        {
          i++;
        }
        if (i < len && (text.charAt(i) == '"' || text.charAt(i) == '\''))
        {
          // The value ends at the next matching quote, so the other kind of quote may appear
          // inside it. Without a closing quote, the value runs to the end of the text.
          int end = text.indexOf(text.charAt(i), i + 1);
          end = end < 0 ? len : end;
          val = text.substring(i + 1, end);
          i = Math.min(end + 1, len);
        }
        else
        {
          start = i;
          // An unquoted value runs to '>' or whitespace, so slashes stay in it: href=/a/b keeps
          // "/a/b".
          while (i < len && text.charAt(i) != '>' && !Character.isWhitespace(text.charAt(i)))
          {
            i++;
          }
          val = text.substring(start, i);
        }
      }
      names.addElement(name);
      values.addElement(decodeEntities(val));
    }
    return len;
  }

  private static String decodeEntities(String s)
  {
    int amp = s.indexOf('&');
    if (amp < 0)
    {
      return s;
    }
    StringBuffer sb = new StringBuffer(s.length());
    int i = 0;
    // Each '&' is paired with the next ';' after it. When the text between them is not a known
    // entity, only the '&' is copied and the scan resumes just after it. So "&lt;b" gives "<b",
    // while "a & b;" stays as written.
    while (amp >= 0)
    {
      sb.append(s, i, amp);
      int semi = s.indexOf(';', amp);
      int ch = semi < 0 ? -1 : entityChar(s.substring(amp + 1, semi));
      if (ch < 0)
      {
        sb.append('&');
        i = amp + 1;
      }
      else
      {
        sb.append((char) ch);
        i = semi + 1;
      }
      amp = s.indexOf('&', i);
    }
    sb.append(s, i, s.length());
    return sb.toString();
  }

  private static int entityChar(String name)
  {
    try
    {
      // "#x41" and "#65" both give 65. A malformed number gives -1, which leaves the reference as
      // written.
      if (name.startsWith("#x") || name.startsWith("#X"))
      {
        return Integer.parseInt(name.substring(2), 16);
      }
      if (name.startsWith("#"))
      {
        return Integer.parseInt(name.substring(1));
      }
    }
    catch (NumberFormatException e)
    {
      return -1;
    }
    // Named entities match without regard to case and map to the character at the same index of
    // chars; only these six are known.
    String[] names = {"lt", "gt", "amp", "quot", "apos", "nbsp"};
    String chars = "<>&\"'\u00a0";
    for (int i = 0; i < names.length; i++)
    {
      if (names[i].equalsIgnoreCase(name))
      {
        return chars.charAt(i);
      }
    }
    return -1;
  }

  public boolean isClosingTag()
  {
    return closing;
  }

  public static boolean stringMatch(boolean ignoreCase, String s1, String s2)
  {
    if (s1 == null || s2 == null)
    {
      return false;
    }
    return ignoreCase ? s1.equalsIgnoreCase(s2) : s1.equals(s2);
  }

  public String getAttributeVal(String name)
  {
    for (int i = 0; i < names.size(); i++)
    {
      if (name.equalsIgnoreCase((String) names.elementAt(i)))
      {
        return (String) values.elementAt(i);
      }
    }
    return null;
  }

  public String getAttributeVal(String name, String def)
  {
    String val = getAttributeVal(name);
    return val == null ? def : val;
  }

  /**
   * A number, optionally followed by a unit such as "px"; a percentage gives def.
   */
  public int getIntVal(String name, int def)
  {
    String val = getAttributeVal(name);
    // A value ending in '%' is left to getPercentVal and gives def here. "100px" gives 100, and
    // "px" gives def.
    if (val == null || val.trim().endsWith("%"))
    {
      return def;
    }
    return parseLeadingInt(val.trim(), def);
  }

  public int getPercentVal(String name, int def)
  {
    String val = getAttributeVal(name);
    if (val == null || !val.trim().endsWith("%"))
    {
      return def;
    }
    return parseLeadingInt(val.trim(), def);
  }

  private static int parseLeadingInt(String s, int def)
  {
    // Only a leading sign and digits are parsed. A '+' is dropped before parseInt, and a lone sign
    // leaves "" or "-", which fails and gives def.
    int i = (s.startsWith("-") || s.startsWith("+")) ? 1 : 0;
    while (i < s.length() && Character.isDigit(s.charAt(i)))
    {
      i++;
    }
    try
    {
      return Integer.parseInt(s.startsWith("+") ? s.substring(1, i) : s.substring(0, i));
    }
    catch (NumberFormatException e)
    {
      return def;
    }
  }

  /**
   * left 6, right 5, center 4 (32 for a vertical attribute such as valign), top 48, bottom 40,
   * middle 32, baseline 8.
   */
  public int getAlignVal(String name, int def)
  {
    String val = getAttributeVal(name);
    if (val == null)
    {
      return def;
    }
    val = val.trim().toLowerCase();
    if (val.equals("left"))
    {
      return AbstractGraphics.LEFT;
    }
    if (val.equals("right"))
    {
      return AbstractGraphics.RIGHT;
    }
    if (val.equals("center"))
    {
      // For "center" the attribute name picks the axis: valign gives the vertical constant and
      // align the horizontal one.
      return name.toLowerCase().startsWith("v") ? AbstractGraphics.VCENTER : AbstractGraphics.HCENTER;
    }
    if (val.equals("top"))
    {
      return AbstractGraphics.TOP;
    }
    if (val.equals("bottom"))
    {
      return AbstractGraphics.BOTTOM;
    }
    if (val.equals("middle"))
    {
      return AbstractGraphics.VCENTER;
    }
    if (val.equals("baseline"))
    {
      return AbstractGraphics.BASELINE;
    }
    return def;
  }

  /**
   * "#RRGGBB", "RRGGBB" or a name from AbstractGraphics.PREDEF_COLORS; anything else gives def.
   */
  public int getColorVal(String name, int def)
  {
    String val = getAttributeVal(name);
    if (val == null)
    {
      return def;
    }
    val = val.trim();
    // A predefined name is replaced by its stored value first, so names and hex codes go through
    // the same parse.
    for (int i = 0; i < AbstractGraphics.PREDEF_COLORS.length; i++)
    {
      if (AbstractGraphics.PREDEF_COLORS[i][0].equalsIgnoreCase(val))
      {
        val = AbstractGraphics.PREDEF_COLORS[i][1];
        break;
      }
    }
    if (val.startsWith("#"))
    {
      val = val.substring(1);
    }
    try
    {
      // The mask keeps the low 24 bits. Eight hex digits above int range, such as "FF000000", make
      // parseInt throw, which gives def.
      return Integer.parseInt(val, 16) & 0xFFFFFF;
    }
    catch (NumberFormatException e)
    {
      return def;
    }
  }

  /**
   * FONT sizes: 1 to 7, where 3 is def, or +n and -n relative to def; one step is one point.
   */
  public int getSizeVal(String name, int def)
  {
    String val = getAttributeVal(name);
    if (val == null)
    {
      return def;
    }
    val = val.trim();
    // Integer.MIN_VALUE marks a failed parse, since def itself may be any value.
    int n = parseLeadingInt(val, Integer.MIN_VALUE);
    if (n == Integer.MIN_VALUE)
    {
      return def;
    }
    // With def 12: "5" gives 12 + 5 - 3 = 14, and "9" is clamped to 7 and gives 16. "+2" gives 14,
    // and "-20" gives -8, which is raised to 1 below.
    int size = (val.startsWith("+") || val.startsWith("-")) ? def + n : def + Math.max(1, Math.min(7, n)) - 3;
    return Math.max(1, size);
  }

  /**
   * Reads "x1,y1,x2,y2" (or any list of points) as their bounding box, or "x,y,r" for a circle;
   * null when the coordinates are missing or malformed.
   */
  public BrowserRect getCoordVal(String name, boolean circle)
  {
    String val = getAttributeVal(name);
    if (val == null)
    {
      return null;
    }
    // Any part that is not an integer, including the empty one in "1,,2", makes the whole value
    // null.
    String[] parts = val.split(",");
    int[] c = new int[parts.length];
    try
    {
      for (int i = 0; i < parts.length; i++)
      {
        c[i] = Integer.parseInt(parts[i].trim());
      }
    }
    catch (NumberFormatException e)
    {
      return null;
    }
    if (circle)
    {
      // The box is centered on x, y with side 2r: "10,20,5" gives x 5, y 15 and a width and height
      // of 10.
      return c.length < 3 ? null : new BrowserRect(c[0] - c[2], c[1] - c[2], 2 * c[2], 2 * c[2]);
    }
    if (c.length < 4)
    {
      return null;
    }
    int x1 = c[0], y1 = c[1], x2 = c[0], y2 = c[1];
    // Each later pair widens the box, and an odd trailing value has no partner and is ignored. For
    // example, "0,0,10,5,3,8" gives x 0, y 0, width 10, height 8.
    for (int i = 2; i + 1 < c.length; i += 2)
    {
      x1 = Math.min(x1, c[i]);
      x2 = Math.max(x2, c[i]);
      y1 = Math.min(y1, c[i + 1]);
      y2 = Math.max(y2, c[i + 1]);
    }
    return new BrowserRect(x1, y1, x2 - x1, y2 - y1);
  }
}
