package cy.com.methodosit.common.select;

import cy.com.methodosit.common.Meta.MTable;
import cy.com.methodosit.common.json.JSONConverter;

import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * a helper class to caches the codes/values pairs for select boxes
 */
public class CachedBuffer
{

    //----------------------------------------------------------------------------
    // Logging
    //----------------------------------------------------------------------------
    private static final Logger log = Logger.getLogger(CachedBuffer.class);

    //----------------------------------------------------------------------------
    // Members
    //----------------------------------------------------------------------------
    private Vector<String> codes = new Vector<String>();
    /**
     * Codes and labels are parallel lists: entry i of one belongs with entry i of the other. Only
     * add and insert change them, and both always touch the two lists together.
     */
    private Vector<String> labels = new Vector<String>();


    //----------------------------------------------------------------------------
    // Methods
    //----------------------------------------------------------------------------
    /**
     * get the code for the n'th option
     * @param index
     * @return
     */
    public String getCode(int index)
    {
        return codes.get(index);
    }

    /**
     * get the label of the n'th option
     * @param index
     * @return
     */
    public String getLabel(int index)
    {
        return labels.get(index);
    }

    /**
     * find the label for a known code. if no code was found will return the code itself
     * @param code
     * @return
     */
    public String getLabelForCode(String code)
    {
        if (code == null)
        {
            return "";
        }
        for (int i = 0; i < codes.size(); i++)
        {
            if (code.equals(codes.get(i)))
            {
                // With duplicate codes the first match wins.
                return labels.get(i);
            }
        }
        // An unknown code comes back unchanged, so callers cannot tell a miss from a label equal
        // to its code. A null code gives "".
        return code;
    }

    /**
     * find the code for a known label. if no label found will return the label itself
     * @param label
     * @return
     */
    public String getCodeForLabel(String label)
    {
        if (label == null)
        {
            return "";
        }
        for (int i = 0; i < labels.size(); i++)
        {
            if (label.equals(labels.get(i)))
            {
                return codes.get(i);
            }
        }
        // Same fallback as getLabelForCode: an unknown label is returned as is, and a null label
        // gives "".
        return label;
    }

    /**
     * get the index of the option with the given code, or -1 if none
     * @param code
     * @return
     */
    public int getIndexForCode(String code)
    {
        // Uses equals, so a stored null code can be found here, while hasCode(null) is always
        // false. Returns -1 when absent.
        return codes.indexOf(code);
    }

    /**
     * returns the number of options in the list
     * @return the number of options that this control contains
     */
    public int getSize()
    {
        return codes.size();
    }

    /**
     * get all the values for the options in this select box
     * @return a Vector of all the available values
     */
    public Vector getValues()
    {
        // Returns the internal labels vector itself, so changes made by the caller change this
        // buffer.
        return labels;
    }

    public boolean hasCode(String code)
    {
        if (code == null)
        {
            return false;
        }

        for (int i = 0; i < codes.size(); i++)
        {
            if (code.equals(codes.get(i)))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * insert an item at the given index
     * @param code
     * @param value
     * @param index location of the item
     */
    public void insert(String code, String value, int index)
    {
        // If index is out of range, insertElementAt throws before labels is touched, so the lists
        // stay aligned. An index equal to the size appends.
        codes.insertElementAt(code, index);
        labels.insertElementAt(value, index);
    }

    /**
     * adds a code and value to the buffer
     * @param code
     * @param value
     */
    protected void add(String code, String value)
    {
        // Each Vector call is synchronized by itself, but the pair is not atomic. Concurrent adds
        // to a shared buffer could misalign codes and labels.
        codes.add(code);
        labels.add(value);
    }

    /**
     * returns all codes and labels as JSON
     * @param code
     * @return
     */
    public String searchJSON(MTable table, int rowNum, String code)
    {
        // this default implementation is suitable when not filtering.
        return JSONConverter.marshalList(codes, labels);
    }
}
