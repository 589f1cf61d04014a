package cy.com.methodosit.common.jdbc;

import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.ClientData;
import cy.com.methodosit.common.ClientDataReader;
import cy.com.methodosit.common.Convert;
import cy.com.methodosit.common.Meta.MTable;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * for each row of table d, finds the maximum value of the given column
 * of the given table and stores it in column ct1.
 */
public class CounterDataWriter extends ServerDataWriter
{
  private static final Logger log = Logger.getLogger(CounterDataWriter.class);

  /**
   *
   * @throws BackEndException
   */
  @Override
  public void calculate() throws BackEndException
  {
    //the XML we were passed
    MTable dTable = context.getMForm().getTableByName("d");
    //the client data we were passed. These are the gui controls
    ClientData clientData = context.getClientData();
    // Each row of d names a table (tn) and a column (cn). The max of that column is written to ct1
    // of the same row.
    ClientDataReader reader = new ClientDataReader(context, dTable);
    while (reader.next())
    {
      String tableName = reader.getString("tn");
      String columnName = reader.getString("cn");
      PreparedStatement stmn = null;
      Connection con = null;
      try
      {
        con = ConnectionPool.get();
        // Names come from client data and are placed into the SQL text, so they are first checked
        // against the catalog. An unknown name skips the row, leaves ct1 unchanged, and still
        // returns the connection in finally.
        if (!isColumn(con, tableName, columnName))
        {
          log.warn("tableName:" + tableName + ". columnName:" + columnName + ". column not found in the database.");
          continue;
        }
        //first find the max of the column
        stmn = con.prepareStatement("select max(" + columnName + ") m from " + tableName);
        if (log.isDebugEnabled())
        {
          log.debug("tableName:" + tableName + ". columnName:" + columnName + ".");
        }
        try
        {
          ResultSet rs = stmn.executeQuery();
          if (rs.next())
          {//get the max counter value
            // For an empty table max is NULL and getInt reads 0, so ct1 receives the code string
            // of 0.
            clientData.setParameter("d", "ct1", reader.getRow(), Convert.toCodeString(rs.getInt("m")));
          }
          else
          {//there was nothing here
            clientData.setParameter("d", "ct1", reader.getRow(), "0");
          }
        }
        catch (SQLException e)
        {
          //log and continue with the next row
          log.warn(e.toString());
        }
      }
      catch (SQLException e)
      {
        log.error(e.toString());
        throw new BackEndException(e);
      }
      finally
      {
        if (stmn != null)
        {
          try
          {
            stmn.close();
          }
          catch (Exception e)
          {
          }
        }
        // put() accepts null, so a failed get() needs no guard here.
        ConnectionPool.put(con);
      }
    }
  }

  /**
   * checks that the column exists in the table according to the database catalog
   */
  private static boolean isColumn(Connection con, String tableName, String columnName) throws SQLException
  {
    // Blank names count as missing columns.
    if (tableName == null || columnName == null || "".equals(tableName) || "".equals(columnName))
    {
      return false;
    }
    String schema = null;
    String table = tableName;
    // Splits at the last dot: "sales.orders" gives schema sales and table orders.
    int dot = tableName.lastIndexOf('.');
    if (dot >= 0)
    {
      schema = tableName.substring(0, dot);
      table = tableName.substring(dot + 1);
    }
    DatabaseMetaData meta = con.getMetaData();
    String tablePattern = table;
    String columnPattern = columnName;
    // Names are folded to the case the database stores identifiers in. Locale.ENGLISH avoids
    // locale-specific case rules such as the Turkish dotless i.
    if (meta.storesUpperCaseIdentifiers())
    {
      tablePattern = table.toUpperCase(Locale.ENGLISH);
      columnPattern = columnName.toUpperCase(Locale.ENGLISH);
    }
    else if (meta.storesLowerCaseIdentifiers())
    {
      tablePattern = table.toLowerCase(Locale.ENGLISH);
      columnPattern = columnName.toLowerCase(Locale.ENGLISH);
    }
    // The schema is not passed as a filter. Returned rows are rechecked for exact case-insensitive
    // names, because _ and % act as pattern wildcards. The schema may match either TABLE_SCHEM or
    // TABLE_CAT.
    ResultSet rs = meta.getColumns(null, null, tablePattern, columnPattern);
    try
    {
      while (rs.next())
      {
        if (table.equalsIgnoreCase(rs.getString("TABLE_NAME"))
            && columnName.equalsIgnoreCase(rs.getString("COLUMN_NAME"))
            && (schema == null || schema.equalsIgnoreCase(rs.getString("TABLE_SCHEM"))
                || schema.equalsIgnoreCase(rs.getString("TABLE_CAT"))))
        {
          return true;
        }
      }
    }
    finally
    {
      rs.close();
    }
    return false;
  }
}
