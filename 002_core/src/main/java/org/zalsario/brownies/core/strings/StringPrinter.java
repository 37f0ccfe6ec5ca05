package org.zalsario.brownies.core.strings;

import java.util.Collection;
import java.util.stream.Stream;

/**
 * Builds a string from elements and free text. Elements (add*) are separated by the element
 * marker, the parts of one element (addParts*) by the part marker; text printed with print/println
 * is appended as it is. The prefix and suffix (setMarkers) enclose the result only if an element
 * has been added. All instance methods return this.
 */
public class StringPrinter {

	String elemMarker = "";
	String partMarker = "";
	String prefix = "";
	String suffix = "";
	StringBuilder buf = new StringBuilder();
	int numElems;

	public StringPrinter setElemMarker(String elemMarker) {
		this.elemMarker = elemMarker;
		return this;
	}

	public StringPrinter setPartMarker(String partMarker) {
		this.partMarker = partMarker;
		return this;
	}

	/**
	 * Sets prefix, element marker and suffix, e.g. ("(", ", ", ")") gives "(a, b)".
	 */
	public StringPrinter setMarkers(String prefix, String elemMarker, String suffix) {
		this.prefix = prefix;
		this.elemMarker = elemMarker;
		this.suffix = suffix;
		return this;
	}

	/** Adds an element. */
	public StringPrinter add(Object elem) {
		if (numElems > 0) {
			buf.append(elemMarker);
		}
		buf.append(StringFormatter.toString(elem));
		numElems++;
		return this;
	}

	/** Adds an element built by {@link StringFormatter#format(String, Object...)}. */
	public StringPrinter add(String fmt, Object... args) {
		return add(StringFormatter.format(fmt, args));
	}

	/** Adds the element if it is not null. */
	public StringPrinter addIf(Object elem) {
		return (elem != null) ? add(elem) : this;
	}

	public StringPrinter addAll(Collection<?> elems) {
		elems.forEach(this::add);
		return this;
	}

	public StringPrinter addAll(Stream<?> elems) {
		elems.forEach(this::add);
		return this;
	}

	/** Adds one element made of the parts, separated by the part marker. */
	public StringPrinter addParts(Object... parts) {
		StringBuilder elem = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				elem.append(partMarker);
			}
			elem.append(StringFormatter.toString(parts[i]));
		}
		return add(elem);
	}

	/** Adds the parts as with {@link #addParts} only if none of them is null. */
	public StringPrinter addPartsIf(Object... parts) {
		for (Object part : parts) {
			if (part == null) {
				return this;
			}
		}
		return addParts(parts);
	}

	/** Appends formatted text without an element marker. */
	public StringPrinter print(String fmt, Object... args) {
		StringFormatter.print(buf, fmt, args);
		return this;
	}

	/** Appends formatted text and a newline. */
	public StringPrinter println(String fmt, Object... args) {
		return print(fmt, args).print("\n");
	}

	public StringPrinter clear() {
		buf.setLength(0);
		numElems = 0;
		return this;
	}

	@Override
	public String toString() {
		return (numElems > 0) ? prefix + buf + suffix : buf.toString();
	}

	/** Formats the elements as "[e1, e2]". */
	public static String formatArray(Collection<?> elems) {
		return "[" + new StringPrinter().setElemMarker(", ").addAll(elems) + "]";
	}

	/** Formats the elements one per line. */
	public static String formatLines(Collection<?> elems) {
		return new StringPrinter().setElemMarker("\n").addAll(elems).toString();
	}
}
