package cy.com.methodosit.common.jdbc;

import cy.com.methodosit.common.Convert;
import cy.com.methodosit.common.GlobalProperties;
import cy.com.methodosit.common.util.Util;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * implements interface to the connection pooling service of the app server.
 * If the pool is disabled or not available, connections are made directly
 * through the JDBC driver.
 */
public class ConnectionPool
{
  /**
   * DataSource is a JNDI interface to the connection pool.
   */
  private static DataSource dataSource;
  private static final Logger log = Logger.getLogger(ConnectionPool.class);
  // true until the pool is set up: GlobalProperties, started from here, loads the reference parameters
  // through get() while this class is still initialising, and then connects directly
  private static boolean poolDisabled = true;
  /**
   * Read once when the class loads. When it is true, every get() throws and no pool lookup is
   * attempted.
   */
  private static final boolean JDBCDisabled = Convert.toBoolean(GlobalProperties.get("JDBCDisabled"), false);

  static
  {//get datasource only if the user has enabled the connection pool
    if (!JDBCDisabled)
    {
      poolDisabled = Convert.toBoolean(GlobalProperties.get("JDBCConnectionPoolDisabled"), false);
      if (!poolDisabled)
      {//use connection pool
        String connectionName = GlobalProperties.get("JDBCConnectionName");
        if (connectionName == null)
        {
          connectionName = "jdbc/MetaWareJ";
        }
        DataSourceCreator dataSourceCreator = new DataSourceCreator();
        dataSource = dataSourceCreator.getDataSource(connectionName);
        // A failed lookup switches to direct connections instead of failing every get().
        if (dataSource == null)
        {
          poolDisabled = true;
        }
      }
    }
    else
    {
      poolDisabled = true;
    }
  }
  /**
   * The one connection that connect() hands to every caller while the pool is disabled.
   */
  private static Connection con;
  private static boolean hadConnectionError = false;

  private ConnectionPool()
  {
  }

  /**
   * get a connection object from the pool
   * @throws SQLException 
   * @return a connection object from the pool
   */
  public static Connection get() throws SQLException
  {
    if (JDBCDisabled)
    {
      log.info("ConnectionPool: Database not available; JDBCDisabled is set in global.properties. ");
      throw new SQLException("ConnectionPool: Database not available; JDBCDisabled is set in global.properties. ");
    }
    if (poolDisabled)
    {
      return connect();
    }
    if (dataSource == null)
    {
      log.error("Connection pool does not exist. "
                + "See earlier message from when the pool was initialized. Set globalJDBCConnectionPoolDisabled to true if you don't what to use the pool.");
      throw new SQLException("Connection pool does not exist.");
    }


    try
    {
      Connection con = dataSource.getConnection();
      if (con == null)
      {
        throw new SQLException("ConnectionPool: Cound not get a connection");
      }
      // When NeedsAutoCommit is true, autocommit is switched off. A driver that refuses this is
      // only logged.
      if (Convert.toBoolean(GlobalProperties.get("NeedsAutoCommit")))
      {
        try
        {
          con.setAutoCommit(false);
        }
        catch (Exception e)
        {//in case the connection does not support autocommit
          log.warn(e.toString());
        }

      }
      // This check runs only with debug logging on. It reports autocommit but never rejects the
      // connection.
      if (log.isDebugEnabled())
      {
        log.debug("Autocommit is:" + con.getAutoCommit());
        if (con.getAutoCommit())
        {
          log.error("Autocommit is true:Cannot work with autocommit = true");
        }
      }
      return con;
    }
    catch (SQLException e)
    {
      log.fatal(e.toString());
      throw e;
    }
    catch (Exception e)
    {
      // Non-SQL failures are rethrown as SQLException, so callers handle a single type.
      log.fatal(e.toString());
      //other types of exceptions are converted to SQLException
      throw new SQLException(e.toString());
    }
  }

  /**
   * put a connection object back to the pool
   * @param connection the connection object to be returned
   */
  public static void put(Connection connection)
  {
    // dataSource is null exactly when the pool is disabled. In that case put() leaves the
    // connection open, so the shared direct connection stays usable.
    if (dataSource == null)
    {
      return;
    }
    try
    {
      // Closing a pooled connection returns it to the container's pool.
      if (connection != null)
      {
        connection.close();
      }
    }
    catch (SQLException e)
    {
      log.error(e.toString());
    }
  }

  /**
   * get a connection object directly from the driver
   * @throws SQLException
   * @return the connection object
   */
  private static synchronized Connection connect() throws SQLException
  {
    // Synchronized so that the check and creation of the shared con happen as one step.
    if (log.isDebugEnabled())
    {
      log.debug("Pool is disabled. Using direct connect()");
    }
    if (con != null)
    {
      log.debug("already connected");
      return con;
    }
    if (hadConnectionError)
    {
      log.debug("hadConnectionError but will re-try");
      GlobalProperties.reset();
    }
    return getNewConnection();
  }

  
  /* 
   * it always creates a new connection
   */
  public static Connection getNewConnection() throws SQLException
  {
    // Replaces the shared con that connect() returns. Any previous connection is not closed here.
    try
    {
      Properties props = new Properties();
      props.setProperty("user", GlobalProperties.get("JDBCUser"));
      props.setProperty("password", GlobalProperties.get("JDBCUPassword"));
      Driver driver = (Driver) Util.getInstance(GlobalProperties.get("JDBCdriver"));
      con = driver.connect(GlobalProperties.get("JDBCConnectString"), props);
      // Direct connections get the same settings as pooled ones: autocommit off and read-committed
      // isolation.
      con.setAutoCommit(false);
      con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
    }
    catch (SQLException e)
    {
      hadConnectionError = true;
      log.error("Connect:" + e.toString());
      log.error("Connect: connect string was:" + GlobalProperties.get("JDBCConnectString"));
      throw e;
    }
    catch (Exception e)
    {
      hadConnectionError = true;
      log.error("Connect:" + e.toString());
      log.error("Connect: connect string was:" + GlobalProperties.get("JDBCConnectString"));
      throw new SQLException(e);
    }
    return con;
  }

  /** 
   * close a connection handle to the db
   * @param connection
   */
  private static void disconnect(Connection connection)
  {
    try
    {
      // Rollback before close discards uncommitted work. Clearing con makes the next connect()
      // open a new connection.
      connection.rollback();
    }
    catch (SQLException e)
    {
      log.error(e.toString());
    }
    try
    {
      connection.close();
    }
    catch (SQLException e)
    {
      log.error(e.toString());
    }
    con = null;
  }

  /**
   * connets to the JDBC database by using the JDBC driver for
   * the corresponding dbms.
   */
  public static Connection connect(String driverClass, String connectString, String user, String password)
  {
    // Independent of the pool and of the shared con. Any failure returns null instead of throwing.
    Connection connection = null;
    try
    {
      Properties props = new Properties();
      props.setProperty("user", user);
      props.setProperty("password", password);
      Driver driver = (Driver) Util.getInstance(driverClass);
      connection = driver.connect(connectString, props);
      connection.setAutoCommit(false);
      connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
    }
    catch (Exception e)
    {
      log.error(e.toString(), e);
      return null;
    }
    return connection;
  }
}
