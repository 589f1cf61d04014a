package cy.com.methodosit.common.Meta;

/**
 * Values for the display functionality of a table.
 */
public enum TableFunction {
	/**
	 * Renaming a constant changes its name() and the input that valueOf accepts.
	 */
	SEARCH,DATA,REPORT,HEADER,TEMPLATE,OPTIONAL,CHART,REPORT_CHART,MESSAGES,FRAME,ABSTRACT
}
