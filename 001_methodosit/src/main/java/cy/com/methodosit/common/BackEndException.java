/*
 * Checked exception for back-end failures, built empty, from a message or a cause.
 */
package cy.com.methodosit.common;

public class BackEndException extends Exception {

    public BackEndException() {
        super();
    }

    public BackEndException(String msg) {
        super(msg);
    }

    public BackEndException(Throwable e) {
        super(e);
    }


    /**
     * Built from a cause alone, getMessage holds the cause's text.
     */
    @Override
    public String toString() {
        return "BackEndException:" + getMessage();
    }

}
