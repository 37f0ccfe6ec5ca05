package org.zalsario.brownies.core.print;

/**
 * Prints records as indented lines: "type key=name" begins a record, "key=value" lines follow it
 * indented by one more level.
 */
public class StringRecordPrinter extends RecordPrinter {

	static final String INDENT = "    ";

	StringBuilder buf = new StringBuilder();
	int depth;

	@Override
	public void beginRecord(String type, String key, String name) {
		addLine(type + " " + key + "=" + name);
		depth++;
	}

	@Override
	public void add(String key, Object value) {
		addLine(key + "=" + PrintTools.toString(value));
	}

	@Override
	public void end() {
		depth--;
	}

	void addLine(String line) {
		buf.append(INDENT.repeat(Math.max(0, depth))).append(line).append('\n');
	}

	@Override
	public String toString() {
		return buf.toString();
	}

}
