package cy.com.methodosit.common.jdbc;

/**
 * Reference table that returns the dictionary's "unknown_value" label for an
 * empty or missing code.
 */
public class ReferenceTableWithNull extends ReferenceTable {

	@Override
	public String getLabelForCode(String code) {
		// Null and "" both get the "unknown_value" label, and other codes use the parent lookup.
		if (code == null || "".equals(code)) {
			return getContext().getDictionary().getString("unknown_value");
		} else {
			return super.getLabelForCode(code);
		}
	}

}
