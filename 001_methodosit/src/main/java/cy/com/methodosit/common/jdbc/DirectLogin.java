/*
 * Authenticates a user against the ref_user table and remembers the matched user's level. login
 * borrows a pooled connection, matches the login name plus the digest of the password, and returns
 * true only when a row is found; SQL errors yield false. The finally block closes the statement
 * and returns the connection to the pool.
 */
package cy.com.methodosit.common.jdbc;

import cy.com.methodosit.common.Convert;
import cy.com.methodosit.common.auth.Login;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/** provides login functionality. This version authenticates users directly against the users table */

public class DirectLogin extends Login
{
  private static final Logger log = Logger.getLogger(DirectLogin.class);
  /** level of the user last logged in */
  protected String level;

  @Override
  public boolean login(String userLogin, String password)
  {
    Connection con = null;
    PreparedStatement stmn = null;
    try
    {
      con = ConnectionPool.get();
      if (con == null)
      {
        if (log.isInfoEnabled())
        {
          log.error("Could not connect to server");
        }
        return false;
      }
      stmn = con.prepareStatement("select id,user_level from ref_user where login_name=? and user_pass=?");
      stmn.setString(1, userLogin);
      // Stored passwords must use the same digest form produced here.
      stmn.setString(2, Convert.toMessageDigest(password));
      ResultSet rs = stmn.executeQuery();
      if (!rs.next())
      {
        log.error("Could not authenticate user " + userLogin);
        return false;
      }
      // Set only on success, so a failed login leaves the previous level.
      level = rs.getString("user_level");
      stmn.close();
    }
    catch (SQLException e)
    {
      log.error(e.toString());
      return false;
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
      if (con != null)
      {
        ConnectionPool.put(con);
      }
    }
    // Reached only after a matching user row was found.
    return true;
  }
}
