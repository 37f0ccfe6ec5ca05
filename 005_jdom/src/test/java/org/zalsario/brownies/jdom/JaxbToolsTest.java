/*
 * Tests the JaxbTools round trip with a public nested class whose public fields are marked as
 * attribute and element, plus the failure on malformed input.
 */
package org.zalsario.brownies.jdom;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.expectThrows;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

import org.testng.annotations.Test;
import org.zalsario.brownies.core.exceptions.WrapperException;

public class JaxbToolsTest {

	public static class Person {
		@XmlAttribute
		public int id;
		@XmlElement
		public String name;
	}

	@Test
	public void toAndFromXml() {
		Person p = new Person();
		p.id = 5;
		p.name = "Ann <x>";
		String xml = JaxbTools.toJaxb(p);
		// The expected text fixes the declaration, the four-space indent, the simple class name as
		// root and the escaping of the angle brackets.
		assertEquals(xml, "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
				+ "<Person id=\"5\">\n    <name>Ann &lt;x&gt;</name>\n</Person>\n");
		Person p2 = JaxbTools.fromJaxb(xml, Person.class);
		assertEquals(p2.id, 5);
		assertEquals(p2.name, "Ann <x>");
		// Any root name is accepted
		assertEquals(JaxbTools.fromJaxb("<x id='7'/>", Person.class).id, 7);
	}

	@Test
	public void malformedXml() {
		// The missing end tag surfaces as WrapperException.
		expectThrows(WrapperException.class, () -> JaxbTools.fromJaxb("<Person id='5'>", Person.class));
	}

}
