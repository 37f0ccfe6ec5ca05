package org.zalsario.brownies.core.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;
import javax.xml.stream.util.EventReaderDelegate;

import org.zalsario.brownies.core.StreamTools;
import org.zalsario.brownies.core.exceptions.WrapperException;

public class StaxTools {

	/**
	 * Create XML event reader for given string (ignoring DTD).
	 * 
	 * @param xml xml as string
	 * @return XML event reader
	 */
	public static XMLEventReader createXMLEventReaderForString(String xml) {
		Reader reader = StreamTools.getReader(xml);
		return createXMLEventReaderForReader(reader);
	}

	/**
	 * Create XML event reader for given file (ignoring DTD).
	 * 
	 * @param file file containing XML
	 * @return XML event reader
	 */
	public static XMLEventReader createXMLEventReaderForFile(String file) {
		try {
			XMLInputFactory inputFactory = createXMLInputFactory();
			// The input is passed as bytes, so the parser detects the encoding itself.
			final InputStream in = StreamTools.getFileInputStream(file);
			try {
				return new EventReaderDelegate(inputFactory.createXMLEventReader(in)) {
					@Override
					public void close() throws XMLStreamException {
						try {
							super.close();
						} finally {
							try {
								in.close();
							} catch (IOException e) {
								throw new XMLStreamException(e);
							}
						}
					}
				};
			} catch (XMLStreamException e) {
				try {
					in.close();
				} catch (IOException ignored) {
					// the original exception is reported instead
				}
				throw e;
			}
		} catch (XMLStreamException e) {
			// The checked exception is wrapped unchecked so callers need not declare
			// XMLStreamException; the other methods here do the same.
			throw new WrapperException(e);
		}
	}

	/**
	 * Create XML event reader for given reader (ignoring DTD).
	 * 
	 * @param reader reader providing XML
	 * @return XML event reader
	 */
	public static XMLEventReader createXMLEventReaderForReader(Reader reader) {
		try {
			XMLInputFactory inputFactory = createXMLInputFactory();
			return inputFactory.createXMLEventReader(reader);
		} catch (XMLStreamException e) {
			throw new WrapperException(e);
		}
	}

	/**
	 * Create XML input factory (ignoring DTD).
	 * 
	 * @return XML input factory
	 */
	static XMLInputFactory createXMLInputFactory() {
		// A new factory is created per call, so these settings never affect a factory used
		// elsewhere.
		XMLInputFactory inputFactory = XMLInputFactory.newFactory();
		inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE); // do not parse DTDs
		// Makes the reader report CDATA sections as separate CDATA events, so XmlFormatter can
		// tell them apart from text. The property name is JDK-specific, and a factory that does
		// not support it throws IllegalArgumentException.
		inputFactory.setProperty("http://java.sun.com/xml/stream/properties/report-cdata-event", Boolean.TRUE);
		return inputFactory;
	}

	public static XMLEventWriter createXMLEventWriterForWriter(Writer writer) {
		try {
			XMLOutputFactory outputFactory = createXMLOutputFactory();
			return outputFactory.createXMLEventWriter(writer);
		} catch (XMLStreamException e) {
			throw new WrapperException(e);
		}
	}

	public static void write(XMLEventWriter writer, XMLEvent event) {
		try {
			writer.add(event);
		} catch (XMLStreamException e) {
			throw new WrapperException(e);
		}
	}

	/**
	 * Create XML output factory.
	 * 
	 * @return XML output factory
	 */
	static XMLOutputFactory createXMLOutputFactory() {
		return XMLOutputFactory.newFactory();
	}

}
