/*
 * Converts an object's properties to and from a JDOM Element, either as child elements holding
 * text or as attributes on the element. storageMode decides which, and it is ELEMENT unless
 * setStorageMode changes it. The element's name comes from the property class on the first
 * createStore call and is then kept.
 */
package org.zalsario.brownies.jdom;

import org.jdom2.Element;
import org.zalsario.brownies.core.types.PropertyClass;
import org.zalsario.brownies.core.types.Type;
import org.zalsario.brownies.core.values.AbstractConverter;

public class JdomConverter<E> extends AbstractConverter<Element, E> {

	public static enum StorageMode {
		ELEMENT,
		ATTRIBUTE
	}

	StorageMode storageMode = StorageMode.ELEMENT;
	String elemName = null;
	/**
	 * Written in place of a property whose formatted value is null, so the property is still
	 * present.
	 */
	String nullValue = "";
	
	public JdomConverter() {
	}
	
	public JdomConverter(Class<E> clazz) {
		super(clazz);
	}
	
	public JdomConverter(PropertyClass<E> propClass) {
		super(propClass);
	}
	
	public JdomConverter<E> setStorageMode(StorageMode storageMode) {
		this.storageMode = storageMode;
		return this;
	}

	@Override
	public Element createStore(PropertyClass<E> propClass) {
		if (elemName == null) {
			// The name is cached, so later createStore calls reuse the first property class's name
			// whatever propClass they pass.
			elemName = propClass.getClassType().getName();
		}
		Element elem = new Element(elemName);
		return elem;
	}
	
	@Override
	public Object getProperty(Element elem, String name) {
		if (storageMode == StorageMode.ELEMENT) {
			return JdomTools.getChildText(elem, name);
		} else if (storageMode == StorageMode.ATTRIBUTE) {
			return JdomTools.getAttributeValue(elem, name);
		}
		// Reached only if a StorageMode is added without a branch here; putProperty has the same
		// guard.
		throw new AssertionError();
	}

	@Override
	public void putProperty(Element elem, String name, Type<Object> type, Object val) {
		// A null formatted value is written as nullValue, so the property exists but is empty and
		// reads back as null (as "" for a String property).
		String str = type.format(val);
		if (storageMode == StorageMode.ELEMENT) {
			if (str == null) {
				JdomTools.setTextValue(elem, name, nullValue);
			} else {
				JdomTools.setTextValue(elem, name, str);
			}
		} else if (storageMode == StorageMode.ATTRIBUTE) {
			if (str == null) {
				JdomTools.setAttributeValue(elem, name, nullValue);
			} else {
				JdomTools.setAttributeValue(elem, name, str);
			}
		} else {
			throw new AssertionError();
		}
	}

}
