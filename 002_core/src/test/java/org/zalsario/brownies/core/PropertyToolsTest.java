/*
 * Tests PropertyTools, which reads and writes bean properties by name through typed and untyped
 * getters and setters. A bean with a public getter and setter for each of five fields serves as
 * the target. An unknown property, a type mismatch or a null bean comes out as a RuntimeException.
 */
package org.zalsario.brownies.core;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.expectThrows;

import java.beans.IntrospectionException;

import org.testng.annotations.Test;

public class PropertyToolsTest {

	/**
	 * Each field has a public getter and setter named after it, which the property tools address
	 * by that name; the test reads the fields directly to check a setter.
	 */
	public static class Bean {
		String name;
		int count;
		double rate;
		Boolean active;
		Object value;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}

		public double getRate() {
			return rate;
		}

		public void setRate(double rate) {
			this.rate = rate;
		}

		public Boolean getActive() {
			return active;
		}

		public void setActive(Boolean active) {
			this.active = active;
		}

		public Object getValue() {
			return value;
		}

		public void setValue(Object value) {
			this.value = value;
		}
	}

	@Test
	public void getAndSet() {
		Bean bean = new Bean();
		PropertyTools.setStringProperty(bean, "name", "n");
		PropertyTools.setIntProperty(bean, "count", 3);
		PropertyTools.setDoubleProperty(bean, "rate", 0.5);
		PropertyTools.setBooleanProperty(bean, "active", true);
		// The char 'x' is boxed to a Character and stored in the Object field, which is why the
		// getter below returns a value equal to 'x'.
		PropertyTools.setProperty(bean, "value", 'x');
		assertEquals(bean.name, "n");
		assertEquals(PropertyTools.getStringProperty(bean, "name"), "n");
		assertEquals(PropertyTools.getIntProperty(bean, "count"), 3);
		assertEquals(PropertyTools.getDoubleProperty(bean, "rate"), 0.5);
		assertEquals(PropertyTools.getBooleanProperty(bean, "active"), Boolean.TRUE);
		assertEquals(PropertyTools.getProperty(bean, "value"), 'x');
	}

	@Test
	public void errorsAreWrapped() {
		Bean bean = new Bean();
		// A null Boolean is returned as is, a String cannot become an int
		assertNull(PropertyTools.getBooleanProperty(bean, "active"));
		RuntimeException e = expectThrows(RuntimeException.class, () -> PropertyTools.getProperty(bean, "missing"));
		// An unknown property name fails with a RuntimeException whose cause is an
		// IntrospectionException.
		assertEquals(e.getCause().getClass(), IntrospectionException.class);
		// The String property can neither be read as an int nor be set from one.
		expectThrows(RuntimeException.class, () -> PropertyTools.getIntProperty(bean, "name"));
		expectThrows(RuntimeException.class, () -> PropertyTools.setIntProperty(bean, "name", 1));
		// A null bean fails as well.
		expectThrows(RuntimeException.class, () -> PropertyTools.getStringProperty(null, "name"));
	}

}
