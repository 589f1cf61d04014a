/*
 * Holds control templates as an MControlPack and lists their names.
 */
package cy.com.methodosit.common.Meta;

import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * A pack of control templates.
 */
public class MControlTemplates extends MControlPack {

    private static final Logger log = Logger.getLogger(MControlTemplates.class);

    public MControlTemplates() {
    }

    /**
     * Reads each control through getControl(i, 0), so names follow the pack's order and duplicates
     * are kept.
     */
    public Vector<String> getControlNames() {
        Vector<String> names = new Vector<String>();
        for (int i = 0; i < getControlCount(); ++i) {
            names.add(getControl(i, 0).getName());
        }
        return names;
    }
}
