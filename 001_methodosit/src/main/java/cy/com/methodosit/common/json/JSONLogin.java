/*
 * Checks a user name and password by posting a client data that does nothing, as JSON, to JSON_URL
 * plus "/json", with the credentials in a BASIC Authorization header. Only an HTTP 200 answer
 * counts as success. Then a process-wide default Authenticator is installed that answers later
 * challenges with the same pair. An unreachable server, an I/O error or any other status returns
 * false and leaves no default Authenticator in place.
 */
package cy.com.methodosit.common.json;

import cy.com.methodosit.common.ClientData;
import cy.com.methodosit.common.ClientDataImpl;
import cy.com.methodosit.common.GlobalProperties;
import cy.com.methodosit.common.action.ActionType;
import cy.com.methodosit.common.auth.Login;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;

import org.apache.log4j.Logger;

/**
 * Login against the server at JSON_URL: the user and password answer the container's BASIC
 * challenge. The server is asked once with a request that does nothing; when it accepts the
 * credentials they are kept for every later connection of the JSONClient.
 */
public class JSONLogin extends Login {
	private static final Logger log = Logger.getLogger(JSONLogin.class);

	@Override
	public boolean login(final String userName, final String password) {
		String urlAddress = GlobalProperties.get("JSON_URL");
		// Clears the authenticator of an earlier login, so this check rests on the header alone
		// and a failed login keeps none.
		Authenticator.setDefault(null);
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection) new URL(urlAddress + "/json").openConnection();
			// The cast holds only for https addresses, where the connection is an
			// HttpsURLConnection.
			if (urlAddress.startsWith("https")) {
				JSONClient.setCA((HttpsURLConnection) urlConnection);
			}
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);
			urlConnection.setRequestProperty("Content-type", "application/json");
			// The header is sent without waiting for a challenge: "user:password" in UTF-8, then
			// Base64, so user a with password b gives "Basic YTpi".
			urlConnection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
					.encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8)));
			// Action NONE gives the server nothing to do; only the status code of the answer is
			// used.
			ClientData ping = new ClientDataImpl();
			ping.setAction(ActionType.NONE);
			OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream(), StandardCharsets.UTF_8);
			out.write(JSONConverter.toJSONString(ping));
			// Closing the writer flushes the body, which must be complete before the response is
			// read.
			out.close();
			int statusCode = urlConnection.getResponseCode();
			if (statusCode != HttpURLConnection.HTTP_OK) {
				log.error("Could not authenticate user " + userName + " at " + urlAddress + ", status " + statusCode);
				return false;
			}
		} catch (IOException e) {
			log.error("Could not reach " + urlAddress + ": " + e);
			return false;
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		// Reached only after a 200 answer; the anonymous class captures the final parameters.
		Authenticator.setDefault(new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(userName, password.toCharArray());
			}
		});
		return true;
	}
}
