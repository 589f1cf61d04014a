/*
 * Plugs the inherited DirectLogin credential check into JAAS. initialize must run first to store
 * the subject and callback handler. login then asks the handler for a name and password and checks
 * them with the inherited login method, and commit adds a User and a Role principal to the subject
 * only if that check succeeded. abort and logout only return true, so principals added by commit
 * stay on the subject.
 */
package cy.com.methodosit.common.jdbc;

import cy.com.methodosit.common.auth.Role;
import cy.com.methodosit.common.auth.User;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;

import org.apache.log4j.Logger;

public class LoginModule extends DirectLogin implements javax.security.auth.spi.LoginModule {
    
    private static final Logger log = Logger.getLogger(LoginModule.class);
    private Subject              subject;
    private CallbackHandler     callbackHandler;
    private String userLogin;
    /**
     * Result of the last login call; commit reads it to decide whether to add principals.
     */
    private boolean succeeded;
    
    
    /**
     * @see javax.security.auth.spi.LoginModule#abort()
     */
    public boolean abort() throws LoginException {
        log.debug("abort");
        return true;
    }

    /**
     * @see javax.security.auth.spi.LoginModule#commit()
     */
    public boolean commit() throws LoginException {
        log.debug("commit");
        if (!succeeded) return false;
        User user = new User(userLogin);
        // level is inherited from DirectLogin; the role takes its current value.
        Role role = new Role(level);
        subject.getPrincipals().add(user);
        subject.getPrincipals().add(role);
        return true;
    }

    /**
     * @see javax.security.auth.spi.LoginModule#initialize(Subject,CallbackHandler,Map,Map)
     */
    public void initialize(
        Subject subject,
        CallbackHandler callbackHandler,
        Map<String, ?> sharedState,
        Map<String, ?> options) {
        log.debug("initialize");
        this.subject = subject;
        this.callbackHandler = callbackHandler;
    }

    /**
     * @see javax.security.auth.spi.LoginModule#login()
     */
    public boolean login() throws LoginException {
        log.debug("login");
        String password = null;
        try {
            NameCallback       nc = new NameCallback("Name");
            PasswordCallback pc = new PasswordCallback("password", false);
            callbackHandler.handle(new Callback[] { nc,pc });
            userLogin = nc.getName();
            // A handler that gives no password leaves password null, and it is passed on as null
            // rather than as an empty string.
            if(pc.getPassword() != null)
                password = String.valueOf(pc.getPassword());
            succeeded = login(userLogin,password);
            return succeeded;
        }
        catch(Exception e) {
            log.error(e.toString());
            // Any failure, from the handler or from the credential check, is rethrown as a
            // LoginException that carries only the text of the cause.
            throw new LoginException("Original Exception was:"+e.toString());
        }
    }

    /**
     * @see javax.security.auth.spi.LoginModule#logout()
     */
    public boolean logout() throws LoginException {
        log.debug("logout");
        return true;
    }

}
