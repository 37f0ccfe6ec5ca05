package org.zalsario.brownies.jdom;

import org.xml.sax.InputSource;

/**
 * An XML document to read, given by its URL, with the validation to apply.
 */
public class XmlSource {

	String url;
	XmlProcessor.Validation validation = XmlProcessor.Validation.NONE;

	public XmlSource(String url) {
		this.url = url;
	}

	public XmlProcessor.Validation getValidation() {
		return validation;
	}

	public XmlSource setValidation(XmlProcessor.Validation validation) {
		this.validation = validation;
		return this;
	}

	/**
	 * @return input source which the parser opens by the URL
	 */
	public InputSource getInputSource() {
		return new InputSource(url);
	}

}
