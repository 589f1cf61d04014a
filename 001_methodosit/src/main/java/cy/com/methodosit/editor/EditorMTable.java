package cy.com.methodosit.editor;

import cy.com.methodosit.common.ClientData;
import cy.com.methodosit.common.Meta.MTable;

public class EditorMTable extends MTable {
	public boolean isVisible() {
		String tableName;

		// If the row is new we may hide some of the tables.
		ClientData clientData = getClientData();
		// While row 0 of table "t" is new, only this fixed set of tables is visible. Otherwise
		// MTable decides.
		if (clientData!= null && clientData.isRowNew("t", 0)) {
			tableName = getName();
			return "f".equals(tableName) || "f1".equals(tableName) || "f2".equals(tableName) ||
					"t".equals(tableName) || "tf".equals(tableName) || "e".equals(tableName)|| "s".equals(tableName)
					|| "header".equals(tableName);

		}
		return super.isVisible();
	}

}
