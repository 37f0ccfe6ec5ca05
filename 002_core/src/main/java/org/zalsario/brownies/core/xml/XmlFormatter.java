/*
 * Re-serializes a StAX event stream into an indented or compact XML string. doFormat pulls each
 * event from the reader given to setXmlReader and joins split text pieces. It drops
 * whitespace-only text when asked, decides per event whether to break the line at the current
 * depth, and then appends the text from format(XMLEvent). Start and end elements also pass through
 * an internal event writer, whose buffer is reused to render start tags. Reader, writer and raw
 * flag live in the instance, so one instance formats one stream.
 */
package org.zalsario.brownies.core.xml;

import java.io.StringWriter;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartDocument;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.zalsario.brownies.core.StringTools;
import org.zalsario.brownies.core.conditional.ConditionalPredicate;
import org.zalsario.brownies.core.logback.LogbackTools;
import org.zalsario.brownies.core.strings.StringRepeater;
import org.slf4j.Logger;

/**
 * XML formatter class.
 * 
 * The formatter removes whitespace-only text by default and indents sub elements.
 * A compact formatting can be configured which mainly removes all newlines and whitespaces.
 * 
 * When elements are inlined no white space is added by the formatter, it is assumed that white space
 * is present in the XML or is added using CDATA blocks.
 * 
 * The text content of raw elements is not escaped.
 * 
 * Note: A CDATA block is a special element following a text area, so when indentText=true the CDATA block
 *       is also indented!
 */
public class XmlFormatter {

	static final Logger LOG = LogbackTools.getLogger();

	// -----------------------------------------------------------------------
	//  Fields
	// -----------------------------------------------------------------------

	String indent = "  ";
	String eol = "\n";

	boolean formatHeader = true;

	boolean removeWhitespaces = true;
	boolean indentElements = true;

	/**
	 * When indentElements is on, names that pass this test keep their start tag on the current
	 * line, and whatever follows their end tag also stays on that line.
	 */
	ConditionalPredicate<QName> inlineElements = new ConditionalPredicate<>();

	boolean indentText = false;

	ConditionalPredicate<QName> rawElements = new ConditionalPredicate<>();

	XMLEventReader eventReader;
	StringWriter writer = new StringWriter();
	XMLEventWriter xmlWriter = StaxTools.createXMLEventWriterForWriter(writer);
	/**
	 * Set by formatStartElement and cleared by formatEndElement when the name passes rawElements;
	 * while it is set, formatText returns text unescaped.
	 */
	boolean raw;

	// -----------------------------------------------------------------------
	//  Methods GET/SET
	// -----------------------------------------------------------------------

	public XmlFormatter setXmlReader(XMLEventReader eventReader) {
		this.eventReader = eventReader;
		return this;
	}

	/**
	 * Leaves the indent string, eol and both predicates unchanged; with indentElements and
	 * indentText both off, no line break is ever added.
	 */
	public XmlFormatter setCompact() {
		this.formatHeader = false;
		this.removeWhitespaces = true;
		this.indentElements = false;
		this.indentText = false;
		return this;
	}

	public XmlFormatter setIndentElements(boolean indentElements) {
		this.indentElements = indentElements;
		return this;
	}

	public XmlFormatter setIndentText(boolean indentText) {
		this.indentText = indentText;
		return this;
	}

	public XmlFormatter setRemoveWhitespaces(boolean removeWhitespaces) {
		this.removeWhitespaces = removeWhitespaces;
		return this;
	}

	public ConditionalPredicate<QName> getInlineElements() {
		return this.inlineElements;
	}

	public ConditionalPredicate<QName> getRawElements() {
		return this.rawElements;
	}

	public String getEol() {
		return eol;
	}

	// -----------------------------------------------------------------------
	//  Formatting
	// -----------------------------------------------------------------------

	public String format() {
		// setXmlReader must be called first; a missing reader or a parse error surfaces as a
		// RuntimeException wrapping the cause.
		try {
			return doFormat();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	String doFormat() throws XMLStreamException {
		var buf = new StringBuilder();
		var indenter = new StringRepeater(this.indent);
		// Counts the start elements seen so far: no line break comes before the first one, and
		// until then each event is followed by eol when formatHeader is set.
		int elems = 0;
		int level = 0;
		// True right after a start tag or text, so that a following text or end tag stays on the
		// same line.
		boolean inline = false;
		// Only ever true when removeWhitespaces is off: a start tag that follows whitespace-only
		// text gets no line break, because that text already separates it.
		boolean whitespaces = false;
		while (eventReader.hasNext()) {
			var event = eventReader.nextEvent();
			// The reader hands text over in pieces (e.g. split at an entity): join them to one text
			while (isText(event) && isText(eventReader.peek())) {
				// isText excludes CDATA, so a CDATA section stays its own event and is never
				// merged into the surrounding text.
				event = XMLEventFactory.newInstance().createCharacters(
						event.asCharacters().getData() + eventReader.nextEvent().asCharacters().getData());
			}

			if (event.isEndDocument())
				break;

			if (removeWhitespaces) {
				if (event.isCharacters()) {
					var chars = event.asCharacters();
					if (chars.isWhiteSpace())
						continue;
				}
			}

			// Decrementing before the indent is computed puts an end tag at the same depth as its
			// start tag.
			if (event.isEndElement())
				level--;

			boolean indent;
			boolean print = true;
			if (event.isStartElement()) {
				if (indentElements) {
					var se = event.asStartElement();
					indent = !inlineElements.test(se.getName());
					if (indent)
						indent = !whitespaces;
				} else {
					indent = false;
				}
			} else if (event.isCharacters()) {
				if (indentText) {
					indent = true;
				} else if (indentElements) {
					String text = event.asCharacters().getData();
					whitespaces = StringUtils.isWhitespace(text);
					// print suppresses only the line break; the whitespace text itself is still
					// appended below.
					print = !whitespaces;
					indent = !inline;
				} else {
					indent = false;
				}
			} else if (event.isEndElement()) {
				if (indentElements) {
					indent = !inline;
				} else {
					indent = false;
				}
			} else {
				if (indentElements)
					indent = true;
				else
					indent = false;
			}
			// Example with the defaults for <a><b>x</b></a>, where b is not inline: the prolog is
			// followed by eol, <a> gets no break because elems is 0, <b> gets eol plus one indent,
			// x and </b> follow inline, and </a> gets eol at level 0.
			if (indent && (elems > 0) && print) {
				buf.append(eol).append(indenter.repeat(level));
			}
			if (event.isStartElement()) {
				inline = true;
				elems++;
				level++;
			} else if (event.isCharacters()) {
				inline = !indentText;
			} else if (event.isEndElement()) {
				var ee = event.asEndElement();
				if (indentElements) {
					inline = inlineElements.test(ee.getName());
				} else {
					inline = false;
				}
			} else {
				inline = false;
			}
			String formatted = format(event);
			buf.append(formatted);
			if (elems == 0) {
				if (formatHeader) {
					buf.append(eol);
				}
			}
		}

		return buf.toString();
	}

	/** Text event, not CDATA */
	static boolean isText(XMLEvent event) {
		return event != null && event.isCharacters() && !event.asCharacters().isCData();
	}

	public String format(XMLEvent event) {
		if (event.isStartDocument())
			return formatStartDocument((StartDocument) event);
		if (event.isStartElement())
			return formatStartElement(event.asStartElement());
		if (event.isEndElement())
			return formatEndElement(event.asEndElement());
		if (event.isCharacters())
			return formatCharacters(event.asCharacters());
		return event.toString();
	}

	public String formatStartDocument(StartDocument elem) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	}

	public String formatStartElement(StartElement elem) {
		if (rawElements.test(elem.getName())) {
			raw = true;
		}

		// The event writer keeps a start tag open until its next event, so its output lacks the
		// closing '>' and may begin with the '>' that closes the previous tag; for example, <b>
		// after <a> gives '><b', which becomes '<b>'.
		writer.getBuffer().setLength(0);
		StaxTools.write(xmlWriter, elem);
		String tag = writer.toString() + ">";
		// drop the '>' the writer emits to close the previously written start tag
		if (tag.startsWith(">"))
			return tag.substring(1);
		return tag;
	}

	public String formatEndElement(EndElement elem) {
		if (rawElements.test(elem.getName())) {
			raw = false;
		}

		// The end event is still written so that the writer's state stays in step; its output is
		// cleared by the next start tag, and the returned end tag is built from the QName instead.
		StaxTools.write(xmlWriter, elem);
		String name = formatQName(elem.getName());
		return "</" + name + ">";
	}

	public String formatCharacters(Characters elem) {
		if (elem.isCData())
			return formatCData(elem);
		else
			return formatText(elem);
	}

	public String formatText(Characters elem) {
		var data = elem.getData();
		if (!raw)
			data = escapeXml(data);
		return data;
	}

	public String formatCData(Characters elem) {
		// CDATA content is never escaped: inside the section it is taken literally
		var data = elem.getData();
		return "<![CDATA[" + data + "]]>";
	}

	public String escapeXml(String xml) {
		// Applies the commons-text XML 1.1 escaping, so characters such as < and & become
		// entities.
		xml = StringEscapeUtils.escapeXml11(xml);
		return xml;
	}

	public String formatQName(QName name) {
		if (StringTools.isEmpty(name.getPrefix()))
			return name.getLocalPart();
		else
			return name.getPrefix() + ":" + name.getLocalPart();
	}
}
