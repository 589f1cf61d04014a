/*
 * Sends requests to a remote server over HTTP or HTTPS and reads back its replies. Each public
 * call opens a POST connection to the JSON_URL address, writes a request body, checks for status
 * 200, reads the response and disconnects in a finally block. process decodes the reply into a new
 * context, saveResponse copies it to a file, and getList fills code and value lists. For https
 * addresses setCA installs a socket factory from a TLS context built once and shared by later
 * connections.
 */
package cy.com.methodosit.common.json;

import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.ClientData;
import cy.com.methodosit.common.ClientDataImpl;
import cy.com.methodosit.common.Convert;
import cy.com.methodosit.common.GlobalProperties;
import cy.com.methodosit.common.MetaWareJContext;
import cy.com.methodosit.common.OutputType;
import cy.com.methodosit.common.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Logger;

/**
 * This class allows you to run remote JSON requests against the server
 * configured by JSON_URL. You should be very careful with this one, since it
 * can be a security hole. For https it can use a root certificate
 * (SSLRootCertificate) and a client certificate (SSLClientCertificate and
 * SSLClientCertificatePassword).
 *
 */
public class JSONClient {
	private static final Logger log = Logger.getLogger(JSONClient.class);
	/**
	 * Read once when the class loads; if JSON_URL is unset, the concatenation yields a URL with no
	 * protocol and getConnection fails with a BackEndException.
	 */
	private static final String urlAddress = GlobalProperties.get("JSON_URL");

	/**
	 * Prepares, but does not send, a JSON POST to the /json endpoint; callers write the body and
	 * read the reply. Each failure is logged and wrapped in BackEndException.
	 */
	private HttpURLConnection getConnection() throws BackEndException {
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(urlAddress + "/json");
			if (urlAddress.startsWith("https")) {
				urlConnection = (HttpsURLConnection) url.openConnection();
				setCA((HttpsURLConnection) urlConnection);
			} else {
				urlConnection = (HttpURLConnection) url.openConnection();
			}
			urlConnection.setRequestMethod("POST");
			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setRequestProperty("Content-type", "application/json");
			urlConnection.setRequestProperty("Accept", "application/json");
		} catch (MalformedURLException e) {
			log.error(e);
			throw new BackEndException(e);
		} catch (ConnectException e) {
			log.error("connecting:" + e);
			throw new BackEndException(e);
		} catch (IOException e) {
			log.error("reading:" + e);
			throw new BackEndException(e);
		}
		return urlConnection;
	}

	/**
	 * Returns the context decoded from the server's reply, or null when the status is not 200;
	 * transport errors become a BackEndException.
	 */
	public MetaWareJContext process(ClientData clientData) throws BackEndException {
		log.debug("process");
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = getConnection();
			OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
			OutputType outputType = clientData.getOutputType();
			// The request is serialized with output type JSON, and the caller's type is restored
			// right after, leaving clientData as it was.
			clientData.setOutputType(OutputType.JSON);
			out.write(JSONConverter.toJSONString(clientData));
			clientData.setOutputType(outputType);
			out.flush();
			out.close();
			urlConnection.connect();
			int statusCode = urlConnection.getResponseCode();
			if (statusCode != HttpURLConnection.HTTP_OK) {
				log.error("Status was:" + statusCode);
				return null;
			}
			StringBuilder builder = getResponseString(urlConnection);
			// The reply is decoded against fresh client data holding the caller's session data and
			// original output type, not the JSON type used for the request.
			ClientData newClientData = new ClientDataImpl();
			newClientData.setSessionData(clientData.getSessionData());
			newClientData.setOutputType(outputType);
			MetaWareJContext newContext = JSONConverter.createContextFromJSONString(newClientData,
					builder.toString());
			// Overwrite the session data
			newClientData.setSessionData(clientData.getSessionData());
			return newContext;
		} catch (MalformedURLException e) {
			log.error(e);
			throw new BackEndException(e);
		} catch (ConnectException e) {
			log.error("connecting:" + e);
			throw new BackEndException(e);
		} catch (IOException e) {
			log.error("reading:" + e);
			throw new BackEndException(e);
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();

		}
	}
	
	/**
	 * Posts clientData unchanged and streams the raw reply into file; true only once the whole
	 * body is copied. A non-200 status or I/O error returns false, while a connection setup
	 * failure still throws BackEndException.
	 */
	public boolean saveResponse(ClientData clientData, File file) throws BackEndException {
		log.debug("saveResponse");
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = getConnection();
			OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
			out.write(JSONConverter.toJSONString(clientData));
			out.flush();
			out.close();
			urlConnection.connect();
			int statusCode = urlConnection.getResponseCode();
			if (statusCode != HttpURLConnection.HTTP_OK) {
				log.error("saveResponse: Status was:" + statusCode);
				return false;
			}
			BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
			// The file is created or truncated only after a 200 status, so a refused request
			// leaves an existing file untouched.
			FileOutputStream savedFile = new FileOutputStream(file);
			int sz = 0;
			byte[] buf = new byte[512];
			while ((sz = in.read(buf)) != -1) {
				savedFile.write(buf, 0, sz);
			}
			savedFile.close();
			return true;
		} catch (MalformedURLException e) {
			log.error(e);
		} catch (IOException e) {
			log.error("While reading:" + e);
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		// we got here; some failure
		return false;
	}

	/**
	 * Asks the server, by form-encoded POST, for the list of one control on a given row and has
	 * JSONConverter fill codes and values; errors are only logged, so the lists are left unchanged
	 * on failure.
	 */
	public static void getList(ClientData clientData, String tableName, String controlName, int rowNum,
			List<String> codes, List<String> values) {
		log.debug("getList");
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(urlAddress + "/?");
			if (urlAddress.startsWith("https")) {
				urlConnection = (HttpsURLConnection) url.openConnection();
				setCA((HttpsURLConnection) urlConnection);
			} else {
				urlConnection = (HttpURLConnection) url.openConnection();
			}

			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setInstanceFollowRedirects(true);
			OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
			// Each value is URL-encoded as UTF-8, e.g. a table name a b is sent as a+b, and each
			// pair, the last included, ends with &.
			out.write("output=" + OutputType.JSONLIST + "&");
			out.write("f=" + URLEncoder.encode(clientData.getFile(), "UTF-8") + "&");
			out.write("tableName=" + URLEncoder.encode(tableName, "UTF-8") + "&");
			out.write("controlName=" + URLEncoder.encode(controlName, "UTF-8") + "&");
			out.write("rowNum=" + URLEncoder.encode(Convert.toCodeString(rowNum), "UTF-8") + "&");
			out.flush();
			out.close();
			urlConnection.connect();
			int statusCode = urlConnection.getResponseCode();
			if (log.isDebugEnabled())
				log.debug("statusCode=" + statusCode);

			if (statusCode == HttpURLConnection.HTTP_OK) {
				StringBuilder builder = getResponseString(urlConnection);
				JSONConverter.unMarshalList(builder.toString(), codes, values);
			} else {
				log.error("getList failed");
			}
		} catch (MalformedURLException e) {
			log.error(e);
		} catch (IOException e) {
			log.error("While reading:" + e);
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}
	}

	/**
	 * Joins the response lines with no separator, dropping line breaks, which JSON treats as
	 * whitespace; bytes are decoded with the platform default charset.
	 */
	private static StringBuilder getResponseString(HttpURLConnection urlConnection) throws IOException {
		StringBuilder builder = new StringBuilder(250);
		BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
		String line;
		while ((line = reader.readLine()) != null) {
			builder.append(line);
		}
		return builder;
	}

	/**
	 * Built on the first https connection and reused afterwards, so later changes to the
	 * certificate properties are not seen.
	 */
	private static SSLContext sslContext = null;

	/**
	 * Sets up the SSL socket factory of the connection, using the configured
	 * root certificate and client certificate when present.
	 * 
	 * @param urlConnection
	 */
	public static void setCA(HttpsURLConnection urlConnection) {
		try {
			String rootPath = Util.getRootPath();
			if (sslContext == null) {
				TrustManager[] trustManagers = null;
				String rootCA = GlobalProperties.get("SSLRootCertificate");
				// Without SSLRootCertificate the trust managers stay null and the default trust
				// store applies; with it, the X.509 certificate from WEB-INF/data under the root
				// path is the only trusted authority.
				if (rootCA != null) {
					CertificateFactory cf = CertificateFactory.getInstance("X509");
					InputStream caInput = new BufferedInputStream(
							new FileInputStream(rootPath + "/WEB-INF/data/" + rootCA));
					Certificate ca;
					try {
						ca = cf.generateCertificate(caInput);
					} finally {
						caInput.close();
					}
					String keyStoreType = KeyStore.getDefaultType();
					KeyStore keyStore = KeyStore.getInstance(keyStoreType);
					keyStore.load(null, null);
					keyStore.setCertificateEntry("ca", ca);
					String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
					TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
					tmf.init(keyStore);
					trustManagers = tmf.getTrustManagers();
				}
				KeyManager[] keyManagers = null;
				String clientCert = GlobalProperties.get("SSLClientCertificate");
				// The client certificate is a PKCS12 file in the same folder; with no password
				// property it is loaded without one, and without SSLClientCertificate no client
				// certificate is offered.
				if (clientCert != null) {
					log.debug("setting client cert");
					String password = GlobalProperties.get("SSLClientCertificatePassword");
					KeyStore clientKeyStore = KeyStore.getInstance("PKCS12");
					InputStream clientInput = new FileInputStream(rootPath + "/WEB-INF/data/" + clientCert);
					clientKeyStore.load(clientInput, password != null ? password.toCharArray() : null);
					clientInput.close();
					KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
					kmf.init(clientKeyStore, password != null ? password.toCharArray() : null);
					keyManagers = kmf.getKeyManagers();
				}
				sslContext = SSLContext.getInstance("TLS");
				sslContext.init(keyManagers, trustManagers, null);
			}
	    	urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());	        				
			log.debug("DONE");
		}catch(Exception e){
			// Errors are logged, not rethrown, so the request continues with the connection's
			// current socket factory.
			log.error(e);
		}
	}

}
