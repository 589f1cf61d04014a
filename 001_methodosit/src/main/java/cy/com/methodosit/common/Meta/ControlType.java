/*
 * Lists the control kinds; MControlPack.getNthVisible skips controls whose type is hidden.
 */
package cy.com.methodosit.common.Meta;

/**
 * Type of control
 */
public enum ControlType {

    hidden, input, text, space, line, textarea, link, button, checkbox, password, delete, attribute,
    select, grabber, lookup, selectlist, filelookup, template, image;
}
