package cy.com.methodosit.common.Meta;

/**
 * A client side event of a form or control: the event name (e.g. onclick) and the script it runs
 */
public class MEvent extends MObject {
	private String name = "";
	private String script = "";

	/**
	 * Both values are kept as given; a null name or script is stored as null.
	 */
	public MEvent(String name, String script) {
		this.name = name;
		this.script = script;
	}

	public String getName() {
		return name;
	}

	public String getScript() {
		return script;
	}
}
