/*
 * Reads and writes the XML form of a table write statement held in MUpdate. build takes the
 * element's tag name as the statement type and copies its flags and audit label. It then collects
 * column elements, each with its nested check elements, and key elements into the model. generate
 * reverses this, writing the statement type's enum name as the tag so a built object comes back
 * under the same tag. The expanded flag decides whether every attribute is written or only those
 * that differ from their default.
 */
package cy.com.methodosit.common.Meta.XML;

import cy.com.methodosit.common.Convert;
import cy.com.methodosit.common.Meta.MUpdate;
import cy.com.methodosit.common.Meta.MUpdateColumn;
import cy.com.methodosit.common.Meta.MUpdateColumnCheck;
import cy.com.methodosit.common.Meta.MUpdateKey;
import cy.com.methodosit.common.Meta.StatementType;

import java.io.BufferedWriter;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MUpdateBuilder {
	private static final Logger log = Logger.getLogger(MUpdateBuilder.class);

	public static MUpdate build(Element updateEl) {
		MUpdate update = new MUpdate();
		
		// The tag name, not an attribute, supplies the statement type; generate writes
		// StatementType.name() back as both the opening and closing tag.
		update.setStatementType(updateEl.getTagName());

		update.setTable(updateEl.getAttribute("table"));
		update.setReference(Convert.toBoolean(updateEl.getAttribute("reference")));
		update.setComplete(Convert.toBoolean(updateEl.getAttribute("complete")));
		// useRowStatus passes false explicitly as the fallback to Convert.toBoolean, unlike the
		// other flags, which use the single-argument form.
		update.setUseRowStatus(Convert.toBoolean(updateEl.getAttribute("useRowStatus"), false));
		update.setAudit(Convert.toBoolean(updateEl.getAttribute("audit")));
		update.setAuditLabel(updateEl.getAttribute("auditLabel"));
		
		// getElementsByTagName finds column elements at any depth below the update element, in
		// document order.
		NodeList columnNodes = updateEl.getElementsByTagName("column");
		int columnsSize = columnNodes.getLength();
		if (columnsSize > 0) {
			for (int j = 0; j < columnsSize; j++) {
				Element columnEl = (Element) columnNodes.item(j);

				MUpdateColumn column = new MUpdateColumn(
						columnEl.getAttribute("name"),
						columnEl.getAttribute("parameter"),
						Convert.toBoolean(columnEl.getAttribute("auto")) ? "AUTO": "",
						columnEl.getAttribute("type"),
						Convert.toBoolean(columnEl.getAttribute("unique")),
						Convert.toBoolean(columnEl.getAttribute("uniqueInSet")),
						columnEl.getAttribute("audit"),
						columnEl.getAttribute("auditLabel"));
				update.addColumn(column);

				// Checks are searched only below this column element, so each check attaches to
				// the column that encloses it.
				NodeList checkNodes = columnEl
						.getElementsByTagName("check");
				int checkSize = checkNodes.getLength();
				if (checkSize > 0) {
					for (int k = 0; k < checkSize; k++) {
						Element checkEl = (Element) checkNodes
								.item(k);

						column.addCheck(new MUpdateColumnCheck(
										checkEl.getAttribute("refTable"),
										checkEl.getAttribute("refColumn"),
										checkEl.getAttribute("deleteConstraint"),
										checkEl.getAttribute("updateConstraint")));
					}
				}

			}
		}

		NodeList keyNodes = updateEl.getElementsByTagName("key");
		int keySize = keyNodes.getLength();
		if (keySize > 0) {
			for (int j = 0; j < keySize; j++) {
				Element keyEl = (Element) keyNodes.item(j);

				// Keys carry only name, parameter and type; missing attributes arrive as empty
				// strings.
				update.addKey(new MUpdateKey(keyEl.getAttribute("name"), 
						keyEl.getAttribute("parameter"),
						keyEl.getAttribute("type")));
			}
		}

		return update;
	}

	/**
	 * Writes the opening tag with statement-level attributes, then one element per column and per
	 * key, then the closing tag, at fixed tab indentation. An IOException is logged and not
	 * rethrown, so the caller sees no failure and the output may be left partial.
	 */
	static void generate(MUpdate update, BufferedWriter out, boolean expanded) {
		try {
			
			out.write("\t\t<");
			out.write(update.getStatementType().name());
			
			out.write(
					" table=\"" + update.getTable() + "\"");
			if (expanded || update.isReference()) {
				out.write(
							" reference=\"" + update.getReference() + "\"");
			}
			if (expanded || update.isComplete()) {
				out.write(" complete=\""+ update.isComplete() + "\"");
			}
			// useRowStatus is written for every statement type except update, in both expanded and
			// compact modes.
			if (update.getStatementType() != StatementType.update) {
				out.write(" useRowStatus=\""+ update.getUseRowStatus() + "\"");
			}
			if (expanded || update.isAudit()) {
				out.write(" audit=\""+ update.isAudit() + "\"");
			}
			if (expanded || !"".equals(update.getAuditLabel())) {
				out.write(" auditLabel=\""+ Convert.toXMLString(update.getAuditLabel()) + "\"");
			}
			// The insert, update and delete strings are written only in expanded mode and only
			// when they are not null, each escaped.
			if (expanded) {
				out.write(
						update.getInsertStr() == null ? "": " insertStr=\""+ Convert.toXMLString(update.getInsertStr()) + "\"");
				out.write(
						update.getUpdateStr() == null ? "": " updateStr=\""+ Convert.toXMLString(update.getUpdateStr()) + "\"");
				out.write(
						update.getDeleteStr() == null ? "": " deleteStr=\""	+ Convert.toXMLString(update.getDeleteStr()) + "\"");
			}
			out.write(">");
			out.newLine();

			for (int i = 0; i < update.getColumnCount(); i++) {
				MUpdateColumn mcolumn = update.getColumn(i);

				out.write("\t\t\t<column name=\"" + Convert.toXMLString(mcolumn.getName()) + "\"");
				if (expanded) {
					out.write(" parameter=\"" + Convert.toXMLString(mcolumn.getParameter()) + "\"");
					out.write(" auto=\"" + ("AUTO".equals(mcolumn.getAuto()) ? "true": "false") + "\"");
					out.write(" type=\"" + mcolumn.getType() + "\"");
					out.write(" unique=\"" + mcolumn.isUnique() + "\"");
					out.write(" uniqueInSet=\"" + mcolumn.isUniqueInSet() + "\"");
					out.write(" audit=\"" + mcolumn.getAudit() + "\"");
					out.write(" auditLabel=\"" + Convert.toXMLString(mcolumn.getAuditLabel()) + "\"");
				} else {
					// Compact mode leaves out defaults: parameter when equal to name, type when
					// STRING, audit when ONCHANGE, empty labels and false flags. For example, a
					// column named code with parameter code, type STRING, every other value at its
					// default and no checks is written as a bare name-only column element.
					if (!mcolumn.getName().equals(mcolumn.getParameter())) {
						out.write(" parameter=\"" + Convert.toXMLString(mcolumn.getParameter()) + "\"");
					}
					if ("AUTO".equals(mcolumn.getAuto())) { 
						out.write(" auto=\"true\"");
					}
					if (!"STRING".equals(mcolumn.getType())) {
						out.write(" type=\"" + mcolumn.getType() + "\"");
					}
					if (mcolumn.isUnique()) {
						out.write(" unique=\"" + mcolumn.isUnique() + "\"");
					}
					if (mcolumn.isUniqueInSet()) {
						out.write(" uniqueInSet=\"" + mcolumn.isUniqueInSet() + "\"");
					}
					if (MUpdateColumn.Audit.ONCHANGE != mcolumn.getAudit()) {
						out.write(" audit=\"" + mcolumn.getAudit() + "\"");
					}
					if (!"".equals(mcolumn.getAuditLabel())) {
						out.write(" auditLabel=\"" + Convert.toXMLString(mcolumn.getAuditLabel()) + "\"");
					}
				}
				
				// A column with checks gets a separate closing tag with one check line per entry;
				// otherwise the element closes itself.
				if (mcolumn.getCheckCount() > 0) {
					out.write(">");
					out.newLine();
					for (int j = 0; j < mcolumn.getCheckCount(); j++) {
						MUpdateColumnCheck mcheck = mcolumn.getCheck(j);

						out.write("\t\t\t\t<check refTable=\"" + mcheck.getRefTable() + "\"");
						out.write(
								" refColumn=\"" + mcheck.getRefColumn() + "\"");

						// refTable and refColumn are always written, while each constraint is
						// written only when non-empty, in both modes.
						if (!"".equals(mcheck.getDeleteConstraint())) {
							out.write(
									" deleteConstraint=\"" + mcheck.getDeleteConstraint() + "\"");
						}
						if (!"".equals(mcheck.getUpdateConstraint())) {
							out.write(
									" updateConstraint=\"" + mcheck.getUpdateConstraint() + "\"");
						}

						out.write("/>");
						out.newLine();
					}

					out.write("\t\t\t</column>");
				} else {
					out.write("/>");
				}
				out.newLine();
			} 

			for (int i = 0; i < update.getKeyCount(); i++) {
				MUpdateKey mkey = update.getKey(i);

				if (expanded) {
					out.write("\t\t\t<key name=\"" + mkey.getName() + "\"");
					out.write(" parameter=\"" + mkey.getParameter() + "\"");
					out.write(" type=\"" + mkey.getType() + "\"");
					out.write("/>");
					out.newLine();
				} else {
					out.write("\t\t\t<key name=\"" + mkey.getName() + "\"");

					// Compact keys follow the column rule: parameter is omitted when it equals
					// name, and type is omitted when it is STRING.
					if (!mkey.getName().equals(mkey.getParameter())) {
						out.write(
								" parameter=\"" + mkey.getParameter() + "\"");
					}
					if (!"STRING".equals(mkey.getType())) {
						out.write(
								" type=\"" + mkey.getType() + "\"");
					}
					out.write("/>");
					out.newLine();
				}
			}
			out.write("\t\t</");
			out.write(update.getStatementType().name());
			out.write(">");
			out.newLine();
		} catch (IOException e) {
			log.error("generate:" + e.toString());
		}
	}
}
