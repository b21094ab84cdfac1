package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.browser;

import java.util.Vector;

/**
 * Instances of this class represent an HTML table. Note that each
 * HTML table occupies its own line.
 */

final class HtmlTable extends HtmlItem {
	// Vector of HtmlRow objects
	Vector rows = new Vector();
	// The currently constructed row
	HtmlRow currentRow;
	// Vector used when table cells are spanning multiple rows
	Vector spanRows = new Vector();
	// The cell currently being constructed
	HtmlCell currentCell;

	// The number of columns in this table
	int colCount = 0;
	// The border of this table
	int border;

	// Constructor
	HtmlTable(int ypos, Line line, int border) {
		super();

		currentRow = new HtmlRow(this);
		this.line = line;

		this.border = border;

		rect.y = ypos;
		color = AbstractGraphics.WHITE;

		// The drawing type depends on whether the table has a border
		if (border > 0) type = 20;
		else type = 8;
	}

	// Creates a new cell having its start position at ypos and stores it in `currentCell'
	HtmlCell createCell(int ypos, Line line) {
		currentCell = new HtmlCell(this, ypos, line);
		return currentCell;
	}

	// Completes `currentCell' and adds it to the current row
	void addCell(HtmlCell cell) {
		// Adds currentCell, so createCell must have produced this cell first.
		currentRow.addCell(currentCell);
	}

	// Completes `currentRow' and adds it to the row-sequence
	// Returns the bottom position of the row
	int newRow() {
		// The row's cells are sized here, before any later row's placeholders read their width.
		int ypos = currentRow.adjustRowPosition();

		rows.addElement(currentRow);

		// Placeholders count as cells, so colCount covers spanned columns.
		if (colCount < currentRow.size()) colCount = currentRow.size();

		// Remove the rowspan-vector just processed
		if (spanRows.size() > 0) spanRows.removeElementAt(0);

		currentRow = new HtmlRow(this);

		return ypos;
	}

	// Adjusts the size and position of this table and its cells in
	// order to incorporate all constituent elements
	void adjustTable() {
		// The first pass takes, per column and per row, the largest real cell that spans only one
		// of them.
		int[] colWidths = new int[colCount];
		int[] rowHeights = new int[rows.size()];

		// For each column and each row pick the greatest width and height
		// as desired widths/heights. The dimensions of cells which span
		// more than one row/column are not included here.
		int i = 0;
		int n = rows.size();
		while (i < n) {
			HtmlRow row = (HtmlRow)rows.elementAt(i);
			int jn = row.size();
			for (int j = 0; j < jn; j++) {
				HtmlCell cell = row.cellAt(j);

				// Dummy-cells are of no interest here
				if (cell.target == null) {
					if ((colWidths[j] < cell.rect.width)
							&& (cell.colSpan == 1)) colWidths[j] = cell.rect.width;

					if ((rowHeights[i] < cell.rect.height)
							&& (cell.rowSpan == 1)) rowHeights[i] = cell.rect.height;
				}
			}
			i++;
		}

		int x = rect.x;
		int ypos = rect.y;
		boolean changed = true;

		// Repeats until no spanning cell forces its columns or rows to grow. Every growth sets
		// changed and reruns the layout with the new sizes.
		while (changed) {
			changed = false;
			ypos = rect.y;
			// Finally, adjust each row within the height specified by rowHeights

			i = 0;
			n = rows.size();
			while (i < n) {
				HtmlRow row = (HtmlRow)rows.elementAt(i);

				int xpos = rect.x;
				int jn = row.size();
				for (int j = 0; j < jn; j++) {
					HtmlCell cell = row.cellAt(j);

					cell.adjust(xpos, ypos, colWidths[j], rowHeights[i], true);

					// Adjust spanning cells next
					if (cell.colSpan > 1) {
						// Clamped so that a span past the last column or row stays within the
						// arrays.
						int kn = Math.min(colWidths.length, cell.colSpan + j), k;

						// Get the total width
						int spanWidth = 1;
						// Starts at 1 and each column adds its width minus 1 for the shared pixel.
						// Columns 30 and 40 give 69.
						for (k = j; k < kn; k++)	spanWidth += colWidths[k] - 1;

						// Take the bigger value between the target width and the cell's current size
						if (spanWidth > cell.rect.width) {
							cell.rect.width = spanWidth;
							cell.line.rect.width = spanWidth;
							cell.align();
						}
						else if (spanWidth < cell.rect.width) {
							// Distribute the difference among the spanned columns
							int diff = cell.rect.width - spanWidth;
							// Adds one pixel per column in turn from the left. A difference of 5
							// over two columns gives +3 and +2.
							while (diff > 0) {
								for (k = j; (k < kn) && (diff > 0); k++, diff --) {
									colWidths[k]++;
								}
							}

							changed = true;
						}
					}

					if (cell.rowSpan > 1) {
						int kn = Math.min(rowHeights.length, cell.rowSpan + i), k;

						// Get the total height
						int spanHeight = 1;
						for (k = i; k < kn; k++)	spanHeight += rowHeights[k] - 1;

						// Take the bigger value between the target height and the cell's current height
						if (spanHeight > cell.rect.height) {
							cell.rect.height = spanHeight;
							cell.line.rect.height = spanHeight;
							cell.align();
						}
						else if (spanHeight < cell.rect.height) {
							// Distribute the difference among the spanned rows
							int diff = cell.rect.height - spanHeight;
							while (diff > 0) {
								for (k = i; (k < kn) && (diff > 0); k++, diff --) {
									rowHeights[k]++;
								}
							}

							changed = true;
						}
					}

					xpos += colWidths[j] - 1;
				}

				// Check for the width of this row as it might be wider than the
				// table itself
				if (xpos - rect.x + 1 > rect.width) rect.width = xpos - rect.x + 1;

				ypos += rowHeights[i] - 1;
				i++;
			}
		}

		rect.height = ypos - rect.y + 1;

		// Adjust the table's `line' object
		line.rect.set(rect);
	}

	// Adds a row-spanning cell to `spanRows'
	void addRowSpan(HtmlCell cell) {
		// A cell spanning n rows is queued in entries 1 to n-1, one for each following row. Entry
		// 0 is the row being built, and lists are created on demand.
		for (int i = 1; i < cell.rowSpan; i++) {
			while (spanRows.size() <= i) spanRows.addElement(new Vector());

			Vector spanRow = (Vector)spanRows.elementAt(i);

			spanRow.addElement(cell);
		}
	}

	// Retrieves a row-spanning cell from `spanRows'. To truly eliminate old
	// cells, this function is meant to be called with sequentially
	// ascending rowPos values.
	HtmlCell getRowSpan(int rowPos) {
		// Returns and removes the first queued cell whose start column is at or before rowPos, and
		// null when there is none.
		if (spanRows.size() > 0) {
			Vector spanRow = (Vector)spanRows.firstElement();

			int n = spanRow.size();
			for (int i = 0; i < n; i++) {
				HtmlCell cell = (HtmlCell)spanRow.elementAt(i);
				if (cell.rowPos <= rowPos) {
					spanRow.removeElementAt(i);
					return cell;
				}
			}
		}

		return null;
	}

	// Translates all the cells of the table along the x-axis
	public void translateX(int xOff) {
		super.translateX(xOff);

		int n = rows.size();
		for (int i = 0; i < n; i++) {
			HtmlRow row = (HtmlRow)rows.elementAt(i);
			row.translateX(xOff);
		}
	}

	// Translates all the cells of the table along the y-axis
	public void translateY(int yOff) {
		super.translateY(yOff);

		int n = rows.size();
		for (int i = 0; i < n; i++) {
			HtmlRow row = (HtmlRow)rows.elementAt(i);
			row.translateY(yOff);
		}
	}
}
