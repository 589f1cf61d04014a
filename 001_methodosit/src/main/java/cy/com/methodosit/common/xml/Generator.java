/*
 * Writes form data as plain XML, acting as one of the generators driven through AbstractGenerator
 * callbacks. startForm opens a data element and endForm closes it and flushes the writer. Between
 * them, table, group and row callbacks open and close matching elements, and each visible, named
 * control becomes an element holding its value. Messages become typed message elements. Status
 * fields, trailers and buttons produce no output. setOutputStream must be called first, since it
 * creates the writer and the Page that every other method writes through.
 */
package cy.com.methodosit.common.xml;

import cy.com.methodosit.common.AbstractGenerator;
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
import java.util.Arrays;

import org.apache.log4j.Logger;

public class Generator extends AbstractGenerator
{
	private static final Logger log = Logger.getLogger(Generator.class);
	private final String DATA_TAG = "data";
	private final String MESSAGES_TAG = "messages";
	private Page page;
	private PrintWriter out;

	@Override
	public void setOutputStream(OutputStream stream)
	{
		try
		{
			// If UTF-8 is unsupported, out and page stay unset and later writes fail.
			this.out = new PrintWriter(new OutputStreamWriter(stream, "UTF-8"));
			this.page = new Page(out);
		}
		catch (UnsupportedEncodingException e)
		{
			log.error(e.toString());
		}
	}

	public void init()
	{
	}

	public boolean isStateful()
	{
		// The generator keeps no state between requests beyond the output writer.
		return false;
	}

	public void createItemFromElement(MControl controlEl, MTable tableEl, int rowNum, String value, int band)
	{
		// Hidden and delete controls, and controls without a name, write nothing, because the
		// control name becomes the element name.
		ControlType controlType = controlEl.getControlType();
		if (ControlType.hidden == controlType)
			return;
		if (ControlType.delete == controlType)
			return;

		String name = controlEl.getName();
		if (name == null || "".equals(name))
		{
			return;
		}

		page.startTag(name);
		// Password controls still produce an empty element, so the field's presence is kept while
		// its value is withheld.
		if (ControlType.password != controlType)
			page.print(value);
		page.endTag(name);

	}

	public void createStatusField(String tableName, int rowNum, RowStatus status)
	{
		// Not sent
	}

	/**
	 * called at the beginning of the form
	 */
	public void startForm(MForm formEl)
	{
		page.startTag(DATA_TAG);

	}

	@Override
	public void endForm(MForm form)
	{
		page.endTag(DATA_TAG);
		out.flush();
	}

	/**
	 * Skips tables that are not data tables or are not marked for printing
	 */
	public boolean skipTable(MTable tableEl)
	{
		// A table is written only when it is a data table and its print flag is set.
		if (!tableEl.isDataTable())
			return true;
		return !tableEl.getPrint();
	}

	public void startTable(MTable tableEl)
	{
		String name = tableEl.getName();
		page.startTag(name);
	}

	public void endTable(MTable tableEl, int rowNum)
	{
		String name = tableEl.getName();
		page.endTag(name);

	}

	@Override
	public void createGroupTrailer(MTable tableEl, double[] totals)
	{
	}

	public void removeTable(MTable tableEl)
	{
	}

	@Override
	public void createTrailer(MTable tableEl, double[] totals)
	{
	}

	public void startGroupDetail(MTable tableEl, int rowNum)
	{
		page.startTag("groupDetail");
	}

	@Override
	public void endGroupHeader(MTable table)
	{
		page.endTag("groupHeader");
	}

	@Override
	public void startGroupHeader(MTable tableEl)
	{
		page.startTag("groupHeader");
	}

	@Override
	public void endGroupDetail(MTable tableEl, int rowNum)
	{
		page.endTag("groupDetail");
	}

	public void startRow(MTable tableEl, int rowNum)
	{
		page.startTag("row");
	}

	public void endRow(MTable tableEl, int rowNum)
	{
		page.endTag("row");
	}

	@Override
	public void createMessages(Message messages)
	{
		if (!messages.hasMessages())
			return;
		page.startTag(MESSAGES_TAG);
		// Levels are walked in enum order, so all messages of one level come before the next. Each
		// message is written as, for example, <message type="ERROR"> text </message>, with
		// level.toString() as the type.
		for (Message.Level level : Message.Level.values())
		{
			if (messages.hasMessages(level))
			{
				for (Message.MessageItem item : messages.getMessages(level))
				{
					page.startTag("message", Arrays.asList(new String[] { "type" }), Arrays.asList(new String[] { level.toString() }));
					page.print(item.getText());
					page.endTag("message");
				}
			}
		}
		page.endTag(MESSAGES_TAG);
	}

	@Override
	public void createButtons(MTable tableEl)
	{
	}
}
