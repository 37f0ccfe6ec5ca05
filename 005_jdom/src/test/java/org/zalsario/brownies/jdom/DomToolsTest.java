/*
 * Tests DomTools by writing each XML text to a temporary file and handing the file's URI to the
 * reader, so every read goes through a URL. readWritePrint checks that a default namespace
 * survives parsing, that an attribute added to the DOM shows up in the printed text, and that a
 * document written to a file and read back with readDocument2 prints the same. The validation test
 * shows that DTD, schema and well-formedness failures all reach the caller as WrapperException.
 */
package org.zalsario.brownies.jdom;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.testng.annotations.Test;
import org.w3c.dom.Document;
import org.zalsario.brownies.core.exceptions.WrapperException;
import org.zalsario.brownies.jdom.XmlProcessor.Validation;

public class DomToolsTest {

	static final String DTD = "<!DOCTYPE a [<!ELEMENT a (b)*><!ELEMENT b (#PCDATA)><!ATTLIST b n CDATA #REQUIRED>]>";

	/**
	 * Returns a URI string rather than a path because the DomTools readers and writer take URLs;
	 * deleteOnExit removes the file when the JVM exits.
	 */
	static String write(String xml) throws Exception {
		Path file = Files.createTempFile("domtools", ".xml");
		file.toFile().deleteOnExit();
		Files.writeString(file, xml);
		return file.toUri().toString();
	}

	@Test
	public void readWritePrint() throws Exception {
		String url = write("<a xmlns='urn:a'><b n='1'>x</b><b n='2'/></a>");
		Document doc = DomTools.readDocument(url);
		assertEquals(doc.getDocumentElement().getNamespaceURI(), "urn:a");
		assertEquals(doc.getElementsByTagNameNS("urn:a", "b").getLength(), 2);
		doc.getDocumentElement().setAttribute("c", "3");
		String xml = DomTools.printDocument(doc);
		// endsWith leaves anything printed before the root element unchecked, and the later round
		// trip compares against this same string.
		assertTrue(xml.endsWith("<a xmlns=\"urn:a\" c=\"3\"><b n=\"1\">x</b><b n=\"2\"/></a>"), xml);

		// The empty file only provides a target URL for writeDocument.
		String url2 = write("");
		DomTools.writeDocument(doc, url2);
		assertEquals(DomTools.printDocument(DomTools.readDocument2(url2)), xml);
	}

	@Test
	public void validation() throws Exception {
		String valid = write(DTD + "<a><b n='1'>x</b></a>");
		String invalid = write(DTD + "<a><c/></a>");
		// Without a validation argument the DTD is not enforced, so this well-formed but invalid
		// document still reads.
		DomTools.readDocument(invalid);
		DomTools.readDocument(valid, Validation.DTD);
		expectThrows(WrapperException.class, () -> DomTools.readDocument(invalid, Validation.DTD));
		// The unclosed b element makes the text malformed, which fails even without validation.
		expectThrows(WrapperException.class, () -> DomTools.readDocument(write("<a><b></a>")));

		String xsd = write("<schema xmlns='http://www.w3.org/2001/XMLSchema'><element name='a' type='int'/></schema>");
		// The schema location is the temporary schema's URI, which declares a as an int, so only
		// the text content decides validity.
		String head = "<a xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='" + xsd + "'>";
		DomTools.readDocument(write(head + "1</a>"), Validation.XSD);
		expectThrows(WrapperException.class, () -> DomTools.readDocument(write(head + "x</a>"), Validation.XSD));
		expectThrows(WrapperException.class, () -> DomTools.readDocument2(write("<a>")));
	}

}
