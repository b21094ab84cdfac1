package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.browser;

/**
 * Instances of this class represent the cells of an HTML table.
 */

final class HtmlCell extends HtmlItem {
	// Padding in pixels for each cell
	final static int padding = 2;

	// Line objects containing this cell's own text
	Line head, tail	;

	// For cells spanning several rows/columns: Contains the source cell
	// which occupies this cell's position. This is only used while
	// the table is being constructed!
	HtmlCell target;

	// The row position of this cell
	int rowPos;

	// Specifies how many columns this cell spans
	int colSpan = 1;

	// Specifies how many rows this cell spans
	int rowSpan	= 1;

	// For placeholder cells: whether the width of the target cell is used
	boolean useWidth;

	// The extent of the cell's text
	BrowserRect textRect;

	// Constructor used for normal cells
	HtmlCell(HtmlTable table, int ypos, Line line) {
		super();

		this.line = line;
		rect.y = ypos;
		color = AbstractGraphics.WHITE;

		// The drawing type depends on whether the table has a border
		if (table.border > 0) type = 20;
		else type = 4;
	}

	// Constructor used for dummy cells (when a cell spans more than one row/column
	HtmlCell(HtmlCell target, boolean useWidth) {
		// Placeholder cells carry no lines. Their size comes only from target in calculateSize.
		super();
		this.target = target;
		this.useWidth = useWidth;
	}

	// Adds a line to the end of the item's internal text
	void addLine(Line line) {
		if (target != null) throw new RuntimeException("You cannot add lines to a placeholder cell");

		if (head == null) {
		  tail = line;
		  head = line;
		}
		else {
			tail.next = line;
			tail = line;
		}

		// Cleared so the list always ends at tail.
		line.next = null;
	}

	// Adjusts the size and position of the item and its lines
	// to accomodate the cell's data
	void calculateSize() {
		if (head != null) {
			Line line = head;

			rect.height = 2 * padding;

			while (line != null) {
				// Lines within this cell are offset to the right according
				// to the cell's padding
				line.adjustXPos(line.rect.x + padding);
				rect.height += line.rect.height;
				if (line.rect.width > rect.width) rect.width = line.rect.width;
				line = line.next;
			}

			// Remember the required sizes for alignment
			textRect = new BrowserRect(rect);

			rect.width += 2 * padding;
			alignLines();
		}
    else {
			// Placeholder cells either take the width of the originating cell
			// or are one pixel wide
			if (useWidth) rect.width = target.rect.width;
			else rect.width = 1;
		}
	}

	// Moves the text, and the cell if `includeCell' is set, to the x position `xpos'
	void adjustXPos(int xpos, boolean includeCell) {
		// With includeCell, the cell and its lines shift by the same amount. Without it, only the
		// lines move, so that the first line starts at xpos.
		int deltaX = xpos - rect.x;

		if (includeCell) rect.x += deltaX;

		if (head != null) {
			Line line = head;

			if (includeCell == false) deltaX = xpos - head.rect.x;

			while (line != null) {
				line.adjustXPos(line.rect.x + deltaX);
				line = line.next;
			}
		}
	}

	// Moves the text, and the cell if `includeCell' is set, to the y position `ypos'
	void adjustYPos(int ypos, boolean includeCell) {
		int deltaY = ypos - rect.y;

		if (includeCell) rect.y += deltaY;

		if (head != null) {
			Line line = head;

			if (includeCell == false)	deltaY = ypos - head.rect.y;

			while (line != null) {
				line.adjustYPos(line.rect.y + deltaY);
				line = line.next;
			}
		}
	}

	// Adjusts the cell's and the text's position and size. The text is
	// aligned according to the cell's alignment attribute within the
	// specified area. In the case of a placeholder cell, its size is
	// recalculated.
	void adjust(int xpos, int ypos, int width, int height, boolean includeCell) {
		// Sizes only grow here and never shrink. Realignment runs only when the cell was enlarged.
		if (target == null) {
			boolean needAlignment = false;

			// If necessary, adjust the cell's and the text's position within
			// the table, and set the nominal width/height
			if (rect.x != xpos) adjustXPos(xpos, includeCell);

			if (rect.y != ypos) adjustYPos(ypos, includeCell);

			if (rect.width < width) {
				rect.width = width;
				needAlignment = true;
			}

			if (rect.height < height) {
				rect.height = height;
				needAlignment = true;
			}

			if (needAlignment) align();

			// Keeps the Line carrying this cell in step with the cell's final rectangle.
			line.rect.set(rect);
		}
    else {
			// Placeholder cells recalculate their size
			calculateSize();
		}
	}

	// Aligns the lines within the table according to the alignment
	// attribute
	void align() {
		if (head != null) {
			// Free space beyond the text and padding. A cell 60 wide with text 40 wide leaves 16,
			// so value 4 offsets the text by 8 and value 5 by 16. textRect's height already holds
			// the padding.
			int hSpace = rect.width - textRect.width - 2 * padding;
			int vSpace = rect.height - textRect.height;

			if (hSpace > 0) {
				if ((alignment & AbstractGraphics.HALIGN_MASK) == AbstractGraphics.RIGHT) adjustXPos(rect.x + padding + hSpace, false);
        else if ((alignment & AbstractGraphics.HALIGN_MASK) == AbstractGraphics.HCENTER) adjustXPos(rect.x + padding + (hSpace >> 1), false);
			}

			if (vSpace > 0) {
				if ((alignment & AbstractGraphics.VALIGN_MASK) == AbstractGraphics.BOTTOM) adjustYPos(rect.y + padding + vSpace, false);
				else if ((alignment & AbstractGraphics.VALIGN_MASK) == AbstractGraphics.VCENTER) adjustYPos(rect.y + padding + (vSpace >> 1), false);
			}
		}
	}

	// Aligns the lines within the table according to the alignment
	// attribute
	void alignLines() {
		// Per-line horizontal placement inside the cell. It is skipped when alignment is 0 or its
		// low bits equal 6.
		if ((alignment != 0) && ((alignment & AbstractGraphics.HALIGN_MASK) != AbstractGraphics.LEFT)) {
			Line line = head;


			while (line != null) {
				int hSpace = rect.width - line.rect.width - 2 * padding;

				if (hSpace > 0) {
					if ((alignment & AbstractGraphics.HALIGN_MASK) == AbstractGraphics.RIGHT) line.adjustXPos(line.rect.x + hSpace);
					else if ((alignment & AbstractGraphics.HALIGN_MASK) == AbstractGraphics.HCENTER) line.adjustXPos(line.rect.x + (hSpace >> 1));
				}

				line = line.next;
			}
		}
	}
}
