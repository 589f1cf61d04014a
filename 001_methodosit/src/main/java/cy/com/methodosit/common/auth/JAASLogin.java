/*
 * Authenticates a user name and password through a JAAS LoginContext. Its configuration name comes
 * from the "LoginModuleConfigurationName" global property and defaults to "jdbcLoginModule". The
 * anonymous callback handler feeds the credentials to the login module. The outcome is stored in
 * loginOK, which login returns and isLoginOK reads back later.
 */
package cy.com.methodosit.common.auth;

import cy.com.methodosit.common.GlobalProperties;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.log4j.Logger;

/**
 * JAAS Login. Needs a login module configuration to be set up.
 */
public class JAASLogin extends Login {
	private static final Logger log = Logger.getLogger(JAASLogin.class);

	private boolean loginOK;


	/**
	 * Get the *local* login context.
	 */
	@Override
	public boolean login(final String userName, final String password) {
		LoginContext loginContext = null;

		try {
			 String loginModule = GlobalProperties.get("LoginModuleConfigurationName");
			 if (loginModule==null) {
				 loginModule = "jdbcLoginModule";
			 }
			//LoginContext(name, CallbackHandler)
			loginContext = new LoginContext(loginModule, new CallbackHandler() {

				@Override
				public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
					log.debug("call back called");
					// Assumes the configured module passes a NameCallback first and a
					// PasswordCallback second; any other order fails these casts.
					NameCallback nc = (NameCallback)callbacks[0];
					PasswordCallback pc = (PasswordCallback)callbacks[1];
					nc.setName(userName);
					// With a null password the password callback is left unset.
					if (password != null) {
						pc.setPassword(password.toCharArray());
					}
				}

			});

			// Throws LoginException when the module rejects the credentials; every failure path
			// below sets loginOK to false.
			loginContext.login();
			// if we reach this point then login has been successful.
			loginOK = true;
		} catch (LoginException e) {
			log.error(e.toString());
			loginOK = false;
		} catch (Exception e) {
			log.error("Exception:"+e.toString(), e);
			loginOK = false;
		}

		return loginOK;
	}

	/**
	 * @return the loginOK
	 */
	public boolean isLoginOK() {
		return loginOK;
	}

}
