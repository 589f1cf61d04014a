/*
 * Holds the metadata of one page table: its controls (kept in the inherited MControlPack list),
 * group controls, nested tables, buttons, a read recordset and a recordset for new rows, update
 * statements, a master/detail filter and display settings. Parsed values arrive through the
 * setters, then applyTransformations(ownerForm) completes the model in a fixed order and recurses
 * into nested tables. At page-write time arrangeControls hides controls a subclass reports
 * invisible, and handleOptional uses client data to drop, reorder or regroup optional controls.
 * clientData and cachedJavaScript carry per-page-write state, and clone() clears clientData on the
 * copy.
 */
package cy.com.methodosit.common.Meta;

import cy.com.methodosit.common.ClientData;
import cy.com.methodosit.common.Convert;
import cy.com.methodosit.common.Dictionary;
import cy.com.methodosit.common.RowStatus;
import cy.com.methodosit.common.ServerDataReader;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Ordinary controls live in the superclass list (getControl, insertControl, removeControl,
 * sortControls); the delete control, group controls and buttons are kept in separate fields, so
 * loops over getControlCount() never see them.
 */
public class MTable extends MControlPack implements MTablePackHolder, Cloneable {
    @SuppressWarnings("hiding")
    private static final Logger log =  Logger.getLogger(MTable.class);
    public enum Format {GRID, FORM};
    public enum ChartFormat {BAR, PIE};
    private MFilter filter				= null;
    /**
     * Tables registered through addFilterChild; null until the first one is added, which is why
     * getFilterChildCount() checks for null.
     */
    protected Vector<MTable> filterChildren;
    private Vector<MExpression> expressions = null;
    private MRecordset recordset 		= null;
    /**
     * Recordset used for new rows; setRecordsetNew flags it as such, while setRecordset clears
     * that flag on the read recordset.
     */
    private MRecordset recordsetNew		= null;
    /**
     * At most one delete control is kept here; addControl drops later ones, and
     * getVisibleControlCount adds one for it.
     */
    private MControl delete		 		= null;
    private Vector<MUpdate> updates 	= null;
    private MControlPack buttons 		= null;
    protected Vector<MControl> groups			= null;
    protected MTablePack nestedTables	= null;
    /**
     * Zero means getWidth() uses the visible control count; in non-grid formats expandLines uses a
     * non-zero value as the number of cells per line.
     */
    private int columns					= 0;	
    /**
     * -1 is resolved by getDefaultRecords(): 1 when the table has no filter, 0 when it has one.
     */
    private int defaultRecords			= 1;	
    private RowStatus newRowStatus		= new RowStatus(RowStatus.Status.NEW);
    protected String name				= "";
    private String dataFrom			    = "";	
    private String title				= "";
    private String titleKey				= "";	//Dictionary.Key
    private Format format               = Format.GRID;
    private ChartFormat chartFormat     = ChartFormat.BAR;
    protected TableFunction function    = TableFunction.DATA;
    protected boolean columnHeaders     = true;
    protected String style				= "";
    protected boolean expandable        = true;		
    protected boolean visible           = true;		
    private boolean buffered            = true;//fetch data on server and send them with form.
    protected boolean virtual           = false;//default: false. if true, still serverside resource will exists.
    private boolean nested				= false;	
    protected int height                = 0; 	//default to automatic
    private boolean printOnNewPage		= false;
    private boolean print				= false;
    /**
     * setStartNewForm accepts only "EACHROW", "NEVER" or "ONCE" and stores "NEVER" for anything
     * else.
     */
    private String startNewForm		   	= "NEVER";
    private String pageSize;
    private String pageOrientation;
    private String tabName				= "";
    private String tabTitle				= "";
    private String tabTitleKey			= "";
    private boolean needsAdd           	= false;
    private String extendsTable;
    private String extendsFile;
    private String sourceURL;
    /**
     * Set true by setDefaultValues when any control is optional, and cleared by handleOptional so
     * that method does its work once.
     */
    private boolean hasOptional        	= false;	
    /**
     * Set true by setDefaultValues when a control has a "SUM" trailer; reCalcHasTotals recomputes
     * it after controls are removed or changed.
     */
    private boolean hasTotals          	= false;	
    protected boolean hasAttributes     = false;
    protected boolean hasSearchAttributes=false;
    protected boolean hasOptionalAttributes=false;
    protected String attributeLinkColumn= "";
    protected String attributeEntityTypes= "";
    protected String attributeMasterColumn= "";
    /**
     * When null or empty, setDefaultValues may fill in a reader class name from the recordsets or
     * the dataFrom table.
     */
    protected String serverReaderClass	= null; //null will get the clientSide ones
    //......................................
    private int order;				//field used for parsing to keep order of a Table among other page elements
    private String cachedJavaScript= null; 	//temp. String created while writing page to client
    private ClientData clientData		= null; 	//link to ClientData while page is processed
    //......................................
    private ServerDataReader serverDataReader = null;
    private int parentRow;
    //........................................
    
    public MTable() {
    }
    
    /**
     * The inherited dictionary is required by setTitleKey and by every MControl this class creates
     * (spaces, navigation buttons, form spacers).
     */
    public MTable(Dictionary dictionary) {
		this.dictionary = dictionary;
		
    }
    /**
     * super.clone() copies fields shallowly; groups gets its own Vector (the controls in it are
     * still shared, since Vector.clone is shallow) and nestedTables is cloned, so adding or moving
     * groups on the copy leaves this table's lists alone. clientData is per page-write and is not
     * carried over.
     */
    public Object clone() {
        try {
            MTable clone = (MTable) super.clone();
            if (groups != null)
				clone.groups = (Vector) groups.clone();
            if (nestedTables != null)
				clone.nestedTables = (MTablePack) nestedTables.clone();
            clone.clientData = null;
            return clone;
        } catch (CloneNotSupportedException e){
            return null;
		}
    }
    public MFilter getFilter() {
        return filter;
    }
	public void setFilter(MFilter filter) {
		this.filter = filter;
	}
	/**
	 * Returns master column (db name) which is related to the same-parameter detail column. 
	 * @param detailCol - db column name
	 * @return master column name or null, if filter=null or not found. 
	 */
	public String getFilterMasterCol(String detailCol){
		if (filter == null )
			return null;
		for(int j=0;j<filter.getMatchCount();j++)
		{
			MFilterMatch mmatch=filter.getMatch(j);
			// The detail name is compared with equals, so the match is case-sensitive, and with
			// duplicate detail names the first match wins.
			if (mmatch.getDetail().equals(detailCol))
				return mmatch.getMaster();
		}
		return null;
	}	
	/*
	 * only call when recordset has args
	 */
	public void addParentArgument(){
		if ((filter == null) || (recordset == null) )
			return;
		String filterMasterTbl=filter.getMaster();
		// Each filter match becomes one virtual argument on the read recordset, tied to the
		// filter's master table and master column and typed from this table's detail control.
		// Example: master table "ORD", match master "ID", detail "ORD_ID", empty alias gives an
		// argument ("ORD", "ID", dbname of control ORD_ID); setParentRow later binds its row.
		for(int j=0;j<filter.getMatchCount();j++)
		{
            MFilterMatch mmatch = filter.getMatch(j);
            String argParameter = mmatch.getMaster();
            String filDetail = mmatch.getDetail();
            String alias = mmatch.getAlias();
            MControl mcontrol=getControl(filDetail,0);
			// A match whose detail control is missing is logged and skipped; the remaining matches
			// are still turned into arguments.
			if (mcontrol == null) {
                log.error("[" + getName() + "] could not find child filter control: parentTable:" + filterMasterTbl + " filDetail:" + filDetail);
            } else {
                MArgument argument = new MArgument(filterMasterTbl, argParameter, "".equals(alias) ? mcontrol.getDbname() : alias,
                				"", mcontrol.getDataType(), true);
                argument.setVirtual(true);
				recordset.addArgument(argument);	
                if (log.isDebugEnabled())
                    log.debug("[" + getName() + "] added argument: parentTable:" + filterMasterTbl + " argParameter:" + argParameter + " type:" + mcontrol.getDataType());
			}
		}
		
	}
	/**
	 * Stores the row even when there is no recordset, then sets it on every read-recordset
	 * argument whose table equals parentName, which binds the arguments added by
	 * addParentArgument; arguments of recordsetNew are not touched, and parentName must be
	 * non-null.
	 */
	public void setParentRow(String parentName, int row){
	    this.parentRow=row;
	    MRecordset recordSet=this.getRecordset();
	    if (recordSet == null)
	        return;
	    for (int i=0; i < recordSet.getArgumentCount(); i++){
	        MArgument arg=recordSet.getArgument(i);
	        if (parentName.equals(arg.getTable()))
	            arg.setRow(row);
	    }
	}	
	public int getParentRow(){
	    return parentRow;
	}
	
	public int getFilterChildCount() {
        if (filterChildren == null)
            return 0;
        return filterChildren.size();
	}
	/**
	 * @return Returns the serverDataReader.
	 */
	public ServerDataReader getServerDataReader() {
		return serverDataReader;
	}
	/**
	 * @param serverDataReader The serverDataReader to set.
	 */
	public void setServerDataReader(ServerDataReader serverDataReader) {
		this.serverDataReader = serverDataReader;
	}	
	/**
	 * No null check on the vector; callers guard with getFilterChildCount().
	 */
	public MTable getFilterChild(int i) {
		return filterChildren.get(i);
	}
    /**
     * Depth-first search of the whole filter-child tree: each child's own name is tested before
     * its descendants, then the next sibling, and the first hit is returned.
     */
    public MTable getFilterChild(String childName) {
        if (childName == null)
			return null;
        for (int i=0;i<getFilterChildCount();i++)
        {
            final MTable c = getFilterChild(i);
            if (childName.equals(c.getName()))
				return c;
            MTable result;
            if ( (result=c.getFilterChild(childName)) != null)
				return result;
        }
        return null;
	}
	void addFilterChild(MTable filterChild) {
		if (filterChildren == null)
			filterChildren = new Vector<MTable>();
		filterChildren.add(filterChild);
	}	
    public MRecordset getRecordset() {
        return recordset;
    }
    public MRecordset getRecordsetNew() {
        return recordsetNew;
    }
    /**
     * Clearing the flag means a recordset moved over from the new-row slot is no longer treated as
     * a new-row recordset.
     */
    public void setRecordset(MRecordset recordset) {
        if (recordset != null)
			recordset.setIsRecordsetNew(false);
        this.recordset = recordset;
    }
    public void setRecordsetNew(MRecordset recordsetNew) {
        if (recordsetNew != null)
			recordsetNew.setIsRecordsetNew(true);
        this.recordsetNew = recordsetNew;
    }
    /**
     * -1 when no read recordset exists; applyTransformations adds navigation buttons only for
     * values above zero.
     */
    public int getRowsPerPage() {
        return recordset != null ? recordset.getRowsPerPage() : -1;
    }
    public MControl getDeleteControl() {
        return delete;
    }
    public void setDeleteControl(MControl delete) {
        this.delete = delete;
    }
    public int getUpdateCount() {
        if (updates == null)
			return 0;
        return updates.size();
    }
    /**
     * Vector.get on a null list fails, so callers bound the index with getUpdateCount().
     */
    public MUpdate getUpdate(int i) {
        return updates.get(i);
    }
    /**
     * Both the statement type and the table name must match; the first such update is returned.
     */
    public MUpdate getUpdate(StatementType type, String tableName) {
        if (updates == null)
			return null;
        for (int i = 0; i < updates.size(); i++) 
        {
            final MUpdate mUpdate = updates.get(i);
            if (mUpdate.getStatementType() == type && mUpdate.getTable().equals(tableName))
				return mUpdate;
        }
        return null;
    }
    public void addUpdate(MUpdate update) {
        if (updates == null)
			updates = new Vector<MUpdate>();
        updates.add(update);
    }
    /**
     * Setting the list to null makes getUpdateCount() report 0 and the lookups return null or
     * false.
     */
    public void deleteUpdates() {
        updates = null;
    }
    /**
     * Chains three lookups (update by type and table, column by name, its parameter) and returns
     * null as soon as any step finds nothing.
     */
    public String getUpdateParameter(StatementType type, String tableName, String cName){
    	if (updates == null)
			return null;
    	MUpdate mUpdate = getUpdate(type, tableName);
    	if (mUpdate == null)
    		return null;
    	MUpdateColumn mcolumn = mUpdate.getColumnByName(cName);
    	if ( mcolumn == null)
    		return null;
    	return mcolumn.getParameter();
    }
    /**
     * Returns the reference flag of the first update on that table, whatever its statement type.
     */
    public boolean isReference(String table){
    	if (updates == null)
			return false;
    	for (int i = 0; i < updates.size(); i++) 
        {
            final MUpdate mupdates = updates.get(i);
            if (mupdates.getTable().equals(table))
				return mupdates.isReference();
        }    	
		return false;
    }
    /**
     * Routes each control: the first delete-type control becomes the delete control with label key
     * "delete" and later ones are discarded; group-flagged controls go to the groups list; all
     * others go to the superclass list.
     */
    public void addControl(MControl control) {
        if (ControlType.delete == control.getControlType()) //delete
        {
            if (getDeleteControl() == null)  //no delete action 
            {
                control.setLabelKey("delete");
                setDeleteControl(control);
            }
            
        }
        else if (control.getGroup())
            addGroup(control);
        else
            super.addControl(control);
    }
    public boolean hasGroups(){ return groups != null; }
    public int getGroupCount() {
        if (groups == null)
			return 0;
        return groups.size();
    }
    public MControl getGroup(int i) {
        return groups.get(i);
    }
    public void addGroup(MControl control) {
        if (groups == null)
			groups = new Vector<MControl>();
        groups.add(control);
    }
    /**
     * Appends the control at index i to the groups and then removes it from the list, so every
     * later control shifts down one place; handleOptional compensates with j--.
     */
    public void moveToGroup(int i) {
        if (groups == null)
            groups = new Vector<MControl>();
        groups.add(getControl(i,0));
        removeControl(i);
    }
    /**
     * Collections.sort is stable, so groups that compare equal keep their relative order.
     */
    private void sortGroups(Comparator<? super MControl> c) {
        if (groups != null)
            Collections.sort(groups, c);
    }
    public int getNestedCount() {
        if (nestedTables == null)
			return 0;
        return nestedTables.getTableCount();
    }
    public MTable getNested(int i) {
        if (nestedTables == null)
			return null;
        return nestedTables.getTable(i);
    }
    public void addNested(MTable table) {
        if (nestedTables == null)
			nestedTables = new MTablePack();
        nestedTables.addTable(table);
    }
    public void removeNested(int i) {
        if (nestedTables != null)
			nestedTables.deleteTable(i);
    }

	public MTablePack getTables() {
		return nestedTables;
	}
	public int getButtonCount() {
        if (buttons == null)
			return 0;
        return buttons.getControlCount();
		
    }
    public void deleteButtons() {
        buttons = null;
    }
    /**
     * No null check on buttons; guard with getButtonCount().
     */
    public MControl getButton(int i) {
        return buttons.getControl(i,0);
    }
    public MControl getButton(ButtonType bType) {
        if (buttons == null)
			return null;
        for (int i = 0; i < buttons.getControlCount(); i++)
        {
            final MControl mcontrol = getButton(i);
            if ( mcontrol.getButtonType() == bType)
				return mcontrol;
        }
        return null;
    }
    /**
     * Removing shifts later buttons down; makeReport steps its index back after each removal.
     */
    public void removeButton(int i) {
        buttons.removeControl(i);
    }
    public void addButton(MControl button) {
        if (buttons == null)
			buttons = new MControlPack();
        buttons.addControl(button);
    }
    public boolean buttonExists(ButtonType bType) {
        if (buttons == null)
			return false;
        for (int i = 0; i < buttons.getControlCount(); i++)
        {
            final MControl mcontrol = getButton(i);
            if ( mcontrol.getButtonType() == bType)
				return true;
        }
        return false;
    }
	public String getName() {
		return name;
	}
	public int getColumns() {
		return columns;
	}
	public Format getFormat() {
		return format;
	}	
    /**
     * @return the chartFormat
     */
    public ChartFormat getChartFormat() {
        return chartFormat;
    }
    /**
     * A null format can only come from setFormat(Format), since the String setter falls back to
     * GRID; then the function decides, and only REPORT or REPORT_CHART count as grid. Example:
     * format null with function REPORT gives true, with DATA gives false.
     */
    public boolean isGrid(){
    	final Format format = getFormat();
		final TableFunction function = getFunction();
    	
    	if (format == null)
    	{
    		if (function==null)
    			return false;
    		else return function == TableFunction.REPORT_CHART
                    || function==TableFunction.REPORT;
    	}
    	else 
			return format == Format.GRID;
    }
	public boolean getColumnHeaders() {
		return columnHeaders;
	}
	public String getStyle() {
		return style;
	}
	public String getTitle() {
		return title;
	}
	public String getTitleKey() {
		return titleKey;
	}
	public boolean getExpandable() {
		return expandable;
	}
	public int getHeight(){
		return height;
	}
	public void setName(String name) {
		this.name = name;
	}
	private void setTitle(String title) {
		this.title = title;
	}
	/**
	 * The title is always overwritten from the dictionary, so the dictionary must be set before
	 * this is called.
	 */
	public void setTitleKey(String titleKey) {
		this.titleKey = titleKey;
		this.title=dictionary.getString(titleKey);
	}
    public void setNewRowStatus(RowStatus newRowStatus) {
		this.newRowStatus = newRowStatus;
	}	
    /**
     * Null or empty input gives a NEW status; text that RowStatus.get rejects is logged and also
     * gives NEW.
     */
    public void setNewRowStatus(String newRowStatus) {
        if (newRowStatus == null || "".equals(newRowStatus)) {
            this.newRowStatus = new RowStatus(RowStatus.Status.NEW);
		} else {
			try {
				this.newRowStatus = RowStatus.get(newRowStatus);
			} catch (IllegalArgumentException e) {
				log.warn("newRecordStatus " + newRowStatus + " is not valid.");
				this.newRowStatus = new RowStatus(RowStatus.Status.NEW);
			}
        }
    }	
	public RowStatus getNewRowStatus() {
		return newRowStatus;
	}	
	/**
	 * Enum.valueOf is case-sensitive: "FORM" gives FORM, while "form" is logged as invalid and
	 * falls back to GRID.
	 */
	public void setFormat(String format) {
        if (format == null || "".equals(format)) {
			this.format = Format.GRID;
		} else {
			try {
				this.format = Format.valueOf(format);
			} catch (IllegalArgumentException e) {
				log.warn("Format '" + format + "' is invalid.");
				this.format = Format.GRID;
			}
        }
    }	
    public void setFormat(Format format) {
        this.format = format;
    }

    /**
     * Unlike setFormat, empty input clears the chart format to null, while an invalid name falls
     * back to BAR with a warning.
     */
    public void setChartFormat(String chartFormat) {
        if (chartFormat == null || "".equals(chartFormat)) {
            this.chartFormat = null;
        } else {
            try {
                this.chartFormat = ChartFormat.valueOf(chartFormat);
            } catch (IllegalArgumentException e) {
                log.warn("ChartFormat " + chartFormat + " is invalid.");
                this.chartFormat = ChartFormat.BAR;
            }
        }
    }
    public void setChartFormat(ChartFormat chartFormat) {
        this.chartFormat = chartFormat;
    }
    public void setColumnHeaders(boolean columnHeaders) {
        this.columnHeaders = columnHeaders;
    }	
	public void setStyle(String style) {
		this.style = style;
	}
	/**
	 * Appends with a single space separator. Example: "" then "dt" gives "dt", then adding "x"
	 * gives "dt x"; nothing checks for duplicates, so each setDefaultValues run appends again.
	 */
	public void addStyle(String style) {
        if (this.style != null && !"".equals(this.style))
			this.style += " " + style;
        else this.style=style;
	}

    public boolean isExpandable() {
        return expandable;
    }

	public void setExpandable(boolean expandable) {
		this.expandable = expandable;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public void setColumns(int columns) {
		this.columns = columns;
		
	}
	
	public boolean hasOptional() {
		return hasOptional;
	}
	public void setHasOptional(boolean hasOptional) {
		this.hasOptional = hasOptional;
	}
	public boolean hasTotals() {
		return hasTotals;
	}
	public void setHasTotals(boolean hasTotals) {
		this.hasTotals = hasTotals;
	}
	
	/**
	 * Resets to false first, then stops at the first control in the main list whose trailer is
	 * "SUM".
	 */
	protected void reCalcHasTotals() {
		setHasTotals(false);
		for (int i = 0; i < getControlCount(); i++) {
		    if ("SUM".equals(getControl(i,0).getTrailer()))
            {
		    	setHasTotals(true);
		        break;
		    }
		}
	}
	/**
	 * Example: columns 0, five controls of which one is hidden, plus a delete control, gives 4 + 1
	 * = 5; a non-zero columns value is returned unchanged.
	 */
	public int getWidth() { //columns=0 - then the sum of table's fields will be taken as the table width
        int width = getColumns();
        if (width == 0)
			width = getVisibleControlCount();
        return width;
	}
	
	/**
	 * Counts only main-list controls with the print flag; the delete control and groups are not
	 * counted.
	 */
	public int getPrintableControlCount(){
		int width = 0;
		int controlCount = getControlCount();
        for (int j = 0; j < controlCount; j++) {
            if (getControl(j,0).getPrint())
				width ++;
        }
        return width;
	}
	
	public int getVisibleControlCount(){
		int width = 0;
		int controlCount = getControlCount();
        for (int j = 0; j < controlCount; j++)
        {
            MControl controlEl = getControl(j,0);
            if (ControlType.hidden != controlEl.getControlType())
				width ++;
        }
        if (getDeleteControl() != null)
			width++;
        return width;
	}
	/**
	 * Example: defaultRecords -1 with a filter gives 0 rows, without a filter 1 row; any other
	 * stored value is returned as is.
	 */
	public int getDefaultRecords() {
        if (defaultRecords == -1)
			return (filter == null) ? 1 : 0;
        else return defaultRecords;
	}
	public void setDefaultRecords(int defaultRecords) {
		this.defaultRecords = defaultRecords;
	}
	public void setVirtual(boolean virtual){
		this.virtual=virtual;
	}
	public boolean isVirtual(){
		return virtual;
	}
	public boolean isBuffered() {
		return buffered;
	}
	public void setBuffered(boolean buffered) {
		this.buffered = buffered;
	}
	public boolean hasOptionalAttributes() {
		return hasOptionalAttributes;
	}
	public void setHasOptionalAttributes(boolean hasOptionalAttributes) {
		this.hasOptionalAttributes = hasOptionalAttributes;
	}
	public boolean hasAttributes(){
	    return hasAttributes;
	}
	public void setHasAttributes(boolean hasAttributes) {
		this.hasAttributes = hasAttributes;
	}
	public String getAttributeLinkColumn() {
		return attributeLinkColumn;
	}
	public void setAttributeLinkColumn(String attributeLinkColumn) {
		this.attributeLinkColumn = attributeLinkColumn;
	}
	public String getAttributeEntityTypes() {
		return attributeEntityTypes;
	}
	public void setAttributeEntityTypes(String attributeEntityTypes) {
		this.attributeEntityTypes = attributeEntityTypes;
	}
	public boolean hasSearchAttributes() {
		return hasSearchAttributes;
	}
	public void setHasSearchAttributes(boolean hasSearchAttributes) {
		this.hasSearchAttributes = hasSearchAttributes;
	}
	public String getAttributeMasterColumn() {
		return attributeMasterColumn;
	}
	public void setAttributeMasterColumn(String attributeMasterColumn) {
		this.attributeMasterColumn = attributeMasterColumn;
	}
	public String getServerReaderClass() {
		return serverReaderClass;
	}
	public void setServerReaderClass(String serverReaderClass) {
		this.serverReaderClass = serverReaderClass;
	}
	public TableFunction getFunction() {
		return function;
	}
	/**
	 * An empty string gives DATA; a name TableFunction does not define is logged and also gives
	 * DATA.
	 */
	public void setFunction(String functionArg) {
        if ("".equals(functionArg))
            this.function = TableFunction.DATA;
        else
			try {
				this.function = TableFunction.valueOf(functionArg);
			} catch (IllegalArgumentException e) {
				log.warn("Unknown TableFunction:" + e.toString());
				this.function = TableFunction.DATA;
			}
	}	
	public void setFunction(TableFunction function) {
		this.function = function;
	}	
    /**
     * True for DATA, REPORT, REPORT_CHART and CHART; any other function gives false.
     */
    public boolean isDataTable() {
        return (TableFunction.DATA == function
                || TableFunction.REPORT == function
                || TableFunction.REPORT_CHART == function
                || TableFunction.CHART == function);
    }
    /**
     * Same set as isDataTable minus DATA.
     */
    public boolean isReportTable() {
        return (TableFunction.REPORT == function
                || TableFunction.CHART == function
                || TableFunction.REPORT_CHART == function);
    }
	public void setNested(boolean nested) {
		this.nested = nested;
	}	
	public boolean isNested() {
		return getNested();
	}
	public void setPrintOnNewPage(boolean printOnNewPage) {
		this.printOnNewPage = printOnNewPage;
	}
	public boolean getPrintOnNewPage() {
		return printOnNewPage;
	}
	public void setPrint(boolean print) {
		this.print = print;
	}
	public boolean getPrint() {
		return print;
	}
	public String getPageOrientation() {
		return pageOrientation;
	}
	public void setPageOrientation(String pageOrientation) {
		this.pageOrientation = pageOrientation;
	}
	public String getPageSize() {
		return pageSize;
	}
	public void setPageSize(String pageSize) {
		this.pageSize = pageSize;
	}
	/**
	 * The comparison is exact and case-sensitive, and equals is called on the argument, so it must
	 * be non-null.
	 */
	public void setStartNewForm(String startNewForm) {
		if (startNewForm.equals("EACHROW") || startNewForm.equals("NEVER") || startNewForm.equals("ONCE"))
			this.startNewForm=startNewForm;
		else
			this.startNewForm="NEVER";
	}
	public String getStartNewForm() {
		return startNewForm;
	}
	public String getTabName() {
		return tabName;
	}
	public void setTabName(String tabName) {
		this.tabName = tabName;
	}
	public String getTabTitle() {
		return tabTitle;
	}
	public void setTabTitle(String tabTitle) {
		this.tabTitle = tabTitle;
	}
	public String getTabTitleKey() {
		return tabTitleKey;
	}
	public void setTabTitleKey(String tabTitleKey) {
		this.tabTitleKey = tabTitleKey;
	}
	public String getDataFrom() {
		return dataFrom;
	}
	public void setDataFrom(String dataFrom) {
		this.dataFrom = dataFrom;
	}
	public boolean getNeedsAdd() {
		return needsAdd;
	}
	public void setNeedsAdd(boolean needsAdd) {
		this.needsAdd = needsAdd;
	}
	public String getExtendsTable() {
		return extendsTable;
	}
	public void setExtendsTable(String extendsTable) {
		this.extendsTable = extendsTable;
	}
	public String getExtendsFile() {
		return extendsFile;
	}
	public void setExtendsFile(String extendsFile) {
		this.extendsFile = extendsFile;
	}
	public String getSourceURL() {
		return sourceURL;
	}
	public void setSourceURL(String sourceURL) {
		this.sourceURL = sourceURL;
	}
	public int getOrder() {
		return order;
	}
	public void setOrder(int order) {
		this.order = order;
	}
	/**
	 * @return Returns the number of expressions.
	 */
	public int getExpressionCount(){
		if (expressions == null)
            return 0;
        return expressions.size();
	}
	public void deleteExpressions() {
        expressions = null;
    }

	/**
	 * @param i index of the expression to return
	 */
	public MExpression getExpression(int i) {
		return expressions.get(i);
	}
	public void addExpression(MExpression exp) {
        if (expressions == null)
            expressions = new Vector<MExpression>();
        expressions.add(exp);
    }
	public boolean getNested() {
		return nested;
	}
	public String getCachedJavaScript() {
		return cachedJavaScript;
	}
	public void setCachedJavaScript(String cachedJavaScript) {
		this.cachedJavaScript = cachedJavaScript;
	}
	/**
	 * Get Client data - this is only data which is alive during the pageWrite process.
	 * @return Returns the clientData.
	 */
	public ClientData getClientData() {
		return clientData;
	}
	/**
	 * @param clientData The clientData to set.
	 */
	public void setClientData(ClientData clientData) {
		this.clientData = clientData;
	}
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
    public boolean isVisible() {
        return visible;
    }
    /**
     * Dynamic runtime subclasses might 
     * override this function for applying
     * additional column control for form.	
     * @param control
     * @return whether control is enabled
     */
    public boolean isControlEnabled(MControl control, int row){
        return !control.getReadonly();
    }
    /**
     * Dynamic runtime subclasses might 
     * override this function for applying
     * additional column control for form.
     * @param control
     * @return whether control is visible while pageWrite process
     */
    public boolean isControlVisible(MControl control){
        return true;
    }
    /**
     * setDefaultValues runs first so controls know their parent table and the optional/totals
     * flags are set. addUpdatableControls must precede completeUpdateElements so auto-added
     * columns also get key marks, types, control links and audit labels. createJSSupportString
     * runs before makeReport, so the cached script still counts the delete column that makeReport
     * then removes. Nested tables are transformed after their parent.
     */
    public void applyTransformations(MForm ownerForm){
        setDefaultValues(ownerForm);
        addFilteredSelectControlsToMaster();	//has to be before expandLines(), because its row insertion
        expandLines();
        addUpdatableControls();
        completeUpdateElements();
        if (getRowsPerPage() > 0)
            addButtonsForNavigation();
        fillFilterColumnsTypes();
        markUpdateFilterKeyColumns();
        createJSSupportString();
        makeReport();
        // The message is written at warn level but only when debug logging is on.
        if ( log.isDebugEnabled() && getExpressionCount() > 0 &&
                ( function == TableFunction.REPORT || function == TableFunction.HEADER ) )
            log.warn("[" + getName() + "] has expression. which might don't work with its function=" + function);
        for (int i = 0; i<getNestedCount();i++)
            getNested(i).applyTransformations(ownerForm);
    }	

	/**
	 * Chooses the reader class only when none is set: a recordset of either kind selects the JDBC
	 * reader; otherwise a nested table whose dataFrom names an unbuffered form table gets the
	 * filtered reader, and in all other cases the value stays as it was. Exactly one style is
	 * appended, by the first rule that fits.
	 */
	private void setDefaultValues(MForm ownerForm) {
        if (serverReaderClass == null || "".equals(serverReaderClass)) {
            if (recordset != null || recordsetNew != null) {
                serverReaderClass = "cy.com.methodosit.common.jdbc.ServerDataReader";
            } else if (isNested() && ! "".equals(dataFrom)) {
                MTable dataFromTable = ownerForm.getTableByName(dataFrom);
                if ( dataFromTable == null)
                    log.error("nested table "+ name +" has dataFrom=" + dataFrom + " but table does not exists.");
                else
                if (! dataFromTable.isBuffered()) 
                    serverReaderClass = "cy.com.methodosit.common.jdbc.FilteredServerDataReader"; //for search tables, for example
            }
        }
        //apply style
        if (TableFunction.SEARCH == getFunction())
            addStyle("st");
        else if (TableFunction.FRAME == getFunction())
            addStyle("frame");
        else if (isNested())
            addStyle("nested");
        else if (TableFunction.REPORT == getFunction() && getFilter() != null)
            addStyle("rc");
        else addStyle("dt");
        // Only main-list controls and the delete control get their parent table here; groups and
        // buttons are not visited, and the flags are only ever set true.
        for (int i = 0; i < getControlCount(); i++) {
            MControl control = getControl(i,0);
            control.setParentTable(this);
            if (control.getOptional())
				hasOptional=true;
            if ("SUM".equals(control.getTrailer()))
				hasTotals=true;
        }
        if (getDeleteControl() != null)
			getDeleteControl().setParentTable(this);
    }
    /**
     * Example with columns 6: control A (span 1) makes nextCell 2, then a line of span 1 makes it
     * 4; the line is replaced by (6 - 4)/2 + 1 = 2 space controls, i jumps past them and the line
     * count restarts. A control that would push nextCell past the limit starts a new line holding
     * just its own cells.
     */
    private void expandLines(){ //recreates lines for non-grid layouts with fixed columns, otherwise removes them
        int noColPerLine = getColumns();
        if (noColPerLine != 0 && Format.GRID != getFormat() ) {
            for (int nextCell = 0, i = 0; i < getControlCount(); ) {
                MControl control = getControl(i,0);
                if (ControlType.hidden == control.getControlType() )
                    i++;
                else {
                    nextCell += control.getColumnSpan()*2;
                    if (nextCell > noColPerLine)
						nextCell = control.getColumnSpan()*2;
                    if (ControlType.line == control.getControlType()) {
                        removeControl(i);
                        // Each space is inserted at index i, pushing the rest down; i is then
                        // advanced past all inserted spaces so they are not processed again.
                        for (int k = 0; k < (noColPerLine - nextCell)/2+1; k++)
							insertControl(new MControl(ControlType.space, dictionary),i);
                        i +=(noColPerLine - nextCell)/2 + 1;
                        nextCell = 0;
                    } else i++;
                }
            }
        }else { //remove lines, therfore delete all lines
            // Removing at i shifts the next control into i, so the index only advances when
            // nothing was removed.
            for (int i = 0; i < getControlCount();) {
                MControl control = getControl(i,0);
                if (ControlType.line == control.getControlType())
					removeControl(i);
                else i++;
            }
        }
    }
    /**
     * Needs a table name because button names are built from it, e.g. table "orders" gives
     * "orders_PREVIOUS_0". Only the PREVIOUS button is checked, so a table that already has one
     * gets nothing added. Four controls are appended in order: previous, the "gotopg" page-number
     * input, go-to and next.
     */
    private void addButtonsForNavigation(){
        log.debug("addButtonsForNavigation");
        if  ("".equals(name)) {
            log.error("addButtonsForNavigation called without table name");
            return;
        }
        if ( buttonExists(ButtonType.PREVIOUS))  { //check button, in the case if recordset changes
            log.debug("[" + getName() + "] Navigation buttons already exist.");
            return;
        }
        MControl button = new MControl(dictionary);
        //previous page button
        button.setControlType(ControlType.button);
        button.setButtonType(ButtonType.PREVIOUS);
        button.setName(name+"_"+ButtonType.PREVIOUS.name()+"_0");
        button.fixDefaultValues();
        addButton(button);
        //<input type=text size=6 name=gotopg>
        button = new MControl(dictionary);
        button.setDictionary(dictionary);
        button.setControlType(ControlType.input);
        button.setDataType("INT");
        button.setSize(6);
        button.setLabelKey("");
        button.setName("gotopg");
        button.fixDefaultValues();
        addButton(button);
        //go to page button
        button = new MControl(dictionary);
        button.setControlType(ControlType.button);
        button.setButtonType(ButtonType.GOTO);
        button.setName(name+"_"+ButtonType.GOTO.name()+"_0");
        button.fixDefaultValues();
        addButton(button);
        //next page button
        button = new MControl(dictionary);
        button.setControlType(ControlType.button);
        button.setButtonType(ButtonType.NEXT);
        button.setName(name+"_"+ButtonType.NEXT.name()+"_0");
        button.fixDefaultValues();
        addButton(button);
    }
    //analyze controls which should be updated (forms are updated). They are normally assigned by XML, but also added here automatically
    private void addUpdatableControls(){
        MUpdate update = null;

        for (int i = 0; i < getUpdateCount(); i++) {
            MUpdate u = getUpdate(i);
            if (  (u.getStatementType() == StatementType.update || u.getStatementType() == StatementType.insertStatement ) &&
                    !u.isComplete()) {
                update = u;
                break;
            }
        }
        if (update == null)
			return;
        for (int i = 0; i < getControlCount(); i++) {
            MControl control = getControl(i,0);
            if (control.getUpdatable()) {
			//search update
                String name = control.getName();
                if ( !"".equals(name) ) {
                    String dbName = control.getDbname();
                    if ( !"".equals(dbName.trim()) ) {
                        MUpdateColumn updateColumn = update.getColumnByParameter(name);
                        if (updateColumn == null) {
						//add an update
                            if (log.isDebugEnabled())
                                log.debug("[" + getName() + "] Adding dbName=" + dbName + " name=" + name);
                            update.addColumn(new MUpdateColumn(dbName, name, "", control.getDataType()));									
                        }
                    }
                }
            }
        }
    }
    /**
     * Every update gets key columns, key types and auto flags marked, and each column is linked to
     * the control whose name equals its parameter, or to null. For audited updates empty labels
     * are filled: the update from the table's titleKey, a column from its control's label key,
     * else the control name, else the parameter itself.
     */
    private void completeUpdateElements(){
        for (int i = 0; i < getUpdateCount(); i++) {
            MUpdate update = getUpdate(i);
            update.markUpdateKeyColumns();
            update.setUpdateKeyTypes();
            update.markHasAuto();
            boolean isAudit = update.isAudit();
            if (isAudit && "".equals(update.getAuditLabel())) 
                update.setAuditLabel(getTitleKey());
            int columnCount = update.getColumnCount();
            for (int j = 0; j < columnCount; j++) {
                MUpdateColumn column = update.getColumn(j);
                column.setControl(getControl(column.getParameter(),0));
                if (isAudit && "".equals(column.getAuditLabel())) {
                    String auditLabel = "unknown";
                    if (column.getControl() != null) {
                        auditLabel = column.getControl().getLabelKey();
                        if (auditLabel == null || "".equals(auditLabel)) 
                            auditLabel=column.getControl().getName();
                    } else
                        auditLabel = column.getParameter();
                    column.setAuditLabel(auditLabel);
                }
            }
        }
    }
    /**
     * Any update column whose parameter equals a filter detail name is marked as a key, in every
     * update, so writes to detail rows key on the link to the master.
     */
    private void markUpdateFilterKeyColumns(){
        if (filter == null)
			return;
        int size = filter.getMatchCount();
        for (int i = 0; i < size; i++) {
            MFilterMatch match = filter.getMatch(i);
            for (int j = 0; j < getUpdateCount(); j++) {
                MUpdateColumn column = getUpdate(j).getColumnByParameter(match.getDetail());
                if (column != null)
					column.setKey(true);
            }
        }
    }
    /**
     * Copies each detail control's data type onto its filter match; a missing control is logged
     * and that match keeps its previous type.
     */
    private void fillFilterColumnsTypes(){
        if (filter == null)
			return;
        int size = filter.getMatchCount();
        for (int i = 0; i < size; i++) {
            MFilterMatch match = filter.getMatch(i);
            MControl control = getControl(match.getDetail(),0);
            if (control == null)
			{
                log.error("detail control "+match.getDetail()+"does not exist for"
                        + " filter of table "+ getName()+".");
            }else
            {
                match.setDataType(control.getDataType());
            }
        }
    }
    /**
     * Registers each control that names a master control with that master through
     * addFilteredControl; a master name with no matching control is logged and skipped.
     */
    private void addFilteredSelectControlsToMaster(){
        int ct = getControlCount();
        for (int i = 0; i < ct; i++) {
            MControl control = getControl(i,0);
            if (control.getMaster() != null && !"".equals(control.getMaster())) {
                MControl parent = getControl(control.getMaster(),0);
                if (parent == null)
				{
                    log.error("master control " + control.getMaster() + "does not exist for " + getName() + "."
                            + control.getName());
                }else 
                {
                    parent.addFilteredControl(control);
                }
            }
        }
    }
    /**
     * Builds the client-side script that creates this table's dg object in the dgs map and stores
     * it for page writing. Example: table "orders", width 4, grid, function DATA gives
     * "dgs['orders']= new dg('orders',4,0,1,true,'DATA',<row status text>);" plus a DGorders
     * alias, tabName "tab" + tab name, and empty hidden[0] and controls[0] arrays.
     */
    private void createJSSupportString(){
        String name = getName();
        StringBuilder b = new StringBuilder(100);
        b.append("dgs['").append(name).append("']= new dg('")
        .append(name).append("',").append(getWidth()).append(",")
        .append("0").append(",")
        .append(1).append(",")
        .append(isGrid()).append(",'")
        .append(getFunction()).append("',")
        .append(getNewRowStatus()).append(");\n");
		
        b.append("DG").append(name).append("=dgs['").append(name).append("'];\n");
        //tab
        b.append("dgs['").append(name).append("'].tabName='tab").append(getTabName()).append("';\n");
		
        //hidden
        b.append("dgs['").append(name).append("'].hidden[")
        .append(0).append("]= new Array();\n");
        //controls
        b.append("dgs['").append(name).append("'].controls[")
        .append(0).append("]= new Array();\n");
        setCachedJavaScript(b.toString());
    }
    /**
     * Applies only to REPORT and REPORT_CHART; CHART tables are left unchanged here. Nested tables
     * are visited too, and each applies its own function check.
     */
    private void makeReport(){
        if (TableFunction.REPORT != getFunction() && TableFunction.REPORT_CHART != getFunction())
			return;
        //filter buttons, only search* should be left.
        for (int j = 0; j < getButtonCount();j++)
        {
            MControl button = getButton(j);
            // Buttons without a type, or whose type is not search-only, are removed; j-- keeps the
            // index on the button that shifted into the freed slot.
            if ( button.getButtonType() == null || !button.getButtonType().isSearchOnly() )
				removeButton(j--);
        }
        //make controls read only
        for (int j = 0; j < getControlCount(); j++)	{
            MControl c = getControl(j,0);
            c.setReadonly(true);
            // Text areas become plain text controls since every control is now read-only.
            if (ControlType.textarea == c.getControlType())
				c.setControlType(ControlType.text);
        }
        //remove delete column
        if (getDeleteControl() != null) {
            setDeleteControl(null);
            // getWidth() counts the delete control only when columns is 0, so with a fixed column
            // count in a grid the count is lowered by one to drop that slot.
            if (columns > 0 && isGrid())
				columns--;
        }
        //remove expandable
        setExpandable(false);
        for (int i = 0; i < getNestedCount(); i++)
            getNested(i).makeReport();
    }
    //
    //#################################
    //CLIENT SIDE INITIALIZATION
    //#################################
    //
    public boolean arrangeControls() {
        String tableName = getName();
        if (log.isDebugEnabled())
            log.debug("[" + tableName + "] arrangeControls called");
        for (int j = 0;j<getControlCount(); j++)	{
            MControl controlEl = getControl(j,0);
            if ( !isControlVisible(controlEl) ) { 	//DYN LIBRARY - mapping to UI - Controls with Dynamic Groups don't have repeateable this ifs.
                // The altered copy replaces the control only in this table's list, leaving the
                // original MControl object unchanged; clearing the trailer can remove the last
                // "SUM", hence the totals recount.
                controlEl = (MControl)controlEl.clone();
                controlEl.setControlType(ControlType.hidden);
                controlEl.setMandatory(false);
                controlEl.setTrailer("");
                replaceControl(controlEl, j);
                reCalcHasTotals();
                if ( Format.FORM == getFormat() ) {
                    MControl newcontrol = new MControl(dictionary);
                    newcontrol.setControlType(ControlType.space);
                    newcontrol.setSize(controlEl.getSize());
                    // In FORM layout a space of the same size is inserted before the now-hidden
                    // control to keep the layout; the hidden copy moves to j+1, and j++ steps past
                    // it.
                    insertControl(newcontrol,j);
                    j++;
                }
            }
        }
        // True when any control remains, hidden ones included.
        return getControlCount() > 0;
    }
    public void handleOptional(ClientData clientData) {	
        String tableName = getName();
        if (log.isDebugEnabled())
            log.debug("[" + tableName + "] handleOptional called");
        // Runs once per table: the flag is cleared at the start, so a second call does nothing
        // even if optional controls remain.
        if (hasOptional()) {
            setHasOptional(false);
            if (log.isDebugEnabled())
                log.debug("["+tableName+"] table has optional");
            String optionalTableName = "o" + getName();
            for (int j = 0; j < getControlCount();j++) {
                MControl controlEl = getControl(j, 0);
                if (controlEl.getOptional()) {
                    // Looks up the control's row in the client table "o" + table name by its
                    // "column" field; the "in", "group" and "pos" fields of that row decide the
                    // control's fate.
                    int optRow = clientData.find(optionalTableName, "column", controlEl.getName());
                    if (optRow == -1) {
                        log.warn("[" + tableName + "] column " + controlEl.getName() + " Not Found!");
                        // Controls with no client row, or whose "in" value is false, are removed;
                        // j-- revisits the index that the next control shifted into.
                        removeControl(j--);
                    } else {
                        boolean value = Convert.toBoolean(clientData.getParameter(optionalTableName, "in", optRow));
                        if (value) {
                            int groupOrder = Convert.toCodeInt(
                                    clientData.getParameter(optionalTableName,"group",optRow),0);
                            // A positive group number becomes the control's order and moves it
                            // into the groups list. Otherwise "pos" is the order, 9999 when absent
                            // or not positive. Example: in=true, group 0, pos 3 gives order 3 in
                            // the main list; pos 0 gives 9999.
                            if (groupOrder > 0) {
                                controlEl.setOrder(groupOrder);
                                moveToGroup(j--);
                            } else {
                                int order = clientData.getInt(optionalTableName, "pos", optRow, 9999);
                                if (order <= 0)
									order = 9999;
                                controlEl.setOrder(order);
                            }
                        } else removeControl(j--);
                    }
                }
            }
            // Both lists are sorted with the comparator below, and totals are recounted because
            // removed controls may have carried the only "SUM" trailer.
            sortControls(new ControlComparator());			
            sortGroups(new ControlComparator());
            reCalcHasTotals();
        }
    }
	/*
	 * Optional controls are placed after non-optional ones and
	 * are sorted among themselves by their order.
	 */
	private class ControlComparator implements Comparator<MControl>{
		
		public ControlComparator(){ }
		/**
		 * Returns -1 when only the first control is optional, so optional controls sort ahead of
		 * non-optional ones; two optional controls compare by ascending order, and two
		 * non-optional ones compare equal, which the stable sort leaves in their current relative
		 * order. Example: optional order 5, non-optional X, optional order 2 sorts to order 2,
		 * order 5, X.
		 */
		public int compare(MControl e1, MControl e2){
			if (e1.getOptional()){  
				if (e2.getOptional()) {
				    int p1=e1.getOrder();
				    int p2=e2.getOrder();
				    return (p1==p2) ? 0 : (p1>p2 ? 1 : -1);       
				} else return  -1;
			}else {							
			    if (e2.getOptional())
			        return 1;
			    else return 0;
			}
		}	
	}

}
