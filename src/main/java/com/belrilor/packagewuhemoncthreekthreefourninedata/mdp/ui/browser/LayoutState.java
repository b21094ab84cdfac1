/*
 * Tracks the nested formatting context while a document is laid out: fixed-size stacks of colors,
 * fonts, alignments, lists and tables, each with a level index marking its current top. Push
 * methods drop the entry without error when a stack is full. Pop methods stop at the base entry
 * for colors, fonts and alignments, and at -1 for lists and tables. List pushes and pops also move
 * leftMargin and hangingMargin together, so they must be paired in nesting order.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.browser;

final class LayoutState {
   
    // Tag types
    public static final int TAGTYPE_FONT = 0x01;
    public static final int TAGTYPE_PRE = 0x02;
    public static final int TAGTYPE_BIG = 0x03;
    public static final int TAGTYPE_SMALL = 0x04;
    public static final int TAGTYPE_FONTANDCOLOR = 0x05;

    // Constants
    private static final int MAX_COLOR_LEVEL = 16;
    private static final int MAX_FONT_LEVEL = 16;
    private static final int MAX_ALIGN_LEVEL = 16;
    private static final int MAX_LIST_LEVEL = 16;
    /**
     * Only three tables can be open at once; a fourth pushTable returns null.
     */
    private static final int MAX_TABLE_LEVEL = 3;

    // Layout spacing
    public static final int MIN_WIDTH = 50;
    public static final int PARA_SPACING = 3;
    public static final int LIST_INDENT = 12;

    // Common layout-state parameters
    boolean antiAliasing;
    int inputPos;
    
    // Status
    boolean isBold = false;
    boolean isItalic = false;
    boolean isUnderline = false;
    boolean isLink = false;
    boolean isImage = false;
    
    // Color
    int[] colors = new int[MAX_COLOR_LEVEL];
    int colorLevel = 0;
    
    // Page margins
    int leftMargin = 0;
    int rightMargin = 0;
    int hangingMargin = 0;

    // Line state
    Line mapLine;
    int padding = 0;
    int overflow = 0;
    int baselineOffset = 0;
    
    /**
     * Unordered lists without a circle or square type take a bullet by depth modulo 3, so deeper
     * nesting cycles through these three marks.
     */
    private static final String[] bulletTypes = {
        "\u2022 ",
        "\u2013 ",
        "\u203a "
    };
    
    // List state
    ListInfo[] listStyles = new ListInfo[MAX_LIST_LEVEL];
    /**
     * -1 means no list is open, and getList then returns a fresh default bullet entry.
     */
    int listLevel = -1;
    
    // Table state
    HtmlTable[] tables = new HtmlTable[MAX_TABLE_LEVEL];
    /**
     * -1 means no table is open.
     */
    int tableLevel = -1;
    
    // Paragraph state
    boolean preformat = false;          // inside <pre> tag
    boolean center = false;
    int[] alignments = new int[MAX_ALIGN_LEVEL];
    int alignmentLevel = 0;   
    boolean runningWhitespace = false;
    boolean charAdded = false;    
    String linkTarget = null;
    String anchor = null;
    
    // Font stack
    AbstractFont[] fonts = new AbstractFont[MAX_FONT_LEVEL];
    int fontLevel = 0;   

    /**
     * The given font and left alignment fill the base slots, which popFont and popAlignment never
     * remove.
     */
    LayoutState(AbstractFont font, boolean antiAliasing) {
        this.antiAliasing = antiAliasing;
        fonts[0] = font;
        alignments[0] = AbstractGraphics.LEFT;  // default alignment
    }
    
    void pushColor(int color) {
        // A color of -1 is ignored, as is a push onto a full stack; in both cases no level is
        // added.
        if (color != -1 && colorLevel + 1 < MAX_COLOR_LEVEL)
            colors[++colorLevel] = color;
    }

    void popColor() {
        if (colorLevel > 0)
            colorLevel--;
    }

    int getColor() {
        return colors[colorLevel];
    }

    void pushOrderedList(String type, int value) {
        if (listLevel + 1 < MAX_LIST_LEVEL) {
            // A null type falls back to decimal numbering, and the current left margin is stored
            // as the entry's xpos so popList can restore it later.
            listStyles[++listLevel] = new ListInfo(type == null ? "1" : type, value, leftMargin); //NOPMD
            // The margin before the list becomes hangingMargin, which popList copies back into
            // leftMargin.
            hangingMargin = leftMargin;
            // The indent is capped so at least MIN_WIDTH remains: with leftMargin 0 and
            // rightMargin 100 the result is min(12, 50) = 12, but with rightMargin 55 it is
            // min(12, 5) = 5.
            leftMargin = Math.min(leftMargin + LIST_INDENT, rightMargin - MIN_WIDTH);
        }
    }

    void pushUnorderedList(String type) {
        if (listLevel + 1 < MAX_LIST_LEVEL) {
            listLevel++;

            // Case-insensitive match; any other type, including null, takes the depth-based
            // bullet.
            if ("circle".equalsIgnoreCase(type)) {
                listStyles[listLevel] = new ListInfo("o", 1, leftMargin);
            } else if ("square".equalsIgnoreCase(type)) {
                listStyles[listLevel] = new ListInfo("#", 1, leftMargin);
            } else {
                // disc is default type for unordered lists
                listStyles[listLevel] = new ListInfo(bulletTypes[listLevel % 3], 1, leftMargin);
            }

            hangingMargin = leftMargin;
            leftMargin = Math.min(leftMargin + LIST_INDENT, rightMargin - MIN_WIDTH);
        }
    }

    void popList(int maxIndent) {
        if (listLevel >= 0) {
            // Undoes the indent of the list being closed.
            leftMargin = hangingMargin;
            listLevel--;
            if (listLevel >= 0) {
                ListInfo info = listStyles[listLevel];
                // The enclosing list's xpos is the margin saved when it was pushed, so one more
                // pop can restore it in turn.
                hangingMargin = info.xpos;
            }
        }
    }

    ListInfo getList() {
        return listLevel < 0 ? new ListInfo(bulletTypes[0], 1) : listStyles[listLevel];  // default to UL-disk
    }
    
    void pushFont(int style, int size, boolean preformat) {
        if (fontLevel + 1 < MAX_FONT_LEVEL) {
            AbstractFont f;
            if (preformat) {
                try {
                    // Each new font is derived from the current top, so styles and sizes build on
                    // the enclosing font.
                    f = getFont().getFixedFont(style, size, antiAliasing);
                } catch (Exception e) {
                    // If no fixed-width font can be made, a derived font with its last flag set is
                    // used instead.
                    f = getFont().derive(style, size, antiAliasing, true);
                }
            } else
                f = getFont().derive(style, size, antiAliasing, false);
            fonts[++fontLevel] = f;
        }
    }

    void popFont() {
        if (fontLevel > 0)
            fontLevel--;
    }
    
    AbstractFont getFont() {
        return fonts[fontLevel];
    }

    void adjustFont(int style) {
        AbstractFont f = fonts[fontLevel];
        // Replaces the top font in place rather than pushing, so no matching pop is needed;
        // nothing changes when the style already matches.
        if (f.getStyle() != style)
            fonts[fontLevel] = f.derive(style);
    }

    int getFontStyle() {
        return fonts[fontLevel].getStyle();
    }

    int getFontSize() {
        return fonts[fontLevel].getPointSize();
    }

    int getFontSizeInPixels() {
        return fonts[fontLevel].getPixelSize();
    }

    int getBaseFontSize() {
        // Reads the font passed to the constructor, whatever is currently pushed.
        return fonts[0].getPointSize();
    }
    
    boolean isFixedWidthFont() {
        return fonts[fontLevel].isFixedWidth();
    }
    
    int getAdvance(String str) {
        return fonts[fontLevel].getStringWidth(str);
    }
    
    int getAdvance(char c) {
        return fonts[fontLevel].getCharWidth(c);
    }    
    
    void pushAlignment(int align) {
        if (alignmentLevel + 1 < MAX_ALIGN_LEVEL) {
            alignments[++alignmentLevel] = align;
        }
    }

    void popAlignment() {
        if (alignmentLevel > 0)
            alignmentLevel--;
    }

    int getAlignment() {
        return alignments[alignmentLevel];
    }

    HtmlTable pushTable(int y, Line line, int border) {
        HtmlTable ret = null;

        if (tableLevel + 1 < MAX_TABLE_LEVEL) {
            tables[++tableLevel] = new HtmlTable(y, line, border);
            ret = tables[tableLevel];
        }
        return ret;
    }

    HtmlTable popTable() {
        HtmlTable ret = null;

        if (tableLevel >= 0) {
            ret = tables[tableLevel--];
            // The table is adjusted as it is closed, before being returned.
            ret.adjustTable();
        }

        return ret;
    }

    HtmlTable getTable() {
        return tableLevel >= 0 ? tables[tableLevel] : null;
    }
}
