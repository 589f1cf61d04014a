/*
 * Wraps a user name as a java.security.Principal; getName logs at debug level and returns the name
 * given to the constructor.
 */
package cy.com.methodosit.common.auth;

import java.security.Principal;

import org.apache.log4j.Logger;

public class User implements Principal{
	private static final Logger log = Logger.getLogger(User.class);

	private String userName;
	
	public User(String userName) {
		super();
		this.userName = userName;
	}

    @Override
    public String getName() {
        log.debug("getName");
        return this.userName;
    }

	



}
