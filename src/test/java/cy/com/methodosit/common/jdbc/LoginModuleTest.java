/*
 * Logs in through the JAAS entry jdbcLoginModule with a CallbackHandler that fills in a fixed user
 * name and password, then checks the principals placed on the Subject. The last test drives
 * LoginModule by hand, calling login and then commit, as a login context does when another module
 * lets the login through.
 */
package cy.com.methodosit.common.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cy.com.methodosit.common.GlobalProperties;
import cy.com.methodosit.common.auth.Role;
import cy.com.methodosit.common.auth.User;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.junit.BeforeClass;
import org.junit.Test;

/** The JAAS entry jdbcLoginModule against the users of the database (scripts/setup-db.sh) */
public class LoginModuleTest {

	@BeforeClass
	public static void config() {
		// The pool is switched off before GlobalProperties.get loads the configuration.
		System.setProperty("JDBCConnectionPoolDisabled", "true");
		GlobalProperties.get("Lang");
	}

	/**
	 * The handler expects the name callback first and the password callback second; any other
	 * order fails on the casts.
	 */
	private static CallbackHandler answering(final String user, final String password) {
		return new CallbackHandler() {
			public void handle(Callback[] callbacks) {
				((NameCallback) callbacks[0]).setName(user);
				((PasswordCallback) callbacks[1]).setPassword(password.toCharArray());
			}
		};
	}

	private static Subject login(final String user, final String password) throws LoginException {
		// LoginContext looks the entry up by name in the JAAS login configuration, and login
		// throws LoginException when the login is refused.
		LoginContext context = new LoginContext("jdbcLoginModule", answering(user, password));
		context.login();
		return context.getSubject();
	}

	@Test
	public void userAndLevelArePrincipals() throws Exception {
		Subject subject = login("user", "user");
		assertEquals("user", subject.getPrincipals(User.class).iterator().next().getName());
		// The user's level, 10, is carried as a Role principal.
		assertEquals("10", subject.getPrincipals(Role.class).iterator().next().getName());
	}

	@Test(expected = LoginException.class)
	public void wrongPasswordIsRefused() throws Exception {
		login("admin", "user");
	}

	@Test
	public void refusedLoginCommitsNoPrincipals() throws Exception { // as when another module lets the login pass
		LoginModule module = new LoginModule();
		Subject subject = new Subject();
		module.initialize(subject, answering("admin", "user"), null, null);
		assertFalse(module.login());
		assertFalse(module.commit());
		assertTrue(subject.getPrincipals().isEmpty());
	}
}
