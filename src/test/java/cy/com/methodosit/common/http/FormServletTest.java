/*
 * Deploys the offers web root in an embedded Jetty on a free port and drives it over HTTP with
 * Basic authentication, as a browser would. get opens a connection without following redirects,
 * body insists on status 200 before reading, post sends a multipart form, and fields scrapes a
 * returned page into the pairs a browser would submit, which with can change before the next post.
 * ShellTest calls start and stop too, and base is set only once start has run.
 */
package cy.com.methodosit.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The web root in an embedded Jetty, configured as mvn jetty:run does: web.xml and jetty-env.xml */
public class FormServletTest {
	private static Server server;
	public static String base;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from the connector once the
		// server has started.
		server = new Server(0);
		WebAppContext webapp = new WebAppContext("003_offers/src/main/webapp", "/offers");
		// The parent class loader is asked first, so the webapp sees the same framework classes as
		// the test.
		webapp.setParentLoaderPriority(true);
		webapp.setConfigurations(new Configuration[] { new WebInfConfiguration(), new WebXmlConfiguration(),
				new EnvConfiguration(), new PlusConfiguration(), new JettyWebXmlConfiguration() });
		server.setHandler(webapp);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/offers/";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	public static HttpURLConnection get(String path, String user, String password) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
		// Redirects are left unfollowed so a test can see a 302 itself.
		con.setInstanceFollowRedirects(false);
		// With a null user no Authorization header is sent, which is how an unauthenticated
		// request is made.
		if (user != null) {
			con.setRequestProperty("Authorization", "Basic "
					+ Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
		}
		return con;
	}

	public static String body(HttpURLConnection con) throws Exception {
		assertEquals(200, con.getResponseCode());
		try (InputStream in = con.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Posts the name-value pairs (a File value is an upload) as a multipart form of the user; answers the page */
	public static String post(String form, String user, String password, Object... pairs) throws Exception {
		HttpURLConnection con = get("?f=" + form, user, password);
		String boundary = "----offers" + System.nanoTime();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try (OutputStream out = con.getOutputStream()) {
			// Pairs are read two at a time: an even index holds the field name and the next one
			// its value, so an odd count fails on the missing value.
			for (int i = 0; i < pairs.length; i += 2) {
				String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + pairs[i] + "\"";
				byte[] value;
				if (pairs[i + 1] instanceof File) {
					// A File becomes an upload part carrying its file name and raw bytes; any
					// other value is sent as its UTF-8 text.
					head += "; filename=\"" + ((File) pairs[i + 1]).getName() + "\"\r\nContent-Type: application/octet-stream";
					value = Files.readAllBytes(((File) pairs[i + 1]).toPath());
				} else {
					value = pairs[i + 1].toString().getBytes(StandardCharsets.UTF_8);
				}
				out.write((head + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				out.write(value);
				out.write("\r\n".getBytes(StandardCharsets.UTF_8));
			}
			out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		}
		return body(con);
	}

	private static String attribute(String tag, String name) {
		// The word boundary keeps a short name from matching inside a longer one: looking for type
		// does not hit datatype=.
		Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(tag);
		// &amp; is decoded last so each entity is decoded only once: &amp;lt; becomes &lt;, not <.
		return m.find() ? m.group(1).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : null;
	}

	/** The fields of a page as a browser posts them: inputs (boxes when ticked), the chosen options, the text areas */
	public static List<Object> fields(String page) {
		List<Object> pairs = new ArrayList<Object>();
		// Group 1 is the tag name, group 2 its attributes and group 3 the text up to the matching
		// closing tag; inputs have no closing tag, so group 3 stays null for them.
		Matcher m = Pattern.compile("<(input|select|textarea)\\b([^>]*)>(?:(.*?)</\\1>)?", Pattern.DOTALL).matcher(page);
		while (m.find()) {
			String tag = m.group(2), name = attribute(tag, "name"), type = attribute(tag, "type");
			// Skips unnamed, disabled, button and file fields and unticked boxes as a browser
			// would, and also names ending in _X.
			if (name == null || name.endsWith("_X") || tag.matches("(?s).*\\bdisabled\\b.*") || "button".equals(type) || "file".equals(type)
					|| ("checkbox".equals(type) && !tag.matches("(?s).*\\bchecked\\b.*"))) continue;
			// A ticked box always sends on, an input its value attribute, and a text area its
			// inner text.
			String value = "checkbox".equals(type) ? "on" : "input".equals(m.group(1)) ? attribute(tag, "value") : m.group(3);
			if ("select".equals(m.group(1))) {
				Matcher option = Pattern.compile("<option value=\"([^\"]*)\"( selected)?").matcher(m.group(3));
				// Takes the first option's value, then goes on only while the next option is
				// marked selected: for a, b selected, c the result is b; with no selected mark it
				// stays a.
				for (value = null; option.find() && (value == null || option.group(2) != null); ) value = option.group(1);
			}
			pairs.add(name);
			pairs.add(value == null ? "" : value);
		}
		return pairs;
	}

	/** Sets the values of the name-value pairs, adding those that are missing */
	public static Object[] with(List<Object> pairs, Object... changes) {
		for (int i = 0; i < changes.length; i += 2) {
			// A name already present keeps its place and gets the new value in the slot after it;
			// a new name is appended together with its value.
			int at = pairs.indexOf(changes[i]);
			if (at >= 0) {
				pairs.set(at + 1, changes[i + 1]);
			} else {
				pairs.add(changes[i]);
				pairs.add(changes[i + 1]);
			}
		}
		return pairs.toArray();
	}

	@Test
	public void headerStaysAfterAnAction() throws Exception {
		String page = post("offers/customer.xml", "admin", "admin", "do", "FIND");
		assertTrue(page, page.contains("Offers and Sales") && page.contains("<span class=\"ro headername\">Administrator</span>"));
	}

	@Test
	public void startPageWithHeaderAndMenu() throws Exception {
		String page = body(get("", "admin", "admin"));
		assertTrue(page, page.contains("<span class=\"ro headername\">Administrator</span>"));
		assertTrue(page, page.contains("href=\"?f=welcome.xml\">Start Page</a>"));
		assertTrue(page, page.contains("Choose a form from the menu."));
	}

	@Test
	public void loginIsChecked() throws Exception {
		assertEquals(401, get("", null, null).getResponseCode());
		assertEquals(401, get("", "admin", "wrong").getResponseCode());
	}

	@Test
	public void levelLimitsMenuAndForms() throws Exception {
		String page = body(get("", "user", "user"));
		assertTrue(page, page.contains("Jane Sample"));
		assertFalse(page, page.contains("?f=menuDataAdmin.xml"));
		assertEquals(401, get("?f=menuDataAdmin.xml", "user", "user").getResponseCode());
		assertEquals(200, get("?f=menuDataAdmin.xml", "admin", "admin").getResponseCode());
	}

	@Test
	public void directLoginByParameters() throws Exception {
		assertTrue(body(get("DirectLoginServlet?username=user&password=user&f=welcome.xml", null, null))
				.contains("Jane Sample"));
		assertEquals("", body(get("DirectLoginServlet?username=user&password=bad&f=welcome.xml", null, null)));
	}

	@Test
	public void logoutEndsTheSession() throws Exception {
		HttpURLConnection con = get("?do=logout", "admin", "admin");
		assertEquals(302, con.getResponseCode());
	}
}
