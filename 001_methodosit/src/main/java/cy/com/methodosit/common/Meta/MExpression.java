/*
 * Holds one expression: the name of a control, the attribute of that control it targets, and a
 * script. The control setter turns null into an empty string. The attribute setter turns null or
 * empty into "value".
 */
package cy.com.methodosit.common.Meta;

import org.apache.log4j.Logger;

/**
 * Expression to evaluate application logic
 */
public class MExpression extends MObject {

    private static final Logger log = Logger.getLogger(MExpression.class);

    private String control = "";
    private String attribute = "";
    private String script = "";

    public MExpression() {}

    /**
     * Goes through the setters, so an empty attribute becomes "value"; the no-argument constructor
     * leaves attribute as the empty string.
     */
    public MExpression(String control, String attribute, String script) {
        setControl(control);
        setScript(script);
        setAttribute(attribute);
    }

    public String getAttribute() {
        return attribute;
    }

    public void setAttribute(String attribute) {
        if (attribute == null || "".equals(attribute)) {
            this.attribute = "value"; // default to control's value
        }
        else {
            this.attribute = attribute;
        }
    }

    public String getControl() {
        return control;
    }

    public void setControl(String control) {
        if (control == null) control = "";
        this.control = control;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        // The script is stored as given, with no null check.
        this.script = script;
    }
}
