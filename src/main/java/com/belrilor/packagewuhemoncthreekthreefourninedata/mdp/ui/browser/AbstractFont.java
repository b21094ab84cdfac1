package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.browser;

/**
 * Font handle whose style values are bit flags. BOLD_ITALIC is BOLD | ITALIC = 3.
 */
public interface AbstractFont
{

	/** The plain style */
	public static int PLAIN = 0;

	/** The bold style */
	public static int BOLD = 1;

	/** The italicized style */
	public static int ITALIC = 2;

	/** The bold italicized style */
	public static int BOLD_ITALIC = BOLD | ITALIC;

	/**
	 * Uses bit value 4, clear of BOLD and ITALIC, so it can be ORed with any style, e.g. BOLD |
	 * UNDERLINED = 5.
	 */
	public static int UNDERLINED = 4;


	/** Returns the default font. */
	public AbstractFont getDefault();

	/**
	 * Returns a font based on the given style, point size, anti-alias and
	 * fixed width flags.
	 */
	public AbstractFont derive(int style, int pointSize, boolean antiAlias, boolean fixedWidth);

	/**
	 * Returns a Font with the requested style.
	 */
	public AbstractFont derive(int style);

	/**
	 * Returns a fixed-spaced font with the requested size and style.
	 */
	public abstract AbstractFont getFixedFont(int style, int size, boolean antiAlias);

	/**
	 * Returns true if this is a fixed spaced (non-proportional) font.
	 */
	public abstract boolean isFixedWidth();

	/**
	 * 
	 * @return width of string using this font
	 */
	public abstract int getStringWidth(String aString);

	/** Computes the width of the specified character */
	public abstract int getCharWidth(char ch);

	/** Returns the style of this font. */
	public abstract int getStyle();

	/** Returns the pixel size of this font. */
	public abstract int getPixelSize();

	/**
	 * Determines the total height required to fit this font, which is typically
	 * the sum of the font's ascent, descent, and leading space.
	 */
	public abstract int getHeight();

	/**
	 * Determines the font's point size.
	 */
	public abstract int getPointSize();

	/**
	 * Determines the baseline ascent of the font.
	 */
	public abstract int getAscent();

	/**
	 * Determines the baseline descent of the font.
	 */
	public abstract int getDescent();

	/**
	 * Determines the leading space of the font.
	 */
	public abstract int getLeading();
}
