package cy.com.methodosit.common;

import cy.com.methodosit.common.Meta.MUpdate;
import cy.com.methodosit.common.Meta.MUpdateColumnCheck;

/**
 * Contract that must be implemented by any class that wishes to write (update inserts, deletes) data to a back end.
 * <p/>
 * <p>The statements are created in <code>createStatements</code>.
 * <p/>
 */
public interface ServerDataWriter {

  /**
   * MetaWareJContext.initServerDataWriter calls this right after instantiating the writer, before
   * returning it.
   */
  public void setContext(final MetaWareJContext context);

  public MetaWareJContext getContext();

  /**
   * Check unique.
   *
   * @param table    the name of the table to update
   * @param column   the column to test
   * @param value    the value to test
   * @param keyName  the key name
   * @param rowCount number of rows
   * @return returns an int.
   * @throws BackEndException the back end exception
   */
  public int checkUnique(String table, String column, String value, String keyName, int rowCount)
      throws BackEndException;

  /**
   * Check.
   *
   * @param table       the table to work on
   * @param columnCheck the input control to check
   * @param value       the values to test
   * @throws BackEndException the back end exception
   */
  public void check(String table, MUpdateColumnCheck columnCheck, String value)
      throws BackEndException;

  /**
   * This method calculates any update fields that need to be set.
   *
   * @throws BackEndException the back end exception
   */
  public void calculate() throws BackEndException;

  /**
   * Sets the autoKeys.
   *
   * @param update the update block being processed
   * @param keys   the key names to ignore
   * @throws BackEndException the back end exception
   */
  public void setAutoKeys(MUpdate update, String keys) throws BackEndException;

  /**
   * Before update.
   *
   * @throws BackEndException the back end exception
   */
  public void beforeUpdate() throws BackEndException;

  /**
   * After update.
   *
   * @throws BackEndException the back end exception
   */
  public void afterUpdate() throws BackEndException;

  /**
   * Connect.
   *
   * @param source the source connection object
   * @throws BackEndException the back end exception
   */
  public Object connect(Object source) throws BackEndException;

  /**
   * This method prepares the write command/request.
   *
   * @param update the update block to process
   */
  public void createStatements(final MUpdate update);

  /**
   * No transaction order is enforced here; callers decide the sequence of start, do and end.
   */
  public void startTransaction() throws BackEndException;

  public void doTransaction() throws BackEndException;

  public void endTransaction() throws BackEndException;

  /**
   * If the writer processes resources that use commits then this should commit all changes.
   */
  public void commit() throws BackEndException;

  /**
   * If the writer processes resources that use commits then this should rollback all pending changes.
   */
  public void rollback();
}
