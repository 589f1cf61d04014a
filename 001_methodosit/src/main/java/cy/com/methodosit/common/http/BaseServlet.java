package cy.com.methodosit.common.http;

import cy.com.methodosit.common.action.ActionType;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

import org.apache.log4j.Logger;

/**
 * Base class for servlet implementations.
 *
 */
@MultipartConfig
public abstract class BaseServlet extends HttpServlet {
	
	/**
	 * Log4j logger instance.
	 */
	private static final Logger log = Logger.getLogger(BaseServlet.class.getName());

	/**
	 * doGet may only be called from 
	 * <ol>
	 * <li>a redirect - actually a redirect means you call a GET url so this is true</li>
	 * <li>a link - NEVER call an URL containing an action except in special circumstances.
	 * You MUST know what you are doing!!!</li>
	 * <li>a get request from a form (defining method=get) this must be allowed to POST data only</li>
	 * </ol>
	 * Actions that are unknown or that can modify data are rejected with a bad request error.
	 * 
	 * @param req
	 * @param res
	 */
	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse res) {
		// The action is selected by the "do" request parameter.
		String actionToken = req.getParameter("do");
		ActionType action = ActionType.get(actionToken);
		try {
			if(action==null) {
				log.error("Unknown action token:" + actionToken);
				res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Action " + actionToken + " is not unknown.");
				return;
			}
			// GET may only carry known actions that do not modify data. Modifying actions must
			// come by POST.
			if(action.canModify()) {
				log.error("Cannot send an action that modifies from a GET method");
				res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Action " + actionToken + " is not allowed in GET request");
				return;
			}
		} catch (IOException ex) {
			log.error(ex.toString(), ex);
		}
		try {
			processCommon(req, res);
		} catch (IOException ex) {
			log.error(ex.toString(), ex);
		}
	}

	/**
	 * The POST method should be used for routines that may result in data
	 * modification.
	 * 
	 * @param req
	 * @param res
	 */
	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse res) {
		// POST requests skip the action checks done for GET.
		try {
			processCommon(req, res);
		} catch (IOException ex) {
			log.error(ex.toString(), ex);
		}
	}

	/**
	 * Sets the request encoding, logs the request in debug mode and
	 * delegates to processRequest.
	 * 
	 * @param req
	 * @param res
	 * @throws IOException
	 */
	private void processCommon(HttpServletRequest req, HttpServletResponse res) throws IOException {
		//make sure UTF-8 is used:
		try {
			// This must run before any parameter or body of the request is read, otherwise it has
			// no effect on decoding.
			req.setCharacterEncoding("UTF-8");
		} catch (Error e) {
			log.warn("HttpServletRequest does not support setCharacterEncoding");
			if (log.isDebugEnabled()) {
				log.debug(e.toString());
			}
		} catch (UnsupportedEncodingException e) {
			log.error("UTF-8 is not a valid Encoding.");
			log.error(e.toString());
		}
		if (log.isDebugEnabled()) {
			//to print nice request messages
			log.debug("");
			log.debug("");
			log.debug("------------------------------");
			log.debug("->>>> START SESSION <<<<------");
			log.debug("------------------------------");
			log.debug("");
			log.debug("QueryString:" + req.getQueryString() + ":");
			log.debug("Request Headers");
			//in debug we want everything in the headers sent by the Browser
			for (Enumeration e = req.getHeaderNames(); e.hasMoreElements();) {
				String header = (String) e.nextElement();
				log.debug("      " + header + "--> " + req.getHeader(header));
			}
			// For multipart bodies only part names are logged. If getParts fails, an empty list is
			// logged instead.
			if (req.getContentType() != null && req.getContentType().toLowerCase().indexOf("multipart/form-data") > -1) {
				log.debug("Parts:");
				Collection<Part> parts = null;
				try {
					parts = req.getParts();
				} catch (ServletException ex) {
					log.error(ex.toString(), ex);
					parts = Collections.emptyList();
				}
				if (parts.isEmpty()) {
					log.debug("\tno parts returned");
				}
				for (Part part : parts) {
					log.debug("\tname:" + part.getName());
				}
			} else {
				log.debug("");
				log.debug("Request parameters");
				//if it is not multipart we have strings - some strings are also "uploaded" from
				//multiple list input controls
				Vector<String> v = new Vector<String>();
				for (Enumeration e = req.getParameterNames(); e.hasMoreElements();) {
					v.add((String) e.nextElement());
				}
				// Sorted so the parameter log has a stable order.
				Collections.sort(v);
				for (int i = 0; i < v.size(); i++) {
					String parameter = v.get(i);
					// passwords are never written to the log
					String value = parameter.toLowerCase().contains("password") ? "****" : req.getParameter(parameter);
					log.debug("      " + parameter + "--> " + value);
				}
			}
		}
		processRequest(req, res);
	}

	/**
	 * @return the content type the servlet returns. UTF-8 by default
	 */
	protected String getContentType() {
		// Subclasses override this; JSONServlet returns a JSON type.
		return "text/html; charset=UTF-8";
	}

	/**
	 * The real work is done by the classes descending from this one.
	 * 
	 * @param req
	 * @param res
	 */
	protected abstract void processRequest(HttpServletRequest req, HttpServletResponse res);
	
	protected void logout(HttpServletRequest req, HttpServletResponse res, int error, String msg) {
		// false keeps a new session from being created just to invalidate it.
		HttpSession session = req.getSession(false);
		if (session != null) {
			session.invalidate();
		}
		try {
			if (error > 0) {
				res.sendError(error, msg);
			} else {
				// With no error code the client is redirected back to this servlet's own path. A
				// failure to send is ignored.
				res.sendRedirect(req.getContextPath() + req.getServletPath());
			}
		} catch (Exception ex) {
			//not handled
		}
	}
}
