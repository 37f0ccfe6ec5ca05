package org.zalsario.brownies.jdom;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.zalsario.brownies.core.exceptions.WrapperException;

/**
 * Creates the namespace aware SAX readers for XML sources.
 */
public class XmlProcessor {

	/** Validation applied when reading */
	public static enum Validation {
		/** Well-formedness only */
		NONE,
		/** Validate against the DTD the document declares */
		DTD,
		/** Validate against the XML schema the document names */
		XSD
	}

	/** Validation errors fail the parse instead of being ignored */
	static final ErrorHandler THROWING_HANDLER = new ErrorHandler() {
		@Override
		public void warning(SAXParseException e) {
		}

		@Override
		public void error(SAXParseException e) throws SAXException {
			throw e;
		}

		@Override
		public void fatalError(SAXParseException e) throws SAXException {
			throw e;
		}
	};

	/**
	 * @return reader configured for the validation of the source
	 */
	public XMLReader getXmlReader(XmlSource source) {
		try {
			XmlProcessor.Validation validation = source.getValidation();
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setValidating(validation != Validation.NONE);
			SAXParser parser = factory.newSAXParser();
			if (validation == Validation.XSD) {
				parser.setProperty("http://java.sun.com/xml/jaxp/properties/schemaLanguage", XMLConstants.W3C_XML_SCHEMA_NS_URI);
			}
			XMLReader reader = parser.getXMLReader();
			reader.setErrorHandler(THROWING_HANDLER);
			return reader;
		} catch (Exception e) {
			throw new WrapperException(e);
		}
	}

}
