/*
 * Reads menu rows through a cursor for menu rendering. init() loads the rows once, then
 * startMenuBar() or startSubMenu() selects table "d" or "e" and rewinds the cursor. Each next()
 * advances one row, and the getters read columns of the current row.
 */
package cy.com.methodosit.common;

import org.apache.log4j.Logger;

/**
 * Default implementation of AbstractMenuData
 *
 */
public class MenuData extends AbstractMenuData {
    private static final Logger log =Logger.getLogger(MenuData.class);
    private ClientData clientData = null;
    private String currentTable;
    private int rowNum = -1;

    public MenuData() {
        // do nothing
    }

    protected void init() {
        // Rows are fetched only once. Level "00" selects menuDataAdmin.xml and any other level
        // selects menuData.xml. A null context leaves clientData null, so next() returns false.
        if (clientData == null) {
            MetaWareJContext newContext = Processor.retrieve(context.getClientData().getSessionData(), "00".equals(level)?"menuDataAdmin.xml":"menuData.xml");
            if (newContext == null) {
                return;
            }
            clientData = newContext.getClientData();
        }
    }

    public void startMenuBar() {
        // A value of -1 makes the first next() land on row 0.
        currentTable = "d";
        rowNum = -1;
    }

    public void startSubMenu() throws BackEndException {
        currentTable = "e";
        rowNum = -1;
    }

    public boolean next() throws BackEndException {
        // The pre-increment moves the cursor before the row check, so the row checked is the row
        // the getters then read.
        return clientData != null && clientData.existsRow(currentTable,++rowNum);
    }

    public String getMenuName() throws BackEndException {
        return clientData.getParameter(currentTable,"menu",rowNum);
    }

    public String getMenuLabel() throws BackEndException {
        // The stored label is a dictionary key, and a key with no translation comes back
        // unchanged.
        return dictionary.getString(clientData.getParameter(currentTable, "label", rowNum));
    }

    public String getParentMenu() throws BackEndException {
        return clientData.getParameter(currentTable,"childof",rowNum);
    }

    public String getParentType() throws BackEndException {
        return clientData.getParameter(currentTable,"parenttype",rowNum);
    }

    public String getMenuType() throws BackEndException {
        return clientData.getParameter(currentTable,"type",rowNum);
    }

    public String getReference() throws BackEndException {
        return clientData.getParameter(currentTable,"href",rowNum);
    }

    public int getId() throws BackEndException {
        // The value -1 is passed as the default for a missing id.
        return clientData.getInt(currentTable,"id",rowNum,-1);
    }

    public String getURL() throws BackEndException {
        return clientData.getParameter(currentTable, "url", rowNum);
    }

}
