/*
 * Makes the attachtype control of table "a" editable only on rows whose attachtype is above 10.
 */
package cy.com.methodosit.offers;

import cy.com.methodosit.common.ClientData;
import cy.com.methodosit.common.Meta.MControl;
import cy.com.methodosit.common.Meta.MTable;

public class MTableAttachment extends MTable {

	@Override
	public boolean isControlEnabled(MControl control, int row) {
		ClientData clientData=getClientData();
		if (clientData==null || row<0)
			return super.isControlEnabled(control, row);
		if ("attachtype".equals(control.getName())) 
			return (clientData.getInt("a", "attachtype", row,-1)>10);
		return super.isControlEnabled(control, row);
	}

}
