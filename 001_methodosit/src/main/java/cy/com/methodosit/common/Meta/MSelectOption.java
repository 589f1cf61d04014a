package cy.com.methodosit.common.Meta;

import cy.com.methodosit.common.Dictionary;

/**
 * One option of a selectlist control: its code and its label, translated through the dictionary
 */
public class MSelectOption extends MObject {
	private String code = "";
	private String labelKey = "";

	public MSelectOption(String code, String labelKey, Dictionary dictionary) {
		this.code = code;
		this.labelKey = labelKey;
		this.dictionary = dictionary;
	}

	public String getCode() {
		return code;
	}

	/** The translated label */
	public String getLabel() {
		// Without a dictionary the key itself is the label, so an option still shows text.
		return dictionary == null ? labelKey : dictionary.getString(labelKey);
	}

	/** The untranslated label, as written in the XML file */
	public String getLabelKey() {
		return labelKey;
	}
}
