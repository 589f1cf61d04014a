/*
 * Holds one reference check for an update column: the referenced table and column, plus what
 * happens on delete and on update. The no-argument constructor keeps empty references and RESTRICT
 * for both constraints, while the four-argument one stores its values unchanged.
 */
package cy.com.methodosit.common.Meta;

import org.apache.log4j.Logger;

public class MUpdateColumnCheck extends MObject
{
	@SuppressWarnings("unused")
	private static final Logger log = Logger.getLogger(MUpdateColumnCheck.class);

	private String refTable           = "";
	private String refColumn          = "";
	private String deleteConstraint   = "RESTRICT";
	private String updateConstraint   = "RESTRICT";

	public MUpdateColumnCheck()
	{
	}

	/**
	 * Values, null included, are stored as given, so passing null replaces the RESTRICT default.
	 */
	public MUpdateColumnCheck(String refTable, String refColumn, String deleteConstraint, String updateConstraint){
		this.refTable = refTable;
		this.refColumn = refColumn;
		this.deleteConstraint = deleteConstraint;
		this.updateConstraint = updateConstraint;
	}

	public String getRefTable(){
		return this.refTable;
	}

	public void setRefTable(String referrerTable){
		this.refTable = referrerTable;
	}

	public String getRefColumn() {
		return this.refColumn;
	}

	public void setRefColumn(String referrerColumn) {
		this.refColumn = referrerColumn;
	}

	public String getDeleteConstraint() {
		return deleteConstraint;
	}

	public void setDeleteConstraint(String deleteConstraint) {
		this.deleteConstraint = deleteConstraint;
	}

	public String getUpdateConstraint() {
		return updateConstraint;
	}

	public void setUpdateConstraint(String updateConstraint) {
		this.updateConstraint = updateConstraint;
	}
}
