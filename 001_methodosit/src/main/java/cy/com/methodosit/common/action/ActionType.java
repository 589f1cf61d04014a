/*
 * Maps each action the client can request to its text token and to a flag saying whether the
 * action may change stored data. The client's token is resolved through a table keyed by token,
 * which is built on the first lookup. The flag drives the form-ID check in
 * AbstractAction.actionFactory before any modifying action is created.
 */
package cy.com.methodosit.common.action;

import java.util.Hashtable;

/*
	Actions are looked up by the text token sent by the client
 */
public enum ActionType {
	NONE	("none",		false),
	LOGOUT	("logout",		false),
	FIND	("FIND",		false),
	REFRESH	("REFRESH",		false),
	UPDATE	("UPDATE",		true),
	ADDSERVER ("ADDSERVER",	true),
	TEMPLATE_SAVE ("SAVETEMPLATE",	true),
	TEMPLATE_SAVEAS ("SAVETEMPLATEAS",	true),
	TEMPLATE_DELETE ("DELTEMPLATE",		true),
	TEMPLATE_LOAD ("LOADTEMPLATE",		false),
	TEMPLATE_RUN  ("RUNTEMPLATE",	false),
	NEXT	("NEXT",		false),
	PREVIOUS("PREVIOUS",	false),
	GOTO    ("GOTO",		false),
	CALCULATE("CALCULATE",	false),
	COPY    ("COPY",        true),
	COPY_REFRESH ("CR",     true), // Copy and then Refresh
	IMPORT  ("IMPORT",		false),
	REPORT  ("REPORT",		false),
	BACK    ("BACK",		false),
	DEFAULT ("",		    false);

	
	private String actionToken;
	private boolean canModify;
	
    /**
     * Token and flag are fixed per constant. Only UPDATE, ADDSERVER, COPY, COPY_REFRESH and the
     * three template save/delete actions pass true.
     */
    private ActionType(String actionToken, boolean canModify) {
        this.actionToken = actionToken;
        this.canModify = canModify;
    }

    private static Hashtable<String, ActionType> map;
    
    /**
     * A null token resolves to DEFAULT. A token that matches no constant returns null, which
     * actionFactory reports as NO_ACTION. Matching is case-sensitive, so "update" does not find
     * UPDATE.
     */
    static public ActionType get(String token) {
    	if (token == null) return DEFAULT;

    	if (map == null) {
    		initMap();
    	}
    	return map.get(token);
    }
    public String getToken() {
		return actionToken;
	}
    public boolean canModify() { return canModify; }
    
    /**
     * Tokens must stay unique: a duplicate would make put keep only the later constant.
     */
    private static void initMap() {
    	Hashtable<String, ActionType> filled = new Hashtable<String, ActionType>(); // published once filled
    	for (ActionType s : values()) {
    		filled.put(s.actionToken, s);
    	}
    	map = filled;
    }

    /**
     * Returns the client token rather than the constant name, so logs that need the name call
     * name().
     */
    @Override
    public String toString() {
		return actionToken;
	}
    
}
