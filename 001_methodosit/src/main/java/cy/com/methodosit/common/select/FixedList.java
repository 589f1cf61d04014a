package cy.com.methodosit.common.select;

import cy.com.methodosit.common.Meta.MTable;

import org.apache.log4j.Logger;

/**
 * this model represents a fixed list of values. Used when a select list contains only a number of predetermined
 * values. See MControl.addOption
 */
public class FixedList extends AbstractBufferedSelectModel
{
    private static final Logger log = Logger.getLogger(FixedList.class);


    public String cacheKey()
    {
        // A null key makes the factory build a fresh buffer on every call, so each control gets
        // its own option list and there is nothing to clear.
        return null;
    }

    /**
     * initialize the fixed list from the metacontrol's option definition
     * @param table
     * @param rowNum
     */
    public void init(MTable table, int rowNum)
    {
        // Requires control to be set; the factory calls setMControl before init.
        int optionCount = control.getOptionCount();

        // add all select options
        for (int i=0;i < optionCount;i++)
        {
            // Options are added in the control's order, so index i here matches option i of the
            // control.
            add( control.getOption(i).getCode(), control.getOption(i).getLabel());
        }
    }

    /**
     * there is no dynamic content to clear
     */
    public void clearCache()
    {
        // not cached
    }

    /**
     * fixed list does not filter
     * @param value
     * @return
     */
    public String search(String value)
    {
        // Returns no results here; searchJSON still returns the full list for client-side
        // filtering.
        return "";
    }
}
