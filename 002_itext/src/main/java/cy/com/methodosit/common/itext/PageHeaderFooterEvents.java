package cy.com.methodosit.common.itext;

import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;

/**
 * Page event handler that draws a one-cell header table above the top margin and a three-cell
 * footer table below the bottom margin on each finished page. Both header and a footer array of at
 * least three phrases must be set before the first page ends.
 */
class PageHeaderFooterEvents extends PdfPageEventHelper{
	
	private Phrase header;
	private Phrase[] footer;

	public void onEndPage(PdfWriter writer, Document document) {
		PdfContentByte cb = writer.getDirectContent();
		float top = document.top();
		float bottom = document.bottom();
		float left = document.left();
		float right = document.right();
		float leftMargin = document.leftMargin();
		float rightMargin = document.rightMargin();
		float topMargin = document.topMargin();

		PdfPTable ht = new PdfPTable(1);
		// Tables are 25 points wider than the text area and start 13 points left of it; on A4 with
		// 50-point side margins, this gives width 520 at x 37.
		ht.setTotalWidth(right - left + 25);
		ht.getDefaultCell().setBorderWidthLeft(0);
		ht.getDefaultCell().setBorderWidthRight(0);
		ht.addCell(header);
		// Header rows are drawn from 20 points above the top margin line downward; on the A4 Page
		// that is y 812.
		ht.writeSelectedRows(0, -1, left - 13, top + 20, cb);

		PdfPTable ft = new PdfPTable(3);
		ft.setTotalWidth(right - left + 25);
		ft.getDefaultCell().setBorderWidthLeft(0);
		ft.getDefaultCell().setBorderWidthRight(0);
		PdfPCell cell = null;

		cell = new PdfPCell(footer[0]);
		cell.setHorizontalAlignment(Element.ALIGN_LEFT);
		cell.setBorderWidthLeft(0);
		cell.setBorderWidthRight(0);
		ft.addCell(cell);

		cell = new PdfPCell(footer[1]);
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setBorderWidthLeft(0);
		cell.setBorderWidthRight(0);
		ft.addCell(cell);

		// The third footer cell gets the current page number appended, for example Page 3.
		Phrase page = new Phrase(footer[2]);
		page.add(new Chunk(" " + document.getPageNumber()));
		cell = new PdfPCell(page);
		cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		cell.setBorderWidthLeft(0);
		cell.setBorderWidthRight(0);
		ft.addCell(cell);

		// Footer rows hang from 5 points below the bottom margin line; for the Page layout that is
		// y 25.
		ft.writeSelectedRows(0, -1, left - 13, bottom - 5, cb);

	}

	public Phrase getHeader() {
		return header;
	}

	public void setHeader(final Phrase header) {
		this.header = header;
	}

	public Phrase[] getFooter() {
		return footer;
	}

	public void setFooter(final Phrase[] footer) {
		this.footer = footer;
	}


}
