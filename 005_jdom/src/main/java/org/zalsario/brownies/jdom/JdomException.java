package org.zalsario.brownies.jdom;

import org.jdom2.Attribute;
import org.jdom2.Element;

/**
 * This class wraps a JDOM exception (or any exception) and appends a node toString
 * to the exception message to help determining the origin of the error.
 */
public class JdomException extends RuntimeException {

    /**
     * Set only by the (message, node) constructor; an Element or Attribute is printed into the
     * message, any other type gives empty parentheses.
     */
    private Object node;

	public JdomException() {
	}

	public JdomException(String message) {
		super(message);
	}

	public JdomException(String message, Object node) {
		super(message);
		this.node = node;
	}

	public JdomException(Throwable cause) {
		super(cause);
	}

	public JdomException(String message, Throwable cause) {
		super(message, cause);
	}

	@Override
	public String getMessage() {
		// Without a node the message is returned unchanged.
		if (node == null) {
			return super.getMessage();
		} else {
			StringBuilder buf = new StringBuilder();
			buf.append(super.getMessage());
			buf.append(" (");
			if (node instanceof Element) {
				buf.append(JdomTools.print((Element) node));
			} else if (node instanceof Attribute) {
				buf.append(JdomTools.print((Attribute) node));
			}
			buf.append(")");
			return buf.toString();
		}
	}

}
