package cy.com.methodosit.common.jdbc;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * checks user access against the repository
 */
public class Auth implements cy.com.methodosit.common.auth.Auth
{
  private static final Logger log = Logger.getLogger(Auth.class);

  @Override
  /**
   * check if user can access this file
   * @param userLevel the users level
   * @param module the users module
   * @param xmlPath the path and file name of the local xml file
   * @param relativeFile file path relative to rootPath as it is found in the ref_menu db table
   * @return true if OK. False otherwise
   */
  public boolean canAccessFile(String userLevel, String module, String xmlPath, String relativeFile)
  {
    // A null or empty level is refused before any file or database check.
    if (userLevel == null || "".equals(userLevel))
    {
      log.warn("called with empty userLevel. returning false");

      return false;
    }
    
    // The file checks come before the super-user test, so even level "00" is refused for a
    // missing, non-regular or unreadable file.
    File file = new File(xmlPath);
    //check if file exists and is readable
    if (!file.exists())
    {
      log.error("file " + xmlPath + " does not exist.");
      return false;
    }
    if (!file.isFile())
    {
      log.error("Path " + xmlPath + " is not a file.");
      return false;
    }
    if (!file.canRead())
    {
      log.error("file " + xmlPath + " is not readable.");
      return false;
    }

    // Level "00" skips the menu lookup entirely.
    if ("00".equals(userLevel)) { //super user level
        return true;
    }

    Connection con = null;
    PreparedStatement stmn = null;
    try
    {
      con = ConnectionPool.get();
      //get the index to menu table where the users is
      stmn = con.prepareStatement("select id  from ref_menu m where (href like ? or href like ?) and (module = ? or module = ?)");
      stmn.setString(1, "%f=" + relativeFile);
      stmn.setString(2, "%f=" + relativeFile + "&%");
      stmn.setString(3, module);
      stmn.setString(4, "ALL");
      ResultSet rs = stmn.executeQuery();
      int id;
      // With several matches only the first returned id is used. The query sets no order, so which
      // one is first is up to the database.
      if (rs.next())
      {
        id = rs.getInt("id");
        if (rs.next())
        {
          log.warn("More than one menu item found for File:" + relativeFile);
        }
      }
      else
      {
        log.warn("No menu item found for File:" + relativeFile);
        return false;
      }
      stmn.close();
      //see if this user has access to this menu item
      //complex code to handle the case of hierarchical menu structure
      //suppose he has asccess at a menu at a higher level (parent menu item)
      //we have to implement some precedence
      //1.if there are menu access for this level for this item then he has access to this item
      stmn = con.prepareStatement("select 1  from ref_menu_level l "
                                  + "where l.ref_menu_id =?  and l.user_level=?");
      stmn.setInt(1, id);
      stmn.setString(2, userLevel);
      rs = stmn.executeQuery();
      if (rs.next())
      {
        log.debug("YES! ITEM has access records for this level");
        return true;
      }
      stmn.close();
      //2.if we find any access record for this item for any level except his
      //user does not have access
      stmn = con.prepareStatement("select 1  from ref_menu_level l "
                                  + "where l.ref_menu_id =? ");
      stmn.setInt(1, id);
      rs = stmn.executeQuery();
      if (rs.next())
      {
        log.debug("NO! ITEM has access records for other levels");
        return false;
      }
      //3.if he has access to the parent menu item we exit and return true
      stmn.close();
      // Only the direct parent is checked. childof is matched against the parent's menu column,
      // not its id.
      stmn = con.prepareStatement("select 1  from ref_menu m1, ref_menu m2, ref_menu_level l "
                                  + " where m1.id=? and  "
                                  + "m1.childof=m2.menu and  m2.id=l.ref_menu_id "
                                  + "and l.user_level=? ");
      stmn.setInt(1, id);
      stmn.setString(2, userLevel);
      rs = stmn.executeQuery();
      if (rs.next())
      {
        log.debug("YES! We can access parent menu for this level.");
        return true;
      }
      stmn.close();
      //4.if the parent menu item has access records, we exit rerturn false
      stmn = con.prepareStatement("select 1  from ref_menu m1, ref_menu m2, ref_menu_level l "
                                  + " where m1.id=? and  "
                                  + "m1.childof=m2.menu and  m2.id=l.ref_menu_id");
      stmn.setInt(1, id);
      rs = stmn.executeQuery();
      if (rs.next())
      {
        log.debug("NO! Parent menu has access for other levels.");
        return false;
      }
      //5.if it has no access record and the parent item has no access records
      // we allow him to access this 
      return true;
    }
    catch (SQLException e)
    {
      // Any database error refuses access.
      log.error(e.toString());
      return false;
    }
    finally
    {
      // Closing the statement also closes its result set, so early returns leak neither.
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
