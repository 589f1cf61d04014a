package cy.com.methodosit.common.http;

import cy.com.methodosit.common.SessionData;
import cy.com.methodosit.common.auth.Login;
import cy.com.methodosit.common.html.RequestWrapper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 *
 * This is a servlet that logins without prompting the user for credentials.
 * The user name and password are taken from the request parameters.
 *
 */
public class DirectLoginServlet extends FormServlet {
	private static final Logger log = Logger.getLogger(DirectLoginServlet.class);

	/**
	 * extract the user and password from the process call.
	 * 
	 * @param req
	 * @param res
	 */
	@Override
	public void processRequest(HttpServletRequest req, HttpServletResponse res) {
		log.debug("process start");
		// on a successful login create the session data and let the form servlet
		// process the request
		RequestWrapper clientData = new RequestWrapper(req);
		String userName = clientData.getParameter("username");
		Login login = Login.getLogin();
		// Credentials come from the username and password request parameters.
		if(login.login(userName, clientData.getParameter("password"))) {
			// The session data must be set before delegating, so FormServlet processes the request
			// as this user.
			clientData.setSessionData(new SessionData(userName));
			super.processRequest(req, res);
		} else{
			// A failed login is only logged. No response is written.
			log.error("could not login");
		}
	}
}
