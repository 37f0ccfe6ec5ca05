/*
 * Reads and writes a string map stored inside a JDOM Element, in one of four layouts chosen by
 * Mode. Each constructor accepts only the modes whose layout needs exactly its arguments. attach
 * must be called before contains, get, set or remove, which check for an attached element and then
 * branch on mode. Attribute and named-child modes address the key directly. Entry modes find the
 * child named entryName whose keyAttr equals the key, with set creating it when absent.
 */
package org.zalsario.brownies.jdom;

import org.jdom2.Element;
import org.zalsario.brownies.core.CheckTools;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility to access maps in Jdom elements.
 */
public class JdomMapAccessor {

	static final Logger LOG = LoggerFactory.getLogger(JdomMapAccessor.class);
	
	public static enum Mode {
		/** <element key="value"> */
		NAMED_ATTR,
		/** <element><key>value</key></element> */
		NAMED_ELEM_WITH_TEXT,
		/** <element><entry key="key">value</entry></element> */
		ENTRY_ELEM_WITH_TEXT,
		/** <element><entry key="key" value="value"/></element> */
		ENTRY_ELEM_WITH_ATTR,
	}
	
	/**
	 * Fixed at construction; every access method branches on it.
	 */
	Mode mode;
	
	/** element which is accessed */
	Element element;
	
	/** name of the entry element (only {@code Mode.ENTRY_ELEM_*}) */
	String entryName;
	
	/** key attribute (only {@code Mode.ENTRY_ELEM_*}) */
	String keyAttr; 
	
	/** value attribute (only {@code Mode.ENTRY_ELEM_WITH_ATTR}) */
	String valueAttr;

	public JdomMapAccessor(Mode mode) {
		// Named modes need no entry or attribute names, so only they are allowed without those
		// arguments.
		CheckTools.check(mode == Mode.NAMED_ATTR || mode == Mode.NAMED_ELEM_WITH_TEXT, 
				"mode must be NAMED_ATTR or NAMED_ELEM_WITH_TEXT for this constructor");
		this.mode = mode;
	}
	
	/**
	 * @param entryName      name of the entry element
	 * @param keyAttr        key attribute
	 */
	public JdomMapAccessor(Mode mode, String entryName, String keyAttr) {
		// Text entries need an entry name and key attribute but no value attribute.
		CheckTools.check(mode == Mode.ENTRY_ELEM_WITH_TEXT, 
				"mode must be ENTRY_ELEM_WITH_TEXT for this constructor");
		this.mode = mode;
		this.entryName = entryName;
		this.keyAttr = keyAttr;
	}
	
	/**
	 * @param entryName      name of the entry element
	 * @param keyAttr        key attribute
	 * @param valueAttr      value attribute
	 */
	public JdomMapAccessor(Mode mode, String entryName, String keyAttr, String valueAttr) {
		// Only the attribute-entry layout stores the value in a separate attribute, so only it
		// takes valueAttr.
		CheckTools.check(mode == Mode.ENTRY_ELEM_WITH_ATTR, 
				"mode must be ENTRY_ELEM_WITH_ATTR for this constructor");
		this.mode = mode;
		this.entryName = entryName;
		this.keyAttr = keyAttr;
		this.valueAttr = valueAttr;
	}
	
	/**
	 * Replaces the attached element without other state changes, so one accessor can be moved
	 * between elements; returns this for chaining.
	 */
	public JdomMapAccessor attach(Element elem) {
		this.element = elem;
		return this;
	}
	
	public Element getElement() {
		return element;
	}

	public Mode getMode() {
		return mode;
	}
	
	/**
	 * Checks if an entry with the given key exists in the attached element.
	 * 
	 * @param key    key of entry
	 * @return       true if entry exists, false otherwise
	 */
	public boolean contains(String key) {
		CheckTools.checkNonNull(element, "call attach() to attach element");
		if (mode == Mode.NAMED_ATTR) {
			return JdomTools.getAttribute(element, key) != null;
		} else if (mode == Mode.NAMED_ELEM_WITH_TEXT) {
			return JdomTools.getChild(element, key) != null;
		} else if (mode == Mode.ENTRY_ELEM_WITH_TEXT) {
			Element entry = getEntry(key);
			return entry != null;
		} else if (mode == Mode.ENTRY_ELEM_WITH_ATTR) {
			Element entry = getEntry(key);
			// An entry present without the value attribute counts as absent, matching get, which
			// would return null for it.
			return (entry != null) ? (JdomTools.getAttribute(entry, valueAttr) != null) : false;
		} else {
			throw new AssertionError();
		}
	}
	
	public String get(String key) {
		CheckTools.checkNonNull(element, "call attach() to attach element");
		if (mode == Mode.NAMED_ATTR) {
			return JdomTools.getAttributeValue(element, key);
		} else if (mode == Mode.NAMED_ELEM_WITH_TEXT) {
			return JdomTools.getTextValue(element, key);
		} else if (mode == Mode.ENTRY_ELEM_WITH_TEXT) {
			Element entry = getEntry(key);
			// Returns the entry's text, which is "" for an entry with no text rather than null.
			return (entry != null) ? entry.getText() : null;
		} else if (mode == Mode.ENTRY_ELEM_WITH_ATTR) {
			Element entry = getEntry(key);
			return (entry != null) ? JdomTools.getAttributeValue(entry, valueAttr) : null;
		} else {
			throw new AssertionError();
		}
	}
	
	public void set(String key, String value) {
		CheckTools.checkNonNull(element, "call attach() to attach element");
		if (mode == Mode.NAMED_ATTR) {
			JdomTools.setAttributeValue(element, key, value);
		} else if (mode == Mode.NAMED_ELEM_WITH_TEXT) {
			JdomTools.setTextValue(element, key, value);
		} else if (mode == Mode.ENTRY_ELEM_WITH_TEXT) {
			// Creates a keyed entry if none exists, then overwrites its text.
			Element entry = getOrCreateEntry(key);
			entry.setText(value);
		} else if (mode == Mode.ENTRY_ELEM_WITH_ATTR) {
			Element entry = getOrCreateEntry(key);
			entry.setAttribute(valueAttr, value);
		} else {
			throw new AssertionError();
		}				
	}
	
	public void remove(String key) {
		CheckTools.checkNonNull(element, "call attach() to attach element");
		if (mode == Mode.NAMED_ATTR) {
			JdomTools.removeAttribute(element, key);
		} else if (mode == Mode.NAMED_ELEM_WITH_TEXT) {
			JdomTools.removeChild(element, key);
		} else if (mode == Mode.ENTRY_ELEM_WITH_TEXT || mode == Mode.ENTRY_ELEM_WITH_ATTR) {
			Element entry = getOrCreateEntry(key);
			if (entry != null) {
				entry.detach();
			}
		} else {
			throw new AssertionError();
		}				
	}
	
	/**
	 * For example, with entryName "entry", keyAttr "key" and no match for "a", this adds <entry
	 * key="a"/> to the element; a later call with "a" finds that child instead of adding a second
	 * one.
	 */
	Element getOrCreateEntry(String key) {
		Element entry = JdomTools.getChild(element, entryName, keyAttr, key);
		if (entry == null) {
			entry = JdomTools.addChild(element, entryName);
			entry.setAttribute(keyAttr, key);
		}
		return entry;
	}

	/**
	 * Looks up without creating anything, so contains and get leave the element unchanged.
	 */
	Element getEntry(String key) {
		Element entry = JdomTools.getChild(element, entryName, keyAttr, key);
		return entry;
	}

}
