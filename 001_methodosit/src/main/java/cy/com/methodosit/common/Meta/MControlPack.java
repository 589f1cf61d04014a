package cy.com.methodosit.common.Meta;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/** A holder for MControl */
public class MControlPack extends MObject implements Cloneable {

    private Vector< MControl> controls = new Vector< MControl>();

    /** Returns a shallow copy, with the internal vector being cloned */
    @Override
    @SuppressWarnings("unchecked")
    public Object clone() throws CloneNotSupportedException {
        // Shallow: the clone has its own list, so adding or removing controls leaves the original
        // alone, but the MControl objects are shared.
        MControlPack clone = (MControlPack)super.clone();
        clone.controls = (Vector< MControl>)controls.clone();
        return clone;
    }

    /** Number of controls */
    public int getControlCount() {
        return controls.size();
    }
    
    public void setControlCount(int size) {
        // Growing pads with null entries, which the name searches below would dereference.
        // Shrinking drops controls from the end.
        controls.setSize(size);
    }

    public MControl getControl(int i, int row) {
        // row is ignored, so the same control serves every row.
        return controls.get(i);
    }

    /**
     * colNum counts only non-hidden controls, from 0. For [hidden a, b, hidden c, d], colNum 1
     * returns d. Null when out of range.
     */
    public MControl getNthVisible(int colNum, int row) {
        int controlCount = getControlCount();
        int i = 0;
        for (int j = 0; j < controlCount; ++j) {
            MControl controlEl = getControl(j, row);
            if (ControlType.hidden != controlEl.getControlType()) {
                if (i == colNum) {
                    return controlEl;
                }
                ++i;
            }
        }
        return null;
    }

    public MControl getControl(String name, int row) {
        int controlCount = getControlCount();
        for (int i = 0; i < controlCount; i++) {
            MControl mcontrol = getControl(i, row);
                // The first match wins, and every control needs a non-null name.
                if (mcontrol.getName().equals(name)) {
                    return mcontrol;
                }
        }
        return null;
    }

    public MControl getControlByDBName(String dbName) {
        int controlCount = getControlCount();
        for (int i = 0; i < controlCount; i++) {
            MControl mcontrol = getControl(i, 0);
                // dbName must not be null. Controls with a null db name never match.
                if (dbName.equals(mcontrol.getDbname())) {
                    return mcontrol;
                }
        }
        return null;
    }

    public MControl getControl(String name) {
        return getControl(name, 0);
    }

    public int getControlPos(String cName, int row) {
        int controlCount = getControlCount();
        for (int i = 0; i < controlCount; i++) {
            MControl mcontrol = getControl(i, row);
                if (mcontrol.getName().equals(cName)) {
                    return i;
                }
        }
        return -1;
    }

    /**
     * Adds a new MControl to this MControlPack. The control is placed at the position specified using its order attribute.
     * Positions are counted from 0 (internally indexed from 0 as well)
     * @param control
     */
    public void addControl(MControl control) {
        addControl(control, control.getOrder());
    }

    /**
     * Adds a new MControl to this MControlPack. The control is placed at the position specified using its order attribute. 
     * Positions are counted from 0 (internally indexed from 0 as well)
     * @param control The MControl to add
     * @param controlOrder Place of MControl
     */
    public void addControl(MControl control, int controlOrder) {
        //If there are no controls or we place it at the end then add it
        for (int i = 0; i < controls.size(); ++i) {
            // Inserts before the first control with a strictly greater order, so equal orders keep
            // insertion order. Orders [1,3,3,5] plus a 3 lands at index 3. This relies on the list
            // already being sorted by order.
            if (controlOrder < controls.get(i).getOrder()) {
                controls.insertElementAt(control, i); //Insert in place
                return;
            }
        }
        controls.add(control);
    }

    /** Inserts the control at the specified position */
    public void insertControl(MControl control, int pos) {
        // Ignores the order attribute, so later addControl calls may place controls out of order.
        controls.insertElementAt(control, pos);
    }

    /**
     * replaces a control in the container
     * @param control the control
     * @param pos position
     */
    public void replaceControl(MControl control, int pos) {
        controls.setElementAt(control, pos);
    }

    /**
     * replaces a control in the container, or adds it if no control has that name
     * @param control the new control
     * @param name the name of the control to replace
     */
    public void replaceControl(MControl control, String name) {
        // Looks up by the given name, not control.getName(). A replacement keeps the old position
        // whatever its order.
        int pos = getControlPos(name, 0);
        if (pos > -1) {
            controls.setElementAt(control, pos);
        }
        else {
            addControl(control);
        }
    }

    public void removeControl(int i) {
        controls.remove(i);
    }

    /** Sort all controls within the MControlPack using the given comparator */
    protected void sortControls(Comparator<MControl> c) {
        Collections.sort(controls, c);
    }

    public void deleteControls() {
        controls = new Vector<MControl>();
    }
}
