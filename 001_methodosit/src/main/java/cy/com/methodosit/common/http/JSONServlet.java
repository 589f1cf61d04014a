/*
 * Handles requests whose body is a JSON command. The whole body is read into a string. The session
 * data is taken from the HTTP request, and the JSON then fills a new ClientDataImpl. The output
 * type defaults to JSON and sets the response content type before Processor.process writes to the
 * response stream. A HeaderInfo callback adds download headers named after the current form's
 * title. IO and back-end failures end the session with a 500 error, and access failures end it
 * with a 401 error.
 */
package cy.com.methodosit.common.http;

import cy.com.methodosit.common.AccessException;
import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.ClientData;
import cy.com.methodosit.common.ClientDataImpl;
import cy.com.methodosit.common.HeaderInfo;
import cy.com.methodosit.common.OutputType;
import cy.com.methodosit.common.Processor;
import cy.com.methodosit.common.html.RequestWrapper;
import cy.com.methodosit.common.json.JSONConverter;
import cy.com.methodosit.common.util.Util;

import java.io.BufferedReader;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Servlet that receives JSON commands and sends them to the processor.
 *
 */
public class JSONServlet extends BaseServlet {

	/**
	 * Log4j logger instance.
	 */
	private static final Logger log = Logger.getLogger(JSONServlet.class.getName());

	/**
	 * The body of the request is read as JSON into the client data and
	 * processed by the Processor.process method.
	 *
	 * @param req Servlet request
	 * @param res Servlet response
	 */
	@Override
	protected void processRequest(HttpServletRequest req, HttpServletResponse res) {
		ClientData clientData = null;
		try {
			log.debug("");
			BufferedReader reader = req.getReader();
			StringBuilder builder = new StringBuilder(250);
			String line;
			// Lines are joined with no separator, so line breaks in the body are dropped before
			// parsing.
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			//retrieve the session data from the request
			RequestWrapper r = new RequestWrapper(req);
			clientData = new ClientDataImpl();
			// The session comes from the servlet session through RequestWrapper, not from the JSON
			// body.
			clientData.setSessionData(r.getSessionData());
			JSONConverter.fromJSONString(clientData, builder.toString());
			OutputType outputType = clientData.getOutputType();
			if (outputType == null) {
				outputType = OutputType.JSON;
				clientData.setOutputType(outputType);
			}
			if (log.isDebugEnabled()) {
				log.debug("output type is:" + outputType);
			}
			// The content type is set here from the requested type, and the callback below does
			// not change it.
			res.setContentType(outputType.getMIME());
			Util.setRootPath(getServletConfig().getServletContext().getRealPath(""));
			// The anonymous callback needs a final reference, and clientData cannot serve because
			// it is assigned after its null start.
			final ClientData data = clientData;
			Processor.process(clientData, outputType, OutputType.JSON, res.getOutputStream(), new HeaderInfo() {

				@Override
				public void setOutputHeaders(OutputType outputType, String filename) {
					// Only PDF, XML and CSV get an attachment header, and the filename argument is
					// ignored in favour of the form title. PDF also disables caching, and every
					// other type gets no disposition header.
					switch (outputType) {
						case PDF:
							res.setHeader("Content-Disposition", "attachment; filename=" + data.getContext().getMForm().getTitle() + ".pdf");
							res.setHeader("Cache-Control", "max-age=0");
							break;
						case XML:
							res.setHeader("Content-Disposition", "attachment; filename=" + data.getContext().getMForm().getTitle() + ".xml");
							break;
						case CSV:
							res.setHeader("Content-Disposition", "attachment; filename=" + data.getContext().getMForm().getTitle() + ".csv");
							break;
					}
				}
			});
		} catch (IOException ex) {
			log.error(ex.toString());
			// The session is invalidated and a 500 error is sent; a 401 is sent for access
			// failures below.
			logout(req, res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
		} catch (BackEndException ex) {
			log.error(ex.toString());
			logout(req, res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
		} catch (AccessException ex) {
			log.warn(ex.toString());
			logout(req, res, HttpServletResponse.SC_UNAUTHORIZED, ex.getMessage());
		}
		log.debug("process end");
	}

	@Override
	protected String getContentType() {
		return "application/json; charset=UTF-8";
	}
}
