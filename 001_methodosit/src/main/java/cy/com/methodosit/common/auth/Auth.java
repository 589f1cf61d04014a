package cy.com.methodosit.common.auth;

/**
 * Inspects roles passed to it to guess if a user should be granted authorization.
 */
public interface Auth {
	/**
	 * @param accessType  can be null
	 * @return true if it can access this file
	 */
	public boolean canAccessFile(String requestFileFullPath, String userName, String role,String accessType);
	
}
