/*
 * Builds an HTML page tree from form metadata and writes it, together with client-side JavaScript,
 * to an output stream. The caller drives it through paired callbacks (startForm/endForm,
 * startTable/endTable, startGroupHeader/endGroupHeader, startGroupDetail/endGroupDetail,
 * startRow/endRow), with item, button, trailer and message calls in between. Each start method
 * pushes an ItemContainer onto a stack and each matching end pops it, so new items always land in
 * the container on top. init must run first because it creates the Page and pushes it as the
 * bottom of that stack, and setOutputStream must come before endForm or any report flush.
 * JavaScript for filters, expressions, trailer sums and per-table column definitions goes into the
 * page's JavaScript writer, and endForm finally generates the whole page.
 */
package cy.com.methodosit.common.html;

import cy.com.methodosit.common.AbstractGenerator;
import cy.com.methodosit.common.AbstractMenuData;
import cy.com.methodosit.common.Convert;
import cy.com.methodosit.common.GlobalProperties;
import cy.com.methodosit.common.Images;
import cy.com.methodosit.common.Message;
import cy.com.methodosit.common.Meta.ButtonType;
import cy.com.methodosit.common.Meta.ControlType;
import cy.com.methodosit.common.Meta.MControl;
import cy.com.methodosit.common.Meta.MEvent;
import cy.com.methodosit.common.Meta.MExpression;
import cy.com.methodosit.common.Meta.MFilter;
import cy.com.methodosit.common.Meta.MForm;
import cy.com.methodosit.common.Meta.MTable;
import cy.com.methodosit.common.Meta.TableFunction;
import cy.com.methodosit.common.OutputType;
import cy.com.methodosit.common.RowStatus;
import cy.com.methodosit.common.action.ActionType;
import cy.com.methodosit.common.javascript.JavaScriptEngine;
import cy.com.methodosit.common.select.SelectModel;
import cy.com.methodosit.common.select.SelectModelFactory;
import cy.com.methodosit.common.util.NullWriter;
import cy.com.methodosit.common.util.StringBuilderWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.log4j.Logger;

/**
 * 
 * Generates a Page structure of the HTML object tree. The HTML object tree is composed of {@link Item}s.
 * To generate the HTML, invoke the {@link Page#generate(Writer,PrintWriter)} method of the page passing the Print Writer to write either HTML or JavaScript to.
 * 
 * 
 *
 */
public class Generator extends AbstractGenerator {
	
	/**
	 * Besides logging, the debug level changes output: startTable then shows the table name and an
	 * edit link in each title.
	 */
	private static final Logger log = Logger.getLogger(Generator.class);

	/**
	 * Middle part of the hidden field name tableName_s_rowNum that createStatusField writes for
	 * each row.
	 */
	static final String STATUS_NAME="s";

	/**
	 * Middle part of the hidden field tableName_pg_0 that carries the current page number of a
	 * paged table.
	 */
	static final String PAGE_NO="pg";
	/**
	 * Middle part of the hidden field tableName_nx_0 that createButtons writes with the more-data
	 * flag when it builds a NEXT button.
	 */
	static final String NEXT_ENABLE="nx";
	
	/** The page - the main component of the HTML object tree that will represent the calculated HTML */
	protected Page page;
	
	/**
	 * Stack of open containers, whose top receives every new item. The page pushed by init stays
	 * at the bottom, and start/end callbacks must stay balanced because removeContainer pops
	 * without checking.
	 */
	private Deque<ItemContainer> containers= new ArrayDeque<ItemContainer>();
	/** The tab control, used when the form places its tables in tab pages */
	private Tab tab=null;
	/** Whether the form places its tables in tab pages */
	private boolean useTab=false;
	/** Tab order index of the generated items */
	private int tabIndex=1;
	
	/**
	 * Set by startForm and handed to the JavaScriptEngine when report expressions are run.
	 */
	protected MForm formEl;
	/**
	 * Destination of endForm and of the incremental report flushes; it stays null until
	 * setOutputStream succeeds.
	 */
	private Writer out=null;
	
	/**
	 * Created lazily on the first report or header table with expressions, then reused for later
	 * tables of the form.
	 */
	private JavaScriptEngine engine=null;

	/**
	 * Wraps the stream in a buffered UTF-8 writer. If the encoding is rejected, the error is only
	 * logged and out keeps its previous value.
	 */
	public void setOutputStream(OutputStream stream){
		try {
			this.out=new BufferedWriter(new OutputStreamWriter(stream,"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			log.error(e.toString());			
		}
	}

	/**
	 * Creates the page and copies the dictionary and session data into it. When the request has a
	 * non-empty target parameter, the f, target, seltype and extratarget parameters are carried
	 * into the page as hidden fields. The URI set here is "?f=" plus the client file, and
	 * startTable later parses it for the editor link. The page is pushed last so that it becomes
	 * the bottom container.
	 */
	public void init() {
		page=new Page();
		page.setDictionary(context.getDictionary());		
		page.addSessionData(clientData.getSessionData());
		if(!clientData.isParameterEmpty("target")){
			page.add(new Hidden("f",clientData.getParameter("f")));
			page.add(new Hidden("target",clientData.getParameter("target")));
			page.add(new Hidden("seltype",clientData.getParameter("seltype")));
			page.add(new Hidden("extratarget",clientData.getParameter("extratarget")));
		}
		page.setURI("?f="+clientData.getFile());		
		containers.push(page);
	}
	

	public boolean isStateful() {
		return false;
	}
	
	/**
	 * Copies title, menu, tab mode, script files, form events and CSS files from the form
	 * metadata, in metadata order. A menu already cached as text in the session is used as is;
	 * otherwise menu data is built from the context.
	 */
	public void startForm(MForm formEl){
		this.formEl=formEl;
		page.setTitle(formEl.getTitle());
		if(formEl.getHasMenu()){
			String cachedMenu=context.getClientData().getSessionData().getMenu();
			if(cachedMenu!=null){
				page.setMenuText(cachedMenu);
			} else {
				page.setMenuData(AbstractMenuData.getMenuData(context));
			}
		}
		// The JavaScript variable useTab is written in both branches, so client code can always
		// read it.
		useTab=formEl.getUseTab();
		if(useTab){
			tab=new Tab();
			page.addJavaScript("var useTab=true;\n");
		} else {
			page.addJavaScript("var useTab=false;\n");			
		}
		// Script files, then form-level events, then CSS files are added in the order the form
		// lists them.
		int sz=formEl.getJavaScriptFileCount();
		for(int i=0;i<sz;i++){
			page.addJavaScriptFile(formEl.getJavaScriptFile(i));
		}
		int eventsLength=formEl.getEventCount();
		for(int i = 0; i < eventsLength; i++) {
			MEvent eventEl=formEl.getEvent(i);
			page.addEvent(eventEl.getName(),eventEl.getScript());
		}	
		sz=formEl.getCSSFileCount();
		for(int i=0;i<sz;i++){
			page.addCSSFile(formEl.getCSSFile(i));
		}
	}	
	public void setExpanded(String tableName,boolean expanded){		
		// The layer name is the table name plus "l", the same suffix startTable gives every table
		// layer, so this call targets the table's layer.
		page.addJavaScript("expand('"+tableName+"l',"+expanded+",'"+Images.EXPAND+"','"+Images.FOLD+"');\n");
	}

	public void setFocus(MTable tableEl) {
		// Tabs are only selected in tab mode. Report tables always select their own page; other
		// tables prefer the lastTabName request parameter and fall back to "tab" plus the tab
		// name, e.g. tab name "main" with no parameter selects "tabmain".
		if(useTab){
			if(tableEl.isReportTable()){
				tab.selectTabPage("tab"+tableEl.getTabName());
			} else {
				String lastTab=clientData.getParameter("lastTabName");
				String tabName = (lastTab==null)?"tab"+tableEl.getTabName():lastTab;
				tab.selectTabPage(tabName);						
			}
		}
	}
	
	/**
	 * At the end of the form generation, we append the tab control if it is used (tables are placed inside the top tab page).
	 * Then we generate the page using its generate() method. 
	 * @param form the form being generated
	 */
	public void endForm(MForm form) {	
		// The tab control is added only now, after every other page item, so the tab pages filled
		// during startTable are complete when they are attached.
		if(useTab) page.add(tab);
		// A fresh form id is taken from the session data for this form source and stored in the
		// hidden field "pw" before the page is generated.
		String formId=context.getClientData().getSessionData().resetFormID(form.getFormSource());
		page.add(new Hidden("pw",formId));
		try {
			// An IOException while writing is logged with its stack trace and not rethrown, so the
			// caller sees no failure.
			page.generate(out,null);
		} catch (IOException e) {
			log.error(e.toString(),e);
		}
	}
	/**
	 * The HTML generator does not skip tables.
	 */
	public boolean skipTable(MTable tableEl) {
		return false; 
	}

	/**
	 * We create the layers that will represent the tables.
	 * It may have a title to which we can add buttons, filters, progress bars (through the getTitleItem() method).
	 * 
	 */
	public void startTable(MTable tableEl) {

		// Frames and layers are the two kinds of table containers; either one ends up on top of
		// the stack so the table's later items land inside it.
		String tableName=tableEl.getName();
		if(log.isDebugEnabled()){
			log.debug("[" + tableName+ "] startTable: format:"+tableEl.getFormat());
		}
		if(TableFunction.FRAME==tableEl.getFunction()){
			//it it is a frame then create a Frame
			Frame f=new Frame();
			f.setName(tableName);
			f.setStyle(tableEl.getStyle());
			f.setSourceURL(tableEl.getSourceURL());
	
			// With tabs, tab name "_top" keeps the frame in the current container. Any other name
			// goes into the tab page keyed "tab" plus the name; that page's title falls back to
			// the table title when the tab title is empty, and the frame is pushed without being
			// added to the previous container.
			if(useTab){
				String tabName=tableEl.getTabName();
				if("_top".equals(tabName)){
					addContainer(f);
				} else {
					tabName="tab"+tabName;
					String tabTitle=tableEl.getTabTitle();									
					if("".equals(tabTitle))tabTitle=tableEl.getTitle();
					TabPage tp= tab.getTabPage(tabName,tabTitle);									
					tp.setVisible(true);
					tp.add(f);
					containers.push(f);
				}						
			} else {
				addContainer(f);
			}

		} else {

			//Create a Layer - which will contain the table
			Layer layer=new Layer();
			// An empty title produces no title items at all, including no page-number label, even
			// for a paged table.
			String tableTitle=tableEl.getTitle();
			if(!"".equals(tableTitle)){
				// In debug mode the title shows the table name and an [Edit] link that opens the
				// editor form filtered to this table and XML file.
				if(log.isDebugEnabled()){
					Text t=new Text(tableTitle+" [[ "+tableName+"  ]]");
					t.setStyle("tTitle");
					layer.addTitleItem(t);								
					try {
						// The file name comes from the query set in init: "?f=orders.xml" gives
						// the query "f=orders.xml", and the text after the first "=" gives
						// "orders.xml". Without a query, the DefaultXMLFile property is used. Any
						// exception is only logged, and the title text stays without the link.
						URI uri=new URI(this.page.getURI());
						String filename=uri.getQuery();
						if(filename==null) {
							filename=GlobalProperties.get("DefaultXMLFile");
						}
						filename=filename.substring(filename.indexOf("=")+1);
						Link editor=new Link(tableName+"editor");
						editor.setTarget("_blank");
						editor.setStyle("wt");
						editor.setBaseURL(uri.getPath()+"?f=editor/editor.xml&amp;do=FIND&amp;s_filename_0="+filename
								+"&amp;s_s_0="+"1"+"&amp;s_tablename_0=");
						editor.setValue(tableName+"|  [Edit]");
						layer.addTitleItem(editor);
					} catch (Exception e){
						log.error(e.toString());
					}
				} else{
					Text t=new Text(tableTitle);
					t.setStyle("tTitle");
					layer.addTitleItem(t);					
				}
				// Only paged tables (rowsPerPage above 0) get the page-number label and hidden
				// field; others get a "&nbsp;" text with the same page style in its place.
				if(tableEl.getRowsPerPage()>0){
					//If table is Paged add the Page No. label
					String pgNoStr=converter.toString(clientData.getPageNumber(tableName));
					// Here page still means the Page field, because the local Text variable named
					// page is declared on the next line; from that line on, page refers to the
					// label.
					page.add(new Hidden(tableName +"_"+PAGE_NO+"_"+"0",pgNoStr));
					Text page=new Text(dictionary.getString("pgno")+": "+pgNoStr);
					page.setStyle("page");
					layer.addTitleItem(page);
				} else {
					Text page=new Text("&nbsp;");
					page.setStyle("page");
					layer.addTitleItem(page);					
				}
			}
			
			// A nested layer is placed inside the Table on top of the stack, so that top must be a
			// Table or the cast fails. The layer spans all the table's columns, cannot be
			// collapsed and is always expanded.
			if(tableEl.isNested()){
				layer.setStyle(tableEl.getStyle());
				layer.setExpandable(false);
				layer.setExpanded(true);
				layer.setName(tableName+"l");
				
				Table prev=(Table)containers.peek();
				layer.setColumnSpan(prev.getColumns());
				prev.add(layer);
				// The enclosing table is marked incomplete while the nested layer is open;
				// removeContainer only marks complete the container it pops.
				prev.setComplete(false);
				containers.push(layer);

			} else {
				
				// Only data tables start expanded, but in tab mode every layer is expanded (line
				// below), since tab pages handle visibility.
				boolean expanded=false;
				//Data tables have their layers expanded by default
				if(tableEl.isDataTable()){
					expanded=true;
				} 
				//Search tables have their title bar hidden (lts)
				if (TableFunction.SEARCH==tableEl.getFunction()){
					layer.setHeadStyle("lts");
				} else
				//Filterable report tables have their title bar colored (ltc)
				if(tableEl.isReportTable() && tableEl.getFilter()!=null)
					layer.setHeadStyle("ltc");
	
				layer.setStyle(tableEl.getStyle());
				layer.setExpandable(tableEl.getExpandable());
				// Header tables go to the page header through addHeader and are pushed without
				// being added to the current container. Otherwise, in tab mode, "_top" stays in
				// the current container and any other tab name goes into its tab page.
				layer.setExpanded(expanded || useTab);
				layer.setName(tableName+"l");
				
				if(TableFunction.HEADER==tableEl.getFunction()){
					this.page.addHeader(layer);
					containers.push(layer);
				} else if (useTab){
					String tabName=tableEl.getTabName();						
					
					if("_top".equals(tabName)){
						addContainer(layer);
					} else {
						tabName="tab"+tabName;
						String tabTitle=tableEl.getTabTitle();									
						if("".equals(tabTitle))tabTitle=tableEl.getTitle();
						TabPage tp= tab.getTabPage(tabName,tabTitle);
						// The tab page starts visible only for data tables, because expanded is
						// true only for them.
						tp.setVisible(expanded);//Data tables are visible by default
						tp.add(layer);
						containers.push(layer);
					}											
				} else {
					addContainer(layer);
				}
	
				//Look for Search filters for AdHoc and Search Tables
				if(!tableEl.isReportTable() && TableFunction.HEADER!=tableEl.getFunction()){
					// Non-report, non-header tables get client-side JavaScript for master-detail
					// filtering and expressions. Report and header tables instead run their
					// expressions on the server through the lazily created engine, and only when
					// they have any.
					createFilter(tableEl);
					createExpressions(tableEl);
				}	else {
					//Report tables need to run scripts as would
					//normally run on the client	
					if(tableEl.getExpressionCount() > 0){
						
						if (engine==null){
							engine=new JavaScriptEngine(clientData,formEl);
						}
						engine.runExpressions(tableEl);					
					}				
				}
			}
		}
	}
	
	/**
	 * Append the JavaScript table object for tables that are neither report nor header tables.
	 * 	
	 * It will Discard the layer and if it is a report table and there are no messages,
	 * flush the page so that it writes its content out. 
	 */
	public void endTable(MTable tableEl, int rowNum) { 
		if(log.isDebugEnabled()){
			log.debug("["+tableEl.getName()+"] endTable: row:"+rowNum);
		}
		if (!tableEl.isReportTable() && TableFunction.HEADER!=tableEl.getFunction()){

			// Only non-report, non-header tables get a client JavaScript table object; report and
			// header tables have no client-side editing.
			createJSObject(tableEl, rowNum);	
		
		} 
		// The pop happens for every table type, matching the push done in startTable.
		removeContainer();
		// Report tables flush what they have so far once they are done; when messages exist,
		// nothing is flushed here and output waits for endForm.
		if (tableEl.isReportTable() && !context.getMessages().hasMessages()) {
			page.flush(out,null);
		}
	}
	
	/**
	 * Non-visible tables do not generate HTML.
	 * 	
	 * We only generate JavaScript (the JavaScript table object and JavaScript data), then return.
	 */
	public void endNonVisibleTable(MTable tableEl, int rowNum) {
		if(log.isDebugEnabled()){
			log.debug("["+tableEl.getName()+"] endNonVisibleTable: row:"+rowNum);
		}
		// No container is popped here, and only the JavaScript object is produced, built the same
		// way as in endTable.
		if (!tableEl.isReportTable() && TableFunction.HEADER!=tableEl.getFunction()){
			//We only generate the the JavaScript table object and JavaScript data
			createJSObject(tableEl, rowNum);
		}
	}

	/**
	 * Creates the group header Table, with two columns for each group.
	 */
	public void startGroupHeader(MTable tableEl) {
		if(log.isDebugEnabled()){
			log.debug("["+tableEl.getName()+"] startGroupHeader");
		}
		// Two columns per group, e.g. a table with 3 groups gets a 6-column group header table.
		Table table=new Table(tableEl.getGroupCount()*2);
		table.setStyle("gh");
		addContainer(table);
	}

	public void endGroupHeader(MTable tableEl) {
		if(log.isDebugEnabled()){
			log.debug("["+tableEl.getName()+"] endGroupHeader");
		}
		removeContainer();
		
	}

	/**
	 * Create the detail table: for grids a table with one column per control and the column headers,
	 * otherwise a table with a single column.
	 */
	public void startGroupDetail(MTable tableEl, int rowNum) {
		String tableName=tableEl.getName();
		if(log.isDebugEnabled()){
			log.debug("["+tableEl.getName()+"] startGroupDetail");
		}
		Table table=null;
		// Grid details get one column per width unit, with the column headers built from the
		// controls and the row offset set to rowNum. Non-grid details use a single column holding
		// one row table per record.
		if(tableEl.isGrid()){
			table=new Table(tableEl.getWidth());
			//Get the columns of the hidden grid header and output them
			createHeader(tableEl,table);
			table.setShowHeader(tableEl.getColumnHeaders());
			table.setRowOffset(rowNum);
		} else {
			table=new Table(1);
		}
		table.setHeight(tableEl.getHeight());
		table.setName(tableName);			
		// Style choice: report grid "rdg", report form "rdf", editable grid "gd", editable form
		// "d".
		table.setStyle(tableEl.isReportTable()?tableEl.isGrid()?"rdg":"rdf" : tableEl.isGrid()?"gd":"d");

		if(tableEl.isNested()){
			// Nested detail tables are kept even when empty, unlike the default of hiding them.
			table.setHideIfEmpty(false);

		}

		addContainer(table);
	}

	public void endGroupDetail(MTable tableEl, int rowNum) {
		if(log.isDebugEnabled()){
			log.debug("["+tableEl.getName()+"] endGroupDetail: row:"+rowNum);
		}
		removeContainer();
	}	
	  /**
	 * Create Table object for non-Grid column layout, holding the labels and controls of the row.
	 * Grid layouts need no row table.
	 */
	public void startRow(MTable tableEl, int rowNum) {

		// Only form layouts get a per-row table with width columns; grid cells go straight into
		// the detail table pushed by startGroupDetail.
		if(!tableEl.isGrid()){
			Table table=new Table(tableEl.getWidth());
			table.setStyle("rowt");
			addContainer(table);
		}
	}

	public void endRow(MTable table, int rowNum) {

		// The pop mirrors startRow and happens only for non-grid tables; grid rows pushed nothing.
		if(!table.isGrid()){
			removeContainer();
		} 
		
		if(table.isReportTable() && !context.getMessages().hasMessages()){
			// Long reports are flushed every 400 rows, e.g. after rows 400 and 800, but never at
			// row 0 and not while messages are pending.
			if(rowNum > 0 && rowNum % 400 ==0) page.flush(out,null);
		}
	}

	/**
	 * A Label will be added before the Item only for the non-Grid layout or for band 1.
	 * 
	 * Create the Item from the MControl
	 */
	public void createItemFromElement(MControl controlEl, MTable tableEl, int index , String value , int band) {
				
		ControlType controlType=controlEl.getControlType();
		
		// Hidden controls skip the row and go directly into the page as hidden fields, and not at
		// all for report or nested tables.
		if(ControlType.hidden==controlType) {
			
			if(!tableEl.isReportTable() && ! tableEl.isNested()){
				Item item = getItemFromElement(controlEl, tableEl, index, value, true);
				page.add(item);
			}

		} else {
			
			//Use the top of the containers stack, as tables and layers may have been pushed since
			Table currentRow=(Table)containers.peek();
			
			// In grids only band 1 gets labels in the row; form layouts put a label before every
			// control.
			if(!tableEl.isGrid() || band==1){
				Item label = createLabel(controlEl);
				if (label !=null){
					currentRow.add(label);
				} 
			} 

			Item item=getItemFromElement(controlEl,tableEl,index,value,true);
			// Tab indexes rise across the whole page in the order items are created, shared with
			// the toolbar buttons.
			item.setTabIndex(tabIndex++);		
			
			int columnSpan=controlEl.getColumnSpan();

			//Compensate for labels in multi layout mode
			if(columnSpan > 1){ //Expect 1 label as well - 2 items 
				if(!tableEl.isGrid()){
					// In form layout each control takes a label cell and an item cell, so span s
					// becomes 2s-1. For example, span 3 covers three label+item pairs (6 cells)
					// minus this control's own label, which gives 5; grids always use span 1.
					columnSpan=(columnSpan*2)-1;
				} else 
					columnSpan=1;
			}
			item.setColumnSpan(columnSpan);
			item.setRowSpan(controlEl.getRowSpan());

			int ct = controlEl.getFilteredControlCount();
			// Each dependent control adds its own onchange filter call, so changing this value
			// re-filters each one on the client.
			for (int i=0; i<ct; i++){
				MControl child = controlEl.getFilteredControl(i);
				item.addEvent("onchange","filter(this,'"+child.getName()+"')");		
			}
			
			currentRow.add(item);
			
		}	
	}

	/**
	 * Builds one page item for a control. The name comes from getName, so index -1..-4 select
	 * header, template and trailer names. readOnly is taken from whether the table enables this
	 * control at this index. onRow adds the row handlers c(this) and ssr(this); toolbar items and
	 * trailers pass false.
	 */
	protected Item getItemFromElement(MControl controlEl,MTable tableEl,int index,String value,boolean onRow){

		String tableName=tableEl.getName();
		boolean isGrid=tableEl.isGrid();
		String name=getName(tableName,controlEl.getName(),index); 
		Item i=null;
		ControlType controlType=controlEl.getControlType();		
		boolean readOnly=false;

		//First check if given control is enabled within context
		readOnly=(!tableEl.isControlEnabled(controlEl,index));			
		
		switch(controlType){

		case button: {
			Button button=getButton(controlEl,tableName,name);
			button.setReadOnly(readOnly);
			if(isGrid) button.setBoxStyle("acenter");
			i=button;
			break;
		}
		case input: {
			Input input=new Input(name);
			input.setMandatoryVisible(false);
			input.setValue(value);
			// A non-empty validation mask suppresses the type-specific onchange check added below,
			// leaving validation to the mask.
			input.setMask(controlEl.getValidationMask(),controlEl.getDisplayMask());
			
			boolean hasMask=false;
			if(!"".equals(controlEl.getValidationMask())){
				hasMask=true;
			}
			
			String dataType=controlEl.getDataType();
			input.setFormat(dataType);
			
			input.setSize(controlEl.getSize());

			// DATE inputs are limited to 10 characters and DATETIME inputs to 16; other types take
			// their limit from the metadata. Numeric types (DECIMAL, INT, CODEINT) get style "n",
			// or "nro" when read-only.
			if("DATE".equals(dataType)){
				input.setMaxLength(10);
				if(!hasMask){
					input.addEvent("onchange","tvd(this)");
				}
				if(readOnly) input.addStyle("ro");
			} else if("DATETIME".equals(dataType)){
				input.setMaxLength(16);
				if(!hasMask){
					input.addEvent("onchange","tvdt(this)");
				}				
				if(readOnly) input.addStyle("ro");
			} else if("DECIMAL".equals(dataType)){
				input.setMaxLength(controlEl.getMaxLength());
				if(readOnly) 
					input.addStyle("nro");
				else
					input.addStyle("n");
				if(!hasMask){
					input.addEvent("onchange","tvn(this)");
				}				
			} else if("INT".equals(dataType)){
				input.setMaxLength(controlEl.getMaxLength());
				if(readOnly) 
					input.addStyle("nro");
				else
					input.addStyle("n");
				if(!hasMask){
					input.addEvent("onchange","tvi(this)");
				}				
			} else if("CODEINT".equals(dataType)){
				input.setMaxLength(controlEl.getMaxLength());
				if(readOnly) 
					input.addStyle("nro");
				else
					input.addStyle("n");
				if(!hasMask){
					input.addEvent("onchange","tvci(this)");
				}				
			} else {
				input.setMaxLength(controlEl.getMaxLength());
				if(readOnly) input.addStyle("ro");
			}
			
			input.setReadOnly(readOnly);
			
			// The change handler and mandatory flag are only set on editable inputs; the focus
			// handler is added whenever onRow is true.
			if(!readOnly){
				if(onRow)
					input.addEvent("onchange","c(this)");
				input.setMandatory(controlEl.getMandatory());
			}
			if(onRow) input.addEvent("onfocus","ssr(this)");
			addEvents(input, controlEl);
			input.addStyle(controlEl.getStyle());
			input.setBoxStyle(controlEl.getBoxStyle());
			i=input;
			break;
		}
		case password: {
			Input input=new Input(name);
			input.setPassword(true);
			input.setMandatoryVisible(false);
			// The passed value is ignored, so a password input is always rendered empty.
			input.setValue("");

			if(readOnly){
				input.setReadOnly(true);
			} else {
				input.addEvent("onchange","c(this)");
				input.setMandatory(controlEl.getMandatory());
			}

			input.setSize(controlEl.getSize());
			input.setMaxLength(controlEl.getMaxLength());
			input.addEvent("onfocus","ssr(this)");
			addEvents(input, controlEl);
			input.addStyle(controlEl.getStyle());
			input.setBoxStyle(controlEl.getBoxStyle());
			i=input;
			break;			
		}
		case filelookup: {
			FileLookup input=new FileLookup(name);
			input.setMandatoryVisible(false);
			input.setValue(value);

			if(readOnly){
				input.setReadOnly(true);
			} else {
				input.addEvent("onchange","c(this)");
				// Besides the usual change marker, a file lookup calls setFormEnc() on change.
				input.addEvent("onchange","setFormEnc()");
				input.setMandatory(controlEl.getMandatory());
			}

			input.setSize(controlEl.getSize());
			input.setMaxLength(controlEl.getMaxLength());
			input.addEvent("onfocus","ssr(this)");
			addEvents(input, controlEl);
			input.addStyle(controlEl.getStyle());
			input.setBoxStyle(controlEl.getBoxStyle());
			i=input;
			break;			
		}
		case checkbox: {
			CheckBox checkbox=new CheckBox(name);
			checkbox.setMandatoryVisible(false);	
			checkbox.setValue(value);
			checkbox.setReadOnly(readOnly);
			if(onRow) {
				checkbox.addEvent("onchange","c(this)");
				checkbox.addEvent("onfocus","ssr(this)");
			}
			checkbox.setMandatory(controlEl.getMandatory());
			addEvents(checkbox, controlEl);
			checkbox.addStyle(controlEl.getStyle());
			checkbox.setBoxStyle(controlEl.getBoxStyle());
			// In grids the "acenter" box style replaces the control's own box style, because it is
			// set afterwards.
			if(isGrid) checkbox.setBoxStyle("acenter");
			i=checkbox;
			break;
		}
		case textarea: {
			int cols=controlEl.getCols();
			int rows=controlEl.getRows();
			TextArea textArea=new TextArea(name,cols,rows);
			textArea.setMandatoryVisible(false);	
			textArea.setValue(value);
			textArea.setReadOnly(readOnly);
			if(onRow) {
				textArea.addEvent("onchange","c(this)");
				textArea.addEvent("onfocus","ssr(this)");
			}
			textArea.setMandatory(controlEl.getMandatory());
			addEvents(textArea, controlEl);
			textArea.addStyle(controlEl.getStyle());
			textArea.setBoxStyle(controlEl.getBoxStyle());
			i=textArea;
			break;
		}
		case select:
		// Plain selects and select lists share one build, with their options taken from a
		// SelectModel made by the factory for this table, control and row index.
		case selectlist: {
			SelectModel model=SelectModelFactory.getInstance(tableEl,controlEl,index,context);
			Select select=new Select(name,model,false);
			select.setMandatoryVisible(false);
			select.setValue(value);
			select.setSize(controlEl.getSize());
			select.setReadOnly(readOnly);
			if(onRow) {
				select.addEvent("onchange","c(this)");
				select.addEvent("onfocus","ssr(this)");
			}
			select.setMandatory(controlEl.getMandatory());
			addEvents(select, controlEl);
			select.addStyle(controlEl.getStyle());
			select.setBoxStyle(controlEl.getBoxStyle());
			i=select;
			break;
		}
		case grabber:{
			// A grabber is a Select with the grabber display type, plus URL, masks, extra controls
			// and search controls from the metadata.
			SelectModel model=SelectModelFactory.getInstance(tableEl,controlEl,index,context);
			Select select=new Select(name,model,false);
			select.setMask(controlEl.getValidationMask(),controlEl.getDisplayMask());
			select.setDisplayType(Select.SelectType.GRABBER);
			select.setURL(controlEl.getURL());
			select.setExtraControls(controlEl.getExtraControls());
			select.setSearchControl(controlEl.getSearchControl());
			select.setExtraSearchControls(controlEl.getExtraSearchControls());
			select.setMandatoryVisible(false);
			select.setValue(value);
			select.setSize(controlEl.getSize());
			select.setReadOnly(readOnly);
			if(onRow) {
				select.addEvent("onchange","c(this)");
				select.addEvent("onfocus","ssr(this)");
			}
			select.setMandatory(controlEl.getMandatory());
			addEvents(select, controlEl);
			select.addStyle(controlEl.getStyle());
			select.setBoxStyle(controlEl.getBoxStyle());
			i=select;
			break;			
		}
		case lookup:{
			SelectModel model=SelectModelFactory.getInstance(tableEl,controlEl,index,context);
			Select select=new Select(name,model,false);
			select.setDisplayType(Select.SelectType.LOOKUP);
			select.setMandatoryVisible(false);
			select.setValue(value);
			select.setSize(controlEl.getSize());
			select.setReadOnly(readOnly);
			if(onRow) {
				select.addEvent("onchange","c(this)");
				select.addEvent("onfocus","ssr(this)");
			}
			select.setMandatory(controlEl.getMandatory());
			addEvents(select, controlEl);
			select.addStyle(controlEl.getStyle());
			select.setBoxStyle(controlEl.getBoxStyle());
			i=select;
			break;			
		}
		case hidden: {
			Hidden hidden=new Hidden(name);
			hidden.setValue(value);
			i=hidden;
			break;
		}
		case image: {
			Image image=new Image();
			image.setName(name);
			image.setValue(value);
			addEvents(image,controlEl);
			image.addStyle(controlEl.getStyle());
			image.setBoxStyle(controlEl.getBoxStyle());
			i = image;
			break;
		}
		case link: {
			Link link=new Link(name);
			link.setValue(value);
			link.setBaseURL(controlEl.getBaseURL());
			link.setTarget(controlEl.getTarget());
			link.addStyle(controlEl.getStyle());
			link.setBoxStyle(controlEl.getBoxStyle());
			link.setSize(controlEl.getSize());
			addEvents(link,controlEl);
			i=link;
			break;
		}
		case delete: {
			// The name uses "d" instead of the control name, e.g. orders_d_2, matching the "d"
			// that createJSObject and createHeader use for the delete column.
			CheckBox cb=new CheckBox(getName(tableName,"d",index));	
			cb.setValue(value);
			cb.setReadOnly(readOnly);
			if(onRow){
				cb.addEvent("onchange","c(this)");
				cb.addEvent("onfocus","ssr(this)");
			}
			if(isGrid) cb.setBoxStyle("acenter");
			i = cb;
			break;
		}
		case text: {
			Text text=new Text();
				text.setValue(value);
				text.setSize(controlEl.getSize());
				String dataType=controlEl.getDataType();
				// Read-only text in a grid gets the numeric style "nro" for DECIMAL, INT and
				// CODEINT values.
				if(isGrid && ("DECIMAL".equals(dataType) || "INT".equals(dataType) || "CODEINT".equals(dataType))){
					text.addStyle("nro");
				}
				text.addStyle(controlEl.getStyle());
				text.setBoxStyle(controlEl.getBoxStyle());
				i = text;
				break;
		}		
		case space: {
			i = new Space();
			break;
		}		
		default: {
			// Unknown control types are logged and give null, which callers then use as an item.
			log.error("["+tableName+"] Could Not find Control Type:"+controlType);
			i=null;
		}
		}

		return i;

	}
	
	public void createStatusField(String tableName, int rowNum, RowStatus status) {

		// For example, table orders at row 3 gives hidden field orders_s_3 holding the row's
		// status string.
		page.add(new Hidden(tableName +"_"+STATUS_NAME+"_"+rowNum,status.getStatus()));
		
	}	
	public void createButtons(MTable tableEl){
		
		String tableName=tableEl.getName();
		int buttonsNum=tableEl.getButtonCount();
		if(log.isDebugEnabled()){
			log.debug("["+tableEl.getName()+"] createButtons: buttons:"+buttonsNum);
		}
		// A table without buttons gets no toolbar at all.
		if(buttonsNum==0) return;
		
		Combo table=new Combo();
		table.setBoxType(Combo.BoxType.SPAN);
		// The toolbar style depends on the global default button style: "ibt" for icon buttons,
		// "tbt" otherwise.
		table.setStyle(MControl.defaultButtonStyle==MControl.ButtonStyle.ICON?"ibt":"tbt");
		
		for(int j=0;j<buttonsNum;j++){
			
			MControl buttonEl=tableEl.getButton(j);	
			if(ControlType.button==buttonEl.getControlType()){
				Button button=getButton(buttonEl,tableName,buttonEl.getName());
				button.setTabIndex(tabIndex++);
				// Paging buttons then override this enablement: NEXT is disabled without more
				// data, PREVIOUS on page 1, and GOTO only when on page 1 with no more data.
				button.setReadOnly(!tableEl.isControlEnabled(buttonEl,0));				

				if(ButtonType.NEXT==buttonEl.getButtonType()){
					boolean hasMoreData=clientData.hasMoreData(tableName);
					button.setReadOnly(!hasMoreData);
					// The hidden field tableName_nx_0 is written only when a NEXT button exists,
					// carrying "true" or "false" from Convert.
					page.add(new Hidden(tableName +"_"+NEXT_ENABLE+"_"+"0",Convert.toString(hasMoreData)));
				} else if(ButtonType.PREVIOUS==buttonEl.getButtonType()){
					button.setReadOnly(clientData.getPageNumber(tableName)==1);
				} else if(ButtonType.GOTO==buttonEl.getButtonType()){
					button.setReadOnly(clientData.getPageNumber(tableName)==1 && !clientData.hasMoreData(tableName));	
				}
				table.add(button);
			} else {
				// Non-button toolbar controls use row index 0, their default value and no row
				// handlers.
				table.add(getItemFromElement(buttonEl, tableEl, 0, buttonEl.getDefaultValue(), false));
			}
		}
		
		ItemContainer container=containers.peek();
		//Icon buttons go to the title bar of a layer, otherwise into the container
		if((MControl.defaultButtonStyle==MControl.ButtonStyle.ICON) && (container instanceof Layer)){
			((Layer)container).addTitleItem(table);						
		} else {
			container.add(table);			
		}
	}
	
	/**
	 * Creates a button whose caption is the help text when it is non-empty, otherwise the label,
	 * and whose onclick depends on the button type. Control events are appended after the built-in
	 * handler, so most types run both.
	 */
	private Button getButton(MControl buttonEl,String tableName,String name){
		
		Button button=new Button(name,"".equals(buttonEl.getHelp())?buttonEl.getLabel():buttonEl.getHelp(),buttonEl.getIcon());
		button.setBoxStyle(buttonEl.getBoxStyle());
		
		// PRINT, PDF, XML and CSV get their default export handler only when the control defines
		// no events; other types always keep the built-in handler.
		switch(buttonEl.getButtonType()){
		case ADD: 
				button.addEvent("onclick","dgs['"+tableName+"'].nr()");
				break;
		
		case ADDSERVER:
				button.addEvent("onclick","submitAction(this,'"+ActionType.ADDSERVER +"',false)");
				break;
				
		case ADDFRAME:
			button.addEvent("onclick","submitActionOnFrame('"+buttonEl.getURL()+"',this,'"+ActionType.ADDSERVER +"')");
			break;
		
		case PREVIOUS: 
				button.addEvent("onclick","submitAction(this,'"+ActionType.PREVIOUS+"',false)");
				break;
		case NEXT: 
				button.addEvent("onclick","submitAction(this,'"+ActionType.NEXT+"',false)");
				break;
		case GOTO:
				button.addEvent("onclick","submitAction(this,'"+ActionType.GOTO+"',false)");
				break;
		case POPADD:
				button.addEvent("onclick","openPopup('"+tableName +"_"+buttonEl.getCodeColumn()+"_0"+"','"+buttonEl.getURL()+"','"+"0"+"',"+buttonEl.getExtraControls()+","+buttonEl.getExtraSearchControls()+")");
				break;
		case SELECT:
				button.addEvent("onclick","selItem('"+tableName +"','"+buttonEl.getCodeColumn()+"','"+buttonEl.getLabelColumn()+"',"+buttonEl.getExtraControls()+")");
				break;
		case SELECTCLOSE:
				button.addEvent("onclick","closePopup()");
				break;
		case FIND:
				button.addEvent("onclick","submitAction(this,'"+ActionType.FIND+"',false)");
				break;
		case REFRESH:
				button.addEvent("onclick","submitAction(this,'"+ActionType.REFRESH+"',false)");
				break;
		case IMPORT:
				button.addEvent("onclick","impFile(this)");
				break;
		case EXPORT:
				button.addEvent("onclick","submitExp('"+OutputType.CSV+"',2)");
				break;
		case REPORT:
				button.addEvent("onclick","submitAction(this,'"+ActionType.REPORT +"',false)");
				break;
		case UPDATE:
				// UPDATE is the only type that gets style "bu" and passes true as the third
				// submitAction argument; the others pass false.
				button.setStyle("bu");
				button.addEvent("onclick","submitAction(this,'"+ActionType.UPDATE+"',true)");
				break;
		case SAVETEMPLATE:
				button.addEvent("onclick","submitActionImmediately(this,'"+ActionType.TEMPLATE_SAVE+"')");
				break;
		case SAVETEMPLATEAS:
				button.addEvent("onclick","submitActionImmediately(this,'"+ActionType.TEMPLATE_SAVEAS+"')");
				break;
		case DELTEMPLATE:
				button.addEvent("onclick","submitActionImmediately(this,'"+ActionType.TEMPLATE_DELETE+"')");
				break;
		case PRINT:
				if(buttonEl.getEventCount()==0) {
					button.addEvent("onclick","submitExp('"+OutputType.PHTML+"',0)");
				}
				break;
		case PDF:
				if(buttonEl.getEventCount()==0) {
					button.addEvent("onclick","submitExp('"+OutputType.PDF+"',0)");
				}
				break;
		case XML:
				if(buttonEl.getEventCount()==0) {
					button.addEvent("onclick","submitExp('"+OutputType.XML+"',0)");
				}
				break;
		case CSV:
				if(buttonEl.getEventCount()==0) {
					button.addEvent("onclick","submitExp('"+OutputType.CSV+"',1)");
				}
				break;
		default:
				break;
		}
		for(int i = 0; i < buttonEl.getEventCount(); i++) {
			button.addEvent(buttonEl.getEvent(i).getName(),buttonEl.getEvent(i).getScript());
		}
		return button;
		
	}	

	public void createMessages(cy.com.methodosit.common.Message messages){
		
		// With no messages, no message layer is added.
		if(!messages.hasMessages()){
			return;
		}
		Layer layer=new Layer();
		layer.setName("messages");
		layer.setStyle("messages");
		// On the IEMOBILE browser the layer is not expandable and gets no title.
		if("IEMOBILE".equals(clientData.getSessionData().getBrowser())) { //IE Mobile does not support minimisation 
			layer.setExpandable(false);
		} else {
			layer.setExpandable(true);
			layer.addTitleItem(new Text(dictionary.getString("MESSAGES")));
		}
		// Levels are added in a fixed order, exception, error, warning then ok; exceptions and
		// errors share the "error" style and image.
		if(messages.hasMessages(Message.Level.EXCEPTION)){
			addMessages(layer,messages,Message.Level.EXCEPTION,"error",Images.ERROR);			
		}
		if(messages.hasMessages(Message.Level.ERROR)){
			addMessages(layer,messages,Message.Level.ERROR,"error",Images.ERROR);			
		}
		if(messages.hasMessages(Message.Level.WARNING)){
			addMessages(layer,messages,Message.Level.WARNING,"warn",Images.WARN);			
		}
		if(messages.hasMessages(Message.Level.OK)){
			addMessages(layer,messages,Message.Level.OK,"ok",Images.OK);			
		}
		page.addMessages(layer);
	}
	
	private void addMessages(Layer layer, Message messages, Message.Level messageType,String style,String image){
		
		// Each message becomes an image, then a text or link, then a line break.
		for(Message.MessageItem msg:messages.getMessages(messageType)){
				
				layer.add(new Image(image));
				
				if(!msg.isLink()){
					Text label=new Text(msg.getText());
					label.setStyle(style);
					layer.add(label);					
				}else{
					Link link=new Link();
					link.setValue(msg.getText());
					if(msg.hasControl()){
						// Messages tied to a control pass the same field name that getName builds,
						// e.g. orders_qty_2; other messages pass the table name and row separately
						// to errf2.
						link.addEvent("onclick","errf('"+ msg.getTableName()+"_"+msg.getControlName()+"_"+ msg.getRow() +"')");
					}else{
						link.addEvent("onclick","errf2('"+ msg.getTableName()+"',"+ msg.getRow() +")");
					}
					layer.add(link);
					
				}
			
			layer.add(new Break());
		}
		
	}
		
	/**
	 * Create a JavaScript Filter object, if a filter is found, to match a master with detail table. 
	 * It will be used by the child table (detail) and will set up the fields from the master. The master gives key-value pairs to the detail.
	 * @param tableEl the detail TableElement
	 */	
	private void createFilter(MTable tableEl) { 

		MFilter filterEl=tableEl.getFilter();
		String tableName=tableEl.getName();
		if (filterEl!=null) {			
			if(log.isDebugEnabled()){
				log.debug("["+tableEl.getName()+"] filter found");
			}							
			String masterTable= filterEl.getMaster();
			// On page load the master selects row 0 through ssr(0).
			page.addEvent("onload", "DG"+masterTable + ".ssr(0)");
			// The entry written below has the form
			// exp[e++]=['DGdetail.filter("master",["d1"],["m1"])'], with the detail columns first,
			// then the master columns.
			PrintWriter out=page.getJavaScriptWriter();
			out.print("exp[e++]=['");
			out.print("DG");
			out.print(tableName);
			out.print(".filter(\"");
			out.print(masterTable);
			out.print("\",");

			int pairsLength= filterEl.getMatchCount();
			StringBuffer parentColumns=new StringBuffer("[\"");
			StringBuffer localColumns=new StringBuffer("[\"");
			// Separators go in only between pairs, so matches (a,x),(b,y) give ["a","b"] and
			// ["x","y"]; with no matches both lists come out as [""].
			for(int j = 0; j < pairsLength; j++) {
				if(j > 0){
					parentColumns.append("\",\"");
					localColumns.append("\",\"");
				}
				parentColumns.append(filterEl.getMatch(j).getMaster());
				localColumns.append(filterEl.getMatch(j).getDetail());
			}
			parentColumns.append("\"]");
			localColumns.append("\"]");
			out.print(localColumns);
			out.print(",");
			out.print(parentColumns);
			out.println(")'];");				
		}
		
	}
	/**
	 * Add a row of totals for the columns with a SUM trailer.
	 */
	public void createGroupTrailer(MTable tableEl, double[] totals){
		if(log.isDebugEnabled()){
			log.debug("["+tableEl.getName()+"] createGroupTrailer");
		}
		// Totals are indexed by control position j, while k counts only non-hidden controls, so a
		// sum lands under its visible column. For example, with controls hidden, a, b(SUM), b's
		// total goes to trailer position 1.
		int size=tableEl.getControlCount();

		int k=0;
		for(int j=0;j<size;j++){
			MControl controlEl=tableEl.getControl(j,0) ;
			
			String trailer = controlEl.getTrailer();

			if ("SUM".equals(trailer)){
				// Index -4 names the item with the _gt suffix. DECIMAL totals are formatted as
				// doubles; other types are cast to int, so 12.7 shows as 12.
				Item item=getItemFromElement(controlEl,tableEl,-4,"DECIMAL".equals(controlEl.getDataType()) ?converter.toString(totals[j]):converter.toString((int)totals[j]),false);
				item.setReadOnly(true);
				item.setStyle("nt");
				((Table)containers.peek()).addTrailer(item,k);
			}
			if(ControlType.hidden!=controlEl.getControlType())
				k++;
		}		
	}
	
	/**
	 * Add a row of totals for the columns with a SUM trailer.
	 */
	public void createTrailer(MTable tableEl, double[] totals) { 
		
		if(log.isDebugEnabled()){
			log.debug("["+tableEl.getName()+"] createTrailer");
		}
		String tableName=tableEl.getName();
		int controlCount=tableEl.getControlCount();

		Table table=null;
		ItemContainer container=containers.peek();
		
		// The top must be the table's Layer; otherwise a warning is logged and no trailer is
		// added.
		if(!(container instanceof Layer)) {
			log.warn("["+tableEl.getName()+"] Expected to find a Layer! Will no add trailer.");
			return;
		}
		
		//Grouped report tables get a new trailer table, others use the last table of the container
		if(tableEl.isReportTable() && tableEl.hasGroups()){
			// Grouped report tables get a fresh trailer table: grids copy the column widths of the
			// last table in the layer, and non-grids get one column.
			if(tableEl.isGrid()){			
				table=new Table(tableEl.getWidth());
				//copy the column widths of the detail table
                                if(container.getItemCount()>0){
                                        Table dtable=(Table)container.getItem(container.getItemCount()-1);
                                        table.setColumnWidths(dtable.getColumnWidths());
                                }
                        } else {
                                table=new Table(1);
                        }
                        container.add(table);
                } else {
                	// Without groups the trailer goes on the layer's last item, so the layer must
                	// be non-empty and end with a Table.
                	table=(Table)container.getItem(container.getItemCount()-1);
                }

		int k=0;
		for(int j=0;j<controlCount;j++){
			MControl controlEl=tableEl.getControl(j,0) ;
			
			String trailer = controlEl.getTrailer();
			
			if ("SUM".equals(trailer)){
				// Index -3 names the item with the _t suffix. A null totals array gives empty
				// values, and formatting follows the same DECIMAL/int rule as group trailers.
				Item item=getItemFromElement(controlEl,tableEl,-3,totals==null?"":"DECIMAL".equals(controlEl.getDataType()) ?converter.toString(totals[j]):converter.toString((int)totals[j]),false);
				item.setReadOnly(true);
				item.setStyle("nt");
				table.addTrailer(item,k);
				// Editable tables also bind the trailer's value to the client-side sum of the
				// column, so it can change after load; report totals are fixed server values.
				if(!tableEl.isReportTable()){
					PrintWriter out=page.getJavaScriptWriter();
					out.print("exp[e++]=['");
					out.print(item.getName());
					out.print("','value','");
					out.print("DG");
					out.print(tableName);
					out.print(".sum(\"");
					out.print(controlEl.getName());	
					out.println("\")']");	
				}
			}
			if(ControlType.hidden!=controlEl.getControlType())
				k++;
				
		}
	}
	

	public void removeTable(MTable tableEl){
		//No need to do anything
	}

	/**
	 * Creates the column headers of a grid table.
	 * Non-report tables get sort events on the labels and check-all boxes for editable checkbox columns and the delete column.
	 */	
	private void createHeader(MTable tableEl,Table table){
		String tableName=tableEl.getName();
		int controlCount=tableEl.getControlCount();

		for(int j=0;j<controlCount;j++){
			
			// Header controls are read at row index -1, while sort and check-all calls use the
			// name of the row-0 control at the same position.
			MControl control=tableEl.getControl(j,-1);
			Item label=createLabel(control);		
			if (label !=null){
				// The sort event and "sortl" style apply only to non-report tables, and a
				// non-empty control label style then overrides that style.
				if(!tableEl.isReportTable()){	
					label.addEvent("onClick","DG"+tableName+".sort('"+tableEl.getControl(j,0).getName()+"',this)");	
					label.setStyle("sortl");
				}
				if(!"".equals(control.getLabelStyle())){
					label.setStyle(control.getLabelStyle());
				}
				// Only editable checkbox columns in non-report tables get a header check-all box,
				// named tableName+control+"checkAll", combined with the label.
				if(!tableEl.isReportTable() && ControlType.checkbox==control.getControlType() && !control.getReadonly()){
					CheckBox cb=new CheckBox(tableName+control.getName()+"checkAll");
					cb.addEvent("onClick","DG"+tableName+".checkAll('"+tableEl.getControl(j,0).getName()+"')");
					Combo combo=new Combo();
					combo.add(label);
					combo.add(cb);
					combo.setStyle("checklb");
					combo.setSize(control.getSize());
					table.addHeader(combo);					
				} else table.addHeader(label);
			}
		}
		
		// The delete column, when present, always gets sort and check-all on "d" in non-report
		// tables.
		MControl delete=tableEl.getDeleteControl();
		if(delete!=null){
			Item label=createLabel(delete);
			if (label !=null){
				if(!tableEl.isReportTable()){
					label.addEvent("onClick","DG"+tableName+".sort('"+"d"+"',this)");
					label.setStyle("del");
					CheckBox cb=new CheckBox(tableName+"dca");
					cb.addEvent("onClick","DG"+tableName+".checkAll('"+"d"+"')");
					Combo combo=new Combo();
					combo.add(label);
					combo.add(cb);
					combo.setStyle("checklb");
					combo.setSize(delete.getSize());
					table.addHeader(combo);					
				} else table.addHeader(label);	
			}
		}		 
	}

	private Item createLabel(MControl controlEl){

		// Hidden controls give null, so they produce no label or header cell.
		if(ControlType.hidden==controlEl.getControlType()) return null;
		
		String labelStr=controlEl.getLabel();
		// A missing or empty label becomes a Space of the control's size, so label and item cells
		// stay aligned.
		if(labelStr ==null || "".equals(labelStr)){
			Space s =new Space();
			s.setSize(controlEl.getSize());
			if(controlEl.getRowSpan()>1)  s.setRowSpan(controlEl.getRowSpan());
			return s;
		}
		Label label=new Label(labelStr);
		label.setSize(controlEl.getSize());
		label.setMandatory(controlEl.getMandatory());
		if(!"".equals(controlEl.getHelp()))label.setHelp(controlEl.getHelp());

		if(ControlType.delete==controlEl.getControlType()) label.setStyle("del");
		if(!"".equals(controlEl.getLabelStyle())){
			label.setStyle(controlEl.getLabelStyle());
		}
		// Row span is set only when it is above 1, leaving the item default otherwise.
		if(controlEl.getRowSpan()>1)  label.setRowSpan(controlEl.getRowSpan());
		
		return label;

	}

	
	/**
	 * Adds the container to the current container and makes the given container current 
	 * @param container the new container
	 */
	private void addContainer(ItemContainer container){
		ItemContainer prev= containers.peek();
		// The previous container must exist: calling this before init fails on a null peek.
		prev.add(container);
		containers.push(container);
	}
	
	/**
	 * Removes the current container, setting the previous container as current
	 *
	 */
	private void removeContainer(){

		// Popping an empty deque throws NoSuchElementException, so an end callback without its
		// start fails here.
		ItemContainer i= containers.pop();
		i.setComplete(true);

	}	
	// Special indexes: -4 group trailer, -3 trailer, -2 template, -1 header
	private String getName(String tableName,String name,int index){
		// Example for table orders and control qty: -4 gives orders_qty_gt, -3 orders_qty_t, -2
		// orders_qty_X, -1 just qty, and 5 gives orders_qty_5.
		switch(index){
		case -4 : 
			return tableName+"_"+name+"_gt";
		case -3 : 
			return tableName+"_"+name+"_t";
		case -2 : 
			return tableName+"_"+name+"_X";
		case -1 : 
			return name;
		default : 
			return tableName+"_"+name+"_"+index;
		}
		
	}
	/**
	 * Escapes a value for use inside a JavaScript string literal.
	 */
	private static String jsString(String value){
		// Null gives null, and the caller's concatenation then writes "null".
		if(value==null) return null;
		StringBuilder sb=new StringBuilder(value.length()+16);
		for(int k=0;k<value.length();k++){
			char c=value.charAt(k);
			switch(c){
			case '\\': sb.append("\\\\"); break;
			case '"': sb.append("\\\""); break;
			case '\'': sb.append("\\'"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '<': sb.append("\\u003C"); break;
			case '>': sb.append("\\u003E"); break;
			default:
				if(c<0x20 || c==0x2028 || c==0x2029){
					sb.append(String.format("\\u%04X",(int)c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}
	private void addEvents(Item item,MControl controlEl){
		
		int eventsLength=controlEl.getEventCount();	
		// Events are copied in metadata order after any built-in handlers the caller already
		// added.
		for(int i = 0; i < eventsLength; i++) {
			MEvent eventEl=controlEl.getEvent(i);
			item.addEvent(eventEl.getName(),eventEl.getScript());
		}			
	}	
	private void createExpressions(MTable tableEl){
		PrintWriter out=page.getJavaScriptWriter();
		int expCount = tableEl.getExpressionCount();
		// Each expression becomes an exp entry, either ["table","control","attribute","script"]
		// when it names a control, or just ["script"].
		for(int j = 0; j < expCount; j++) {
			MExpression expEl=tableEl.getExpression(j);
			out.print("exp[e++]=[");
			if(!"".equals(expEl.getControl())){
				out.print("\"");
				out.print(tableEl.getName());
				out.print("\",\"");
				out.print(expEl.getControl());
				out.print("\",\"");
				out.print(expEl.getAttribute());
				out.print("\",\"");
				out.print(expEl.getScript());
				out.print("\"];");	
			} else {
				out.print("\"");
				out.print(expEl.getScript());
				out.print("\"];");
			}			
		}
		
	}
	private void createJSObject(MTable tableEl, int rowNum){
		String tableName=tableEl.getName();
		if(log.isDebugEnabled()){
			log.debug("["+tableName+"] ");
		}
		// Add templates and hidden definitions are written only when the table needs adding:
		// either getNeedsAdd is set or one of its buttons is ADD or POPADD.
		boolean haveAdd=tableEl.getNeedsAdd();
		if(!haveAdd){
			int buttonsNum=tableEl.getButtonCount();
			if(buttonsNum > 0){
				for(int j=0;j<buttonsNum;j++){
					if(ButtonType.ADD==tableEl.getButton(j).getButtonType() || ButtonType.POPADD==tableEl.getButton(j).getButtonType()){
						haveAdd=true;
						break;
					}
				}					
			}
		}
		MFilter filter=tableEl.getFilter();
		PrintWriter out=page.getJavaScriptWriter();
		//Items write their JavaScript to a discarding writer; only their HTML is kept
		PrintWriter nullWriter= new PrintWriter(new NullWriter());
		// Cached table JavaScript comes first, then the row count, then one definition per
		// control.
		out.print(tableEl.getCachedJavaScript());
		out.print("dgs['");
		out.print(tableName);
		out.print("'].rowCount=");
		out.print(rowNum);
		out.println(";");
		int controlCount=tableEl.getControlCount();
		int hCnt=0;
		int cCnt=0;
		int i=0;
		// The loop runs one step past the controls to handle the delete control, and returns at
		// that step when there is none. The row index i stays 0, so every definition goes into row
		// 0 of the hidden and controls arrays.
		for(int j=0;j<=controlCount;j++){
			MControl controlEl=null;
			if(j==controlCount){
				if(tableEl.getDeleteControl()==null) return;
				controlEl=tableEl.getDeleteControl();
			} else{
				controlEl=tableEl.getControl(j,i);
			}
			ControlType type=controlEl.getControlType();
			String name=controlEl.getName();
			if(ControlType.delete==type) name="d";
			String defaultValue=controlEl.getDefaultValue();
			// Default values starting with "_" are special. _AUTO becomes a client expression for
			// a negative row number, _TODAY and _NOW become date calls, and _SEQUENCENO becomes
			// empty. _FILTER reads the master column mapped to this control, or stays "_FILTER"
			// when none is mapped. Any other such value is replaced by the request parameter of
			// that name.
			if(defaultValue.startsWith("_")){
				if("_AUTO".equals(defaultValue)){
					defaultValue="-(this.rowCount +1 +j)";
				} else if("_TODAY".equals(defaultValue)){
					defaultValue="fd(new Date())";
				} else if("_NOW".equals(defaultValue)){
					defaultValue="fdt(new Date())";					
				} else if("_SEQUENCENO".equals(defaultValue)){
					defaultValue="";										
				} else if("_FILTER".equals(defaultValue)){
					String masterColumn = filter.getMasterColumn(controlEl.getName());
					if(masterColumn != null){
						defaultValue="dgs['"+filter.getMaster()+"'].get_or_add('"+masterColumn+"')";
					}
				} else{
					defaultValue=clientData.getParameter(defaultValue);					
				}				
			} 
			// Hidden controls keep their own counter hCnt, separate from cCnt, so they do not
			// shift column positions.
			if(ControlType.hidden==type){
				if(haveAdd){
					out.print("dgs['");
					out.print(tableName);
					out.print("'].hidden[");
					out.print(i);
					out.print("][");
					out.print(hCnt++);
					out.print("]= new hidden(");
					out.print("'"+name+"'");
					out.print(",'"+controlEl.getDataType()+"'");
					out.print(",\""+jsString(defaultValue)+"\"");
					out.println(");");					
				}
			} else {
				// In form layout each control takes two slots, a LABEL column and then the
				// control, so cCnt advances twice per control.
				if(haveAdd && !tableEl.isGrid()){ //If the table is not in grid mode we must add the Label
					controlEl.getLabel();
					out.print("dgs['");
					out.print(tableName);
					out.print("'].controls[");
					out.print(i);
					out.print("][");
					out.print(cCnt);
					out.println("]= new col('','LABEL',false,true,'','','',1);");
					out.print("dgs['");
					out.print(tableName);
					out.print("'].controls[");
					out.print(i);
					out.print("][");
					out.print(cCnt++);
					out.print("].html='");
					Item label=createLabel(controlEl);			
					//Open another string out just for this item
					StringBuilderWriter o=new StringBuilderWriter(100);
					try {
						// The label's JavaScript goes to the discarding writer; only its HTML is
						// captured.
						label.generate(o,nullWriter);
					} catch (IOException e) {
						log.error(e.toString(),e);
					}
					// Backslashes are doubled before single quotes are escaped, so the backslashes
					// added for quotes are not doubled again inside the single-quoted literal.
					out.print(Convert.replaceAll(Convert.replaceAll(o.toString(),"\\","\\\\"),"'","\\'"));
					out.println("';");	

				}		
				out.print("dgs['");
				out.print(tableName);
				out.print("'].controls[");
				out.print(i);
				out.print("][");
				out.print(cCnt);
				out.print("]= new col('");
				out.print(name);
				out.print("','");
				out.print(type);
				out.print("',");
				out.print(controlEl.getMandatory());
				out.print(",");
				out.print(controlEl.getReadonly());
				out.print(",'");
				out.print(controlEl.getDataType());
				out.print("',\"");
				out.print(jsString(defaultValue));
				out.print("\",'");
				out.print(controlEl.getValidationMask());
				out.print("',");
				// Same span rule as createItemFromElement, e.g. column span 2 is written as 3.
				out.print(controlEl.getColumnSpan()*2-1);
				out.println(");");
				if(haveAdd){					
					out.print("dgs['");
					out.print(tableName);
					out.print("'].controls[");
					out.print(i);
					out.print("][");
					out.print(cCnt);
					out.print("].html='");
					// The template item uses index -2, so its name ends in _X, and it takes the
					// resolved default value with row handlers.
					Item item=getItemFromElement(controlEl, tableEl, -2, defaultValue, true);
					StringBuilderWriter o=new StringBuilderWriter(200);
					try {
						item.generate(o,nullWriter);
					} catch (IOException e) {
						log.error(e.toString(),e);
					}
					out.print(Convert.replaceAll(Convert.replaceAll(o.toString(),"\\","\\\\"),"'","\\'"));
					out.println("';");
				}	
				// cCnt advances after each visible control whether or not a template was written,
				// so column indexes match the control order.
				cCnt++;
			}			
		} 
	}
}
