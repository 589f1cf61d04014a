package cy.com.methodosit.common.jdbc;

import cy.com.methodosit.common.BackEndException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 *
 * get a numeric value for an integer column
 */
public class Counter
{
  private static final Logger log = Logger.getLogger(Counter.class);

  private Counter()
  {
  }

  /**
   * get the maximum value of a column in a table. Add 1
   * @param table
   * @param column
   * @return the max of the column
   * 
   */
  public static int maxInTable(String table, String column)  throws BackEndException
  {
    // Returns max + 1, or 1 when the query fails. For an empty table, max is NULL, getInt reads it
    // as 0, and the result is 1. Table and column are put into the SQL as text.
    Connection con = null;
    PreparedStatement stmn = null;
    try
    {
      con = ConnectionPool.get();
      stmn = con.prepareStatement("select max(" + column + ") counter from " + table);
      ResultSet rs = stmn.executeQuery();
      if (rs.next())
      {
        return rs.getInt("counter") + 1;
      }
    }
    catch (SQLException e)
    {
      try
      {
        if (con != null)
        {
          con.rollback();
        }
      }
      catch (SQLException e2)
      {
      }

      // The error is only logged at info, and the caller receives 1.
      log.info(e.toString());

    }
    finally
    {
      if (stmn != null)
      {
        try
        {
          stmn.close();
        }
        catch (SQLException e)
        {
        }
      }
      if (con != null)
      {
        ConnectionPool.put(con);
      }
    }

    return 1;
  }

  /**
   *
   * based on the starting value and the column value
   * it generates a unique integer.
   *
   * @param table
   * @param column
   * @return an integer value unique for this table.column
   * @throws BackEndException
   */
  public static int manual(String table, String column) throws BackEndException
  {
    // Reserves a single number.
    return manual(table, column, 1);
  }

  /**
   *
   * based on the starting value and the column value
   * it generates a unique integer. This method is used to generate
   * possitive sequence numbers
   *
   * @param table
   * @param column
   * @param reserveCount
   * @return reserve Count numbers with the first available to be used
   * @throws BackEndException
   */
  public static int manual(String table, String column, int reserveCount) throws BackEndException
  {
    Connection con = null;
    PreparedStatement stmn = null;
    try
    {
      con = ConnectionPool.get();
      //first lets see if there is such a record in ref_counter
      stmn = con.prepareStatement("update ref_counter set ct = ct +? where table_name=? and column_name =?");
      // Increments first and reads back after. For example, ct 10 and reserveCount 3 store 13 and
      // return 11, so the caller uses 11, 12 and 13.
      int i = 1;
      stmn.setInt(i++, reserveCount);
      stmn.setString(i++, table);
      stmn.setString(i++, column);
      stmn.executeUpdate();
      stmn.close();
      stmn = con.prepareStatement("select ct from ref_counter where table_name =? and column_name =?");
      stmn.setString(1, table);
      stmn.setString(2, column);
      ResultSet rs = stmn.executeQuery();
      if (rs.next())
      {
        int ct = rs.getInt("ct");
        stmn.close();
        con.commit();
        return ct - reserveCount + 1;
      }
      else
      {
        stmn.close();
        // No counter row yet, so the range is seeded from the table itself. For example, max 7 and
        // reserveCount 3 give ct 8, store 10 and return 8, so the next call starts at 11.
        int ct = maxInTable(table, column);
        stmn = con.prepareStatement("insert into ref_counter (table_name, column_name,ct) values(?,?,?) ");
        i = 1;
        stmn.setString(i++, table);
        stmn.setString(i++, column);
        //make room for reserveCount
        stmn.setInt(i++, ct + reserveCount - 1);
        stmn.executeUpdate();
        stmn.close();
        con.commit();
        return ct;
      }
    }
    catch (SQLException e)
    {
      try
      {
        if (con != null)
        {
          con.rollback();
        }
      }
      catch (SQLException e2)
      {
      }
      log.error(e.toString());
      // Any SQL failure rolls back the reservation and reaches the caller as BackEndException.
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
        catch (SQLException e)
        {
        }
      }
      if (con != null)
      {
        ConnectionPool.put(con);
      }
    }
  }
}
