package org.zalsario.brownies.jdom;

import java.util.List;
import java.util.regex.Pattern;

import org.jdom2.Attribute;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.Text;
import org.jdom2.filter.Filters;
import org.jdom2.xpath.XPath;
import org.jdom2.xpath.XPathExpression;
import org.jdom2.xpath.XPathFactory;
import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.ObjectTools;
import org.zalsario.brownies.core.exceptions.WrapperException;
import org.zalsario.brownies.core.strings.parser.StringParser;
import org.zalsario.brownies.core.xml.XPathParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Support for XPath handling.
 * <p>
 * It offers methods to define prefix for namespace prefix handling.
 */
public class JdomXpath {

	static final Logger LOG = LoggerFactory.getLogger(JdomXpath.class);

	/**
	 * An XPathFactory instance is used to create (compile) XPathExpression objects from XPath strings.
	 */
	public static final XPathFactory XPATH_FACTORY = XPathFactory.instance();

	/** Constant for namespace prefix "ns" */
	private static final String NS = "ns";

	/**
	 * Create XPath expression.
	 * 
	 * @param <T> return type
	 * 
	 * @param xpath xpath expression
	 * @return compiled xpath as XPathExpression
	 */
	@SuppressWarnings("unchecked")
	public static <T> XPathExpression<T> createXPathExpr(String xpath) {
		// The passthrough filter keeps every result type (elements, attributes, text, strings,
		// numbers), so the cast to T is unchecked.
		XPathExpression<T> xp = (XPathExpression<T>) XPATH_FACTORY.compile(xpath, Filters.fpassthrough());
		return xp;
	}

	/**
	 * Selects nodes specified by given XPath expression, using context node {@code elem}. Additionaly it is tested that result is
	 * of specified type 'clazz'. If 'clazz' is String, selected attributes, elements and texts are converted to their value, name
	 * resp. text.
	 */
	@SuppressWarnings("unchecked")
	public static <T> IList<T> selectNodes(Element elem, XPathExpression<T> xpath, Class<T> clazz) {
		IList<T> list = (IList<T>) doSelectNodes(elem, xpath);

		for (int i = 0; i < list.size(); i++) {
			Object obj = list.get(i);
			// For String targets attributes become their value, elements their name (not their
			// text) and texts their text; e.g. selecting <a x="1">t</a> gives "a". Other values
			// stay as they are and must already be strings.
			if (String.class.isAssignableFrom(clazz)) {
				if (obj instanceof Attribute) {
					obj = ((Attribute) obj).getValue();
				} else if (obj instanceof Element) {
					obj = ((Element) obj).getName();
				} else if (obj instanceof Text) {
					obj = ((Text) obj).getText();
				}
				T val = (T) obj;
				// Entries are replaced in place in the returned list.
				list.set(i, val);
			}
			// null entries pass; any entry not of clazz throws.
			CheckTools.check(ObjectTools.isInstanceOrNull(obj, clazz), "Invalid class: {}", ObjectTools.getClass(obj));
		}
		return list;
	}

	private static IList<?> doSelectNodes(Element elem, XPathExpression<?> xpath) {
		return GapList.create(xpath.evaluate(elem));
	}

	public static XPath createXPath(String xpath) {
		try {
			return XPath.newInstance(xpath);
		} catch (JDOMException e) {
			throw new WrapperException(e);
		}
	}

	public static XPath createXPath(String xpath, String prefix, String uri) {
		try {
			XPath xp = XPath.newInstance(xpath);
			xp.addNamespace(prefix, uri);
			return xp;
		} catch (JDOMException e) {
			throw new WrapperException(e);
		}
	}

	public static XPath createXPath(String xpath, Namespace ns) {
		try {
			XPath xp = XPath.newInstance(xpath);
			xp.addNamespace(ns);
			return xp;
		} catch (JDOMException e) {
			throw new WrapperException(e);
		}
	}

	/**
	 * Creates XPath which allows to use default namespace, which must be called "ns". For example if default namespace is
	 * XXX, one could write the XPath expression "/ns:data[@name='test']/ns:attr", which acts on nodes within the default namespace.
	 */
	public static XPath createXPathWithDefaultNamespace(String xpath, Element elem) {
		try {
			// Convert all paths into "ns:...", for example
			// /data[@name='test']/attr --> /ns:data[@name='test']/ns:attr
			String xpath2 = convertXPath(xpath);

			XPath xp = XPath.newInstance(xpath2);
			String defNs = JdomTools.getDefaultNamespace(elem);
			// The default namespace of elem is bound to "ns", the prefix convertXPath inserts into
			// every name step.
			xp.addNamespace(NS, defNs);
			return xp;
		} catch (JDOMException e) {
			throw new WrapperException(e);
		}
	}

	/**
	 * Converts "/data[@name='test']/attr" to "/ns:data[@name='test']/ns:attr"
	 */
	private static String convertXPath(String xpath) {
		StringBuilder buf = new StringBuilder();
		XPathParser parser = new XPathParser();

		for (StringParser.Part part : parser.parseParts(xpath)) {
			if (XPathParser.TOKEN_STRING.equals(part.getType())) {
				buf.append(part.getString());
			} else {
				String str = part.getString();
				// Prefixes each name step: a name at the start of the expression, after '/' or after an
				// axis, e.g. "/data[@name='test']/attr", "sub/attr" and "/data/child::attr" become
				// "/ns:data[@name='test']/ns:attr", "ns:sub/ns:attr" and "/ns:data/child::ns:attr".
				// Node tests and functions ("text()", "count(") and axis names keep their form, and
				// attributes ("@name", "attribute::name") are not prefixed.
				buf.append(Pattern.compile("(^|/|(?<!attribute)::)([A-Za-z_][\\w.-]*+)(?!\\s*(\\(|::))").matcher(str).replaceAll("$1" + NS + ":$2"));
			}
		}
		return buf.toString();
	}

	//---------------------------------------------------------------------
	// XPATH
	//---------------------------------------------------------------------

	/**
	 * Checks if an element match with an XPath expression evaluated with respect to a base element.
	 * 
	 * @param match      element to match
	 * @param context    base element
	 * @param xpathMatch XPath expression
	 * @return true if element matches, false otherwise
	 */
	public static boolean match(Element match, Element context, String xpathMatch) {
		List<?> select = selectNodes(context, xpathMatch, Element.class);
		// True only if match is among the elements the expression selects from context.
		return select.contains(match);
	}

	/**
	 * Checks if an element match with a compiled XPath evaluated with respect to a base element.
	 */
	public static boolean match(Element match, Element context, XPath xpathMatch) {
		List<?> select = selectNodes(context, xpathMatch, Element.class);
		return select.contains(match);
	}

	public static <T> IList<T> selectNodes(Element elem, String xpathSelect, Class<T> clazz) {
		XPath xpath = createXPath(xpathSelect);
		return selectNodes(elem, xpath, clazz);
	}

	/**
	 * Select single node from XML based on given XPath.
	 * 
	 * @param elem context element
	 * @param xpathSelect XPath expression
	 * @param clazz type of selected object. An exception is thrown if selected value is not of this class
	 * @return selected object, null if nothing is selected
	 */
	public static <T> T selectSingleNode(Element elem, String xpathSelect, Class<T> clazz) {
		XPath xpath = createXPath(xpathSelect);
		return selectSingleNode(elem, xpath, clazz);
	}

	/**
	 * See {@link #selectSingleNode(Element, String, Class)}
	 */
	@SuppressWarnings("unchecked")
	public static <T> T selectSingleNode(Element elem, XPath xpath, Class<T> clazz) {
		IList<T> list = (IList<T>) doSelectNodes(elem, xpath);
		// An empty selection gives null; more than one node throws. Unlike selectNodes, a single
		// node is checked against clazz without the String conversion.
		if (list.isEmpty()) {
			return null;
		}
		CheckTools.check(list.size() == 1, "Multiple nodes selected");

		T t = list.get(0);
		CheckTools.check(ObjectTools.isInstanceOrNull(t, clazz), "Invalid class: {}", ObjectTools.getClass(t));
		return t;
	}

	@SuppressWarnings("unchecked")
	public static <T> IList<T> selectNodes(Element elem, XPath xpath, Class<T> clazz) {
		IList<T> list = (IList<T>) doSelectNodes(elem, xpath);

		for (int i = 0; i < list.size(); i++) {
			Object obj = list.get(i);
			// Same String conversion as for the XPathExpression variant.
			if (String.class.isAssignableFrom(clazz)) {
				if (obj instanceof Attribute) {
					obj = ((Attribute) obj).getValue();
				} else if (obj instanceof Element) {
					obj = ((Element) obj).getName();
				} else if (obj instanceof Text) {
					obj = ((Text) obj).getText();
				}
				T val = (T) obj;
				list.set(i, val);
			}
			CheckTools.check(ObjectTools.isInstanceOrNull(obj, clazz), "Invalid class: {}", ObjectTools.getClass(obj));
		}
		return list;
	}

	private static IList<?> doSelectNodes(Element elem, XPath xpath) {
		try {
			return GapList.create(xpath.selectNodes(elem));
		} catch (JDOMException e) {
			// Evaluation errors are wrapped in a JdomException that carries no node.
			throw new JdomException(e);
		}
	}

}
