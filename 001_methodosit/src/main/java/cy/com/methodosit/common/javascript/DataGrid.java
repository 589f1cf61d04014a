package cy.com.methodosit.common.javascript;

import cy.com.methodosit.common.ClientData;

/** helper class that is added to the java script engine */
public class DataGrid
{
  private String tableName;
  private ClientData clientData;

  public DataGrid(String tableName, ClientData clientData)
  {
    this.tableName = tableName;
    this.clientData = clientData;
  }

  /**
   * getter
   * @param name the name of the column
   * @param idx the number of the row (zero based)
   * @return the value of the column at that row
   */
  public String gv(String name, int idx)
  {
    // Reads live from the ClientData given at construction; nothing is cached here, so each call
    // sees the current value.
    return clientData.getParameter(tableName, name, idx);
  }
}
