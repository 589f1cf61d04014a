package cy.com.methodosit.common;

import cy.com.methodosit.common.Meta.MRecordset;

/**
 * Contract that must be implemented by the server side data reader
 * <p/>
 */
public interface ServerDataReader extends DataReader {

  /**
   * MetaWareJContext sets the recordset, context and table before caching the reader on the table.
   */
  public void setMRecordSet(MRecordset recordSet);

  public boolean canRetrieve() throws BackEndException;

  public void retrieve(int startRow, int numRecords) throws BackEndException;

  public void close() throws BackEndException;

  public boolean isClosed();
}
