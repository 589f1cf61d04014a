package cy.com.methodosit.common;

import cy.com.methodosit.common.Meta.MTable;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * This Class implements reading data of a MTable from a data source bind to
 * MTable element. This is the default implementation. You can create your own
 * by implementing {@link ServerDataReader}
 *
 * The responsibility of this class is to provide methods for accessing data from
 * a default source. If this does not conforms to your needs, implement your own
 * classes.
 *
 * @see ServerDataReader
 *
 */
public abstract class AbstractServerDataReader implements ServerDataReader {

    /**
     * Logger
     */
    static final private Logger log = Logger.getLogger(AbstractServerDataReader.class);

    /**
     * MetaWareJContext
     */
    protected MetaWareJContext context;

    /**
     * Executing MTable
     */
    protected MTable tableEl;

    /**
     * Get Context
     *
     * @return
     */
    @Override
    public MetaWareJContext getContext() {
        return context;
    }

    /**
     * Set Context
     *
     * @param context
     */
    @Override
    public void setContext(MetaWareJContext context) {
        this.context = context;
    }

    /**
     * Set the element to retrieve
     *
     * @param tableEl
     */
    @Override
    public void setMTable(MTable tableEl) {
        this.tableEl = tableEl;

    }

    /**
     * Returns true if the field is empty.
     *
     * @param name
     * @return boolean
     */
    @Override
    public boolean isEmpty(String name) throws BackEndException {
        // Every typed getter in this class reads through getValue(name), so a subclass only has to
        // supply raw string values.
        String v = getString(name);
        // Whitespace-only values count as empty. For example, "  " is empty but "0" is not.
        return v == null || "".equals(v.trim());
    }

    /**
     * Returns the value of a retrieved field as boolean data type.
     *
     * @param name
     * @return boolean
     * @throws BackEndException
     */
    @Override
    public boolean getBoolean(String name) throws BackEndException {
        // Boolean conversion is static and ignores the context. The date and number getters below
        // use the converter of the context, so setContext must be called before they are used.
        return Convert.toBoolean(getValue(name));
    }

    /**
     * Returns the value of a field as Date data type
     *
     * @param name
     * @return java.util.Date
     * @throws BackEndException
     * @throws java.text.ParseException
     */
    @Override
    public Date getDate(String name) throws BackEndException, ParseException {
        // A value the converter cannot read as a date comes back as a ParseException.
        return context.getConverter().toDate(getValue(name));
    }

    /**
     * Returns the value of a field as Timestamp data type
     *
     * @param name
     * @return java.sql.Timestamp
     * @throws BackEndException
     * @throws java.text.ParseException
     */
    @Override
    public Timestamp getTimestamp(String name) throws BackEndException, ParseException {
        return context.getConverter().toTimestamp(getValue(name));
    }

    /**
     * Returns the value of a field as a decimal number data type
     *
     * @param name
     * @return double
     * @throws BackEndException
     * @throws java.text.ParseException
     */
    @Override
    public double getDecimal(String name) throws BackEndException, ParseException {
        return context.getConverter().toDouble(getValue(name));
    }

    /**
     * Returns the value of a field as an integer data type.
     *
     * @param name
     * @return int
     * @throws BackEndException
     * @throws java.text.ParseException
     */
    @Override
    public int getInt(String name) throws BackEndException, ParseException {
        return context.getConverter().toInt(getValue(name));
    }

    /**
     * Returns always blank in the default implementation, in order to protect
     * passwords.
     *
     * @param name
     * @return String
     */
    @Override
    public String getPassword(String name) {
        // The field is never read, so its stored value never leaves the reader through this
        // method.
        return "";
    }

    /**
     * Returns the value of a field
     *
     * @param name
     * @return String
     * @throws BackEndException
     */
    @Override
    public String getString(String name) throws BackEndException {
        // Same as getValue: no conversion and no trimming.
        return getValue(name);
    }

    /**
     * Return true when the current row is marked as 'new'
     *
     * @return
     * @throws BackEndException
     */
    @Override
    public boolean isRowNew() throws BackEndException {
        // A null status means no flags are known, so the row is reported as not new. The modified
        // and deleted checks below follow the same rule.
        RowStatus status = getStatus();
        if (status == null) {
            return false;
        }
        return status.isNew();
    }

    /**
     * Return true when the current row read is marked as 'modified'
     *
     * @return
     * @throws BackEndException
     */
    @Override
    public boolean isRowModified() throws BackEndException {
        RowStatus status = getStatus();
        if (status == null) {
            return false;
        }
        return status.isModified();
    }

    /**
     * Return true when the current row read is marked as 'deleted'
     *
     * @return
     * @throws BackEndException
     */
    @Override
    public boolean isRowDeleted() throws BackEndException {
        RowStatus status = getStatus();
        if (status == null) {
            return false;
        }
        return status.isDeleted();
    }

    /**
     * Returns true if data may be retrieved; always true in the default
     * implementation. Override to return false to prevent the retrieve.
     *
     * @return
     * @throws BackEndException
     */
    @Override
    public boolean canRetrieve() throws BackEndException {
        return true;
    }

    /**
     * Called after the end of the retrieve; does nothing in the default
     * implementation.
     *
     * @throws BackEndException
     */
    @Override
    public void afterRetrieve() throws BackEndException {
    }

}
