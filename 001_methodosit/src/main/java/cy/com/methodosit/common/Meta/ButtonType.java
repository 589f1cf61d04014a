package cy.com.methodosit.common.Meta;

import cy.com.methodosit.common.action.ActionType;

/**
 * Maps each button kind to whether it is search-only and to the action it triggers. Several kinds
 * share an action: ADDFRAME uses ADDSERVER, and EXPORT, PDF, PRINT, CSV and XML all use REPORT.
 */
public enum ButtonType {
    /**
     * NONE means no action is tied to the button here.
     */
    ADD(false, ActionType.NONE),             // Add a row
    ADDSERVER(false, ActionType.ADDSERVER),   // Add a row in the server
    ADDFRAME(false, ActionType.ADDSERVER),   // Add a row in the server and frame (for Nested Forms)
    POPADD(false, ActionType.NONE),           // Pop Up form for adding a row
    UPDATE(false, ActionType.UPDATE),           // Update front-end
    FIND(true, ActionType.FIND),             // Find data and return first page
    REFRESH(true, ActionType.REFRESH),        // Find data and return the page where user is currently located
    IMPORT(false, ActionType.IMPORT),            // Import data from file
    EXPORT(true, ActionType.REPORT),             // Export data to file generic report
    REPORT(true, ActionType.REPORT),          // Create a report e.g. PDF, CSV, EXCEL
    SELECT(false, ActionType.NONE),          // Select an item and transfer control
    SELECTCLOSE(false, ActionType.NONE), //selects an item from lookup or grabber control and closes the popup window
    SAVETEMPLATE(false, ActionType.TEMPLATE_SAVE),  // Save a Template
    SAVETEMPLATEAS(false, ActionType.TEMPLATE_SAVEAS),  // Save a Template As
    DELTEMPLATE(false, ActionType.TEMPLATE_DELETE), // Delete a Template
    NEXT(true, ActionType.NEXT),
    PREVIOUS(true, ActionType.PREVIOUS),
    GOTO(true, ActionType.GOTO),
    PDF(true, ActionType.REPORT),
    PRINT(true, ActionType.REPORT),
    CSV(true, ActionType.REPORT),
    XML(true, ActionType.REPORT),
    OTHER(false, ActionType.NONE); // any other button

    /**
     * If this is true then the button is valid only in search mode, else it is valid also and only in dml modes
     */
    private boolean searchOnly;
    /**
     * The action that the button is associated with
     */
    private ActionType actionType;

    /**
     * Create a button with type and
     * "searchOnly": if this is true then the button is valid only in search mode, else it is valid also and only in dml modes;
     * "actionType": the action that the button is associated with
     * @param searchOnly
     * @param actionType
     */
    ButtonType(boolean searchOnly, ActionType actionType) {
        // true restricts the button to search mode; false restricts it to the DML modes only.
        this.searchOnly = searchOnly;
        this.actionType = actionType;
    }

    public boolean isSearchOnly() {
        return searchOnly;
    }

    /**
     *
     * @return the action type associated with this button
     */
    public ActionType getAction() {
        return actionType;
    }
}
