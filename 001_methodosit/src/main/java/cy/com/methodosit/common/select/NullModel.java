/*
 * Implements every SelectModel method as a no-op with no options: the size is 0, lookups give -1,
 * empty strings or the argument itself, and setters and init discard their input. Because cacheKey
 * returns a non-null value, SelectModelFactory takes its cached path for this model, but
 * setCachedBuffer ignores the buffer it is given, so the model still never holds data.
 */
package cy.com.methodosit.common.select;

import cy.com.methodosit.common.ClientData;
import cy.com.methodosit.common.Dictionary;
import cy.com.methodosit.common.Meta.MControl;
import cy.com.methodosit.common.Meta.MTable;
import cy.com.methodosit.common.MetaWareJContext;

import java.util.Vector;

/**
 * a select model whose methods do nothing
 */
public class NullModel implements SelectModel
{
    public MetaWareJContext getContext()
    {
        return null;
    }

    public void setContext(MetaWareJContext context)
    {
        // do nothing
    }

    public void removeContext()
    {
        // do nothing
    }

    public String getCode(int index)
    {
        return "";
    }

    public String getCodeType()
    {
        return "CODEINT";
    }

    public String getLabel(int index)
    {
        return "";
    }

    public int getSize()
    {
        return 0;
    }

   public int getIndexForCode(String code)
   {
       return -1;
   }

   public String getMasterCode(int index)
   {
       return "";
   }

   public Vector getValues()
   {
       // Callers get null here, not an empty Vector, so they must check before iterating.
       return null;
   }

   public boolean hasCode(String code)
   {
       // Every code counts as present, even though getIndexForCode finds none, so no value is ever
       // rejected as unknown.
       return true;
   }

   public String search(String value)
   {
       return "";
   }

    public boolean hasSearch()
    {
        return false;
    }

   public String getLabelForCode(String code)
   {
       // With no options, the code is echoed back as its own label; getCodeForLabel mirrors this.
       return code;
   }

   public String getCodeForLabel(String label)
   {
       return label;
   }

   public boolean isFiltered()
   {
       return false;
   }

   public void setSelectString(String selectString)
   {
       // do nothing
   }

    public void setSearchString(String selectString)
    {
        // do nothing
    }

   public void setCodeColumn(String codeColumn)
   {
       // do nothing
   }

   public void setCodeType(String codeType)
   {
       // do nothing
   }

   public void setLabelColumn(String labelColumn)
   {
       // do nothing
   }

   public void setMaster(String master)
   {
       // do nothing
   }

   public void insert(String code, String value, int index)
   {
       // do nothing
   }

   public void setDictionary(Dictionary dictionary)
   {
   }

   public void setClientData(ClientData clientData)
   {
   }

   public void setMControl(MControl control)
   {
       // do nothing
   }

   public String cacheKey()
   {
       return "";
   }

    public void init(MTable table, int rowNum)
    {
    }

    public String searchJSON(MTable table, int rowNum, String value)
    {
        return "";
    }

    public void setCachedBuffer(CachedBuffer buffer)
    {
        // do nothing
    }


}
