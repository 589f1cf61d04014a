package cy.com.methodosit.common;

/**
 * Provides the ability to pass HTML header information to Servlet response
 *
 */
public interface HeaderInfo {
	/**
	 * Lets implementations set response headers matching the output type produced.
	 */
	void setOutputHeaders(OutputType outputType, String source);
}
