/*
 * Renders form and table metadata as a PDF with iText, acting as the PDF output for the shared
 * generator callbacks. init loads the fonts and setOutputStream creates the Page, and startForm
 * sizes and opens that page. The later start/end callbacks then build tables on the containers
 * stack: each start pushes a table, each end pops it and writes it to the page through addTable,
 * and a nested table is wrapped into a cell of its parent. Column widths are measured in
 * characters and cached per table name. fontInUse is shared state that switches value cells to
 * bold for group headers and trailers.
 */
package cy.com.methodosit.common.itext;

import com.itextpdf.text.BadElementException;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPCellEvent;
import com.itextpdf.text.pdf.PdfPTable;

import cy.com.methodosit.common.AbstractGenerator;
import cy.com.methodosit.common.Convert;
import cy.com.methodosit.common.Message;
import cy.com.methodosit.common.Meta.ControlType;
import cy.com.methodosit.common.Meta.MControl;
import cy.com.methodosit.common.Meta.MForm;
import cy.com.methodosit.common.Meta.MTable;
import cy.com.methodosit.common.Meta.TableFunction;
import cy.com.methodosit.common.RowStatus;
import cy.com.methodosit.common.javascript.JavaScriptEngine;
import cy.com.methodosit.common.select.SelectModel;
import cy.com.methodosit.common.select.SelectModelFactory;
import cy.com.methodosit.common.util.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Stack;

import org.apache.log4j.Logger;

/**
 * Generator implementation for iText, a PDF generation library
 */
public class Generator extends AbstractGenerator {
  private final static Logger log = Logger.getLogger(Generator.class);
  /**
   * Left padding in points for a nested table, also subtracted from the width of tables built for
   * nested metadata.
   */
  private final int NESTED_INDENT = 15; 

  private Page page;
  /**
   * The top entry is the table that now receives cells; addTable pops it, or for nested tables
   * pops it and embeds it into the entry below.
   */
  private Stack<Table> containers = new Stack<Table>();
  private String path;
  private Font font12;
  private Font font10;
  private Font font10b;
  private Font font12b;
  private Font font8;
  private Font font8b;
  private Font font7;
  private Font font7b;
  private Font font6;
  /**
   * Font for value cells: font7 by default, font10b between startGroupHeader and endGroupHeader,
   * font7b while trailer cells are added.
   */
  private Font fontInUse;
  private JavaScriptEngine engine = null;
  private MForm form;
  
  public void init() {
    path = Util.getRootPath()+"/WEB-INF";

    // Fonts use IDENTITY_H with embedding so non-Latin text renders; if loading fails the error is
    // only logged and every font field stays null.
    try {
      BaseFont bFont = BaseFont.createFont(
          path+"/fonts/DejaVuSerif.ttf",
          BaseFont.IDENTITY_H, BaseFont.EMBEDDED
      );
      font12 = new Font(bFont, 12, Font.NORMAL);
      font10 = new Font(bFont, 10, Font.NORMAL);
      font10b = new Font(bFont, 10, Font.BOLD);
      font12b = new Font(bFont, 12, Font.BOLD);
      font8 = new Font(bFont, 8, Font.NORMAL);
      font8b = new Font(bFont, 8, Font.BOLD);
      font7 = new Font(bFont, 7, Font.NORMAL);
      font7b = new Font(bFont, 7, Font.BOLD);
      font6 = new Font(bFont, 6, Font.NORMAL);
      fontInUse = font7;
    } catch (DocumentException e) {
      log.error(e.toString(), e);
    } catch (IOException e) {
      log.error(e.toString(), e);
    }
  }

  @Override
  public void setOutputStream(OutputStream stream) {
    // A new Page is bound to each stream, so this must run before startForm, which sizes and opens
    // the page.
    page = new Page(clientData, stream);
  }
  
  @Override
  public boolean isStateful() {
    return false;
  }

  public void startForm(MForm form) {
    this.form = form;
    // Any orientation other than exactly "PORTRAIT", null included, rotates the named page size to
    // landscape.
    if ("PORTRAIT".equals(form.getPageOrientation()))
    	page.setPageSize(PageSize.getRectangle(form.getPageSize()));
    else
    	page.setPageSize(PageSize.getRectangle(form.getPageSize()).rotate());
    String title = form.getTitle();
    page.setHeader(new Phrase(title, font12b));
    // Footer has three small phrases: fixed text, the current date formatted by the converter, and
    // the localized word for "page".
    Phrase[] fPhrase = new Phrase[3];
    fPhrase[0] = new Phrase("Example Corp ", font6);
    fPhrase[1] = new Phrase(converter.toString(new Date()), font6);
    fPhrase[2] = new Phrase(dictionary.getString("page"), font6);
    page.setFooter(fPhrase);
    // Size, header and footer are all set before the page is opened.
    page.open();
  }
  
  public void endForm(MForm form) {
    if (page != null) {
      // A failure while closing is logged and also reported to the user as the E_PDF_CREATE
      // message.
      try {
        page.close();
      } catch (Exception e) {
        log.error(e.toString(), e);
        context.getMessages().error("E_PDF_CREATE");
      }
    }
  }
  
  public boolean skipTable(MTable tableEl) {
    return !tableEl.getPrint();
  }
  
  public void startTable(MTable tableEl) {
    if (log.isDebugEnabled())
      log.debug("["+tableEl.getName()+"] startTable");

    try {
    	// A table flagged for a new page can change page size and orientation mid-document, using
    	// the same PORTRAIT rule as startForm.
    	if (tableEl.getPrintOnNewPage())
    	{
    		if ("PORTRAIT".equals(tableEl.getPageOrientation()))
    	    	page.setPageSize(PageSize.getRectangle(tableEl.getPageSize()));
    	    else
    	    	page.setPageSize(PageSize.getRectangle(tableEl.getPageSize()).rotate());
    		page.newPage();
    	}
    	
      // A title is printed only for non-empty titles on tables that are not search tables; it is
      // pushed and at once flushed by addTable, so it appears before the table's rows.
      if (!"".equals(tableEl.getTitle()) && TableFunction.SEARCH != tableEl.getFunction()) {
    	float pageWidth = page.getPageSize().getWidth()-(tableEl.isNested()?NESTED_INDENT:0);
        Table titleTable = new Table(1, pageWidth);
        PdfPCell cell = new PdfPCell(new Phrase(tableEl.getTitle(), font10b));
        cell.setBorderWidth(0);
        if (!"".equals(tableEl.getTitle()))
          cell.setBorderWidthBottom(1);
        titleTable.addCell(cell);
        containers.push(titleTable);
        addTable(tableEl);
      }
    } catch (DocumentException e) {
      log.error(e.toString(), e);
    }
  }
  
  public void endTable(MTable tableEl, int rowNum) {
	  if (log.isDebugEnabled())
		  log.debug("["+tableEl.getName()+"] endTable");
  }
  
  /**
   * Writes the top table to the page and clears its body rows, so the same Table object can
   * collect the next rows without printing earlier ones twice.
   */
  private void addTable(MTable tableEl) {
	  if (log.isDebugEnabled())
		  log.debug("["+tableEl.getName()+"] Adding table");
	  // For nested tables the child is popped and placed in one borderless cell spanning all
	  // parent columns, indented by NESTED_INDENT; the parent stays on the stack.
	  if (tableEl.isNested()) {
		  Table nestedTable = containers.pop();
		  Table parentTable = containers.peek();
		  PdfPCell cell = new PdfPCell(nestedTable);
		  cell.setColspan(parentTable.getNumberOfColumns());
		  cell.setBorderWidth(0);
		  cell.setPaddingLeft(NESTED_INDENT);
		  // Two points of top padding keep a nested grid's header row off the parent's last row.
		  if (tableEl.isGrid() && nestedTable.getHeaderRows() > 0) {
		    cell.setPaddingTop(2);
		  }
		  parentTable.addCell(cell);
		  
		  try {
		    // The parent is written with only the new nested cell, then its body rows are cleared
		    // and its header is skipped on later writes, so the parent header prints once.
		    page.add(parentTable);
		    parentTable.deleteBodyRows();
		    parentTable.setSkipFirstHeader(true);
		    nestedTable.deleteBodyRows();  
	      } catch (DocumentException e) {
		    log.error(e.toString(), e);
	      }
	  } else {
		  try {
		    Table table = containers.pop();
		    page.add(table);
		    table.deleteBodyRows();
		  } catch (DocumentException e) {
		    log.error(e.toString(), e);
		  }
	  }
  }
  
  public void startGroupHeader(MTable tableEl) {
    if (log.isDebugEnabled())
      log.debug("["+tableEl.getName()+"] startGroupHeader");
    
    try {
      // One column per group field, spanning the full page width with no nested indent.
      Table table = new Table(tableEl.getGroupCount(), page.getPageSize().getWidth());
      containers.push(table);
      fontInUse = font10b;
    } catch (BadElementException e) {
      log.error(e.toString(), e);
    }
  }
  
  public void endGroupHeader(MTable tableEl) {
    if (log.isDebugEnabled())
      log.debug("["+tableEl.getName()+"] endGroupHeader");

    // Restores the normal value font before flushing the header table.
    fontInUse = font7;
    addTable(tableEl);
  }
  
  /**
   * Together with pageNum, records which table last printed column headers and on which page.
   */
  private String lastTableWithHeader = "";
  private int pageNum = -1;
  
  public void startGroupDetail(MTable tableEl, int rowNum) {
	String tableName = tableEl.getName();
    if (log.isDebugEnabled())
      log.debug("["+tableName+"] startGroupDetail"+" - isGrid:"+tableEl.isGrid());
    boolean needsHeaders = false;
    if (tableEl.getColumnHeaders()) {
      // Headers are emitted when the page changed or a different table starts. Example: rows of
      // one table on page 1 get headers only on the first row; the first row on page 2 gets them
      // again. pageNum starts at -1, so the first call always prints headers.
      if (pageNum!=page.getPageNumber() || !lastTableWithHeader.equals(tableName)) {
    	needsHeaders = true;
    	lastTableWithHeader = tableName;
    	pageNum = page.getPageNumber();
      }
    }
    createTable(tableEl,rowNum,needsHeaders);
  }
  
  /**
   * Widths per table name; a cached array is reused only while its length still matches the column
   * count.
   */
  private Hashtable<String, int[]> cachedWidths = new Hashtable<String, int[]>();
  private int[] getWidths(MTable tableEl) {
    int[] widths = cachedWidths.get(tableEl.getName());
    // Grid: one width per printable control, equal to the control's size, in control order.
    if (tableEl.isGrid()) {
      int width = tableEl.getPrintableControlCount();
      if (widths==null || widths.length!=width) {
        widths = new int[width];
        int w = 0;
        int controlCount = tableEl.getControlCount();
        for (int j=0; j<controlCount; j++) {
          MControl controlEl = tableEl.getControl(j, 0);
          if (controlEl.getPrint()) {
            widths[w++] = controlEl.getSize();
          }
        }
      }
    } else {
      int width = tableEl.getWidth();
      // A single-column layout is widened to two so one label/value pair fits.
      if (width == 1) {
    	width = 2;
      }
      if (widths==null || widths.length!=width) {
        widths = new int[width];
        boolean[] canAdjust = new boolean[width];
        Arrays.fill(canAdjust, true);
        String labelStr;
        int controlCount = tableEl.getControlCount();
        int w = 0;
        // Each printable control takes a label column then a value column, and each column keeps
        // the largest label or size seen. Example with width 4 and controls A, B (span 1), C (span
        // 2): A uses columns 0–1, B uses 2–3 and wraps to 0, C puts its label in 0, then w becomes
        // 1+3=4 and resets to 0.
        for (int j=0; j<controlCount; j++) {
          MControl controlEl = tableEl.getControl(j, 0);
          if (controlEl.getPrint()) {
            int size;
            labelStr = controlEl.getLabel();
            if (labelStr == null)
              size = 0;
            else {
              size = labelStr.length();
              // A label without spaces cannot wrap, so its column is kept out of shrinking.
              if (canAdjust[w] && !labelStr.contains(" ")) {
                canAdjust[w] = false;
              }
            }
            widths[w] = Math.max(size, widths[w]);
            w++;
            if (controlEl.getColumnSpan() == 1) {
              size = controlEl.getSize();
              widths[w] = Math.max(size, widths[w]);
              if (canAdjust[w]) {
                String type = controlEl.getDataType();
                ControlType controlType = controlEl.getControlType();
                // A numeric or date value column whose size sets the column width is not shrunk,
                // except for select-like and checkbox controls, which show text.
                if (ControlType.select!=controlType
                    && ControlType.lookup!=controlType
                    && ControlType.selectlist!=controlType
                    && ControlType.grabber!=controlType
                    && ControlType.checkbox!=controlType
                    && ("INT".equals(type)
                        || "CODEINT".equals(type)
                        || "DECIMAL".equals(type)
                        || "DATE".equals(type)
                        || "DATETIME".equals(type))
                    && size==widths[w] ) {
                  canAdjust[w] = false;
                }
              }
              w++;
              w%=width;
            } else {
              // A spanning value covers span*2-1 columns, matching the colspan set in
              // createItemFromElement.
              w += controlEl.getColumnSpan()*2-1;
              if (w>=width)
                w = 0;
            }
          }
        }
        // page width in characters, at 11 characters per inch (72 points)
        int pageWidth = ((int)page.getPageSize().getWidth())*11/72;
        int totalWidth = 0;
        int adjustableWidth = 0;
        int adjustableCount = 0;
        for (int i=0; i<width; i++) {
          totalWidth += widths[i];
          if (canAdjust[i]) {
            adjustableCount++;
            adjustableWidth += widths[i];
          }
        }
        // Overflow is taken from adjustable columns in proportion to their share of
        // adjustableWidth, with a floor of 6 characters. Example: widths [10,50] both adjustable,
        // page 40: diff 20, column 0 gives 10-3.33 truncated to 6, column 1 gives 50-16.67
        // truncated to 33.
        if (pageWidth<totalWidth && adjustableCount>0) {
          int diff = totalWidth-pageWidth;
          for (int i=0; i<width; i++) {
            if (canAdjust[i]) {
              if (widths[i]-diff*((double)widths[i]/adjustableWidth)>6) {
                widths[i]-=diff*((double)widths[i]/adjustableWidth);
              } else {
                widths[i]=6;
              }
            }
          }
        }
      }
    }
    cachedWidths.put(tableEl.getName(), widths);

    return widths;
  }
  
  private void createTable(MTable tableEl, int rowNum, boolean hasHeaders) {
    if (log.isDebugEnabled())
      log.debug("["+tableEl.getName()+"] createTable");
    Table table = null;
    float pageWidth = page.getPageSize().getWidth()-(tableEl.isNested()?NESTED_INDENT:0);
    try {
      if (tableEl.isGrid()) {
        int width = tableEl.getPrintableControlCount();
        int[] widths = getWidths(tableEl);
        int totalWidth = 0;
        for (int i : widths) {
          totalWidth += i;
        }
        // Converts characters to points at 10 characters per inch, with a minimum of 200 points,
        // capped at the available width. Example: widths summing to 30 give 216 points.
        totalWidth = totalWidth*72/10;
        if (totalWidth<200)
          totalWidth = 200;
        table = new Table(width,pageWidth >totalWidth ? totalWidth:pageWidth);
        table.setWidths(widths);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        if (hasHeaders) {
          // Marking one header row lets iText repeat the labels when the grid breaks across pages.
          table.setHeaderRows(1);
          int controlCount = tableEl.getControlCount();
          for (int j=0; j<controlCount; j++) {
            MControl controlEl = tableEl.getControl(j, 0);
            if (controlEl.getPrint()) {
              PdfPCell cell = new PdfPCell(new Phrase(controlEl.getLabel(),font7));
              cell.setBackgroundColor(BaseColor.LIGHT_GRAY);
              String type = controlEl.getDataType();
              ControlType controlType = controlEl.getControlType();
              // Header alignment follows the value cells: select-like and checkbox labels left,
              // INT, CODEINT and DECIMAL labels right.
              if (ControlType.select==controlType
                  || ControlType.lookup==controlType
                  || ControlType.selectlist==controlType
                  || ControlType.grabber==controlType
                  || ControlType.checkbox==controlType) {
                cell.setHorizontalAlignment(Element.ALIGN_LEFT);
              } else if ("INT".equals(type)
                  || "CODEINT".equals(type)
                  || "DECIMAL".equals(type)) {
                cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
              }
              table.addCell(cell);
            }
          }
        }
      } else {
    	// Non-grid detail is a single column; each record arrives as one cell holding the row
    	// table built by startRow and endRow.
    	table = new Table(1, pageWidth);
        int[] w = {1};
        table.setWidths(w);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
      }
      containers.push(table);
    } catch (DocumentException e) {
      log.error(e.toString(), e);
    }
  }
  
  public void endGroupDetail(MTable tableEl, int rowNum) {
    if (log.isDebugEnabled())
      log.debug("["+tableEl.getName()+"] endGroupDetail");

    addTable(tableEl);
  }
  
  public void startRow(MTable tableEl, int rowNum) {
    // Grid rows add cells straight into the detail table, so only form-style rows get their own
    // label/value table.
    if (!tableEl.isGrid()) {
      try {
        int width = tableEl.getWidth();
        if (width == 1) {
          width = 2;
        }
        float pageWidth = page.getPageSize().getWidth()-(tableEl.isNested()?NESTED_INDENT:0);
        Table table = new Table(width, pageWidth);
        table.setWidths(getWidths(tableEl));
        containers.push(table);
      } catch (BadElementException e) {
        log.error(e.toString(), e);
      } catch (DocumentException e) {
        log.error(e.toString(), e);
      }
    }
  }
  
  public void endRow(MTable tableEl, int rowNum) {
    if (!tableEl.isGrid()) {
      // completeRow fills a short last row, so a record with fewer controls than columns still
      // lays out.
      Table currentRowTable = containers.pop();
      currentRowTable.completeRow();
      Table currentDetailTable = containers.peek();
      PdfPCell cell = new PdfPCell(currentRowTable);
      cell.setBorder(Rectangle.NO_BORDER);
      currentDetailTable.addCell(cell);
      // An empty borderless cell goes in as the following row of the one-column detail table,
      // spacing records apart.
      cell = new PdfPCell(new Phrase(""));
      cell.setBorder(Rectangle.NO_BORDER);
      currentDetailTable.addCell(cell);
      // The detail table is flushed after every record and then pushed back, because addTable pops
      // it; startRow for the next record builds on top of it again.
      addTable(tableEl);
      containers.push(currentDetailTable);
    }
  }
  
  public void createItemFromElement(MControl controlEl, MTable tableEl, int rowNum, String value, int band) {
    ControlType controlType = controlEl.getControlType();

    if (!controlEl.getPrint())
      return;

    Table currentRowTable = containers.peek();
    
    String labelStr = controlEl.getLabel();

    // Form-style rows get a gray label cell before the value, bold when the label style is "cap".
    if (!tableEl.isGrid()) {
      PdfPCell cell = new PdfPCell(new Phrase(labelStr, "cap".equals(controlEl.getLabelStyle())?font7b:font7));
      cell.setBackgroundColor(BaseColor.LIGHT_GRAY);
      cell.setBorder(Rectangle.NO_BORDER);
      currentRowTable.addCell(cell);
    }
    switch (controlType) {
    // Stored codes are printed as their display labels, checkbox values as localized yes/no words,
    // image values as paths under the root, and passwords are never printed.
    case select:
    case selectlist:
    case lookup:
    case grabber:
      SelectModel model = SelectModelFactory.getInstance(tableEl, controlEl, rowNum, context);
      value = model.getLabelForCode(value);
      break;
    case checkbox:
      value = dictionary.getString(Convert.toBoolean(value)?"d13_1":"d13_2");
      break;
    case image:
      value = Util.getRootPath()+"/"+value;
      break;
    case password:
      value = "";
    }
    
    PdfPCell cell = null;
    if (ControlType.image==controlType) {
        try {
            Image image = Image.getInstance(value);
            image.setAlignment(Image.RIGHT | Image.TEXTWRAP);
            cell = new PdfPCell(image, true);
            cell.setBorder(Rectangle.NO_BORDER);
        } catch (Exception e) {
        	log.error(e.toString());
        	cell = new PdfPCell(new Phrase("", fontInUse)); // the missing image leaves its cell empty
        	cell.setBorder(Rectangle.NO_BORDER);
        }
    } else {
    	// Band 1 prints "label:value" in one left-aligned cell, with a null value shown as empty.
    	if(band == 1)
        {
    		if(value == null) value = "";
        	cell = new PdfPCell(new Phrase(labelStr+":"+value, fontInUse));
        	cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        	cell.setBorder(Rectangle.NO_BORDER);
        } else {
	    	cell = new PdfPCell(new Phrase(
	            value==null? "":(band==1?labelStr+":":"")+value, fontInUse)
	  	    );
	    	// A spanning form-style value covers span*2-1 columns, matching the width layout in
	    	// getWidths.
	    	if (!tableEl.isGrid() && controlEl.getColumnSpan()>1) {
	          cell.setColspan(controlEl.getColumnSpan()*2-1);
	    	}
        	String type = controlEl.getDataType();
        	if (ControlType.select==controlType
        			|| ControlType.lookup==controlType
        			|| ControlType.selectlist==controlType
        			|| ControlType.grabber==controlType
        			|| ControlType.checkbox==controlType) {
        		cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        	} else {
        		// Form-style values are always left-aligned; in grids INT, CODEINT and DECIMAL
        		// values align right, and other types keep the default alignment.
        		if (!tableEl.isGrid()) {
        			cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        		} else if ("INT".equals(type)
        				|| "CODEINT".equals(type)
        				|| "DECIMAL".equals(type)) {
        			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        		}
        	}
        	if (!tableEl.isGrid()) {
        		cell.setBorder(Rectangle.NO_BORDER);
        	}
        }
    }
    currentRowTable.addCell(cell);
  }

  /**
   * Messages, status fields, buttons and table removal have no PDF output, so these callbacks do
   * nothing.
   */
  public void createMessages(Message messages) {
  }

  public void createStatusField(String tableName, int rowNum, RowStatus status) {
  }

  public void createButtons(MTable table) {
  }

  public void removeTable(MTable tableEl) {
  }

  public void createGroupTrailer(MTable tableEl, double[] totals) {
    if (log.isDebugEnabled())
      log.debug("["+tableEl.getName()+"] createGroupTrailer");
    
    // Group trailer cells go into whichever table is currently on top of the stack.
    addTrailerControls(tableEl, totals);
  }
  
  public void createTrailer(MTable tableEl, double[] totals) {
    if (log.isDebugEnabled())
      log.debug("["+tableEl.getName()+"] createTrailer");

    // Totals are printed only for grids that have totals; a fresh grid without headers holds them
    // and is written at once.
    if (!tableEl.isGrid()) return;
    if (totals==null) return;

    createTable(tableEl,0,false);
    addTrailerControls(tableEl, totals);
    addTable(tableEl);
  }

  private void addTrailerControls(MTable tableEl, double[] totals) {
    // Trailer cells are bold; the normal font is restored at the end.
    fontInUse = font7b;
    int controlCount = tableEl.getControlCount();
    for (int j=0; j<controlCount; j++) {
      MControl controlEl = tableEl.getControl(j, 0);
      if (!controlEl.getPrint())
    	continue;
      String trailer = controlEl.getTrailer();
      // totals is indexed by control position, including non-printed controls. Non-DECIMAL totals
      // are cast to int, so 12.7 prints as 12.
      if ("SUM".equals(trailer)) {
        createItemFromElement(
          controlEl,tableEl,0,
          "DECIMAL".equals(controlEl.getDataType())?
              converter.toString(totals[j]):
              converter.toString((int)totals[j]),
          2
        );
      } else {
        // Columns without a SUM get an empty cell so that totals stay under their columns.
        MControl space = new MControl(dictionary);
        space.setControlType(ControlType.space);
        createItemFromElement(space, tableEl, 0, "", 2);
      }
    }
    fontInUse = font7;
  }

  @SuppressWarnings("unused")
  public class CellEvent implements PdfPCellEvent {
    @Override
    public void cellLayout(PdfPCell cell, Rectangle position,
        PdfContentByte[] canvases) {
      // Draws a thin dash-dot line along the cell's bottom edge on the table's line canvas.
      PdfContentByte b = canvases[PdfPTable.LINECANVAS];
      b.setLineDash(new float[] {2f,5f,1f,5f}, 3);
      b.setLineWidth(0.5f);
      b.moveTo(position.getLeft(), position.getBottom());
      b.lineTo(position.getRight(), position.getBottom());
      b.stroke();
    }
  }
}
