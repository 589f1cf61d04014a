package cy.com.methodosit.common.html;

import cy.com.methodosit.common.Convert;

import java.io.IOException;
import java.io.Writer;

import org.apache.log4j.Logger;

/**
 * Class that represents an HTML Table.
 *
 */
class Table extends FlushableItemContainer {

	/**
	 * Log4j logger instance.
	 */
	private static final Logger log = Logger.getLogger(Table.class.getName());
	
	/**
	 * Added to each row's own number to build the row id, so rows keep unique ids when one table
	 * continues another.
	 */
	private int rowOffset = 0;
	private final int cols;
	private Item[] header;
	private boolean showHeader = true;
	private int nextHeaderCol = 0;
	private Item[] trailer;
	private int nextTrailerCol = 0;
	private int[] columnWidths;
	/**
	 * Cursor used by add(Item) and add(Item, int). add(Item, int, int) moves it past the last item
	 * placed.
	 */
	private int nextRow = 0;
	private int nextCol = 0;
	private int height = 0;
	private boolean hideIfEmpty = false;

	/**
	 * Constructor. Constructs a <code>Table</code> with <code>cols</code> columns.
	 *
	 * @param cols Column count
	 */
	public Table(int cols) {
		this.cols = cols;
	}

	/**
	 * Sets an <code>Item</code> to the desired row/column of this table. 
	 * If the column is out of range the error is logged and nothing is added.
	 *
	 * @param item The <code>Item</code> to set.
	 * @param colNum The desired column.
	 * @param rowNum The desired row.
	 */
	public void add(Item item, int colNum, int rowNum) {
		// Only the upper bound is checked. An out-of-range column is logged and the item is
		// dropped; nothing is thrown.
		if (colNum >= cols) {
			log.error("Column out of range " + colNum + ">=" + cols);
			return;
		}
		// Rows are looked up by row number and created when first needed, either here or when a
		// row span reserves them.
		Row row = (Row) getItem(rowNum);
		if (row == null) {
			row = new Row(rowNum);
			super.add(row, rowNum);
		}
		// A slot already holding an item or a row-span placeholder is skipped. The item moves
		// right, wrapping to column 0 of the next row, until a free slot is found. Example: cols=3
		// with (2,0) taken, the item goes to (0,1).
		if (row.getItem(colNum) == null) {
			row.set(new Cell(item), colNum);
			int colSpan = 1;
			if(item.getRowSpan() > 1) {
				for (int i = 1; i < item.getRowSpan(); i++) {
					// reserve the spanned cell in the following rows
					Row newRow = (Row) getItem(rowNum+i);
					if(newRow == null) {
						newRow = new Row(rowNum+i);
						super.add(newRow, rowNum+i);
					}
					// A placeholder cell with no item writes no td tags, so the cell covered by
					// the span produces no markup. It still blocks later adds.
					newRow.set(new Cell(null), colNum);
				}
			}
			// Only the cursor skips the columns covered by a column span. Example: colNum=1,
			// span=2, cols=3 gives 1+2>=3, so the next add goes to row+1, column 0.
			colSpan = item.getColumnSpan();
			if (colNum + colSpan >= cols) {
				nextCol = 0;
				nextRow = rowNum + 1;
			} else {
				nextCol = colNum + colSpan;
				nextRow = rowNum;
			}
		} else {
			if(colNum+1>=cols) {
				add(item,0,rowNum+1);
			} else {
				add(item,colNum+1,rowNum);
			}
		}
	}

	/**
	 * Adds an <code>Item</code> to the given column of the next row of this Table.
	 *
	 * @param item The <code>Item</code> to add.
	 * @param colNum The desired column.
	 */
	@Override
	public void add(Item item, int colNum) {
		// Uses the row the cursor is currently on. That is a new row only when the previous add
		// filled the last column.
		add(item, colNum, nextRow);
	}

	/**
	 * Adds an <code>Item</code> to the next column of this Table.
	 *
	 * @param item The <code>Item</code> to add
	 */
	@Override
	public void add(Item item) {
		add(item, nextCol, nextRow);
	}

	/**
	 * Add an <code>Item</code> to the table header at the next column.
	 *
	 * @param item The <code>Item</code> to add.
	 * @see addHeader(Item item, int colNum)
	 */
	public void addHeader(Item item) {
		addHeader(item, nextHeaderCol);
	}

	/**
	 * Add an <code>Item</code> to the table header.
	 *
	 * @param item The <code>Item</code> to add.
	 * @param colNum The zero based column number
	 */
	public void addHeader(Item item, int colNum) {
		if (colNum >= cols) {
			log.warn("Header column out of range " + colNum + ">=" + cols);
			return;
		}
		if (header == null) {
			// Allocated on first use with one slot per column. A non-null header also supplies the
			// column widths when none are set.
			header = new Item[cols];
		}
		header[colNum] = item;
		// Can reach cols. A following addHeader(Item) is then logged and dropped.
		nextHeaderCol = colNum + 1;
	}

	/**
	 * Adds an <code>Item</code> to the table trailer at the next column.
	 *
	 * @param item The <code>Item</code> to add.
	 * @see addTrailer(Item item, int colNum)
	 */
	public void addTrailer(Item item) {
		addTrailer(item, nextTrailerCol);
	}

	/**
	 * Add an <code>Item</code> to the table trailer.
	 *
	 * @param item The <code>Item</code> to add.
	 * @param colNum The zero based column number
	 */
	public void addTrailer(Item item, int colNum) {
		if (colNum >= cols) {
			log.warn("Trailer column out of range");
			return;
		}
		if (trailer == null) {
			trailer = new Item[cols];
		}
		trailer[colNum] = item;
		// Can reach cols. A following addTrailer(Item) is then logged and dropped.
		nextTrailerCol = colNum + 1;
	}

	/**
	 * Hides this table if empty.
	 *
	 * @param hideIfEmpty If empty and true, this table will not render.
	 */
	public void setHideIfEmpty(boolean hideIfEmpty) {
		this.hideIfEmpty = hideIfEmpty;
	}

	/**
	 * Sets this table completed for flushing the items it contains. 
	 *
	 * @param complete Completed status
	 */
	@Override
	public void setComplete(boolean complete) {
		// Rows and cells are created already complete. Only the last row and its last cell receive
		// the new flag here.
		super.setComplete(complete);
		if (getItemCount() > 0) {
			Row row = (Row) getItem(getItemCount() - 1);
			if (row != null) {
				row.setComplete(complete);
				if (row.getItemCount() > 0) {
					Item last = row.getItem(row.getItemCount() - 1);
					if (last != null) {
						last.setComplete(complete);
					}
				}
			}
		}
	}

	/**
	 * Unsupported.
	 *
	 * @param item The <code>Item</code> to add.
	 */
	@Override
	public void addFirst(Item item) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * Unsupported.
	 *
	 * @param index The zero based row number of the <code>Item</code> to delete.
	 */
	@Override
	public void deleteItem(int index) {
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
	/**
	 * Generates the text for the table tag. This method is called first, followed
	 * by the rows of this table, and generateEnd.
	 *
	 * @param out The HTML Writer.
	 * @param js The JavaScript Writer.
	 * @throws IOException From Writer.
	 * @see generateItems
	 * @see generateEnd
	 */
	@Override
	protected void generateStart(Writer out, Writer js) throws IOException {
		// This same check appears in all four generation hooks, so an empty hidden table writes
		// nothing at all. Keep the four checks in step.
		if (hideIfEmpty && getItemCount() == 0) {
			return;
		}
		//table always starts from the start of the line
		out.write("\n<table ");
		if (!"".equals(getStyle())) {
			out.write(" class=\"");
			out.write(getStyle());
			out.write("\"");
		}
		if (!"".equals(getName())) {
			out.write(" id=\"");
			out.write(getName());
			out.write("\"");
		}
		out.write(">");
		// Explicit widths take precedence over header sizes. Each width is multiplied by 5, so 20
		// becomes "100". A width of 0 or less writes "0*". The array must have at least cols
		// entries.
		if(columnWidths!=null) {
			out.write("<colgroup>");
			for(int j=0;j<cols;j++) {
				out.write("<col width=\"");
				if(columnWidths[j] > 0) {
					out.write(Convert.toCodeString(columnWidths[j]*5));
				} else {
					out.write("0*");
				}
				out.write("\">");
			}
			out.write("</colgroup>");
		}
		if (header != null) {
			// Header sizes are used, with the same factor of 5, only when no explicit widths were
			// set.
			if(columnWidths == null) {
				out.write("<colgroup>");
				for(int j=0;j<cols;j++) {
					out.write("<col width=\"");
					if(header[j] != null && header[j].getSize() > 0) {
						out.write(Convert.toCodeString(header[j].getSize()*5));
					} else {
						out.write("0*");
					}
					out.write("\">");
				}
				out.write("</colgroup>");
			}
			// Hiding the header still keeps the colgroup derived from it.
			if (showHeader) {
				out.write("<tHead>");
				out.write("<tr>");
				for (int j = 0; j < cols; j++) {
					out.write("<th>");
					if (header[j] != null) {
						header[j].generate(out, js);
					} else {
						out.write("&nbsp;");
					}
					out.write("</th>");
				}
				out.write("</tr>");
				out.write("</tHead>");
			}
		}
		out.write("<tBody");
		// A positive height adds both the scrollable class and a pixel height to the body.
		if(height > 0) {
			out.write(" class=\"scrollable\"");
		}
		if(height > 0) {
			out.write(" height=\"");
			out.write(Convert.toCodeString(height));
			out.write("px\"");
		}
		out.write(">");
	}
	
	@Override
	protected void flushItems(Writer out, Writer js) throws IOException {
		if (hideIfEmpty && getItemCount() == 0) {
			return;
		}
		super.flushItems(out, js);
	}
	
	@Override
	protected void generateItems(Writer out, Writer js) {
		if (hideIfEmpty && getItemCount() == 0) {
			return;
		}
		super.generateItems(out, js);
	}

	/**
	 * Generates the trailing tags for the table.
	 *
	 * @param out The HTML Writer.
	 * @param js The JavaScript Writer.
	 * @throws IOException From Writer.
	 */
	@Override
	protected void generateEnd(Writer out, Writer js) throws IOException {
		if (hideIfEmpty && getItemCount() == 0) {
			return;
		}
		// Closes the tBody opened in generateStart.
		out.write("</tBody>");
		if (trailer != null) {
			out.write("<tFoot>");
			out.write("<tr>");
			for (int j = 0; j < cols; j++) {
				out.write("<td>");
				if (trailer[j] != null) {
					trailer[j].generate(out, js);
				} else {
					out.write("&nbsp;");
				}
				out.write("</td>");
			}
			out.write("</tr>");
			out.write("</tFoot>");
		}
		out.write("</table>");
	}

	public int getRowOffset() {
		return rowOffset;
	}

	public void setRowOffset(int rowOffset) {
		this.rowOffset = rowOffset;
	}
	
	/**
	 * Returns the column width.
	 *
	 * @return The size.
	 */
	public int[] getColumnWidths() {
		// Returns the stored array itself. When it is absent, a new array is built from header
		// sizes on each call. Returns null when there are neither widths nor header.
		if(columnWidths!=null) {
			return columnWidths;
		}
		if(header!=null) {
			int[] w = new int[cols];
			for(int j=0;j<cols;j++) {
				w[j]=header[j]!=null?header[j].getSize():0;
			}
			return w;
		}
		return null;
	}
	
	/**
	 * Sets the column width.
	 *
	 * @param columnWidths The size
	 */
	public void setColumnWidths(int[] columnWidths) {
		this.columnWidths=columnWidths;
	}

	/**
	 * Gets the number of columns.
	 *
	 * @return The number of columns.
	 */
	public int getColumns() {
		return cols;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public boolean getShowHeader() {
		return showHeader;
	}

	public void setShowHeader(boolean showHeader) {
		this.showHeader = showHeader;
	}
	
	/**
	 * Inner class that represents a <code>Table</code> row.
	 *
	 */
	private class Row extends FlushableItemContainer {

		private int rowId;

		/**
		 * Constructs a new row with the column count of the enclosing Table,
		 * occupying the <code>rowNum</code> row of the enclosing Table.
		 * Note: The row does not protect from changing its columns since it is added
		 * in the table after it is completed.
		 *
		 * @param rowNum The desired row.
		 */
		public Row(int rowNum) {
			// Each row holds one slot per table column.
			super(Table.this.cols);
			rowId = rowNum;
			isComplete = true;
		}

		/**
		 * Generates the static start text of this row.
		 * 
		 * @param out The Html Writer.
		 * @param js The Js Writer.
		 * @throws IOException From Writer.
		 */
		@Override
		protected void generateStart(Writer out, Writer js) throws IOException {
			out.write("<tr");
			String name = Table.this.getName();
			if (!"".equals(name)) {
				out.write(" id=\"");
				out.write(name);
				out.write("_row_");
				// Example: name "t", row 2, offset 10 gives the id "t_row_12". No id is written
				// for an unnamed table.
				out.write(Convert.toCodeString(rowId+Table.this.rowOffset));
				out.write("\"");
			}
			out.write(" >");
		}

		/**
		 * Generates the trailing html tags.
		 *
		 * @param out The Html Writer.
		 * @param js The Js Writer.
		 * @throws IOException From Writer.
		 */
		@Override
		protected void generateEnd(Writer out, Writer js) throws IOException {
			out.write("</tr>");
		}
	}

	/**
	 * Inner class that represents a single cell of the enclosing Table.
	 *
	 */
	private class Cell extends FlushableItemContainer {

		/**
		 * Constructs a new cell and adds the specified <code>Item</code>.
		 * Note: The cell does not protect from adding <code>Items</code> its column,
		 * or changing them since it is added in the table after it is completed.
		 *
		 * @param item The <code>Item</code> of this cell, or null for a cell covered by a row span.
		 */
		public Cell(Item item) {
			add(item);
			isComplete = true;
		}

		/**
		 * Generates the static start html tags.
		 * @param out The Html Writer.
		 * @param js The Js Writer.
		 * @throws IOException From Writer.
		 */
		@Override
		protected void generateStart(Writer out, Writer js) throws IOException {
			Item item = getItem(0);
			if (item != null) {
				int span = item.getColumnSpan();
				if (span > 1) {
					// The colspan and rowspan values are written without quotes.
					out.write("<td colspan=");
					out.write(Convert.toCodeString(span));
				} else {
					out.write("<td");
				}
				if (item.getRowSpan() > 1) {
					out.write(" rowspan=");
					out.write(Convert.toCodeString(item.getRowSpan()));
				}
				if(!"".equals(item.getBoxStyle())) {
					out.write(" class=\"");
					out.write(item.getBoxStyle());
					out.write("\"");
				}
				out.write(">");
			}
		}

		/**
		 * Generates the trailing html tags.
		 *
		 * @param out The Html Writer.
		 * @param js The Js Writer.
		 * @throws IOException Form Writer.
		 */
		@Override
		protected void generateEnd(Writer out, Writer js) throws IOException {
			if (getItem(0) != null) {
				out.write("</td>");
			}
		}
	}
}
