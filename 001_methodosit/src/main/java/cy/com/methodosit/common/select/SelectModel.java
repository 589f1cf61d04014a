package cy.com.methodosit.common.select;

import cy.com.methodosit.common.Meta.MControl;
import cy.com.methodosit.common.Meta.MTable;
import cy.com.methodosit.common.MetaWareJContext;

import java.util.Vector;

/**
 * a model for retriving one,two or more values from a select datasource back-end. This model presents the data
 * in various method signatures meant for use by the select control in two-way communication.
 */
public interface SelectModel
{
    /**
     * returns the code for the an option of the select tag a 0-based index is used
     * @param  index of the option
     * @return the code for the specified option
     */
    String getCode(int index);

    /**
     * returns the label that is displayed as an option of the select tag
     * @param  index of the option
     * @return the user-readable label for the specified option
     */
    String getLabel(int index);

    /**
     * returns the label for an option by searching the options for the selected code
     * @param code  the selected code value
     * @return the corresponding label, that is displayed to the user
     */
    String getLabelForCode(String code);

    /**
     * returns the code for an option by searching for a selected label
     * @param  label  the label value selected
     * @return the corresponding code, that is the actual value sent back to the server
     */
    String getCodeForLabel(String label);

    /**
     * searches the model for (labels starting with) the provided string.
     * filtered models may filter again, unfiltered models may return all values (and let JS filter)
     * @param value  the search string the user supplied
     * @return JSON structure of Labels formated for use in select javascript
     */
    String search(String value);
    
    /**
     * filters the JSON results by the code lookup string
     * @param value
     * @return
     */
    String searchJSON(MTable table, int rowNum, String value);

    /**
     * returns true if the code parameter exists in this model
     * @param code  the actual value
     * @return true if it exists
     */
    boolean hasCode(String code);

    /**
     * returns the index for the code parameter
     * @param code  the actual value
     * @return the index of the option that has this value
     */
    public int getIndexForCode(String code);

    /**
     * True when the model's options depend on the value chosen in a master control. The
     * implementations shown return true only for a non-blank master set through setMaster, and
     * NullModel always returns false. Callers can use this to decide whether the option list must
     * be rebuilt when the master changes, rather than reusing one list for every row.
     */
    public boolean isFiltered();

    /**
     * returns the number of options in the list
     * @return the number of options that this control contains
     */
    public int getSize();

    /**
     * get all the values for the options in this select box
     * @return a Vector of all the available values
     */
    public Vector getValues();

    /**
     * set the SQL select string for this select model if needed at runtime. Concrete models may ignore this
     * value if other configuration (i.e. config file) overrides configuration
     * @param selectString  SQL SELECT string
     */
    public void setSelectString(String selectString);

    /**
     * set the SQL select string for this select model. this version is intended for use when the table
     * performs the filtering and search does not apply filtering. Concrete models may ignore this
     * value if other configuration (i.e. config file) overrides configuration
     * @param searchString  SQL SELECT string
     */
    public void setSearchString(String searchString);

    /**
     * returns true if the select model contains a search string
     * @return
     */
    public boolean hasSearch();

    /**
     * set the code column name to be used with the select string passed to setSelectString(). Concrete models may ignore this
     * value if other configuration (i.e. config file) overrides configuration
     * @param codeColumn  name of the code column
     */
    public void setCodeColumn(String codeColumn);

    /**
     * The factory passes the control's data type here unchanged. AbstractSelectModel documents
     * CODESTRING or CODEINT and defaults to CODEINT, but no implementation shown checks the value,
     * so any string is kept as given. Implementations that ignore the setting, such as NullModel,
     * keep reporting their own type.
     */
    public void setCodeType(String codeType);

    /**
     * Returns whatever setCodeType stored, or CODEINT when it was never called. NullModel always
     * returns CODEINT whatever was set.
     */
    public String getCodeType();

    /**
     * set the label column name to be used with the select string passed to setSelectString(). Concrete models may ignore this
     * value if other configuration (i.e. config file) overrides configuration
     * @param labelColumn  name of the label column
     */
    public void setLabelColumn(String labelColumn);

    /**
     * sets the master control name for a model that is filtered by another selection.
     * Set it to a blank string or null for non-filtered models
     * @param master  master control name
     */
    public void setMaster(String master);

    /**
     * insert an item at the given index
     * @param code
     * @param value
     * @param index location of the item
     */
    public void insert(String code, String value, int index);

    /**
     * sets the SelectControl or MControl that uses this model, giving access to several parameters
     * like dataType and Codes
     * @param control
     */
    public void setMControl(MControl control);

    /**
     * concrete models that cache data should supply a unique string to cache the data by.
     * For unique model instances (non-cached) use null.
     * Caching models should also implement clearCache() to clear the cache and reload when asked to.
     * @return  a unique parameter that this model will be cached by, or null if no caching should occur
     */
    String cacheKey();

    /**
     * removes any non-serializable context in the select model
     */
    public void removeContext();

    /**
     * this method is like a match for removeContext().
     * @param    context  the information that the select model was instantiated in
     */
    public void setContext(MetaWareJContext context);

    /**
     * NOTE: The result of this function can be null.
     * @return   the information that the select model was instantiated in
     * @see #removeContext()
     */
    public MetaWareJContext getContext();

    /**
     * the init of the model takes all the parameters needed to load the
     * fixed contents of a select model.
     * @param table        used for variables
     * @param rowNum       model usually needs to know about the row
     */
    public void init(MTable table, int rowNum);

    /**
     * concrete models that cache data should be able to initialise their cache from a cached buffer.
     * this is to allow use of the default factory methods to work with cached results.
     */
    public void setCachedBuffer(CachedBuffer buffer);

}
