/*
 * An A4 iText document that creates its own PdfWriter and draws a header and footer on each page
 * through a PageHeaderFooterEvents instance. The static display method renders the current client
 * request as a PDF report into a temporary file and opens it with the desktop's default viewer.
 */
package cy.com.methodosit.common.itext;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfWriter;

import cy.com.methodosit.common.ClientData;
import cy.com.methodosit.common.OutputType;
import cy.com.methodosit.common.Processor;
import cy.com.methodosit.common.action.ActionType;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class Page extends Document {
	
	private static final Logger log = Logger.getLogger(Page.class);
	
	private PdfWriter pdfWriter;
	private PageHeaderFooterEvents events = new PageHeaderFooterEvents();
	
	public Page(ClientData clientData, OutputStream out) {
		// Margins are left 50, right 50, top 50 and bottom 30 points.
		super(PageSize.A4,50, 50, 50, 30); 
		try {
			PdfWriter pdfWriter = PdfWriter.getInstance(this, out);
			// The writer is stored in the field here; the print check below uses that field.
			setPdfWriter(pdfWriter);
			pdfWriter.setPageEvent(events);
		} catch (DocumentException e) {
			log.error(e.toString());
		}
		if (clientData.getParameter("dst") != null) {
			// For PRINT, document-level JavaScript prints without a dialog and then closes the
			// viewer.
			if (clientData.getParameter("dst").equals("PRINT")) {
				pdfWriter.addJavaScript("this.print(false)", false);
				pdfWriter.addJavaScript("this.close()", false);
			}
		}
	}
	
	public static void display(ClientData clientData) {
		try {
			File pdfFile = File.createTempFile("report", ".pdf");
			OutputStream stream = new FileOutputStream(pdfFile);
			clientData.setAction(ActionType.REPORT);
			clientData.setParameter("do_button", ""); // else the last button's action runs again
			// Renders the request as PDF straight into the temporary file; the stream is closed
			// before the viewer opens the file.
			Processor.process(clientData, OutputType.PDF, OutputType.HTML, stream, null);
			stream.close();
			if (Desktop.isDesktopSupported()) {
				Desktop.getDesktop().open(pdfFile);
			} else if ("Linux".equals(System.getProperty("os.name"))) {
				Runtime.getRuntime().exec("xdg-open "+ pdfFile);
			} else {
				log.error("Desktop.isDesktopSupported() returned false. File was:"+pdfFile);
			}
		} catch (IOException e) {
			log.error(e.toString());
		} catch (Exception e) {
			log.error(e.toString());
		}
	}
	
	public PdfWriter getPdfWriter() {
		return pdfWriter;
	}

	public void setPdfWriter(final PdfWriter pdfWriter) {
		this.pdfWriter = pdfWriter;
	}

	public void setHeader(Phrase header) {
		events.setHeader(header);
	}

	public void setFooter(final Phrase[] footer) {
		events.setFooter(footer);
	}
}
