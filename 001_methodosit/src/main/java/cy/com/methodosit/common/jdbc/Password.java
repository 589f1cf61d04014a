/*
 * Checks a password-change request when the write transaction starts. After the parent's
 * startTransaction, it verifies the session user's old password against ref_user and then checks
 * that the two new entries agree. Each failure is reported as an error message in the context
 * rather than thrown, and a wrong old password stops the check before the new passwords are
 * compared.
 */
package cy.com.methodosit.common.jdbc;

import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.ClientData;
import cy.com.methodosit.common.Convert;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class Password extends ServerDataWriter {
    private static final Logger log = Logger.getLogger(Password.class);

    @Override
    public void startTransaction() throws BackEndException {
        super.startTransaction();
        final String TABLENAME = "d";
        ClientData data = context.getClientData();
        log.debug("startTransaction");
        if(!authenticateUser(
            data.getSessionData().getUserLogin(),
            data.getParameter(TABLENAME,"oldp",0))) {
            context.getMessages().error("E_LOGIN_ERROR");
            return;
        }
        String newp  = data.getParameter(TABLENAME,"newp",0);
        String newp2 = data.getParameter(TABLENAME,"newp2",0);
        if(!newp.equals(newp2))
            context.getMessages().error("E_PASS_DONT_MATCH");
    }
    
    private boolean authenticateUser(String userLogin, String password) {
        PreparedStatement stmn = null;
        try{
            // Uses the writer's inherited connection, which is not returned here; only the
            // statement is closed.
            stmn = con.prepareStatement(
                "select user_pass from ref_user where login_name=?");
            stmn.setString(1,userLogin);
            ResultSet rs = stmn.executeQuery();
            if(!rs.next()) return false;
            String dbPass = rs.getString("user_pass");
            // A null password matches only a stored SQL NULL; otherwise the digest of the given
            // password must equal the stored value in upper case.
            if(password == null)return rs.wasNull();
            if(dbPass == null)return false;
            String mdPass = Convert.toMessageDigest(password);
            return mdPass.equals(dbPass.toUpperCase());
        }
        catch(SQLException e){
            log.error(e.toString());
            return false;
        }finally{
            if(stmn != null){
                try{stmn.close();}catch(SQLException e){}
            }
        }
    }
}
