package cy.com.methodosit.common.select;

import cy.com.methodosit.common.Meta.MControl;
import cy.com.methodosit.common.Meta.MTable;
import cy.com.methodosit.common.MetaWareJContext;

import org.apache.log4j.Logger;

/**
 * base class for select models
 */
public abstract class AbstractSelectModel implements SelectModel
{
    private static final Logger log = Logger.getLogger(AbstractSelectModel.class);

    /**
     * Null until setMControl is called. The factory sets it before init, so subclasses can read it
     * in init.
     */
    protected MControl control;

    /** table column for the code value */
    protected String codeColumn = null;
    /** data type of the select column (CODESTRING or CODEINT) */
    protected String codeType = "CODEINT";

    /** table column for the label value */
    protected String labelColumn = null;

    /** master control name (for filtered select) */
    protected String master = null;

    /** optional string to use for select before table does filtering */
    private String selectString = null;
    /** optional string to use for select search query (or select string not filtered, if none) */
    private String searchString = null;

    /** this field is optional, it is used to access the context that was used to create this object.
     * note that this should never be serialized (model is cached by reference and shared between threads) */
    private MetaWareJContext context = null;

    /**
     * gets the context that the select model was instantiated with, if any. NOTE: to be safe you should not
     * count on this being present, as the model can be cached and shared between different contexts.
     * @return
     */
    public MetaWareJContext getContext()
    {
        // this is to catch missing contexts while debugging - they are always a problem because
        // select models are cached by default.
        assert context != null: "SelectModel was cached and does not have access to MetaWareJContext. Make cacheKey() return null to prevent caching."
         +  "selectString=" + selectString + ". control=" + (control==null ? "null" : control.getName());
        // The assertion only runs with assertions enabled. Otherwise this returns null when no
        // context was set or after removeContext.
        return context;
    }

    public void setContext(MetaWareJContext context)
    {
        this.context = context;
    }

    public void removeContext()
    {
        // Called so that a cached model shared between threads keeps no reference to one request's
        // context.
        this.context = null;
    }

    /**
     * called from SelectControl when the model is used.
     * override to use in subclasses
     * @param control
     */
    public void setMControl(MControl control)
    {
        this.control = control;
    }

    public String getSelectString()
    {
        return selectString;
    }

    public void setSelectString(String selectString)
    {
        this.selectString = selectString;
    }

    public String getSearchString()
    {
        return searchString;
    }

    public void setSearchString(String searchString)
    {
        this.searchString = searchString;
    }

    public boolean hasSearch()
    {
        // An empty search string counts as no search, the same as null.
        return this.searchString != null && ! "".equals(searchString);
    }

    public void setCodeColumn(String codeColumn)
    {
        this.codeColumn = codeColumn;
    }

    public void setCodeType(String codeType)
    {
        this.codeType = codeType;
    }

    public String getCodeType()
    {
        return this.codeType;
    }

    public String getLabelColumn()
    {
        return labelColumn;
    }

    public void setLabelColumn(String labelColumn)
    {
        this.labelColumn = labelColumn;
    }

    public String getMaster()
    {
        return master;
    }

    public void setMaster(String master)
    {
        this.master = master;
    }

    public boolean isFiltered()
    {
        // A blank master means unfiltered, as the setMaster contract says.
        return this.master != null && ! "".equals(master);
    }

    /**
     * override in subclasses if desired
     * @param value
     * @return
     */
    public String searchJSON(MTable table, int rowNum, String value)
    {
        // The default is an empty string, not an empty JSON list.
        return "";
    }
}
