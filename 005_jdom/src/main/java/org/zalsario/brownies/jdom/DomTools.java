/*
 * Reads XML into W3C DOM Documents and writes them back out as a file or a string. The
 * readDocument overloads narrow down to one path: a URL gets an XmlSource with a validation
 * setting and a default XmlProcessor. That processor's SAX reader then feeds an identity
 * Transformer that builds the DOM. readDocument2 instead parses directly with a namespace-aware
 * DocumentBuilder and leaves external entities unresolved. Read failures are rethrown as
 * WrapperException, write and print failures as RuntimeException.
 */
package org.zalsario.brownies.jdom;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.zalsario.brownies.core.exceptions.WrapperException;
import org.w3c.dom.Document;
import org.xml.sax.XMLReader;

public class DomTools {

	//---------------------------------------------------------------------
	// IMPORT/EXPORT
	//---------------------------------------------------------------------

	public static Document readDocument2(String file) {
		try {
			// Create a builder factory
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// Do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder parser = factory.newDocumentBuilder();
			// DocumentBuilder.parse(String) takes its argument as a URI, so a plain file path must
			// resolve as one.
			Document document = parser.parse(file);
			return document;
		} catch (Exception e) {
			throw new WrapperException(e);
		}
	}

	public static Document readDocument(String url) {
		// The one-argument form reads without validation.
		return readDocument(url, XmlProcessor.Validation.NONE);
	}

	public static Document readDocument(String url, XmlProcessor.Validation validation) {
		XmlSource source = new XmlSource(url).setValidation(validation);
		return readDocument(source);
	}

	public static Document readDocument(XmlSource source) {
		return readDocument(source, new XmlProcessor());
	}

	public static Document readDocument(XmlSource source, XmlProcessor proc) {
		try {
			// The processor builds the SAX reader for this source, including its validation
			// setting; parse events only start when the transform runs.
			XMLReader saxParser = proc.getXmlReader(source);
			// Use a Transformer for output
			Source input = new SAXSource(saxParser, source.getInputSource());
			DOMResult output = new DOMResult();
			TransformerFactory xformFactory = TransformerFactory.newInstance();
			// A Transformer created without a stylesheet is an identity copy, so SAX events become
			// DOM nodes unchanged.
			Transformer idTransform = xformFactory.newTransformer();
			idTransform.transform(input, output);
			// The DOMResult had no node set, so the transformer creates a new Document and the
			// cast holds.
			Document doc = (Document) output.getNode();
			return doc;
		} catch (Exception e) {
			throw new WrapperException(e);
		}
	}

	public static void writeDocument(Document doc, String file) {
		try {
			// Use a Transformer for output
			TransformerFactory xformFactory = TransformerFactory.newInstance();
			Transformer idTransform = xformFactory.newTransformer();
			Source input = new DOMSource(doc);
			// StreamResult(String) takes the name as a system id, so the output target is resolved
			// as a URI.
			Result output = new StreamResult(file);
			idTransform.transform(input, output);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String printDocument(Document document) {
		try {
			TransformerFactory xformFactory = TransformerFactory.newInstance();
			Transformer idTransform = xformFactory.newTransformer();
			Source input = new DOMSource(document);
			StringWriter sw = new StringWriter();
			Result output = new StreamResult(sw);
			idTransform.transform(input, output);
			// The identity transform writes into the StringWriter, whose buffer becomes the
			// printed XML.
			return sw.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
