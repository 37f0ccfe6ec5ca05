/*
 * Reads and writes JavaBean properties of any object by name through reflection, building a
 * PropertyDescriptor on the object's runtime class for each call. The typed variants differ only
 * in the cast of the result or the boxed argument, and every failure comes back as a
 * RuntimeException.
 */
package org.zalsario.brownies.core;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

public class PropertyTools {
	public static Object getProperty(Object obj, String name) {
		try {
			// This PropertyDescriptor constructor requires both accessors, e.g. "count" needs
			// getCount (or isCount for a boolean) and setCount, so even a read fails on a class
			// without the setter.
			PropertyDescriptor pd = new PropertyDescriptor(name, obj.getClass());
			Method m = pd.getReadMethod();
			// An exception thrown by the getter arrives as InvocationTargetException and is
			// wrapped again below, so it is the cause of the cause.
			Object value = m.invoke(obj);
			return value;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void setProperty(Object obj, String name, Object value) {
		try {
			PropertyDescriptor pd = new PropertyDescriptor(name, obj.getClass());
			Method m = pd.getWriteMethod();
			m.invoke(obj, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static int getIntProperty(Object obj, String name) {
		try {
			PropertyDescriptor pd = new PropertyDescriptor(name, obj.getClass());
			Method m = pd.getReadMethod();
			Object value = m.invoke(obj);
			// A null result fails on unboxing and a non-Integer result fails on the cast; both are
			// caught and wrapped.
			return (Integer)value;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void setIntProperty(Object obj, String name, int value) {
		try {
			PropertyDescriptor pd = new PropertyDescriptor(name, obj.getClass());
			Method m = pd.getWriteMethod();
			m.invoke(obj, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String getStringProperty(Object obj, String name) {
		try {
			PropertyDescriptor pd = new PropertyDescriptor(name, obj.getClass());
			Method m = pd.getReadMethod();
			Object text = m.invoke(obj);
			return (String)text;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void setStringProperty(Object obj, String name, String text) {
		try {
			PropertyDescriptor pd = new PropertyDescriptor(name, obj.getClass());
			Method m = pd.getWriteMethod();
			m.invoke(obj, text);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static double getDoubleProperty(Object obj, String name) {
		try {
			PropertyDescriptor pd = new PropertyDescriptor(name, obj.getClass());
			Method m = pd.getReadMethod();
			Object value = m.invoke(obj);
			return (Double)value;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void setDoubleProperty(Object obj, String name, double value) {
		try {
			PropertyDescriptor pd = new PropertyDescriptor(name, obj.getClass());
			Method m = pd.getWriteMethod();
			m.invoke(obj, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static Boolean getBooleanProperty(Object obj, String name) {
		try {
			PropertyDescriptor pd = new PropertyDescriptor(name, obj.getClass());
			Method m = pd.getReadMethod();
			Object state = m.invoke(obj);
			// Returns the wrapper type, so a null from the getter passes through.
			return (Boolean)state;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void setBooleanProperty(Object obj, String name, boolean state) {
		try {
			PropertyDescriptor pd = new PropertyDescriptor(name, obj.getClass());
			Method m = pd.getWriteMethod();
			m.invoke(obj, state);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
