/*
 * Gives each table column a list of controls instead of a single one, and getControl picks from
 * that list by row position modulo the list size. addControl opens a new single-control column
 * placed by order, while append adds more controls to an existing column by index.
 */
package cy.com.methodosit.common.Meta;

import cy.com.methodosit.common.Dictionary;

import java.util.Vector;

/**
 * Alternative Implementation for MTable.
 * 
 * Each column holds a list of controls; the control for a row is picked
 * cyclically from that list by the row index.
 */
public class MTableAlt extends MTable
{
	private Vector<Vector<MControl>> controls = null;

	public MTableAlt(Dictionary dictionary )
	{
		super(dictionary);
		
	}

	@Override
	public Object clone()
	{
		// Vector.clone is shallow, so each inner vector is cloned as well; the controls themselves
		// stay shared.
		MTableAlt temp = (MTableAlt)super.clone();
		if (controls != null)
		{
			temp.controls = new Vector<Vector<MControl>>();
			for (Vector<MControl> v : controls)
				temp.controls.add((Vector<MControl>)v.clone());
		}
		return temp;
	}

	@Override
	public MControl getControl(int i, int pos)
	{
		// A pos of -1 maps to the first control; e.g. with 3 controls, row 4 gives 4%3 = 1.
		if (pos==-1) pos = 0;
		Vector<MControl> v = controls.get(i); 
		return v.get(pos%v.size());
	}

	@Override
	public void addControl(MControl control, int v)
	{
		Vector<MControl> vr = new Vector<MControl>();
		vr.add(control);
		
		if (controls == null)
		{
			controls = new Vector<Vector<MControl>>();
			controls.add(vr);
			return;
		} 
		// The new column goes before the first column whose first control has a larger order; a v
		// of 0 or less appends it at the end.
		if (v>0)
		{
			for(int i=0; i<controls.size(); i++)
			{
				int so = controls.get(i).get(0).getOrder(); 
				if (v<so)
				{
					controls.insertElementAt(vr, i);
					return;
				}
			}
		}
		controls.add(vr);
	}

	public void append(MControl control, int pos)
	{
		Vector<MControl> vr = null;
		if (controls == null)
		{
			controls = new Vector<Vector<MControl>>();
			vr = new Vector<MControl>();
			controls.add(vr);
		} else {
			if (pos>=controls.size())
			{
				vr = new Vector<MControl>();
				controls.add(vr);
			} else {
				vr = controls.get(pos);
			}
		}
		vr.add(control);
	}

	@Override
	public int getControlCount()
	{
		return controls==null?0:controls.size();
	}

	@Override
	public void removeControl(int pos)
	{
		controls.remove(pos);
	}

	@Override
	public void deleteControls()
	{
		controls = null;
	}
}
