package cy.com.methodosit.common.Meta;

import java.util.Vector;

import cy.com.methodosit.common.Dictionary;

/**
 * Base class of the meta model: every element of an XML form (form, table, control, update...)
 * keeps the dictionary it translates its keys with, the name of the class that implements it
 * and the XML comments written with it.
 */
public abstract class MObject {

	protected Dictionary dictionary = null;
	private String implementingClass = "";
	private Vector<String> comments = new Vector<String>();

	public void setDictionary(Dictionary dictionary) {
		this.dictionary = dictionary;
	}

	/** Class that implements this element; "" for the default one */
	public String getImplementingClass() {
		return implementingClass;
	}

	public void setImplementingClass(String implementingClass) {
		// Null is stored as "", so this getter never returns null and "" stays the mark of the
		// default class.
		this.implementingClass = implementingClass == null ? "" : implementingClass;
	}

	public int getCommentCount() {
		return comments.size();
	}

	public void addComment(String comment) {
		comments.add(comment);
	}

	/** Text of the i-th comment, without the XML comment delimiters */
	public String getComment(int i) {
		return comments.get(i);
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Object.clone gives a shallow copy that shares the comments vector and the dictionary. It
		// throws CloneNotSupportedException unless the subclass implements Cloneable.
		return super.clone();
	}
}
