package cy.com.methodosit.common.Meta;

/**
 * Represents one key column of an update element
 * 
 * @see MUpdate
 * @see MUpdateColumn
 */
public class MUpdateKey extends MObject {
	private String name = "";
	private String parameter = "";
	private String type = "";

	/**
	 * Parameter defaults to the name; an empty type is filled later from the column of the same name
	 * (see MUpdate.setUpdateKeyTypes)
	 */
	public MUpdateKey(String name, String parameter, String type) {
		this.name = name;
		// Only an exactly empty parameter falls back to the name, and a null one stays null. For
		// example, key "id" with parameter "" binds parameter "id".
		this.parameter = "".equals(parameter) ? name : parameter;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getParameter() {
		return parameter;
	}

	public void setParameter(String parameter) {
		this.parameter = parameter;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
