/*
 * Shared drawing constants: colors as 0xRRGGBB ints, a table mapping color names to hex strings,
 * and bit flags for horizontal and vertical alignment.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.browser;

public interface AbstractGraphics
{
	public static int BLACK = 0x000000;

	public static int WHITE = 0xFFFFFF;
    
	public static int RED = 0xFF0000;
    
	public static int RIMBLUE = 0x2949E7;
	
	public static int SELECTED_LINK_COLOR = RIMBLUE;

	/**
	 * Each row pairs an upper-case color name with its value as a "#RRGGBB" string.
	 */
	public static String[][] PREDEF_COLORS =
		new String[][]{
								{"AQUA"   , "#00FFFF"},
				                {"BLACK"  , "#000000"},
								{"BLUE"   , "#0000FF"},
								{"FUCHSIA", "#FF00FF"},
								{"GREY"   , "#808080"},
								{"GREEN"  , "#008000"},
								{"LIME"   , "#00FF00"},
								{"MAROON" , "#800000"},
								{"NAVY"   , "#000080"},
								{"OLIVE"  , "#808000"},
								{"PURPLE" , "#800080"},
								{"RED"    , "#FF0000"},
								{"SILVER" , "#C0C0C0"},
								{"TEAL"   , "#008080"},
								{"WHITE"  , "#FFFFFF"},
								{"YELLOW" , "#FFFF00"} };
	
	public static final int RIGHT = 5;

	public static final int LEFT = 6;

	/**
	 * HFULL is 5 | 6 = 7, the same value as HALIGN_MASK, since HCENTER's 4 is already part of it.
	 */
	public static final int HFULL = RIGHT | LEFT;

	public static final int HCENTER = 4;

	public static final int HALIGN_MASK = HCENTER | HFULL;

	public static final int BOTTOM = 40;

	public static final int TOP = 48;

	public static final int BASELINE = 8;

	/**
	 * VFULL is 40 | 48 = 56, which already holds VCENTER's 32, so VALIGN_MASK also equals 56.
	 */
	public static final int VFULL = BOTTOM | TOP;

	public static final int VCENTER = 32;

	public static final int VALIGN_MASK = VCENTER | VFULL;

	public static final int VDEFAULT = 0;

	public static final int LEADING = 2;

	public static final int TRAILING = 1;
}
