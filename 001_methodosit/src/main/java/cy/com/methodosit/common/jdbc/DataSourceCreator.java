package cy.com.methodosit.common.jdbc;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * contains code to locate the DataSource from our deployment web container
 */
public class DataSourceCreator
{
  private static final Logger log = Logger.getLogger(DataSourceCreator.class);

  /**
   * we search for the datasource in the InitialContext.
   * The search is reliable only if the server has been started from the servlet engine.
   * @param connectionName the datasource name, looked up under java:comp/env/
   * @return a DataSource object, or null if it was not found
   */
  DataSource getDataSource(String connectionName)
  {
    // Returns null on any failure, including running with no JNDI environment. ConnectionPool then
    // falls back to direct connections.
    try
    {
      Context context = new InitialContext();
      return (DataSource) context.lookup("java:comp/env/" + connectionName);
    }
    catch (NoInitialContextException e)
    {
      log.error(e.toString());
      return null;
    }
    catch (NamingException e)
    {
      log.error(e.toString());
      return null;
    }
    catch (Exception e)
    {
      log.error(e.toString());
      return null;
    }

  }

  /**
   * simply a debug utility method. It will never be called from production code
   * @param context
   * @param name
   */
  public void show(Context context, String name)
  {
    // Walks the JNDI tree recursively and logs each entry at debug level. Entries that are not
    // contexts fail the cast and are skipped.
    try
    {
      NamingEnumeration<NameClassPair> names = context.list("");
      while (names.hasMore())
      {
        NameClassPair n = names.next();
        log.debug(name + "/" + n.getName() + "\t" + n.getClassName());
        try
        {
          show((Context) context.lookup(n.getName()), name + "/" + n.getName());
        }
        catch (Exception e)
        {
          //likely it is not a Context object
        }
        
      }

    }
    catch (Exception e)
    {
      log.error(e.toString());
    }
  }
}
