package cy.com.methodosit.common.http;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Servlet to record the Body of the request for future analysis.
 *
 */
public class DebugServlet extends BaseServlet {

	private static final Logger log = Logger.getLogger(DebugServlet.class.getName());

	/**
	 * Write the body of the request in a temp file for future analysis.
	 * 
	 * @param req
	 * @param res
	 */
	@Override
	public void processRequest(HttpServletRequest req, HttpServletResponse res) {
		PrintWriter out = null;
		String line;
		try {
			log.debug("");
			log.debug("");
			log.debug("------------Start Of Request Body------------");
			BufferedReader reader = req.getReader();
			// The first line is read before the temp file is created.
			line = reader.readLine();
			// Each request writes a new temp file in the default temp directory.
			File tmpFile = File.createTempFile("DebugServlet", ".xml");
			out = new PrintWriter(new BufferedWriter(new FileWriter(tmpFile)));
			log.debug("Saving data in file:" + tmpFile.getAbsolutePath());
			while (line != null) {
				// Lines are rewritten with the platform line separator, so the file's line endings
				// can differ from the body's.
				out.println(line);
				line = reader.readLine();
			}
			log.debug("------------End Of Request Body------------\n");
			log.debug("");
			log.debug("");
		} catch (Exception e) {
			log.error(e.toString());
		} finally {
			if(out!=null) {
				out.close();
			}
		}
	}
}
