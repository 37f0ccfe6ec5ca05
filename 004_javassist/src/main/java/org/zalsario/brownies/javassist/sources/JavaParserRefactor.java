/*
 * Edits JavaParser syntax trees in place: comments, annotations, imports, inheritance clauses,
 * thrown exceptions, fields and modifiers. Methods that take a qualified type name write only its
 * simple name into the tree and then call addImport, which climbs to the enclosing CompilationUnit
 * and adds the full import there. Nodes without such an ancestor get no import and raise no error.
 * Removal of imports and inherited types tries an exact name match first and falls back to a
 * simple-name suffix match. Several removal paths raise failures through CheckTools checks instead
 * of returning a flag.
 */
package org.zalsario.brownies.javassist.sources;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.comments.BlockComment;
import com.github.javaparser.ast.comments.Comment;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.expr.ArrayInitializerExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MemberValuePair;
import com.github.javaparser.ast.expr.NormalAnnotationExpr;
import com.github.javaparser.ast.expr.SingleMemberAnnotationExpr;
import com.github.javaparser.ast.expr.StringLiteralExpr;
import com.github.javaparser.ast.nodeTypes.NodeWithAnnotations;
import com.github.javaparser.ast.nodeTypes.NodeWithModifiers;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.ast.type.ReferenceType;

import java.util.List;
import java.util.function.Predicate;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.CollectionTools;
import org.zalsario.brownies.core.StringTools;
import org.zalsario.brownies.core.reflect.Access;
import org.zalsario.brownies.core.reflect.ClassTools;
import org.zalsario.brownies.core.strings.text.TextTools;

/**
 * JavaParser class to perform refactorings on parsed source code.<br>
 * TODO
 * <ul>
 * <li>Support usage like {@code Function.identity()} (instead of only {@code identity()}) when
 * removing import
 * </ul>
 */
public class JavaParserRefactor {
	/**
	 * Static reader shared by all instances and used to build new annotation and type nodes from
	 * names.
	 */
	static final JavaParserReader javaParserReader = new JavaParserReader();

	public static final String START_COMMENT_JAVADOC = "/**";
	public static final String START_COMMENT_BLOCK = "/*";
	public static final String END_COMMENT = "*/";
	/**
	 * Single space before the closing marker, so it lines up under the asterisks of the
	 * INDENT_COMMENT lines.
	 */
	public static final String END_COMMENT_INDENT = " ";
	public static final String INDENT_COMMENT = " * ";

	/**
	 * Kept fully qualified: the annotation itself is written with the part after the last dot, and
	 * this full form is what is looked up and imported.
	 */
	static final String suppressWarningClass = "java.lang.SuppressWarnings";

	boolean isBlockComment(String txt) {
		return txt.startsWith("/*") && !txt.startsWith("/**") && txt.endsWith("*/");
	}

	boolean isJavadocComment(String txt) {
		return txt.startsWith("/**") && txt.endsWith("*/");
	}

	public String getFileHeader(CompilationUnit cu) {
		Comment comment = cu.getComment().orElse(null);
		// Only a block comment counts as a file header; a Javadoc or line comment at the top of
		// the unit yields null.
		if (comment instanceof BlockComment) {
			return comment.getContent();
		} else {
			return null;
		}
	}

	public void setFileHeader(CompilationUnit cu, String fileHeader) {
		// Empty start and end markers are passed because BlockComment prints its own delimiters;
		// the content still gets the star-prefixed line layout.
		String text = doFormatComment(fileHeader, "", "");
		BlockComment newComment = new BlockComment(text);
		Comment oldComment = cu.getComment().orElse(null);
		// An existing block comment is taken to be the old header and is simply replaced.
		if (oldComment == null || oldComment instanceof BlockComment) {
			cu.setComment(newComment);
		} else {
			// If there was any other comment, move it to the child nodes or into an orphan comment
			addComment(cu, newComment);
		}
	}

	public void addComment(Node node, Comment comment) {
		// The comment displaced from the node is pushed down into its descendants; whatever none
		// of them accepts is kept as an orphan comment of this node, so no comment text is
		// dropped.
		comment = doPrependComment(node, comment);
		if (comment != null) {
			node.addOrphanComment(comment);
		}
	}

	/** Set node comment and pass old one (if existing) down to the child nodes, returning it if no child took it */
	Comment doPrependComment(Node node, Comment comment) {
		Comment oldComment = node.getComment().orElse(null);
		node.setComment(comment);
		if (oldComment == null) {
			return null;
		}

		// Children are tried in order: a child returns null once the comment found a free slot,
		// otherwise the comment it displaced is offered to the next sibling. Example: if the node
		// and its first child both had comments, the node's old comment moves onto that child and
		// the child's old one descends further.
		for (Node n : node.getChildNodes()) {
			oldComment = doPrependComment(n, oldComment);
			if (oldComment == null) {
				return null;
			}
		}
		return oldComment;
	}

	public String getCommentText(Comment comment) {
		// The printed form, delimiters included, is handed to JavaSourceTools to extract the text.
		String text = comment.toString();
		return JavaSourceTools.getCommentText(text);
	}

	public String formatBlockComment(String text) {
		return doFormatComment(text, START_COMMENT_BLOCK, END_COMMENT);
	}

	public String formatJavadocComment(String text) {
		return doFormatComment(text, START_COMMENT_JAVADOC, END_COMMENT);
	}

	/** Format comment text */
	String doFormatComment(String text, String startComment, String endComment) {
		// The line ending is taken from the first break in the text, so CRLF input yields CRLF
		// output; text without any break falls back to "\n".
		String eol = TextTools.getFirstEol(text);
		if (StringTools.isEmpty(eol)) {
			eol = "\n";
		}
		StringBuilder buf = new StringBuilder();

		buf.append(startComment).append(eol);

		TextTools.LineIterator iter = new TextTools.LineIterator(text);
		while (iter.hasNext()) {
			String line = iter.next();
			if (StringTools.isEmpty(TextTools.getEol(line))) {
				line = line + eol;
			}
			buf.append(INDENT_COMMENT).append(line);
		}
		buf.append(END_COMMENT_INDENT).append(endComment);
		return buf.toString();
	}

	public void removeComments(Node node) {
		// Nodes that are comments themselves are removed from their parent; every other node
		// visited drops its attached comment.
		node.walk(n -> {
			if (n instanceof Comment) {
				n.remove();
			} else {
				n.removeComment();
			}
		});
	}

	// Annotations

	public AnnotationExpr addSuppressWarnings(NodeWithAnnotations<?> node, String suppress) {
		// Get annotation (consider simple name as well)
		AnnotationExpr ae = getAnnotationByName(node, suppressWarningClass);
		// An annotation that already lists the value is returned unchanged, so repeated calls add
		// no duplicates.
		if (ae != null) {
			// Check if expression is already contained
			IList<String> strs = getSuppressedWarnings(ae);
			if (strs.contains(suppress)) {
				return ae;
			}
		}

		String name = ClassTools.getLocalNameByDot(suppressWarningClass);
		// When no annotation exists, a new one using the simple name and holding the single string
		// value is attached and returned directly.
		if (ae == null) {
			// Create new annotation
			ae = javaParserReader.createAnnotationExpr(name, new StringLiteralExpr(suppress));

			// Add annotation
			node.addAnnotation(ae);
			return ae;
		} else {
			// Add value to existing annotation
			Expression ex = getSingleExpression(ae);
			ArrayInitializerExpr aie = null;
			// A single string value is rewritten as an array initializer holding it, so a second
			// value can be appended: @SuppressWarnings("a") becomes @SuppressWarnings({"a", "b"}).
			if (ex instanceof StringLiteralExpr) {
				// Change to array initializer
				aie = new ArrayInitializerExpr();
				aie.getValues().add(new StringLiteralExpr(((StringLiteralExpr) ex).getValue()));

				ex.replace(aie);
			} else if (ex instanceof ArrayInitializerExpr) {
				aie = (ArrayInitializerExpr) ex;
			} else {
				// Any other member value form, such as a constant reference, is rejected.
				throw CheckTools.error("Unknown type: {}", ae);
			}
			aie.getValues().add(new StringLiteralExpr(suppress));
		}

		addImport((Node) node, suppressWarningClass);
		return ae;
	}

	AnnotationExpr getAnnotationByName(NodeWithAnnotations<?> node, String name) {
		// Consider FQN and simple name
		AnnotationExpr ans = node.getAnnotationByName(name).orElse(null);
		// The second lookup uses the part after the last dot, so both @java.lang.SuppressWarnings
		// and @SuppressWarnings are found.
		if (ans == null) {
			ans = node.getAnnotationByName(ClassTools.getLocalNameByDot(name)).orElse(null);
		}
		return ans;
	}

	public IList<String> getSuppressedWarnings(NodeWithAnnotations<?> node) {
		AnnotationExpr ans = getAnnotationByName(node, suppressWarningClass);
		if (ans == null) {
			// No annotation -> return empty list
			return GapList.create();
		} else {
			return getSuppressedWarnings(ans);
		}
	}

	Expression getSingleExpression(AnnotationExpr ae) {
		Expression ex;
		// Only the two forms carrying one value are accepted: @A(x) and @A(value = x). A normal
		// annotation with several pairs or another member name fails the check, and a marker
		// annotation without parentheses is an error.
		if (ae.isSingleMemberAnnotationExpr()) {
			SingleMemberAnnotationExpr smae = ae.asSingleMemberAnnotationExpr();
			ex = smae.getMemberValue();
		} else if (ae.isNormalAnnotationExpr()) {
			NormalAnnotationExpr nae = ae.asNormalAnnotationExpr();
			NodeList<MemberValuePair> pairs = nae.getPairs();
			CheckTools.check(pairs.size() == 1);
			MemberValuePair pair = pairs.get(0);
			CheckTools.check(pair.getNameAsString().equals("value"));
			ex = pair.getValue();
		} else {
			throw CheckTools.error("Unknown type: {}", ae);
		}
		return ex;
	}

	public IList<String> getSuppressedWarnings(AnnotationExpr ae) {
		Expression ex = getSingleExpression(ae);
		if (ex instanceof StringLiteralExpr) {
			String str = ((StringLiteralExpr) ex).getValue();
			return GapList.create(str);
		} else if (ex instanceof ArrayInitializerExpr) {
			List<Expression> cs = ((ArrayInitializerExpr) ex).getValues();
			// Each array element is cast to a string literal, so an element of another kind throws
			// ClassCastException. Example: {"a", "b"} yields [a, b].
			return CollectionTools.createMappedList(cs, c -> ((StringLiteralExpr) c).getValue());
		} else {
			throw CheckTools.error("Unknown type: {}", ae);
		}
	}

	public void addAnnotation(NodeWithAnnotations<?> node, String name) {
		// The tree receives the simple name, while the import of the full name goes to the
		// enclosing unit.
		String simpleName = ClassTools.getLocalNameByDot(name);
		AnnotationExpr ae = javaParserReader.createAnnotationExpr(simpleName);
		addAnnotation(node, ae);
		addImport((Node) node, name);
	}

	public void addAnnotation(NodeWithAnnotations<?> node, String name, Expression value) {
		String simpleName = ClassTools.getLocalNameByDot(name);
		AnnotationExpr ae = javaParserReader.createAnnotationExpr(simpleName, value);
		addAnnotation(node, ae);
		addImport((Node) node, name);
	}

	public void addAnnotation(NodeWithAnnotations<?> node, String name, String param, Expression value) {
		String simpleName = ClassTools.getLocalNameByDot(name);
		AnnotationExpr ae = javaParserReader.createAnnotationExpr(simpleName, param, value);
		addAnnotation(node, ae);
		addImport((Node) node, name);
	}

	/** Add annotation if generated annotation is not already present */
	void addAnnotation(NodeWithAnnotations<?> node, AnnotationExpr ae) {
		NodeList<AnnotationExpr> ans = node.getAnnotations();
		// Equality is JavaParser's structural node comparison, so an identical annotation is not
		// added twice, while the same annotation written with its qualified name does not match.
		if (!ans.contains(ae)) {
			node.addAnnotation(ae);
		}
	}

	// Imports

	public void addImport(Node node, String typeName) {
		CompilationUnit cu = JavaParserTools.getParentNode(node, CompilationUnit.class);
		// A node not attached to a compilation unit leaves the imports untouched.
		if (cu == null) {
			return;
		}
		cu.addImport(typeName);
	}

	public boolean removeImport(Node node, String typeName) {
		return doRemoveImport(node, typeName, false);
	}

	/** Remove import with exact typeName or same local name */
	boolean doRemoveImport(Node node, String typeName, boolean supportLocalName) {
		CompilationUnit cu = JavaParserTools.getParentNode(node, CompilationUnit.class);
		if (cu == null) {
			return false;
		}

		NodeList<ImportDeclaration> ids = cu.getImports();

		boolean removed = false;
		if (ids != null) {
			// The first pass removes exact matches of the import name. Only when none matched and
			// supportLocalName is set does a second pass remove every import ending in "." plus
			// the name. For example, "List" removes "java.util.List", and also "java.awt.List" if
			// both are present.
			removed = ids.removeIf(id -> {
				return id.getNameAsString().equals(typeName);
			});
			if (!removed && supportLocalName) {
				removed = ids.removeIf(id -> {
					return id.getNameAsString().endsWith("." + typeName);
				});
			}
		}
		return removed;
	}

	public void removeImport(Node node, Predicate<ImportDeclaration> filter) {
		CompilationUnit cu = JavaParserTools.getParentNode(node, CompilationUnit.class);
		if (cu == null) {
			return;
		}

		NodeList<ImportDeclaration> ids = cu.getImports();

		if (ids != null) {
			ids.removeIf(id -> {
				return filter.test(id);
			});
		}
	}

	// -----------------------------------------------------------------------
	// Class / Interface inheritance
	// -----------------------------------------------------------------------

	// TODO: Check: Do imports of implemented interfaces disappear?
	public void removeImplements(ClassOrInterfaceDeclaration cls, String typeName, boolean removeImport) {
		NodeList<ClassOrInterfaceType> types = cls.getImplementedTypes();
		doRemoveInherits(cls, typeName, removeImport, types);
	}

	// TODO: Check: Do imports of extended class or interfaces disappear?
	public void removeExtends(ClassOrInterfaceDeclaration cls, String typeName, boolean removeImport) {
		NodeList<ClassOrInterfaceType> types = cls.getExtendedTypes();
		doRemoveInherits(cls, typeName, removeImport, types);
	}

	public void doRemoveInherits(
			ClassOrInterfaceDeclaration cls,
			String typeName,
			boolean removeImport,
			NodeList<ClassOrInterfaceType> types) {
		// Do real removal
		boolean removed = types.removeIf(t -> t.getNameAsString().equals(typeName));
		if (!removed) {
			removed = types.removeIf(t -> typeName.endsWith("." + t.getNameAsString()));
		}
		CheckTools.check(removed, "Count not remove inheritance of {} for {}", typeName, JavaParserTools.getQualifiedName(cls));

		// Remove import
		if (removeImport) {
			// The suffix match is enabled, so typeName given either simple or qualified finds
			// "import java.io.Serializable".
			removed = doRemoveImport(cls, typeName, true);
			CheckTools.check(removed, "Count not remove import of {} for {}", typeName, JavaParserTools.getQualifiedName(cls));
		}
	}

	// TODO: Check: does removal of extends clear the import?
	// TODO: Should we allow typeName = null?
	public void removeClassExtends(ClassOrInterfaceDeclaration cls, boolean removeOldImport) {
		// Passing null clears the extends clause and adds no new type or import.
		setClassExtends(cls, null, removeOldImport);
	}

	// TODO: Consider type parameters of extended class
	public String getClassExtendsType(ClassOrInterfaceDeclaration cls) {
		NodeList<ClassOrInterfaceType> types = cls.getExtendedTypes();
		int size = types.size();
		// Zero or one extended type is accepted; an interface extending several types causes an
		// error. The string returned is the type as written in the source.
		if (size == 0) {
			return null;
		} else if (size > 1) {
			throw CheckTools.error("More than 1 entry in extends");
		} else {
			return types.get(0).asString();
		}
	}

	public IList<String> getClassExtendsTypes(ClassOrInterfaceDeclaration cls) {
		NodeList<ClassOrInterfaceType> types = cls.getExtendedTypes();
		return CollectionTools.createMappedList(types, type -> type.asString());
	}

	// TODO: Consider type parameters of extended class
	public void setClassExtends(ClassOrInterfaceDeclaration cls, String typeName, boolean removeOldImport) {
		// Interfaces are refused because they may extend several types; a class has at most one,
		// which is why only index 0 is saved as the old type.
		CheckTools.check(!cls.isInterface(), "Not a class, but an interface: {}", JavaParserTools.getQualifiedName(cls));

		ClassOrInterfaceType newType = null;
		if (typeName != null) {
			// Only the simple name is written into the extends clause; the full name becomes an
			// import.
			String t = ClassTools.getLocalNameByDot(typeName);
			newType = javaParserReader.createClassOrInterfaceType(t);
		}

		ClassOrInterfaceType oldType = null;
		NodeList<ClassOrInterfaceType> types = cls.getExtendedTypes();
		if (!types.isEmpty()) {
			oldType = types.get(0);
			types.clear();
		}

		// Replace extends with new extends
		if (newType != null) {
			types.add(newType);

			addImport(cls, typeName);
		}

		// Remove old import
		if (removeOldImport && oldType != null) {
			// The old type's simple identifier is used with the suffix match, so "Base" removes
			// "import a.b.Base". If no import matches, the check fails, for example when the
			// superclass needs no import.
			boolean removed = doRemoveImport(cls, oldType.getNameAsString(), true);
			CheckTools.check(removed, "Count not remove import of {} for {}", oldType.getNameAsString(), JavaParserTools.getQualifiedName(cls));
		}
	}

	// -----------------------------------------------------------------------
	// Methods
	// -----------------------------------------------------------------------

	public boolean removeThrownException(CallableDeclaration<?> md, String exception) {
		NodeList<ReferenceType> exs = md.getThrownExceptions();
		// Matching is on the exception as written, so "IOException" does not remove a clause
		// written "java.io.IOException"; returns whether anything was removed.
		return exs.removeIf(rt -> rt.asString().equals(exception));
	}

	// -----------------------------------------------------------------------
	// Fields
	// -----------------------------------------------------------------------

	public void removeField(VariableDeclarator vd) {
		FieldDeclaration fd = (FieldDeclaration) vd.getParentNode().get();
		// The field declaration must hold only this variable, because removing the whole
		// declaration would also drop its sibling variables.
		CheckTools.check(fd.getVariables().size() == 1);
		removeField(fd);
	}

	public void removeField(FieldDeclaration fd) {
		remove(fd);
	}

	public void remove(Node node) {
		boolean removed = node.remove();
		// Removal fails for a node without a parent, and the check turns that into an error.
		CheckTools.check(removed);
	}

	// -----------------------------------------------------------------------
	// Keywords
	// -----------------------------------------------------------------------

	public void setClassKeywords(TypeDeclaration<?> type, IList<Modifier.Keyword> keywords) {
		setKeywords(type, keywords);
	}

	public void setFieldKeywords(VariableDeclarator field, IList<Modifier.Keyword> keywords) {
		FieldDeclaration fd = JavaParserTools.getFieldDeclaration(field);
		setKeywords(fd, keywords);
	}

	public void setMethodKeywords(CallableDeclaration<?> method, IList<Modifier.Keyword> keywords) {
		setKeywords(method, keywords);
	}

	// TODO: Why not declaration?
	public void setKeywords(NodeWithModifiers<?> node, IList<Modifier.Keyword> keywords) {
		// All existing modifiers are replaced by the list, in the given order.
		node.setModifiers(keywords.toArray(Modifier.Keyword.class));
	}

	// -----------------------------------------------------------------------
	// Visibility
	// -----------------------------------------------------------------------

	public void setVisibility(NodeWithModifiers<?> nwm, Access access) {
		Modifier.Keyword kw = JavaParserTools.getKeywordFromAccess(access);
		setVisibilityKeyword(nwm, kw);
	}

	public void setVisibilityKeyword(NodeWithModifiers<?> nwm, Modifier.Keyword kw) {
		IList<Modifier.Keyword> kws = JavaParserTools.getKeywords(nwm);
		// Any existing visibility keyword is removed and the new one put first, keeping other
		// keywords in order: [static, private, final] with PUBLIC becomes [public, static, final].
		// A null keyword leaves package-private access.
		removeVisibilityKeyword(kws);
		if (kw != null) {
			kws.add(0, kw);
		}
		nwm.setModifiers(kws.toArray(Modifier.Keyword.class));
	}

	public void removeVisibilityKeyword(IList<Modifier.Keyword> keywords) {
		keywords.removeIf(kw -> (kw == Modifier.Keyword.PRIVATE) || (kw == Modifier.Keyword.PROTECTED) || (kw == Modifier.Keyword.PUBLIC));
	}

}
