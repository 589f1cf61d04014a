/*
 * A Login whose login method accepts every username and password.
 */
package cy.com.methodosit.common.toys;

import cy.com.methodosit.common.auth.Login;

public class NullLogin extends Login
{
	public boolean login(String username, String password)
	{
		return true;
	}
}
