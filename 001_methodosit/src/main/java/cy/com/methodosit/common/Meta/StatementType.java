package cy.com.methodosit.common.Meta;

/**
 * Possible statement types of an update.
 * 
 * @see MUpdate#setStatementType(StatementType)
 * @see MUpdate#getStatementType()
 * 
 *
 */
public enum StatementType {
	/**
	 * MUpdate.setStatementType(String) matches these names exactly, so renaming one changes the
	 * accepted input.
	 */
	update,lockStatement,insertStatement,deleteStatement
}
