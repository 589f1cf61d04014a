package cy.com.methodosit.common.select;

import cy.com.methodosit.common.Meta.MControl;
import cy.com.methodosit.common.Meta.MTable;
import cy.com.methodosit.common.MetaWareJContext;
import cy.com.methodosit.common.util.Util;

import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * Factory class to create select models on demand
 */
public class SelectModelFactory
{
    private static final Logger log = Logger.getLogger(SelectModelFactory.class);

    /**
     * these are the values that will be returned for each specific configuration
     * the labels and codes for select boxes are only held in hashtables.
     */
    private static final Hashtable<String, CachedBuffer> bufferedData = new Hashtable<String,CachedBuffer>();

    /** only static methods */
    private SelectModelFactory()
    {
    }

    /**
     * returns a fully initialised select model from the control passed as parameter.
     * This method, instantiates the class for the model, then if the model is a cached one, uses bufferedData
     * hash to get or put a buffer. If it is a fresh model it just initializes from the control and returns it.
     * @param  control  the control that represents the state of the select box.
     * @return a select model for the control passed as parameter
     */
    public static SelectModel getInstance(MTable table, MControl control, int rowNum, MetaWareJContext context)
    {
        if (log.isDebugEnabled())
        {
            log.debug("Called for " + control.getName());
        }

        // When no model can be created this method returns null, so callers must check for it.
        SelectModel selectModel = (SelectModel) Util.getInstance(control.getSelectModelClass());
        if (selectModel == null)
        {
            return null;
        }

        // set the selectString if we have it
        selectModel.setSelectString(control.getSelectString());
        selectModel.setSearchString(control.getSearchString());

        // set the column names if we have them
        selectModel.setCodeColumn(control.getCodeColumn());

        // set the data type
        selectModel.setCodeType(control.getDataType());

        selectModel.setLabelColumn(control.getLabelColumn());

        selectModel.setMaster(control.getMaster());

        // this is overriden in concrete implementations to set the master value
        selectModel.setMControl(control);

        // pass in the context so that the model can use it - it must be set before the call to cacheKey
        selectModel.setContext(context);
        // cacheKey runs after setMControl and setContext, because a key may depend on the control
        // or the context.
        String cacheKey = selectModel.cacheKey();
        if (cacheKey == null)
        {
            //no need to synchronize here, this is a brand new unshared object
            selectModel.setCachedBuffer(new CachedBuffer());
            // Uncached models get a new buffer and run init on every call.
            selectModel.init(table, rowNum);
            return selectModel;
        }

        // Lookup, init and put all happen under one lock, so two threads with the same key never
        // both load it. Every cached lookup and clearCache waits while any init runs.
        synchronized (bufferedData)
        {
            // we get here always if the model is cached
            CachedBuffer buffer = bufferedData.get(cacheKey);
            // On a hit, init is skipped and the buffer contents come from whichever model first
            // loaded this key.
            if (buffer == null)
            {
                buffer = new CachedBuffer();

                // attach the buffer before we init, and cache it once init has not thrown
                selectModel.setCachedBuffer(buffer);
                selectModel.init(table, rowNum);
                // The put happens only after init returns, so if init throws, nothing is cached
                // and the next call loads again.
                bufferedData.put(cacheKey, buffer);
            }
            else
            {
                // This is a previously cached buffer - return a model encapsulating the buffer
                selectModel.setCachedBuffer(buffer);
            }
        }

        // just return it once built
        return selectModel;
    }

    /**
     * clears the cached buffers so that the data of all cached models is reloaded.
     */
    public static void clearCache()
    {
        synchronized (bufferedData)
        {
            // Only drops the map entries. Models already holding a buffer keep their old data.
            bufferedData.clear();
        }
    }
}
