/*
 * Wraps a role name as a java.security.Principal; getName logs at debug level and returns the
 * stored name unchanged.
 */
package cy.com.methodosit.common.auth;

import java.security.Principal;

import org.apache.log4j.Logger;

/**
 * A JAAS Role class
 */
public class Role implements Principal {
	private static final Logger log = Logger.getLogger(Role.class);

	private String role;

	public Role(String role) {
		this.role = role;
	}
	@Override
	/**
	 * @return the role
	 */
	public String getName() {
		log.debug("getName");
		return this.role;
	}


}
