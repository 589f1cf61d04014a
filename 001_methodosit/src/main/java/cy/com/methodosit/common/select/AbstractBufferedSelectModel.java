package cy.com.methodosit.common.select;

import cy.com.methodosit.common.Meta.MTable;

import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * parent class for loaded select model templates
 */
public abstract class AbstractBufferedSelectModel extends AbstractSelectModel
{

    private static final Logger log = Logger.getLogger(AbstractBufferedSelectModel.class);

    /**
     * holds the actual code and label values cache buffer is used by concrete implementations
     */
    private CachedBuffer buffer;

    public String getCode(int index)
    {
        // Every delegating method here needs setCachedBuffer to have run first, or it throws
        // NullPointerException. The factory always attaches a buffer before init.
        return buffer.getCode(index);
    }

    public String getLabel(int index)
    {
        return buffer.getLabel(index);
    }

    public String getLabelForCode(String code)
    {
        return buffer.getLabelForCode(code);
    }

    public String getCodeForLabel(String label)
    {
        return buffer.getCodeForLabel(label);
    }

    public int getIndexForCode(String code)
    {
        return buffer.getIndexForCode(code);
    }

    public int getSize()
    {
        return buffer.getSize();
    }

    public Vector getValues()
    {
        return buffer.getValues();
    }

    public boolean hasCode(String code)
    {
        return buffer.hasCode(code);
    }

    public void insert(String code, String value, int index)
    {
        // The buffer may be shared by every model with the same cache key, so an inserted item
        // shows up in all of them.
        buffer.insert(code, value, index);
    }

    protected void add(String code, String value)
    {
        buffer.add(code, value);
    }

    public String searchJSON(MTable table, int rowNum, String code)
    {
        // by default we return all values, and let JS filter them.
        // by overriding this method concrete implementations can filter by code instead.
        return buffer.searchJSON(table, rowNum, code);
    }

    public void setCachedBuffer(CachedBuffer buffer)
    {
        // Replaces the buffer reference without copying, so this model reads and writes whatever
        // buffer it is given.
        this.buffer = buffer;
    }
}
