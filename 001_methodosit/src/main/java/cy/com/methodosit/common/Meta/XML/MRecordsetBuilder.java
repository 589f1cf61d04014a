/*
 * Converts between a recordset definition in XML and an MRecordset object. build reads a DOM
 * element's attributes and its selectString, column and argument descendants into the model.
 * generate writes a model back out as indented XML text. The expanded flag chooses between writing
 * every attribute and a compact form that leaves out attributes at their default values.
 */
package cy.com.methodosit.common.Meta.XML;

import cy.com.methodosit.common.Convert;
import cy.com.methodosit.common.Meta.MArgument;
import cy.com.methodosit.common.Meta.MRecordColumn;
import cy.com.methodosit.common.Meta.MRecordSelect;
import cy.com.methodosit.common.Meta.MRecordset;

import java.io.BufferedWriter;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MRecordsetBuilder {
	private static final Logger log = Logger.getLogger(MRecordsetBuilder.class.getName());

	/**
	 * getAttribute returns an empty string for a missing attribute, so the model holds "" rather
	 * than null for those. getElementsByTagName searches all descendants in document order, so
	 * each list keeps file order and also picks up matching elements nested at any depth.
	 */
	public static MRecordset build(Element recordEl) {
		MRecordset recordset = new MRecordset();
		
		recordset.setOrderBy(recordEl.getAttribute("orderBy"));
		// rowsPerPage passes -1 to Convert.toCodeInt as its fallback; compact output writes it
		// back only when it is above zero.
		recordset.setRowsPerPage(Convert.toCodeInt(recordEl.getAttribute("rowsPerPage"), -1));
		
		NodeList selects = recordEl.getElementsByTagName("selectString");
		int selLength = selects.getLength();
		for(int i = 0; i < selLength; i++) {
			Element selEl = (Element)selects.item(i);
			String text = selEl.getTextContent();
			// Each selectString's text content becomes the select text, paired with that element's
			// own orderBy attribute, which may be empty.
			recordset.addSelectString(new MRecordSelect(text, selEl.getAttribute("orderBy")));
		}

		NodeList columnNodes = recordEl.getElementsByTagName("column");
		int colLength = columnNodes.getLength();
		if (colLength > 0) {
			for (int k = 0; k < colLength; k++) {
				Element columnsEl = (Element) columnNodes.item(k);

				MRecordColumn recordColumn = new MRecordColumn(
						columnsEl.getAttribute("name"),
						columnsEl.getAttribute("include"), 
						columnsEl.getAttribute("from"), 
						columnsEl.getAttribute("where"), 
						columnsEl.getAttribute("group"), 
						Convert.toBoolean(columnsEl.getAttribute("aggregate")));
				// joinGroup is not a constructor argument, so it is set afterwards on the same
				// column object before the column is added.
				recordColumn.setJoinGroup(columnsEl.getAttribute("joinGroup"));
				recordset.addColumn(recordColumn);
			}
		}

		NodeList args = recordEl.getElementsByTagName("argument");
		int argsLength = args.getLength();
		if (argsLength > 0) {
			for (int k = 0; k < argsLength; k++) {
				Element argEl = (Element) args.item(k);

				// The row attribute also falls back to -1, and compact output writes row only when
				// it is above -1.
				recordset.addArgument(new MArgument(
						argEl.getAttribute("table"), 
						argEl.getAttribute("parameter"), 
						Convert.toCodeInt(argEl.getAttribute("row"), -1), 
						argEl.getAttribute("where"), 
						argEl.getAttribute("comparator"), 
						argEl.getAttribute("type"),
						Convert.toBoolean(argEl.getAttribute("required"))));
			}
		}

		return recordset;
	}

	/**
	 * Emits a recordsetNew or a recordset element depending on getIsRecordsetNew, and makes the
	 * same choice for the closing tag. When expanded is false, empty strings, false flags and a
	 * rowsPerPage of zero or less are left out. An IOException is logged and not rethrown, so the
	 * caller sees no failure and the output may stop mid-element.
	 */
	static void generate(MRecordset recordset, BufferedWriter out,
			boolean expanded) {
		try {
			if (recordset.getIsRecordsetNew()) {
				out.write("\n\t\t<recordsetNew ");
			} else {
				out.write("\n\t\t<recordset ");
			}

			if (expanded) {
				out.write(" orderBy=\"" + recordset.getOrderBy() + "\"");
				out.write(" rowsPerPage=\"" + recordset.getRowsPerPage() + "\"");
			} else { //Not expanded
				if (!"".equals(recordset.getOrderBy())) {
					out.write(" orderBy=\"" + recordset.getOrderBy() + "\"");
				}
				if (recordset.getRowsPerPage() > 0) {
					out.write(" rowsPerPage=\"" + recordset.getRowsPerPage() + "\"");
				}
			}

			out.write(">");

			for (int i = 0; i < recordset.getSelectStringCount(); i++) {
				MRecordSelect select = recordset.getSelectString(i);
				out.write("\n\t\t\t<selectString ");
				// In compact mode the select's orderBy is written only when it is non-empty.
				if (expanded ||!"".equals(select.getOrderBy())) {
					out.write(" orderBy=\"" + select.getOrderBy() + "\"");
				}

				out.write(">");
				out.newLine();
				// The select text goes through Convert.toXMLString and sits on its own line
				// between the opening and closing tags.
				out.write(Convert.toXMLString(select.getSelectText()));
				out.write("\n\t\t\t</selectString>");
				out.newLine();
			}

			for (int i = 0; i < recordset.getColumnCount(); i++) {
				MRecordColumn column = recordset.getColumn(i);

				if (expanded) {
					// Expanded output writes all seven column attributes, with aggregate written
					// as true or false.
					out.write("\t\t\t<column name=\"" + column.getName() + "\"");
					out.write(" include=\"" + column.getInclude() + "\"");
					out.write(" group=\"" + column.getGroup() + "\"");
					out.write(" from=\"" + column.getFrom() + "\"");
					out.write(" where=\"" + column.getWhere() + "\"");
					out.write(" joinGroup=\"" + column.getJoinGroup() + "\"");
					out.write(" aggregate=\"" + column.getAggregate() + "\"");
					out.write("/>");
				} else {
					// Compact output always writes name and include. It writes the other text
					// attributes only when non-empty, and aggregate only when true.
					out.write("\t\t\t<column name=\"" + column.getName() + "\"");
					out.write(" include=\"" + column.getInclude() + "\"");
					if (!"".equals(column.getGroup())) {
						out.write(" group=\"" + column.getGroup() + "\"");
					}
					if (!"".equals(column.getFrom())) {
						out.write(" from=\"" + column.getFrom() + "\"");
					}
					if (!"".equals(column.getWhere())) {
						out.write(" where=\"" + column.getWhere() + "\"");
					}
					if (!"".equals(column.getJoinGroup())) {
						out.write(" joinGroup=\"" + column.getJoinGroup() + "\"");
					}
					if (column.getAggregate()) {
						out.write(" aggregate=\"" + column.getAggregate() + "\"");
					}
					out.write("/>");
				}
				out.newLine();
			}

			for (int i = 0; i < recordset.getArgumentCount(); i++) {
				MArgument arg = recordset.getArgument(i);
				// Arguments flagged virtual are skipped in compact output and written only in
				// expanded output.
				if (!arg.getVirtual() || expanded) {
					if (expanded) {
						out.write("\t\t\t<argument ");
						out.write("table=\"" + arg.getTable() + "\"");
						out.write(" parameter=\"" + arg.getParameter() + "\"");
						out.write(" row=\"" + arg.getRow() + "\"");
						out.write(" where=\"" + arg.getWhere() + "\"");
						out.write(" comparator=\""
								+ Convert.toXMLString(arg.getComparator())
								+ "\"");
						out.write(" type=\"" + arg.getType() + "\"");
						out.write(" required=\"" + arg.getRequired() + "\"");
						out.write("/>");
						out.newLine();
					} else {
						out.write("\t\t\t<argument ");
						// A table of "s" is treated like an empty table and left out; for example,
						// table "s" produces no table attribute at all.
						if (!"s".equals(arg.getTable())
								&& !"".equals(arg.getTable())) {
							out.write("table=\"" + arg.getTable() + "\"");
						}
						out.write(" parameter=\"" + arg.getParameter() + "\"");
						if (arg.getRow() > -1) {
							out.write(" row=\"" + arg.getRow() + "\"");
						}
						out.write(" where=\"" + arg.getWhere() + "\"");
						// The comparator is written, escaped, unless it equals the empty string; a
						// null comparator also passes this test.
						if (!"".equals(arg.getComparator())
								|| arg.getComparator() == null) {
							out.write(" comparator=\""
									+ Convert.toXMLString(arg.getComparator())
									+ "\"");
						}
						// The type follows the same rule as the comparator but is written without
						// escaping.
						if (!"".equals(arg.getType()) || arg.getType() == null) {
							out.write(" type=\"" + arg.getType() + "\"");
						}
						if (arg.getRequired()) {
							out.write(" required=\"" + arg.getRequired() + "\"");
						}
						out.write("/>");
						out.newLine();
					}
				}
			}

			if (recordset.getIsRecordsetNew()) {
				out.write("\t\t</recordsetNew>\n\n");
			} else {
				out.write("\t\t</recordset>\n\n");
			}
		} catch (IOException e) {
			log.error("generate:" + e.toString());
		}
	}
}
