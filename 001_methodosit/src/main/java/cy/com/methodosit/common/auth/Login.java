package cy.com.methodosit.common.auth;

import cy.com.methodosit.common.GlobalProperties;
import cy.com.methodosit.common.json.JSONLogin;
import cy.com.methodosit.common.util.Util;

/**
 * Abstract login. getLogin() picks the implementation from the configured
 * "LoginClass", falling back to JSON or JAAS login.
 */
public abstract class Login {

	public static Login getLogin() {
		// An explicit LoginClass wins. Otherwise a JSON_URL setting selects JSON login, and JAAS
		// is the last fallback.
		String loginClass = GlobalProperties.get("LoginClass");
		if (loginClass==null) {
			if ( GlobalProperties.get("JSON_URL") != null) {
				return new JSONLogin();
			} else {
				return new JAASLogin();
			}
		} else {
			// The named class must extend Login, or the cast fails.
			return (Login) Util.getInstance(loginClass);
		}
		
	}
	
	/**
	 * Get the *local* login context.
	 */
	public abstract boolean login(final String userName, final String password);
}
