/*
 * Before a project save, refuses to close a stored project that still has an offer with a null
 * closed date.
 */
package cy.com.methodosit.offers;

import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.ClientData;
import cy.com.methodosit.common.Message;
import cy.com.methodosit.common.jdbc.ServerDataWriter;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;

import org.apache.log4j.Logger;

public class ProjectDataWriter extends ServerDataWriter {
	private static Logger log=Logger.getLogger(ProjectDataWriter.class);
	@Override
	public void startTransaction() throws BackEndException {
		log.debug("");
		ClientData clientData=context.getClientData();
		// New projects skip the check, since no offer can reference them yet.
		if (clientData.isRowNew("d", 0)) 
			return;
		if (clientData.getBoolean("d", "closed", 0)) {	
			int projectId;
			try {
				projectId=clientData.getInt("d", "id", 0);
			} catch (ParseException e) {
				context.getMessages().addMessage("E_INVALID_PROJECT_ID", "d", "id",0, Message.Level.ERROR, new String[]{});
				return;
			}
		    PreparedStatement stmn=null;
			try {
			     // check for open offers
			     stmn=con.prepareStatement("select 1 from offer where project_id=? and closed is null");
			     stmn.setInt(1, projectId);
			     ResultSet rs=stmn.executeQuery();
			     if (rs.next()) 
			    	 context.getMessages().addMessage("E_EXISTS_OPEN_OFFER", "d", "closed", 0, Message.Level.ERROR, new String[]{});
			} catch (SQLException e) {
				log.error(e.toString());
				throw new BackEndException(e);
			} finally {
				if (stmn!=null)
					try {stmn.close();} catch (Exception e){}
			}
		}
		
	}
	
}
