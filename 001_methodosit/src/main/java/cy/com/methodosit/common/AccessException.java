/*
 * Checked exception with no members of its own, built empty, from a message or from a cause.
 */
package cy.com.methodosit.common;

public class AccessException extends Exception {

    public AccessException() {
    }

    public AccessException(String msg) {
        super(msg);
    }

    public AccessException(Throwable e) {
        super(e);
    }


}
