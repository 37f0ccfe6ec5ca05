package org.zalsario.brownies.jdom;

import java.io.Reader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

import org.zalsario.brownies.core.StreamTools;
import org.zalsario.brownies.core.exceptions.WrapperException;

/**
 * Support for JAXB.
 */
public class JaxbTools {

	/**
	 * Creates an XML representation of the given object.
	 * 
	 * @param obj   object
	 * @return XML repesentation
	 */
	public static String toJaxb(Object obj) {
		try {
			@SuppressWarnings("unchecked")
			Class<Object> clazz = (Class<Object>) obj.getClass();
			JAXBContext jc = JAXBContext.newInstance(clazz);
			// The root element is the simple class name, e.g. an instance of Person is written as
			// <Person>. Wrapping in a JAXBElement lets classes without a root element annotation
			// be marshalled.
			QName qname = new QName(clazz.getSimpleName());
			JAXBElement<Object> je = new JAXBElement<Object>(qname, clazz, obj);

			Marshaller marshaller = jc.createMarshaller();
			// Output carries line breaks and indentation.
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			
			StringWriter sw = new StringWriter();
			marshaller.marshal(je, sw);
			return sw.toString();
		} catch (Exception e) {
			throw new WrapperException(e);
		}
	}

	/**
	 * Parses an XML representation of an object and creates the object.
	 * 
	 * @param <T>     object type
	 * @param xml     XML representation
	 * @param clazz   object class
	 * @return object instance created
	 */
	public static <T> T fromJaxb(String xml, Class<T> clazz) {
		try {
			// A new JAXBContext is created on every call.
			JAXBContext jc = JAXBContext.newInstance(clazz);
			Reader reader = StreamTools.getReader(xml);
			
			StreamSource source = new StreamSource(reader);
			Unmarshaller unmarshaller = jc.createUnmarshaller();
			// Unmarshalling with a declared type accepts any root element name, so output of
			// toJaxb reads back whatever name it used.
			JAXBElement<T> je = unmarshaller.unmarshal(source, clazz);
			T obj = je.getValue();
			return obj;
		} catch (Exception e) {
			throw new WrapperException(e);
		}
	}

}
