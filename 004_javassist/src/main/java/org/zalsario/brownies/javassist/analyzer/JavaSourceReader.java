/*
 * Reads a Java source file as text and parses it into a JavaParser CompilationUnit. Bytes that
 * cannot be decoded are replaced instead of failing the read, so the parser may see replacement
 * characters.
 */
package org.zalsario.brownies.javassist.analyzer;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ast.CompilationUnit;

import java.nio.charset.CodingErrorAction;

import org.zalsario.brownies.core.files.FileTools;
import org.zalsario.brownies.core.logback.LogbackTools;
import org.zalsario.brownies.javassist.sources.JavaParserTools;
import org.slf4j.Logger;

public class JavaSourceReader {

	static final Logger LOG = LogbackTools.getLogger();
	
	public CompilationUnit parseSourceFile(String javaFile) {
		String src = readSourceFile(javaFile);
		// A parser is obtained from JavaParserTools on each call and applied to the text just
		// read.
		JavaParser parser = JavaParserTools.getParser();
		CompilationUnit cu = JavaParserTools.parseCompilationUnit(parser, src);
		return cu;
	}
	
	public String readSourceFile(String javaFile) {
		return FileTools.readFile()
				.setFile(javaFile)
				.setCharsetErrorAction(CodingErrorAction.REPLACE)
				.readText();
	}
}
