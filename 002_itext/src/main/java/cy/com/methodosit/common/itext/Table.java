/*
 * A PdfPTable whose add method logs failures instead of throwing. The width constructor fixes the
 * table 72 points narrower than the given width, with borderless default cells.
 */
package cy.com.methodosit.common.itext;

import com.itextpdf.text.BadElementException;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPTable;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
class Table extends PdfPTable {

	private static final Logger log = Logger.getLogger(Table.class.getName());

	public Table(int columns) throws BadElementException {
		super(columns);
	}

	public Table(int columns, float width) throws BadElementException {
		super(columns);
		// For example, an A4 width of 595 gives a locked total width of 523 points.
		setTotalWidth(width - 72f);
		setLockedWidth(true);
		getDefaultCell().setBorder(Rectangle.NO_BORDER);
	}

	public void add(Phrase item) {
		try {
			addCell(item);
		} catch (Exception e) {
			log.error("add(Phrase) " + e.toString());
		}
	}

}
