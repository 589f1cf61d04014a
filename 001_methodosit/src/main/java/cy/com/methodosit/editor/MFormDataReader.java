/*
 * Serves the contents of one form definition file as rows, one part of the form at a time, through
 * the server data reader interface. setMRecordSet must run first, because the text of the first
 * select string becomes tablePart, which decides both what retrieve loads and what every later
 * call returns. retrieve loads the form named by the "filename" client parameter and, when a
 * "tablename" parameter is given, picks that table. next then moves a shared cursor, index, over
 * the items of the chosen part, and getValue maps a column name to a property of the item under
 * the cursor. Nested lists such as options, events, update columns, checks and keys are flattened:
 * next adds their sizes once into maxCount, and getValue walks the owners again to turn the flat
 * index back into an owner and a local position.
 */
package cy.com.methodosit.editor;

import cy.com.methodosit.common.AbstractServerDataReader;
import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.ClientData;
import cy.com.methodosit.common.Convert;
import cy.com.methodosit.common.DOM.DocumentPool;
import cy.com.methodosit.common.GlobalProperties;
import cy.com.methodosit.common.Message;
import cy.com.methodosit.common.Meta.ButtonType;
import cy.com.methodosit.common.Meta.ControlType;
import cy.com.methodosit.common.Meta.MControl;
import cy.com.methodosit.common.Meta.MForm;
import cy.com.methodosit.common.Meta.MRecordset;
import cy.com.methodosit.common.Meta.MTable;
import cy.com.methodosit.common.Meta.MUpdateColumnCheck;
import cy.com.methodosit.common.RowStatus;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Holds per-instance cursor state, so one instance reads one part of one form; index and maxCount
 * are only set here and in next, never put back to their start values.
 */
public class MFormDataReader extends AbstractServerDataReader {
	private static Logger log=Logger.getLogger(MFormDataReader.class);
	/**
	 * Kept from setMRecordSet; only its first select string is read, to set tablePart.
	 */
	private MRecordset recordset;
	private MForm form;
	/**
	 * Set by retrieve only when a "tablename" parameter is present; while null, every table-level
	 * part yields no rows and getValue returns "" for them.
	 */
	private MTable table;
	private String filename;
	/**
	 * Starts at -1 so the first ++index in next lands on item 0.
	 */
	private int index=-1;
	/**
	 * -1 means the flattened total has not been computed yet; the first next call for a nested
	 * part sums the sizes and caches them here.
	 */
	private int maxCount=-1;
	/**
	 * Name of the form part being read; it is the dispatch key in retrieve, next and getValue.
	 */
	String tablePart;

	/**
	 * Reports every name as present; getValue answers "" for names a part does not know.
	 */
	public boolean hasColumn(String name) {
		return true;
	}

	/**
	 * When the ApplicationCode global property is missing, an E_MISSING_AP error is added to the
	 * context messages, yet true is still returned, so retrieval goes ahead.
	 */
	public boolean canRetrieve() throws BackEndException {
		if (GlobalProperties.get("ApplicationCode")==null) {
			context.getMessages().addMessage("E_MISSING_AP","","",0,Message.Level.ERROR);
		}
		return true;
	}

	

	public void retrieve(int fromRow, int rowsPerPage) throws BackEndException {
		log.debug("");
		ClientData clientData=context.getClientData();
		// Both parameters come from the "s" group at position 0 of the client data.
		filename=clientData.getParameter("s","filename",0);
		boolean expand=Convert.toBoolean(clientData.getParameter("s","expand",0));
		// The activecontrols and optionalcontrols parts always use the expanded load, whatever the
		// expand parameter says.
		if ("activecontrols".equals(tablePart) || "optionalcontrols".equals(tablePart)) {
			expand=true;
		}
		String appPath=new File(filename).getParent();
		if (appPath==null) {
			appPath="";
		}
		// expand picks between the two DocumentPool loaders; both are given the context
		// dictionary.
		if (expand) {
			form=DocumentPool.getMForm(filename, false, false, context.getDictionary(), null);
		} else {
			form=DocumentPool.getOriginalMForm(filename, context.getDictionary(), null);
		}
		// On a failed load form stays null: next then still yields the single "form" row, whose
		// filename value is answered, while every other part yields nothing.
		if (form==null) {
			log.warn("Could not open form for file='"+filename+"'");
			return;
		}
		String tablename=clientData.getParameter("s","tablename",0);
		// Without the parameter, table keeps whatever value it already had, null on a fresh
		// instance.
		if (tablename!=null) {
			table=form.getTableByName(tablename);
		}
	}

	/**
	 * tablePart comes from the first select string, so this must be called before retrieve and
	 * next read it.
	 */
	public void setMRecordSet(MRecordset recordset) {
		this.recordset = recordset;
		tablePart=recordset.getSelectString(0).getSelectText();
	}

	public void setMTable(MTable mtable) {
	}

	public void setMaxRowsToRetrieve(int rows) throws BackEndException {
	}

	public int getRow() {
		return index-1;
	}

	public boolean hasMoreData() throws BackEndException {
		return false;
	}

	/**
	 * Each branch pre-increments index and compares it with the size of the current part, so the
	 * call both advances and tells whether a row exists.
	 */
	public boolean next() throws BackEndException {
		log.debug(tablePart);
		// Single-row parts use ++index<1: the first call turns -1 into 0 and returns true, the
		// second turns 0 into 1 and returns false.
		if ("form".equals(tablePart)) {
			return ++index<1;
		}
		// Checked after the "form" part, so that part still gives its one row when loading failed.
		if (form==null) {
			return false;
		}
		if ("tablelist".equals(tablePart)) {
			log.debug(form.getTableCount());
			return ++index<form.getTableCount();
		}
		if ("javascript".equals(tablePart)) {
			return ++index<form.getJavaScriptFileCount();
		}
		if ("formevents".equals(tablePart)) {
			return ++index<form.getEventCount();
		}
		if ("CSSFile".equals(tablePart)) {
			return ++index<form.getCSSFileCount();
		}
		if ("table".equals(tablePart)) {
			return ++index<1;
		}
		// Every part below reads the selected table.
		if (table==null) {
			return false;
		}
		if ("filter".equals(tablePart)) {
			// With no filter, false is returned before index moves.
			if (table.getFilter()==null){
				return false;
			}
			return ++index<table.getFilter().getMatchCount();
		}
		if ("expression".equals(tablePart)) {
			return ++index<table.getExpressionCount();
		}
		if ("recordset".equals(tablePart)) {
			// The recordset parts give one row only when the recordset exists.
			if (table.getRecordset()==null) {
				return false;
			}
			return ++index<1;
		}
		if ("recordsetnew".equals(tablePart)) {
			if (table.getRecordsetNew()==null) {
				return false;
			}
			return ++index<1;
		}
		if ("select".equals(tablePart)) {
			if (table.getRecordset()==null) {
				return false;
			}
			return ++index<table.getRecordset().getSelectStringCount();
		}
		if ("selectnew".equals(tablePart)) {
			if (table.getRecordsetNew()==null) {
				return false;
			}
			return ++index<table.getRecordsetNew().getSelectStringCount();
		}
		if ("arguments".equals(tablePart)) {
			if (table.getRecordset()==null) {
				return false;
			}
			return ++index<table.getRecordset().getArgumentCount();
		}
		if ("argumentsnew".equals(tablePart)) {
			if (table.getRecordsetNew()==null) {
				return false;
			}
			return ++index<table.getRecordsetNew().getArgumentCount();
		}
		if ("columns".equals(tablePart)) {
			if (table.getRecordset()==null) {
				return false;
			}
			return ++index<table.getRecordset().getColumnCount();
		}
		if ("controls".equals(tablePart)||"controldetail".equals(tablePart)){
			// The delete control, when present, adds one extra row after the normal controls; with
			// 3 controls and a delete control, indexes 0 to 3 are returned and getValue maps index
			// 3 to the delete control.
			return ++index<table.getControlCount()+(table.getDeleteControl()!=null?1:0);
		}
		if ("activecontrols".equals(tablePart)){
			// The empty loop body is intended: the condition alone advances index past space and
			// line controls, and && keeps getControl from being called once index reaches the
			// count. With controls text, space, line, select, the calls give 0, then 3, then
			// false.
			while (++index<table.getControlCount() && (ControlType.space==table.getControl(index,0).getControlType() || ControlType.line==table.getControl(index,0).getControlType())) {
				
			}
			return index<table.getControlCount();
		}
		if ("optionalcontrols".equals(tablePart)){
			// Same walk, but also skipping controls that are not optional.
			while (++index<table.getControlCount() && (ControlType.space==table.getControl(index,0).getControlType() || ControlType.line==table.getControl(index,0).getControlType() || !table.getControl(index,0).getOptional())) {
				
			}
			return index<table.getControlCount();
		}
		if ("options".equals(tablePart)){
			// The total counts options only on selectlist controls, matching the walk in getValue.
			if (maxCount==-1) {
				maxCount=0;
				for (int i=0;i<table.getControlCount();i++){
					if (ControlType.selectlist==table.getControl(i, 0).getControlType()) {
						maxCount+=table.getControl(i,0).getOptionCount();
					}
				}
			}
			return ++index<maxCount;
		}
		if ("events".equals(tablePart)){
			// Event rows are counted over every control, whatever its type.
			if (maxCount==-1) {
				maxCount=0;
				for (int i=0;i<table.getControlCount();i++) {
					maxCount+=table.getControl(i,0).getEventCount();
				}
			}
			return ++index<maxCount;
		}
		if ("buttons".equals(tablePart)){
			return ++index<table.getButtonCount();
		}
		if ("buttonevents".equals(tablePart)){
			// Total of events over all buttons of the table.
			if (maxCount==-1) {
				maxCount=0;
				for (int i=0;i<table.getButtonCount();i++) {
					maxCount+=table.getButton(i).getEventCount();
				}
			}
			return ++index<maxCount;
		}
		if ("update".equals(tablePart)){
			return ++index<table.getUpdateCount();
		}
		if ("updatecolumn".equals(tablePart)){
			// Total of columns over all update statements of the table.
			if (maxCount==-1) {
				maxCount=0;
				for (int i=0;i<table.getUpdateCount();i++) {
					maxCount+=table.getUpdate(i).getColumnCount();
				}
			}
			return ++index<maxCount;
		}
		if ("checks".equals(tablePart)){
			// Total of checks over every column of every update statement.
			if (maxCount==-1) {
				maxCount=0;
				for (int i=0;i<table.getUpdateCount();i++) {
					for (int j=0;j<table.getUpdate(i).getColumnCount();j++) {
						maxCount+=table.getUpdate(i).getColumn(j).getCheckCount();
					}
				}
			}
			return ++index<maxCount;
		}
		if ("keycolumn".equals(tablePart)){
			// Total of key columns over all update statements.
			if (maxCount==-1) {
				maxCount=0;
				for (int i=0;i<table.getUpdateCount();i++) {
					maxCount+=table.getUpdate(i).getKeyCount();
				}
			}
			return ++index<maxCount;
		}
		// An unknown part yields no rows.
		return false;
	}

	public boolean isClosed() {
		return false;
	}

	public void reset() {
	}

	/**
	 * Looks the control up by its database name rather than its control name.
	 */
	public String getConvertedValue(MControl control) throws BackEndException {
		return getValue(control.getDbname());
	}

	public RowStatus getStatus() throws BackEndException {
		// A fresh RowStatus on each call; no status is kept per row.
		return new RowStatus();
	}

	/**
	 * Dispatches first on tablePart, then on the column name; any name a part does not handle
	 * falls through to "".
	 */
	public String getValue(String name) throws BackEndException {
		if ("form".equals(tablePart)) {
			if ("filename".equals(name)) {
				// Backslashes become forward slashes, so "forms\\a.xml" is returned as
				// "forms/a.xml"; this answer does not need a loaded form.
				return Convert.replaceAll(filename,"\\","/");
			}
			if (form == null) {
				return "";
			} else if ("title".equals(name)) {
				return form.getTitleKey();
			} else if ("serverWriterClass".equals(name)) {
				return form.getServerWriterClass();
			} else if ("implementingClass".equals(name)) {
				return form.getImplementingClass();
			} else if ("useTab".equals(name)) {
				// Boolean and number properties are turned into strings with Convert.
				return Convert.toString(form.getUseTab());
			} else if ("hasMenu".equals(name)) {
				return Convert.toString(form.getHasMenu());
			} else if ("hasHeader".equals(name)) {
				return Convert.toString(form.getHasHeader());
			} else if ("template".equals(name)) {
				return Convert.toString(form.getTemplate());
			} else if ("saveContext".equals(name)) {
				return Convert.toString(form.getSaveContext());
			} else if ("dictionaryFile".equals(name)) {
				return form.getDictionaryFile();
			} else if ("inputChannel".equals(name)) {
				return form.getInputChannel();
			} else if ("printPageOrientation".equals(name)) {
				return form.getPageOrientation();
			} else if ("printPageSize".equals(name)) {
				return form.getPageSize();
			}
		}
		// Guards the form-level parts below against a failed load.
		if (form==null) {
			return "";
		}
		if ("tablelist".equals(tablePart)) {
			if ("tablename".equals(name)) {
				return form.getTable(index).getName();
			}
			if ("sel".equals(name)) {
				return "0";
			}
			if ("title".equals(name)) {
				return form.getTable(index).getTitle();
			}
		} else if ("javascript".equals(tablePart)) {
			if ("javaScriptFile".equals(name)) {
				return form.getJavaScriptFile(index);
			}
		} else if ("formevents".equals(tablePart)) {
			if ("name".equals(name)) {
				return form.getEvent(index).getName();
			}
			if ("script".equals(name)) {
				return form.getEvent(index).getScript();
			}
			if ("javaScriptFile".equals(name)) {
				return ""; // a form event names no script file; the files are listed by the javascript part
			}
		} else if ("CSSFile".equals(tablePart)) {
			if ("CSSFile".equals(name)) {
				return form.getCSSFile(index);
			}
		}
		// Guards the table-level parts below when no table was selected.
		if (table==null) {
			return "";
		}
		if ("table".equals(tablePart)) {
			// Huvudtabellen:
			if ("name".equals(name)) {
				return table.getName();
			} else if ("columns".equals(name)) {
				return Convert.toCodeString(table.getColumns());
			} else if ("format".equals(name)) {
				return table.getFormat().name();
			} else if ("tabName".equals(name)) {
				return table.getTabName();
			} else if ("tabTitle".equals(name)) {
				return table.getTabTitleKey();
			} else if ("chartFormat".equals(name)) {
				return table.getChartFormat().name();
			} else if ("tabName".equals(name)) {
				return table.getTabName();
			} else if ("extends".equals(name)) {
				return table.getExtendsTable();
			} else if ("extendsFile".equals(name)) {
				return table.getExtendsFile();
			} else if ("sourceURL".equals(name)) {
				return table.getSourceURL();
			} else if ("function".equals(name)) {
				return table.getFunction().name();
			} else if ("newRecordStatus".equals(name)) {
				return table.getNewRowStatus().getStatus();
			} else if ("columnHeaders".equals(name)) {
				return Convert.toString(table.getColumnHeaders());
			} else if ("style".equals(name)) {
				return table.getStyle();
			} else if ("title".equals(name)) {
				return table.getTitleKey();
			} else if ("expandable".equals(name)) {
				return  Convert.toString(table.getExpandable());
			} else if ("visible".equals(name)) {
				return Convert.toString(table.isVisible());
			} else if ("dataFrom".equals(name)) {
				return table.getDataFrom();
			} else if ("height".equals(name)) {
				return Convert.toCodeString(table.getHeight());
			} else if ("serverReaderClass".equals(name)) {
				return table.getServerReaderClass();
			} else if ("implementingClass".equals(name)) {
				return table.getImplementingClass();
			} else if ("defaultRecords".equals(name)) {
				return Convert.toCodeString(table.getDefaultRecords());
			} else if ("buffered".equals(name)) {
				return Convert.toString(table.isBuffered());
			} else if ("print".equals(name)) {
				return Convert.toString(table.getPrint());
			} else if ("printOnNewPage".equals(name)) {
				return Convert.toString(table.getPrintOnNewPage());
			} else if ("startNewForm".equals(name)) {
				return table.getStartNewForm();
			} else if ("printPageOrientation".equals(name)) {
				return table.getPageOrientation();
			} else if ("printPageSize".equals(name)) {
				return table.getPageSize();
			} else if ("filterMaster".equals(name)) {
				// With no filter this branch returns nothing and the call ends with "".
				if (table.getFilter()!=null) {
					return table.getFilter().getMaster();
				}
			} else if ("order".equals(name)){
				return Convert.toCodeString(table.getOrder());
			}
		} else if ("filter".equals(tablePart)) {
			if ("master".equals(name)) {
				return table.getFilter().getMatch(index).getMaster();
			}
			if ("detail".equals(name)) {
				return table.getFilter().getMatch(index).getDetail();
			}
			if ("alias".equals(name)) {
				return table.getFilter().getMatch(index).getAlias();
			}
		} else if ("expression".equals(tablePart)) {
			if ("control".equals(name)) {
				return table.getExpression(index).getControl();
			}
			if ("attribute".equals(name)) {
				return table.getExpression(index).getAttribute();
			}
			if ("script".equals(name)) {
				return table.getExpression(index).getScript();
			}
		} else if ("controls".equals(tablePart)||"activecontrols".equals(tablePart)||"optionalcontrols".equals(tablePart)){
			MControl control;
			if (index<table.getControlCount()) {
				control=table.getControl(index, 0);
			} else {
				control=table.getDeleteControl();
			}
			if ("sel".equals(name)) {
				return "0";
			}
			if ("controlType".equals(name)){
				return control.getControlType().name();
			}
			if ("tablename".equals(name)) {
				return table.getName();
			}
			if ("name".equals(name)) {
				return control.getName();
			}
			if ("tname".equals(name)) {
				return control.getTName();
			}
			if ("invname".equals(name)) {
				// Falls back from name to tname to a made-up "_n"+index; with both empty at index
				// 4 the result is "_n4".
				String invname=control.getName();
				if (!"".equals(invname)) {
					return invname;
				}
				invname=control.getTName();
				if (!"".equals(invname)) {
					return invname;
				}
				return "_n"+index;
			}
			if ("dbname".equals(name)) {
				return control.getDbname();
			}
			if ("type".equals(name)) {
				return control.getDataType();
			}
			if ("label".equals(name)) {
				return control.getLabelKey();
			}
			if ("mandatory".equals(name)) {
				return Convert.toString(control.getMandatory());
			}
			if ("optional".equals(name)) {
				return Convert.toString(control.getOptional());
			}
			if ("readonly".equals(name)) {
				return Convert.toString(control.getReadonly());
			}
			if ("updatable".equals(name)) {
				return Convert.toString(control.getUpdatable());
			}
			if ("print".equals(name)) {
				return Convert.toString(control.getPrint());
			}
			if ("order".equals(name)) {
				// Positive orders are renumbered from the row position as (index+1)*10, so a
				// control at index 2 with order 7 reports 30; zero or negative orders are kept as
				// they are.
				int order=control.getOrder();
				if (order>0) {
					order=(index+1)*10;
				}
				return Convert.toCodeString(order);
			}
		} else if ("controldetail".equals(tablePart)){
			MControl control;
			// Same index to control mapping as the controls part, including the delete control
			// past the end.
			if (index<table.getControlCount()) {
				control=table.getControl(index, 0);
			} else {
				control=table.getDeleteControl();
			}
			if ("invname".equals(name)) {
				String invname=control.getName();
				if (!"".equals(invname)) {
					return invname;
				}
				invname=control.getTName();
				if (!"".equals(invname)) {
					return invname;
				}
				return "_n"+index;
			}
			if ("minValue".equals(name)) {
				// Min and max values are given only when the control has that check; otherwise the
				// call ends with "".
				if (control.hasMinCheck()) {
					return control.getMinValue();
				}
			} else if ("maxValue".equals(name)) {
				if (control.hasMaxCheck()) {
					return control.getMaxValue();
				}
			} else if ("displayMask".equals(name)) {
				return control.getDisplayMask();
			} else if ("validationMask".equals(name)) {
				return control.getValidationMask();
			} else if ("save".equals(name)) {
				return Convert.toString(control.getSave());
			} else if ("group".equals(name)) {
				return Convert.toString(control.getGroup());
			} else if ("default".equals(name)) {
				return control.getDefaultValue();
			} else if ("help".equals(name)) {
				return control.getHelpKey();
			} else if ("labelStyle".equals(name)) {
				return control.getLabelStyle();
			} else if ("style".equals(name)) {
				return control.getStyle();
			} else if ("boxStyle".equals(name)) {
				return control.getBoxStyle();
			} else if ("trailer".equals(name)) {
				return control.getTrailer();
			} else if ("size".equals(name)) {
				return Convert.toCodeString(control.getSize());
			} else if ("columnSpan".equals(name)) {
				return Convert.toCodeString(control.getColumnSpan());
			} else if ("rowSpan".equals(name)) {
				return Convert.toCodeString(control.getRowSpan());
			} else if ("maxLength".equals(name)) {
				return Convert.toCodeString(control.getMaxLength());
			} else if ("minDigits".equals(name)) {
				return Convert.toCodeString(control.getMinDigits());
			} else if ("maxDigits".equals(name)) {
				return Convert.toCodeString(control.getMaxDigits());
			} else if ("rows".equals(name)) {
				return Convert.toCodeString(control.getRows());
			} else if ("cols".equals(name)) {
				return Convert.toCodeString(control.getCols());
			} else if ("baseURL".equals(name)) {
				return control.getBaseURL();
			} else if ("target".equals(name)) {
				return control.getTarget();
			} else if ("selectString".equals(name)) {
				return control.getSelectString();
			} else if ("searchString".equals(name)) {
				return control.getSearchString();
			} else if ("codeColumn".equals(name)) {
				return control.getCodeColumn();
			} else if ("labelColumn".equals(name)) {
				return control.getLabelColumn();
			} else if ("extraControls".equals(name)) {
				return control.getExtraControls();
			} else if ("searchControl".equals(name)) {
				return control.getSearchControl();
			} else if ("extraSearchControls".equals(name)) {
				return control.getExtraSearchControls();
			} else if ("master".equals(name)) {
				return control.getMaster();
			} else if ("masterIsGlobal".equals(name)) {
				return Convert.toString(control.getMasterIsGlobal());
			} else if ("URL".equals(name)) {
				return control.getURL();
			}
		} else if ("options".equals(tablePart)){
			// Turns the flat index into a selectlist control and option number by taking away each
			// selectlist's option count. With selectlists of 2 and 3 options at controls 1 and 4,
			// index 3 gives 3-2=1 at control 1, then stops at control 4, option 1.
			int realIndex=index;
			int i=0;
			for (i=0;i<table.getControlCount();i++){
				if (ControlType.selectlist==table.getControl(i,0).getControlType()) {
					if (realIndex<table.getControl(i,0).getOptionCount()) {
						break;
					}
					realIndex-=table.getControl(i, 0).getOptionCount();
				}
			}
			if ("name".equals(name)) {
				return table.getControl(i,0).getName();
			}
			if ("code".equals(name)) {
				return table.getControl(i,0).getOption(realIndex).getCode();
			}
			if ("label".equals(name)) {
				return table.getControl(i,0).getOption(realIndex).getLabelKey();
			}
		} else if ("events".equals(tablePart)){
			// Same walk as options, but over every control, matching the count made in next.
			int realIndex=index;
			int i=0;
			for (i=0;i<table.getControlCount();i++) {
				if (realIndex<table.getControl(i, 0).getEventCount()) {
					break;
				}
				realIndex-=table.getControl(i,0).getEventCount();
			}
			if ("controlname".equals(name)) {
				return table.getControl(i,0).getName();
			}
			if ("name".equals(name)) {
				return table.getControl(i,0).getEvent(realIndex).getName();
			}
			if ("script".equals(name)) {
				return table.getControl(i,0).getEvent(realIndex).getScript();
			}
		} else if ("buttons".equals(tablePart)){
			if ("name".equals(name)) {
				return table.getButton(index).getName();
			}
			if ("tname".equals(name)) {
				return table.getButton(index).getTName();
			}
			if ("buttonControlType".equals(name)) {
				return table.getButton(index).getControlType().name();
			}
			if ("type".equals(name)) {
				// A button without a type gives "" instead of failing on name().
				ButtonType t=table.getButton(index).getButtonType();
				return t==null?"":t.name();
			}
			if ("invname".equals(name)) {
				ButtonType t=table.getButton(index).getButtonType();
				// The button type name is put before the button name; with no type, just the name
				// is left.
				return (t==null?"":t.name())+table.getButton(index).getName();
			}
			if ("label".equals(name)) {
				return table.getButton(index).getLabelKey();
			}
			if ("icon".equals(name)) {
				return table.getButton(index).getIcon();
			}
			if ("help".equals(name)) {
				return table.getButton(index).getHelpKey();
			}
			if ("URL".equals(name)) {
				return table.getButton(index).getURL();
			}
			if ("codeColumn".equals(name)) {
				return table.getButton(index).getCodeColumn();
			}
			if ("labelColumn".equals(name)) {
				return table.getButton(index).getLabelColumn();
			}
			if ("extraControls".equals(name)) {
				return table.getButton(index).getExtraControls();
			}
			if ("extraSearchControls".equals(name)) {
				return table.getButton(index).getExtraSearchControls();
			}
		} else if ("buttonevents".equals(tablePart)){
			int realIndex=index;
			int i=0;
			// Finds the owning button and the event's position within it, using the event counts
			// summed in next.
			for (i=0;i<table.getButtonCount();i++) {
				if (realIndex<table.getButton(i).getEventCount()) {
					break;
				}
				realIndex-=table.getButton(i).getEventCount();
			}
			if ("controlname".equals(name)) {
				// Built the same way as the buttons part's invname, so an event row carries the
				// same name as its button row.
				ButtonType t=table.getButton(i).getButtonType();
				return (t==null?"":t.name())+table.getButton(i).getName();
			}
			if ("name".equals(name)) {
				return table.getButton(i).getEvent(realIndex).getName();
			}
			if ("script".equals(name)) {
				return table.getButton(i).getEvent(realIndex).getScript();
			}
		} else if ("recordset".equals(tablePart)||"recordsetnew".equals(tablePart)) {
			// The plain and "new" parts share code; the part name picks which recordset is read,
			// and next has already checked it is not null.
			MRecordset rs="recordset".equals(tablePart)?table.getRecordset():table.getRecordsetNew();
			if ("rowsPerPage".equals(name)) {
				return Convert.toCodeString(rs.getRowsPerPage());
			}
			if ("orderBy".equals(name)) {
				return rs.getOrderBy();
			}
		} else if ("select".equals(tablePart)||"selectnew".equals(tablePart)) {
			MRecordset rs="select".equals(tablePart)?table.getRecordset():table.getRecordsetNew();
			if ("select".equals(name)) {
				return rs.getSelectString(index).getSelectText();
			}
			if ("orderBy".equals(name)) {
				return rs.getSelectString(index).getOrderBy();
			}
		} else if ("arguments".equals(tablePart)||"argumentsnew".equals(tablePart)) {
			MRecordset rs="arguments".equals(tablePart)?table.getRecordset():table.getRecordsetNew();
			if ("table".equals(name)) {
				return rs.getArgument(index).getTable();
			}
			if ("parameter".equals(name)) {
				return rs.getArgument(index).getParameter();
			}
			if ("argrow".equals(name)) {
				return Convert.toCodeString(rs.getArgument(index).getRow());
			}
			if ("where".equals(name)) {
				return rs.getArgument(index).getWhere();
			}
			if ("comparator".equals(name)) {
				return rs.getArgument(index).getComparator();
			}
			if ("argtype".equals(name)) {
				return rs.getArgument(index).getType();
			}
			if ("required".equals(name)) {
				return Convert.toString(rs.getArgument(index).getRequired());
			}
			return "";
		} else if ("columns".equals(tablePart)) {
			// Columns always come from the main recordset, the one next checked.
			MRecordset rs=table.getRecordset();
			if ("name".equals(name)) {
				return rs.getColumn(index).getName();
			}
			if ("include".equals(name)) {
				return rs.getColumn(index).getInclude();
			}
			if ("from".equals(name)) {
				return rs.getColumn(index).getFrom();
			}
			if ("where".equals(name)) {
				return rs.getColumn(index).getWhere();
			}
			if ("group".equals(name)) {
				return rs.getColumn(index).getGroup();
			}
			if ("aggregate".equals(name)) {
				return Convert.toString(rs.getColumn(index).getAggregate());
			}
		} else if ("update".equals(tablePart)){
			if ("statementType".equals(name)) {
				return table.getUpdate(index).getStatementType().name();
			}
			if ("table".equals(name)) {
				return table.getUpdate(index).getTable();
			}
			if ("reference".equals(name)) {
				return Convert.toString(table.getUpdate(index).getReference());
			}
			if ("complete".equals(name)) {
				return Convert.toString(table.getUpdate(index).isComplete());
			}
			if ("useRowStatus".equals(name)) {
				return Convert.toString(table.getUpdate(index).getUseRowStatus());
			}
			if ("audit".equals(name)) {
				return Convert.toString(table.getUpdate(index).isAudit());
			}
			if ("auditLabel".equals(name)) {
				return table.getUpdate(index).getAuditLabel();
			}
		} else if ("updatecolumn".equals(tablePart)){
			int realIndex=index;
			int i=0;
			// Finds the owning update statement and the column's position within it.
			for (i=0;i<table.getUpdateCount();i++) {
				if (realIndex<table.getUpdate(i).getColumnCount()){
					break;
				}
				realIndex-=table.getUpdate(i).getColumnCount();
			}
			if ("name".equals(name)) {
				return table.getUpdate(i).getColumn(realIndex).getName();
			}
			if ("type".equals(name)) {
				return table.getUpdate(i).getColumn(realIndex).getType();
			}
			if ("tablename".equals(name)) {
				return table.getUpdate(i).getTable();
			}
			if ("parameter".equals(name)) {
				return table.getUpdate(i).getColumn(realIndex).getParameter();
			}
			if ("auto".equals(name)) {
				// True only when the auto value is exactly "AUTO".
				return Convert.toString("AUTO".equals(table.getUpdate(i).getColumn(realIndex).getAuto()));
			}
			if ("unique".equals(name)) {
				return Convert.toString(table.getUpdate(i).getColumn(realIndex).isUnique());
			}
			if ("uniqueInSet".equals(name)) {
				return Convert.toString(table.getUpdate(i).getColumn(realIndex).isUniqueInSet());
			}
			if ("audit".equals(name)) {
				return ""+table.getUpdate(i).getColumn(realIndex).getAudit();
			}
			if ("auditLabel".equals(name)) {
				return table.getUpdate(i).getColumn(realIndex).getAuditLabel();
			}
		} else if ("checks".equals(tablePart)){
			int realIndex=index;
			MUpdateColumnCheck check=null;
			String columnName="";
			// Walks every column of every update statement; the inner break ends a column scan and
			// check!=null ends the outer one. If the index runs past every check, check stays null
			// and "" is returned.
			for (int i=0;i<table.getUpdateCount() && check==null;i++) {
				for (int j=0;j<table.getUpdate(i).getColumnCount();j++) {
					if (realIndex<table.getUpdate(i).getColumn(j).getCheckCount()){
						check=table.getUpdate(i).getColumn(j).getCheck(realIndex);
						// The owning column's name is kept for the updatename field.
						columnName=table.getUpdate(i).getColumn(j).getName();
						break;
					}
					realIndex-=table.getUpdate(i).getColumn(j).getCheckCount();	
				}
			}
			if (check==null) {
				return "";
			}
			if ("updatename".equals(name)) {
				return columnName;
			}
			if ("refTable".equals(name)) {
				return check.getRefTable();
			}
			if ("refColumn".equals(name)) {
				return check.getRefColumn();
			}
			if ("deleteConstraint".equals(name)) {
				return check.getDeleteConstraint();
			}
			if ("updateConstraint".equals(name)) {
				return check.getUpdateConstraint();
			}
		} else if ("keycolumn".equals(tablePart)){
			int realIndex=index;
			int i=0;
			// Same walk as updatecolumn, over key counts instead of column counts.
			for (i=0;i<table.getUpdateCount();i++) {
				if (realIndex<table.getUpdate(i).getKeyCount()){
					break;
				}
				realIndex-=table.getUpdate(i).getKeyCount();
			}
			if ("name".equals(name)) {
				return table.getUpdate(i).getKey(realIndex).getName();
			}
			if ("type".equals(name)) {
				return table.getUpdate(i).getKey(realIndex).getType();
			}
			if ("tablename".equals(name)) {
				return table.getUpdate(i).getTable();
			}
			if ("parameter".equals(name)) {
				return table.getUpdate(i).getKey(realIndex).getParameter();
			}
		}
		// Reached for unknown parts, unknown names, and branches that found no value.
		return "";
	}

	public void close() throws BackEndException {
	}
}
