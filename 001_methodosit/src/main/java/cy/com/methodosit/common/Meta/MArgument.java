package cy.com.methodosit.common.Meta;

import org.apache.log4j.Logger;

public class MArgument extends MObject {
	private static final Logger log = Logger.getLogger(MArgument.class);

	private String table = "";         // master record set
	private String parameter = "";     // rs column name etc
	private String where = "";
	private String comparator = "=";
	private String type = "";
	private int row = -1;              // selected row
	private boolean required = false;  // if argument is required for the query to run
	private boolean virtual = false;  // this argument does not come from an actual MTABLE, but rather from the application

	/**
	 * Both constructors overwrite the field defaults, comparator included. virtual starts false
	 * and is set only through setVirtual.
	 */
	public MArgument(String table, String parameter, String where, String comparator, String type, boolean required) {
		// An empty table name becomes "s"; null is kept as it is.
		this.table = "".equals(table) ? "s" : table;
		this.parameter = parameter;
		this.row = -1;            // meaning select all rows
		this.where = where;
		this.comparator = comparator;
		this.type = type;
		this.required = required;
	}

	/**
	 * Same as above but bound to one given row.
	 */
	public MArgument(String table, String parameter, int row, String where, String comparator, String type, boolean required) {
		this.table = "".equals(table) ? "s" : table;
		this.parameter = parameter;
		this.row = row;
		this.where = where;
		this.comparator = comparator;
		this.type = type;
		this.required = required;
	}

	public String getTable() {
		return table;
	}

	public String getParameter() {
		return parameter;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public String getWhere() {
		return where;
	}

	public String getComparator() {
		return comparator;
	}

	public String getType() {
		return type;
	}

	public boolean getRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public boolean getVirtual() {
		return virtual;
	}

	public void setVirtual(boolean virtual) {
		this.virtual = virtual;
	}

}
