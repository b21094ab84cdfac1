package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.browser;

import java.util.Vector;

/**
 * Instances of this class contain all relevant information for a single row in an HtmlTable.
 */

final class HtmlRow {
	// A pointer to the table this row is contained in
	HtmlTable table;
	// Holds all the cells contained in this row
	Vector cells = new Vector();
	// Keeps track of the bottom position of this row
	int y2pos;
	// Specifies the alignment of all cells in this row
	int alignment;
	// Keeps track of the background color of all cells in this row
	int color;

	// Constructor
	HtmlRow(HtmlTable table) {
		this.table = table;
  }

	// Adds a cell to this row. Any spanned rows will be filled with placeholder items.
	void addCell(HtmlCell cell) {
		HtmlCell spanCell;

		// Add "place-holder cells" for the row-spanning cells from the
		// previous rows
		for (spanCell = table.getRowSpan(cells.size()); spanCell != null; spanCell = table.getRowSpan(cells.size())) {
			cells.addElement(new HtmlCell(spanCell, true));
			addColSpan(spanCell);
		}

		// Add this cell to the table and add any place-holder cells the describes
		// column-spanning
		cell.rowPos = cells.size();
		cells.addElement(cell);
		addColSpan(cell);
		// Registered after the cell is placed so that the following rows receive placeholders for
		// it.
		table.addRowSpan(cell);
	}

	// Places "place-holder cells" into `cells' to specify the fact that
	// the specified cell spans more than one column
	void addColSpan(HtmlCell cell) {
		for (int i = 1; i < cell.colSpan; i++) {
			cells.addElement(new HtmlCell(cell, false));
		}
	}

	// Calculates the size of the cells within this row and returns
	// the bottom position of the row
	int adjustRowPosition() {
		int n = cells.size();

		for (int i = 0; i < n; i++) {
			HtmlCell cell = (HtmlCell)cells.elementAt(i);

			cell.calculateSize();
			// Row-spanning cells are left out because they extend into later rows.
			if ((cell.rect.Y2() > y2pos) && (cell.rowSpan == 1)) y2pos = cell.rect.Y2();
		}

		return y2pos - 1;
	}

	// Adjusts this row according to a given width and height.
	// The `cellWidths' variable holds the widths of the
	// cells, the height is supplied in `rowHeight'.
	// Returns the actual table width as reported by the cells within this row
	int adjustRowPosition(int cellWidths[], int rowHeight) {
		// cellWidths needs at least size() entries. Neighbouring cells overlap by one pixel, so
		// widths 30 and 40 end at 69.
		int xpos = 0;

		int n = cells.size();

		for (int i = 0; i < n; i++) {
			HtmlCell cell = (HtmlCell)cells.elementAt(i);

			cell.adjust(xpos, cell.rect.y, cellWidths[i], rowHeight, true);
			xpos += cell.rect.width - 1;
		}

		return xpos + 1;
	}

	// Returns the cell with the specified index
	HtmlCell cellAt(int pos) {
		return (HtmlCell)cells.elementAt(pos);	}

	// Returns the number of cells contained within this row
	int size() {
		return cells.size();	}

	// Translates all cells along the x-axis
	void translateX(int xOff) {
		int n = cells.size();

		for (int i = 0; i < n; i++) {
			HtmlCell cell = (HtmlCell)cells.elementAt(i);
			cell.adjustXPos(cell.rect.x + xOff, true);
		}
	}

	// Translates all cells along the y-axis
	void translateY(int yOff) {
		int n = cells.size();

		for (int i = 0; i < n; i++) {
			HtmlCell cell = (HtmlCell)cells.elementAt(i);
			cell.adjustYPos(cell.rect.y + yOff, true);
		}
	}
}
