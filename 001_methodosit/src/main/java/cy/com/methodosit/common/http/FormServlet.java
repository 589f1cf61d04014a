/*
 * Runs an HTML form request through the shared Processor. The request is wrapped in a
 * RequestWrapper, and a LOGOUT action ends the session before anything else happens. Otherwise the
 * output type defaults to HTML and the web root path is recorded. Processor.process then writes to
 * the response stream and calls the HeaderInfo callback to set the content type and download
 * headers. IO and back-end failures end the session with a 500 error, and access failures end it
 * with a 401 error.
 */
package cy.com.methodosit.common.http;

import cy.com.methodosit.common.AccessException;
import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.HeaderInfo;
import cy.com.methodosit.common.OutputType;
import cy.com.methodosit.common.Processor;
import cy.com.methodosit.common.action.ActionType;
import cy.com.methodosit.common.html.RequestWrapper;
import cy.com.methodosit.common.util.Util;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

/**
 * This is a servlet that should only run HTML forms.
 */
@MultipartConfig
public class FormServlet extends BaseServlet {
	private static final Logger log = Logger.getLogger(FormServlet.class);

	@Override
	public void processRequest(HttpServletRequest req, HttpServletResponse res) {
		log.debug("process start");
		RequestWrapper clientData = new RequestWrapper(req);
		if (ActionType.LOGOUT == clientData.getAction()) {
			// With error 0, logout invalidates any session and redirects to this servlet's own
			// path instead of sending an error.
			logout(req, res, 0, "");
			return;
		}
		//we need the output type fairly early for the rest of this method
		OutputType outputType = clientData.getOutputType();
		if(outputType==null) {
			outputType = OutputType.HTML;
			// The default is stored back into the wrapper so that later steps read HTML rather
			// than null.
			clientData.setOutputType(outputType);
		}
		if (log.isDebugEnabled()) {
			log.debug("output is:" + outputType);
		}
		Util.setRootPath(getServletConfig().getServletContext().getRealPath(""));
		if (log.isDebugEnabled()) {
			// Clears any diagnostic context left on this thread, then tags debug lines with the
			// user login and session id. This only happens when debug logging is on.
			NDC.remove();
			NDC.push(clientData.getSessionData().getUserLogin());
			NDC.push(req.getSession().getId());
			log.debug("Root Path=" + Util.getRootPath());
		}
		try {
			final OutputStream stream = res.getOutputStream();
			final String defaultOutputFilename = Util.getOutputFilename(clientData);
			Processor.process(clientData, outputType, OutputType.HTML, stream, new HeaderInfo() {

				@Override
				public void setOutputHeaders(OutputType outputType, String filename) {
					res.setContentType(outputType.getMIME());
					if ("".equals(filename)) {
						// An empty filename falls back to the name that Util derives from the
						// request.
						filename = defaultOutputFilename;
					}
					// HTML and PHTML stay inline. NONE uses the filename as it is. PDF adds ".pdf"
					// and disables caching. Any other type adds its suffix, so "x" with suffix
					// "csv" becomes "attachment; filename=x.csv".
					switch (outputType) {
						case HTML:
						case PHTML:
							break;
						case NONE:
							res.setHeader("Content-Disposition", "attachment; filename=" + filename);
							break;
						case PDF:
							res.setHeader("Content-Disposition", "attachment; filename=" + filename + ".pdf");
							res.setHeader("Cache-Control", "max-age=0");
							break;
						default:
							res.setHeader("Content-Disposition", "attachment; filename=" + filename + "." + outputType.getSuffix());
							break;
					}
				}
			});
			stream.flush();
		} catch (IOException ex) {
			log.error(ex.toString());
			logout(req, res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
		} catch (BackEndException ex) {
			log.error(ex.toString());
			logout(req, res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
		} catch (AccessException ex) {
			log.warn(ex.toString());
			// An access failure is reported as 401, not 500, and the session is still invalidated.
			logout(req, res, HttpServletResponse.SC_UNAUTHORIZED, ex.getMessage());
		}
		log.debug("process end");
	}
}
