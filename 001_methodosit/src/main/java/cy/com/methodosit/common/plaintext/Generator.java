/*
 * Writes a form's data tables as plain text to an output stream, in a layout picked by the
 * "format" request parameter. The layouts are tab-separated with a label header line,
 * tab-separated without that line, or a pipe-separated export keyed by database column names. The
 * rendering driver calls init, setOutputStream and the start, create and end callbacks. Only the
 * table, header, item, row and message callbacks write anything, and endForm flushes the writer.
 * Each field is followed by its separator, so every data line ends with a trailing tab or pipe.
 */
package cy.com.methodosit.common.plaintext;

import cy.com.methodosit.common.AbstractGenerator;
import cy.com.methodosit.common.Convert;
import cy.com.methodosit.common.Message;
import cy.com.methodosit.common.Meta.ControlType;
import cy.com.methodosit.common.Meta.MControl;
import cy.com.methodosit.common.Meta.MForm;
import cy.com.methodosit.common.Meta.MTable;
import cy.com.methodosit.common.RowStatus;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

public class Generator extends AbstractGenerator {
	private static final Logger log = Logger.getLogger(Generator.class);
	private PrintWriter out;
	private final String SEPARATOR = "\t";
	private final int TAB_FORMAT=1;
	private final int EXPORT_FORMAT=2;
	private final int TAB_FORMAT_NO_HEADER=3;
	/**
	 * 1 and 3 are the tab layouts and 2 is the pipe export. Any other value makes
	 * createItemFromElement use the pipe branch, while startTable and startGroupDetail write
	 * nothing.
	 */
	private int format = TAB_FORMAT;

	/*
	 * (non-Javadoc)
	 * @see cy.com.methodosit.common.AbstractGenerator#isStateful()
	 */
	@Override
	public boolean isStateful() {
		return false;
	}
	
	/*
	 * (non-Javadoc)
	 * @see cy.com.methodosit.common.AbstractGenerator#init()
	 */
	@Override
	public void init() {
		// TAB_FORMAT is passed to Convert.toCodeInt as the default value for this parameter.
		format=Convert.toCodeInt (clientData.getParameter("format"), TAB_FORMAT);
		if (log.isDebugEnabled()) log.debug("format="+format);
	}
	/*
	 * (non-Javadoc)
	 * @see cy.com.methodosit.common.AbstractGenerator#setOutputStream(java.io.OutputStream)
	 */
	@Override
	public void setOutputStream(OutputStream stream) {
		try {
			// The writer encodes text as UTF-8 and buffers it, which is why endForm has to flush.
			out = new PrintWriter(new OutputStreamWriter(stream,"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			log.error(e.toString());
		}
	}
	/*
	 * (non-Javadoc)
	 * @see cy.com.methodosit.common.AbstractGenerator#createItemFromElement(cy.com.methodosit.common.Meta.MControl, cy.com.methodosit.common.Meta.MTable,
	 * int, java.lang.String, int)
	 */
	@Override
	public void createItemFromElement(MControl controlEl, MTable tableEl, int rowNum, String value, int band) {

		ControlType controlType = controlEl.getControlType();
		if(ControlType.delete == controlType) return;

		// Tab layouts drop hidden controls as well as deleted ones, while the export keeps hidden
		// controls so that their database values are written.
		if(format==TAB_FORMAT || format==TAB_FORMAT_NO_HEADER) {
			if(ControlType.hidden == controlType) return;
			String name=controlEl.getName();
			if(name!=null && !"".equals(name)) {
				// passwords are never written, only their separator
				if(ControlType.password != controlType) {
					out.print(Convert.toCSVString(value));
				}
				out.print("\t");
			}		
		} else {
			// The export identifies columns by database name, so a control without one adds no
			// field here even if it has a display name.
			String name=controlEl.getDbname();
			if(name!=null && !"".equals(name)) {
				if(ControlType.password != controlType) {
					out.print(Convert.toCSVString(value));
				}
				out.print("|");
			}
		}					
	}
	
	/*
	 * (non-Javadoc)
	 * @see cy.com.methodosit.common.AbstractGenerator#skipTable(cy.com.methodosit.common.Meta.MTable)
	 */
	@Override
	public boolean skipTable (MTable tableEl) {
		// Only tables that are data tables and have their print flag set are rendered.
		return !tableEl.isDataTable () || !tableEl.getPrint ();			
	}

	/*
	 * (non-Javadoc)
	 * @see cy.com.methodosit.common.AbstractGenerator#startTable(cy.com.methodosit.common.Meta.MTable)
	 */
	@Override
	public void startTable(MTable tableEl) {
		if(format==TAB_FORMAT || format==TAB_FORMAT_NO_HEADER) {
			out.print(tableEl.getTitle());
			out.print("\n");			
		}
	}

	@Override
	public void endGroupHeader(MTable table) {
		out.print("\n");
	}
	@Override
	public void endRow(MTable tableEl,int rowNum) {
		out.print("\n");
	}
	@Override
	public void startGroupDetail(MTable tableEl,int rowNum) {
		// The label line applies the same filters as createItemFromElement does in the tab
		// layouts, so each label sits above its value column: deleted, hidden and unnamed controls
		// are dropped, and password labels are blanked while their separators are kept.
		// TAB_FORMAT_NO_HEADER reaches neither branch.
		if(format==TAB_FORMAT) {
			int ct=tableEl.getControlCount();
			for(int i=0;i<ct;i++) {
				MControl c=tableEl.getControl(i,0);
				ControlType controlType = c.getControlType();
				if(ControlType.delete == controlType || ControlType.hidden == controlType) continue;
				String name=c.getName();
				if(name!=null && !"".equals(name)) {
					if(ControlType.password != c.getControlType()) {
						out.print(c.getLabel());
					}
					out.print("\t");
				}
			}
			out.print("\n");			
		} else if(format==EXPORT_FORMAT) {
			int ct=tableEl.getControlCount();
			for(int i=0;i<ct;i++) {
				MControl c=tableEl.getControl(i, 0);
				if(ControlType.delete == c.getControlType()) continue;	// as in the rows
				String name=c.getDbname();
				if(name!=null && !"".equals(name)) {
					// a password's column is named, its values are left empty
					out.print(name);
					out.print("|");
				}
			}
			out.print("\n");			
			
		}
	}
	
	/**
     * Flush PrintWriter
     */
	@Override
	public void endForm(MForm form) {
		log.debug("");
		// Without this flush the buffered output may never reach the stream.
		out.flush();
	}
	/*
	 * (non-Javadoc)
	 * @see cy.com.methodosit.common.AbstractGenerator#createMessages(cy.com.methodosit.common.Message)
	 */
	@Override
	public void createMessages(Message messages) {
		if (!messages.hasMessages()) return;

		// Levels are written most severe first: exceptions, errors, warnings, then OK messages.
		if (messages.hasMessages(Message.Level.EXCEPTION))
			addMessages(messages, Message.Level.EXCEPTION);

		if (messages.hasMessages(Message.Level.ERROR))
			addMessages(messages, Message.Level.ERROR);

		if (messages.hasMessages(Message.Level.WARNING))
			addMessages(messages, Message.Level.WARNING);

		if (messages.hasMessages(Message.Level.OK))
			addMessages(messages, Message.Level.OK);
	}
	private void addMessages(Message messages, Message.Level messageType) {
		for (Message.MessageItem msg : messages.getMessages(messageType)) {	
			out.print(messageType);
			out.print("\t");
			String code = msg.getMsgCode();
			String descr = msg.getText();
			// A code equal to its text is left blank, so the code column only carries codes that
			// differ from the message shown.
			if (code.equals(descr)) {
				out.print("");					
			} else {
				out.print(code);
			}
			out.print("\t");
			out.print(descr);
			out.print("\t");
			// Both branches emit five tabs per line, e.g. "ERROR\tE1\tBad value\t\t\t", so every
			// message line has six columns whether or not it links to a table, a control and a
			// row.
			if (msg.isLink()) {
				out.print(msg.getTableName());					
				out.print("\t");
				out.print(msg.getControlName());				
				out.print("\t");
				out.print(msg.getRow());
			} else {
				out.print("\t");
				out.print("\t");
			}
			out.print("\n");
		}
	}
	
	@Override
	public void startForm(MForm formEl) {}
	@Override
	public void endTable(MTable tableEl,int rowNum){}
	@Override
	public void removeTable(MTable tableEl){}
	@Override
	public void startGroupHeader(MTable tableEl) {}
	@Override
	public void endGroupDetail(MTable tableEl,int rowNum) {}
	@Override
	public void startRow(MTable tableEl,int rowNum) {}
	@Override
	public void createStatusField(String tableName,int rowNum, RowStatus status){}
	@Override
	public void createButtons(MTable tableEl){}
	@Override
	public void createGroupTrailer(MTable tableEl,double[] totals) {}
	@Override
	public void createTrailer(MTable tableEl,double[] totals) {}
}
