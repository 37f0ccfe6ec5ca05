/*
 * Tests CastorTools, which uses the XML mapping file for Person. A Person is written to a
 * temporary file and read back twice, first by mapping path and then by a loaded Mapping with an
 * explicit encoding. It is also turned into an XML string, and loading a mapping file that does
 * not exist must fail.
 */
package org.zalsario.brownies.castor;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.io.File;
import java.nio.file.Files;
import java.util.Objects;

import org.exolab.castor.mapping.Mapping;
import org.testng.annotations.Test;

public class CastorToolsTest {

	/**
	 * Resolved against the working directory, so the tests must run from the module root.
	 */
	static final String MAPPING = new File("src/test/resources/person-mapping.xml").getAbsolutePath();

	public static class Person {
		String name;
		int age;

		public Person() {
		}

		Person(String name, int age) {
			this.name = name;
			this.age = age;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getAge() {
			return age;
		}

		public void setAge(int age) {
			this.age = age;
		}

		@Override
		public boolean equals(Object o) {
			// Content equality on age and a null-safe name lets assertEquals show whether the
			// round trip kept the values.
			return o instanceof Person && ((Person) o).age == age && Objects.equals(((Person) o).name, name);
		}

		@Override
		public int hashCode() {
			return Objects.hash(name, age);
		}
	}

	@Test
	public void writeAndReadWithMapping() throws Exception {
		File file = Files.createTempFile("person", ".xml").toFile();
		file.deleteOnExit();
		Person p = new Person("Ann", 42);
		CastorTools.writeObject(file.getPath(), p, MAPPING);
		assertEquals(CastorTools.readObject(file.getPath(), MAPPING), p);

		Mapping mapping = CastorTools.loadMapping(MAPPING);
		assertEquals(CastorTools.readObject(file.getPath(), "UTF-8", mapping), p);
	}

	@Test
	public void toXml() {
		Mapping mapping = CastorTools.loadMapping(MAPPING);
		String xml = CastorTools.toXml(new Person("Bob", 7), mapping);
		// contains rather than equals leaves room for an XML declaration before the element; name
		// is expected as an attribute and age as a child element.
		assertTrue(xml.contains("<person name=\"Bob\"><age>7</age></person>"), xml);
	}

	@Test
	public void missingMappingFile() {
		CastorException e = expectThrows(CastorException.class, () -> CastorTools.loadMapping("does/not/exist.xml"));
		// The wrapped cause must carry the underlying loading failure.
		assertTrue(e.getCause() != null);
	}
}
