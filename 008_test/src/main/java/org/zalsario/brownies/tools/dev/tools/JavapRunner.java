package org.zalsario.brownies.tools.dev.tools;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.spi.ToolProvider;

import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.html.HtmlDocument;
import org.zalsario.brownies.html.HtmlReport;

/**
 * Shows the output of the JDK's class file disassembler javap.
 */
public class JavapRunner {

	/**
	 * Shows the verbose disassembly of the class (constant pool, private members and code) as
	 * HTML page.
	 */
	public static void showJavapHtml(Class<?> clazz) {
		HtmlDocument doc = new HtmlDocument();
		doc.getBody().newElem("pre").addText(javap(clazz));
		new HtmlReport().setDoc(doc).showHtml();
	}

	/**
	 * Returns the output of "javap -v -p -c" for the class file the class was loaded from.
	 */
	static String javap(Class<?> clazz) {
		ToolProvider javap = ToolProvider.findFirst("javap").orElseThrow(() -> CheckTools.error("javap not found: a JDK is needed"));
		URL classFile = CheckTools.checkNonNull(clazz.getResource("/" + clazz.getName().replace('.', '/') + ".class"), "No class file for {}", clazz);
		StringWriter out = new StringWriter();
		PrintWriter pw = new PrintWriter(out);
		int rc = javap.run(pw, pw, "-v", "-p", "-c", classFile.toString());
		pw.flush();
		CheckTools.check(rc == 0, "javap failed for {}: {}", clazz, out);
		return out.toString();
	}
}
