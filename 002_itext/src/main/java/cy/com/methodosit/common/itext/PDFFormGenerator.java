/*
 * Fills PDF AcroForm templates with report values and joins the filled forms into one output PDF.
 * The init step opens a PdfCopy over the output stream. Each table whose start-new-form mode is
 * ONCE, or each row in EACHROW mode, opens a template from the WEB-INF/docs directory into a
 * stamper that writes to a temporary file. Control values are written into matching fields.
 * closeAndAdd flattens that form and copies its pages into the output. endForm adds the last open
 * form and closes the document.
 */
package cy.com.methodosit.common.itext;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import cy.com.methodosit.common.AbstractGenerator;
import cy.com.methodosit.common.Convert;
import cy.com.methodosit.common.Message;
import cy.com.methodosit.common.Meta.ControlType;
import cy.com.methodosit.common.Meta.MControl;
import cy.com.methodosit.common.Meta.MForm;
import cy.com.methodosit.common.Meta.MTable;
import cy.com.methodosit.common.RowStatus;
import cy.com.methodosit.common.select.SelectModel;
import cy.com.methodosit.common.select.SelectModelFactory;
import cy.com.methodosit.common.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class PDFFormGenerator extends AbstractGenerator {
	
	private static final Logger log = Logger.getLogger(PDFFormGenerator.class);	
	
	/**
	 * tempPdf is one temporary path reused for every form, so each stamped form must be copied out
	 * by closeAndAdd before openForm writes the next one.
	 */
	private String appPath, tempPdf;
	private AcroFields acroFields;
	private BaseFont bFont;
	private PdfCopy copy;
	private Document document;
	/**
	 * Null means no form is open, which makes closeAndAdd a no-op.
	 */
	private PdfStamper stamper = null;
	/**
	 * Maps the short key tableName_controlName_rowNum to the full qualified field name in the
	 * currently open template.
	 */
	private Hashtable<String, String> fieldNames;
	/**
	 * Running total of pages already copied into the output, used to offset _PAGENO values.
	 */
	private int prevPageNumber = 0;
	private OutputStream stream;

	public PDFFormGenerator() {}
	
	@Override
	public void init() {
		appPath = Util.getRootPath()+"/WEB-INF";
		try {
			bFont=BaseFont.createFont(appPath+"/fonts/DejaVuSerif.ttf", BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
			document = new Document();
			// PdfCopy is bound to whatever stream holds now, so setOutputStream must be called
			// before init.
			copy = new PdfCopy(document, stream);
			document.open();
			// Only the path is kept; the stamper overwrites this file and closeAndAdd deletes it
			// after each form.
			tempPdf = File.createTempFile("pdftemp", "").getAbsolutePath();
		} catch (DocumentException e) {
			log.error(e.toString());
		} catch (IOException e) {
			log.error(e.toString());
		}
	}
	
	public void setOutputStream(OutputStream stream) {
		this.stream = stream;
	}
	

	@Override
	public boolean isStateful() {
		return false;
	}
 
    public void startForm(MForm form) { 
    }
 
    public void startRow(MTable tableEl, int rowNum) {
       	// In EACHROW mode every row gets its own copy of the template.
       	if (tableEl.getStartNewForm().equals("EACHROW")) {
    		if (log.isDebugEnabled())log.debug("["+tableEl.getName()+"] "+"Calling openForm() for row="+rowNum);
    		closeAndAdd(); // the previous row's form
    		openForm(tableEl, rowNum);
    	}
    }
 
    public void endRow(MTable tableEl, int rowNum) {
    }
 
    public boolean skipTable(MTable tableEl) {
    	// Returns true, meaning skip, when the table is not marked for printing.
    	return (!tableEl.getPrint());
    }

    public void startTable(MTable tableEl) {
    	if (log.isDebugEnabled())log.debug("["+tableEl.getName()+"] "+"startTable");
    	// Any mode other than NEVER first finishes the form that is still open; NEVER keeps
    	// filling the current one.
    	if (!tableEl.getStartNewForm().equals("NEVER")) closeAndAdd();
    	// ONCE opens one form for the whole table, reading its parameters from row 0.
    	if (tableEl.getStartNewForm().equals("ONCE")) openForm(tableEl, 0);
    }

    public void createTrailer(MTable table, double totals[]) {    	
    }
 
    public void createGroupTrailer(MTable table, double totals[]) {
    }
 
    public void startGroupHeader(MTable tableEl) {
    }

    public void endGroupHeader(MTable tableEl) {
    }

    public void startGroupDetail(MTable tableEl, int rowNum) {	
    }

    public void endGroupDetail(MTable tableEl, int rowNum) {	
    }

    public void endTable(MTable tableEl, int rowNum) {	
    }

    public void removeTable(MTable tableEl) {
    }

    public void endForm(MForm form) { 
    	// Adds the last open form before closing, or its pages would be lost.
    	closeAndAdd();
    	try {
			document.close();
		} catch (Exception e) {
			log.error(e.toString(), e);
			context.getMessages().error("E_PDF_CREATE");
		} 
    }
	
	public void createMessages(Message messages) {
	}
	
	public void createStatusField(String tableName, int rowNum, RowStatus status) {	
	}

	public void createItemFromElement(MControl controlEl, MTable tableEl, 
			int rowNum, String value, int band) {
		
		ControlType controlType = controlEl.getControlType();
		// For these list-type controls, the stored code is replaced by its display label before it
		// is written.
		if (ControlType.select == controlType || 
				ControlType.lookup == controlType ||
				ControlType.selectlist == controlType ||
				ControlType.grabber == controlType) {
			SelectModel model = SelectModelFactory.getInstance(tableEl, controlEl, rowNum, context);
			value = model.getLabelForCode(value);
		}
		
		try {
			String cName = controlEl.getName();
			// The value of a _PAGENO control is replaced by a page number derived from the field's
			// qualified name.
			if("_PAGENO".equals(cName)) {
				String name = fieldNames.get(tableEl.getName()+"_"+cName+"_"+rowNum);
				if (name == null) {
					if (log.isDebugEnabled())log.debug("["+tableEl.getName()+"] "+"No Page marker found in PDF Document");
				} else {
					int idx = name.indexOf("P");
					if (idx == -1) {
						log.warn("["+tableEl.getName()+"] "+"Page marker not found in PDF Field name "+name);
					} else {
						int idx2 = name.indexOf("]",idx);
						if (idx2 == -1) {
							log.warn("["+tableEl.getName()+"] "+"Page marker [ not found in PDF Field name "+name);
						} else {
							// Takes the text between the first "P" and the next "]", converts it
							// with default 1, and adds the pages already emitted; if it converts
							// to 2 after 3 earlier pages, the field shows 5.
							value = Convert.toCodeString(Convert.toCodeInt(name.substring(idx+1,idx2),1)+prevPageNumber);
						}
					}
				}
			}
			// _PAGENO also reaches this step, so its computed value is written like any other;
			// controls without a matching field are skipped silently.
			if(!"".equals(cName)){
				String name = fieldNames.get(tableEl.getName()+"_"+cName+"_"+rowNum);
				// The substitution font registered in openForm renders the value.
				if (name != null && !acroFields.setField(name, value) ) {
					log.warn("["+tableEl.getName()+"] "+name+" Not found in PDF form.");
				}
			}						
		} catch (DocumentException e) {
			log.error(e.toString());
		} catch (IOException e) {
			log.error(e.toString());
		} 			
	} 
	
	private void openForm(MTable tableEl, int rowNum) {
		try {
			String pdfForm = clientData.getParameter(tableEl.getName(), "pdfform", rowNum);
			if (log.isDebugEnabled())log.debug("["+tableEl.getName()+"] "+"PDF Form in "+tableEl.getName()+"_"+"pdfform"+"_"+rowNum+"="+pdfForm);
			// Returns with stamper still null, so rows for this table add nothing to the output.
			if (pdfForm == null) {
				log.warn("pdfForm was null. Is buffer=true missing from XML file?");
				return;
			}
			File docsDir = new File(appPath+"/docs").getCanonicalFile();
			File formFile = new File(docsDir, pdfForm).getCanonicalFile();
			// Canonical paths are compared with a trailing separator so names such as ../ cannot
			// reach files outside docs.
			if (!formFile.getPath().startsWith(docsDir.getPath()+File.separator)) {
				log.warn("["+tableEl.getName()+"] "+"PDF Form "+pdfForm+" is not located in the docs directory");
				return;
			}
			PdfReader reader = new PdfReader(appPath+"/docs/"+pdfForm);
			// The stamper writes the filled form to the temporary file, not to the output stream.
			stamper = new PdfStamper(reader,	new FileOutputStream(tempPdf));
			acroFields = stamper.getAcroFields();
			// Values in the field text can then be drawn with the embedded DejaVu font.
			acroFields.addSubstitutionFont(bFont);
			fieldNames = new Hashtable<String, String>();
			// Qualified names are keyed by their last segment without the trailing "[n]" index
			for (Iterator<?> it = acroFields.getFields().keySet().iterator(); it.hasNext();) {
				String name = (String) it.next();
				int idx = name.lastIndexOf('.');
				if (idx>-1) {
					// For example, form1[0].sub[0].ORDERS_QTY_0[0] is stored under ORDERS_QTY_0;
					// the three dropped characters assume a one-digit index.
					fieldNames.put(name.substring(idx+1,name.length()-3),name);
				} else {
					fieldNames.put(name,name);
				}
			}
			String lang = clientData.getParameter(tableEl.getName(), "lang", rowNum);
			if (log.isDebugEnabled())log.debug("["+tableEl.getName()+"] "+"Setting locale to "+lang+" for table "+tableEl.getName());
			// Changes the shared dictionary's language for the labels that follow.
			if (lang != null) dictionary.setLanguage(lang);	
		} catch (DocumentException e) {
			log.error(e.toString());
		} catch (IOException e) {
			log.error(e.toString());
		}
	}
	
	private void closeAndAdd() { 
		try {
			log.debug("[ ] "+"Close and Add Form.");
			if (stamper != null) {
			    // Flattening turns the fields into static page content so the copied pages carry
			    // the values.
			    stamper.setFormFlattening(true);
				stamper.close();					
				PdfReader reader = new PdfReader(tempPdf);
				int n = reader.getNumberOfPages();
				// Added before the next form opens, so that form's _PAGENO values count these
				// pages.
				prevPageNumber += n;
				// iText page numbers start at 1, so the loop runs from 1 through n inclusive.
				for (int i=1; i<=n; i++) {
					copy.addPage(copy.getImportedPage(reader, i));
				} 
				reader.close();
				new File(tempPdf).delete();
				// Cleared so that a second call, such as from endForm after startTable, does not
				// add the same form twice.
				stamper = null;
			}
		} catch (DocumentException e) {
			log.error(e.toString());
		} catch (IOException e) {
			log.error(e.toString());
		}
	}
	
	@Override
	public void createButtons(MTable table) {
	}
}
