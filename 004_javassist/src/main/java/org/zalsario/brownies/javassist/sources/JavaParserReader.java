package org.zalsario.brownies.javassist.sources;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MarkerAnnotationExpr;
import com.github.javaparser.ast.expr.MemberValuePair;
import com.github.javaparser.ast.expr.NormalAnnotationExpr;
import com.github.javaparser.ast.expr.SingleMemberAnnotationExpr;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.printer.YamlPrinter;

import java.nio.charset.CodingErrorAction;

import org.zalsario.brownies.core.files.FilePath;
import org.zalsario.brownies.core.files.FileTools;
import org.zalsario.brownies.core.logback.LogbackTools;
import org.slf4j.Logger;

/**
 * Reads, parses and prints Java sources and creates source nodes, using the parser of {@link JavaParserTools}.
 */
public class JavaParserReader {

	static final Logger LOG = LogbackTools.getLogger();

	final JavaParser parser = JavaParserTools.getParser();

	/**
	 * Reads a source file as UTF-8 (malformed bytes replaced), null if it cannot be read.
	 */
	public String readCompilationFile(FilePath file) {
		try {
			return FileTools.readFile().setFile(file).setCharsetErrorAction(CodingErrorAction.REPLACE).readText();
		} catch (RuntimeException e) {
			LOG.warn("Cannot read source file {}: {}", file, e.getMessage());
			return null;
		}
	}

	/**
	 * Reads and parses a source file; an error is thrown if it cannot be read or parsed.
	 */
	public CompilationUnit parseCompilationFile(FilePath file) {
		String src = FileTools.readFile().setFile(file).setCharsetErrorAction(CodingErrorAction.REPLACE).readText();
		synchronized (this) {
			return JavaParserTools.parseCompilationUnit(parser, src);
		}
	}

	/**
	 * Parses a source text, null if it cannot be parsed. Synchronized as the parser cannot parse several sources at once.
	 */
	public synchronized CompilationUnit parseCompilationUnit(String src) {
		try {
			return JavaParserTools.parseCompilationUnit(parser, src);
		} catch (RuntimeException e) {
			LOG.warn("{}", e.getMessage());
			return null;
		}
	}

	/**
	 * Reads a source file, see {@link #readCompilationFile}.
	 */
	public String readSourceFile(FilePath file) {
		return readCompilationFile(file);
	}

	/**
	 * Parses a source text, see {@link #parseCompilationUnit}.
	 */
	public CompilationUnit parseSourceText(String src) {
		return parseCompilationUnit(src);
	}

	/**
	 * Returns the source text the unit has been parsed from; a unit without tokens (e.g. created in code) is printed.
	 */
	public String printOriginal(CompilationUnit cu) {
		return cu.getTokenRange().map(Object::toString).orElseGet(cu::toString);
	}

	/**
	 * Returns the syntax tree of the node as YAML text.
	 */
	public String printAst(Node node) {
		return new YamlPrinter(true).output(node);
	}

	// -----------------------------------------------------------------------

	/**
	 * Creates a marker annotation, e.g. <code>@Name</code>.
	 */
	public AnnotationExpr createAnnotationExpr(String name) {
		return new MarkerAnnotationExpr(name);
	}

	/**
	 * Creates a single member annotation, e.g. <code>@Name(value)</code>.
	 */
	public synchronized AnnotationExpr createAnnotationExpr(String name, Expression value) {
		return new SingleMemberAnnotationExpr(parser.parseName(name).getResult().get(), value);
	}

	/**
	 * Creates an annotation with one named parameter, e.g. <code>@Name(param = value)</code>.
	 */
	public synchronized AnnotationExpr createAnnotationExpr(String name, String param, Expression value) {
		NodeList<MemberValuePair> pairs = new NodeList<>(new MemberValuePair(param, value));
		return new NormalAnnotationExpr(parser.parseName(name).getResult().get(), pairs);
	}

	public synchronized ClassOrInterfaceType createClassOrInterfaceType(String name) {
		return parser.parseClassOrInterfaceType(name).getResult().get();
	}
}
