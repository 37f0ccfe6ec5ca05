/*
 * Loads Java source files for an analyzed application and links their parsed syntax nodes to the
 * class, field and method definitions built from bytecode. Files can be loaded in bulk through
 * loadSourceFiles or per class on demand through attachSource and loadSource. Each load reads text
 * and may parse a CompilationUnit, and both are cached on a SourceDef according to the initial or
 * the demand load mode. Caching a CompilationUnit starts attachment: a package-info declaration
 * goes to its package's info class, while other type declarations are matched by name to ClassDefs
 * and then to their fields and methods. Mismatches are recorded as problems on the JavaAnalyzer,
 * and init must run before any loading because the reader and config are only copied there.
 */
package org.zalsario.brownies.javassist.analyzer;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.PackageDeclaration;
import com.github.javaparser.ast.body.AnnotationDeclaration;
import com.github.javaparser.ast.body.AnnotationMemberDeclaration;
import com.github.javaparser.ast.body.CallableDeclaration;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import lombok.Getter;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.ICollectionTools;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.collections.Key1List;
import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.TypeTools;
import org.zalsario.brownies.core.classloader.ClassPathResource;
import org.zalsario.brownies.core.classloader.ClassPathResources;
import org.zalsario.brownies.core.collections.CollectionMatcher;
import org.zalsario.brownies.core.collections.Iterate;
import org.zalsario.brownies.core.concurrent.ExecutorServiceTools.IterateExecutor;
import org.zalsario.brownies.core.files.FilePath;
import org.zalsario.brownies.core.logback.LogbackTools;
import org.zalsario.brownies.core.reflect.ClassTools;
import org.zalsario.brownies.core.reflect.NestedClassType;
import org.zalsario.brownies.core.reflect.ReflectModifier;
import org.zalsario.brownies.javassist.JavassistAnnotations;
import org.zalsario.brownies.javassist.helper.JavaModuleHelper;
import org.zalsario.brownies.javassist.analyzer.AnalyzerMethods;
import org.zalsario.brownies.javassist.sources.JavaParserReader;
import org.zalsario.brownies.javassist.sources.JavaParserTools;
import org.slf4j.Logger;

public class ApplicationSourceLoader {

	static final Logger LOG = LogbackTools.getLogger();

	/**
	 * Copied from the analyzer in init; until init runs they are null, and any read, parse or mode
	 * check would fail.
	 */
	JavaAnalyzer.Config config;
	JavaAnalyzer javaAnalyzer;
	ApplicationLoader applicationLoader;
	JavaParserReader javaParserReader;

	ClassPathResources sourceFiles = new ClassPathResources();

	/**
	 * Keyed by property name; every property is evaluated against each source text cached in a
	 * text-caching mode, filling that source's sourcePropertyMap.
	 */
	@Getter
	Key1List<SourceProperty, String> sourceProperties = new Key1List.Builder<SourceProperty, String>().withPrimaryKey1Map(SourceProperty::getName).build();

	/**
	 * Takes the analyzer from the loader; reader and config are not available yet, so init has to
	 * follow.
	 */
	public ApplicationSourceLoader(ApplicationLoader applicationLoader) {
		this.applicationLoader = CheckTools.checkNonNull(applicationLoader);
		this.javaAnalyzer = CheckTools.checkNonNull(applicationLoader.getJavaAnalyzer());
	}

	void init() {
		this.javaParserReader = this.javaAnalyzer.javaParserReader;
		this.config = this.javaAnalyzer.config;
	}

	/**
	 * Each resource is passed to loadSourceFile through an IterateExecutor and the resulting
	 * SourceDefs are discarded; addSource, the step that registers into shared application state,
	 * is synchronized.
	 */
	public void loadSourceFiles(ApplicationDef app, ClassPathResources sourceFiles) {
		new IterateExecutor().executeConsumer(Iterate.of(sourceFiles), cpr -> loadSourceFile(app, cpr));
	}

	/**
	 * Loading the declaring class attaches all members declared in that source, so a member still
	 * without data here has no matching declaration and is marked resolved with a null node.
	 */
	public void attachSource(MemberDef md) {
		attachSource(md.getDeclaringClass());
		if (!md.sourceNode.hasData()) {
			md.sourceNode.set(null);
		}
	}

	/**
	 * The early return makes repeated calls cheap, and setting null after a failed load marks the
	 * class as resolved, so the next call returns immediately instead of reading the file again.
	 */
	public void attachSource(ClassDef cd) {
		if (cd.sourceNode.hasData()) {
			return;
		}
		doLoadSource(cd);
		if (!cd.sourceNode.hasData()) {
			cd.sourceNode.set(null);
		}
	}

	/**
	 * A null result means either that a source is already attached or that no source could be
	 * located, read or parsed.
	 */
	public SourceDef loadSource(ClassDef cd) {
		if (cd.sourceNode.hasData()) {
			return null; 
		}
		return doLoadSource(cd);
	}

	/**
	 * The source path is resolved against the class's module directory, which is why a module
	 * without a full path ends the lookup.
	 */
	SourceDef doLoadSource(ClassDef cd) {
		FilePath sourceFile = cd.getSourceRelativePath();
		// Without a module directory (the default module) the source file cannot be located
		if (sourceFile == null || cd.getModule().getFullPath() == null) {
			return null;
		}

		ClassPathResource cpr = getClassPathResource(sourceFile, cd.getModule());
		SourceDef sd = loadSourceFile(cd.getApplication(), cpr);
		// A source the initial mode did not parse is parsed now with the demand mode
		if (sd != null && !config.sourceLoadModeInitial.canCacheDefinition()) {
			sd.getCompilationUnit();
		}
		// Parsed source file may not contain the requested class
		return sd;
	}

	/**
	 * Text is read from disk and cached under the demand mode, so a later call in a text-caching
	 * mode does not come here again, as the assertion expects.
	 */
	public String getSourceText(SourceDef sd) {
		// We know that in this case no CompilationUnit has been loaded,
		// this would have cached the source text as well
		assert (sd.sourceText == null);
		String text = readSourceFile(sd);
		cacheSourceText(sd, text, config.sourceLoadModeDemand);
		return text;
	}

	/**
	 * Regenerates the text from the parsed tree with the reader's printOriginal rather than
	 * reading the file.
	 */
	public String getSourceText(CompilationUnit cu) {
		assert (cu != null);
		return javaParserReader.printOriginal(cu);
	}

	/**
	 * Returns null when the file cannot be read; a parse failure also yields null, and
	 * cacheSourceDefinition then leaves the source unattached.
	 */
	public CompilationUnit getCompilationUnit(SourceDef sd) {
		// We know that in this case no CompilationUnit has been loaded
		assert (sd.compilationUnit == null);

		String sourceText = getSourceText(sd);
		if (sourceText == null) {
			return null;
		}

		CompilationUnit cu = parseSourceText(sourceText);
		cacheSourceDefinition(sd, cu, config.sourceLoadModeDemand);
		return cu;
	}

	/**
	 * Decides how much work the initial load does: a resource without a class path directory must
	 * be parsed to learn its package, parsing needs the text, and otherwise only what the initial
	 * mode can cache is read or parsed.
	 */
	SourceDef loadSourceFile(ApplicationDef app, ClassPathResource cpr) {
		LOG.debug("loadSourceFile: {}", cpr);
		// Without a class path directory the relative path is unknown and has to be derived from
		// the package declaration.
		boolean needsClassPathResource = cpr.getClassPathDir().isEmpty(); 
		boolean needsCu = needsClassPathResource || config.sourceLoadModeInitial.canCacheDefinition();
		// When nothing is needed, no file is read at all and the SourceDef is only registered,
		// leaving text and tree for later demand loading.
		boolean needsText = needsCu || config.sourceLoadModeInitial.canCacheText();

		String sourceText = null;
		if (needsText) {
			sourceText = readSourceFile(cpr.getFullPath());
		}

		CompilationUnit cu = null;
		if (needsCu && sourceText != null) {
			cu = parseSourceText(sourceText);
		}

		// A file whose relative path cannot be derived is reported and not registered, so no
		// SourceDef exists for it.
		if (needsClassPathResource) {
			if (cu == null) {
				String file = cpr.getFullPath().getPath();
				if (sourceText == null) {
					reportSourceFileCannotBeRead(file);
				} else {
					reportSourceFileCannotBeParsed(file);
				}
				return null;
			}
			// The resource is rebuilt with the relative path taken from the parsed package
			// declaration.
			cpr = getClassPathResource(cpr.getFullPath(), cu);
		}
		
		// Registration comes before caching because both cache steps store into the returned
		// SourceDef.
		SourceDef sd = addSource(app, cpr);
		cacheSourceText(sd, sourceText, config.sourceLoadModeInitial);
		cacheSourceDefinition(sd, cu, config.sourceLoadModeInitial);
		return sd;
	}

	/**
	 * Get-or-create lookups make loading the same file again reuse its module and SourceDef, with
	 * only fileInfo replaced.
	 */
	synchronized SourceDef addSource(ApplicationDef app, ClassPathResource sourceFile) {
		String moduleDir = sourceFile.getClassPathDir().getPath();
		String name = JavaModuleHelper.getSourceModuleName(moduleDir);
		SourceModuleDef od = applicationLoader.getOrCreateSourceModule(app, name, moduleDir);
		SourceDef sd = applicationLoader.getOrCreateSource(od, sourceFile.getRelativePath().getPath());
		sd.fileInfo = sourceFile.getFileInfo();
		return sd;
	}

	/**
	 * Null text leaves any earlier cached text and property map unchanged; a mode that cannot
	 * cache text caches nothing.
	 */
	void cacheSourceText(SourceDef sd, String sourceText, JavaAnalyzer.SourceLoadMode mode) {
		if (sourceText == null) {
			return;
		}
		if (mode.canCacheText()) {
			sd.sourceText = sourceText;

			Map<String, Boolean> sourcePropertyMap = null;
			if (sourceText != null) {
				sourcePropertyMap = applySourceProperties(sourceText);
			}
			sd.sourcePropertyMap = sourcePropertyMap;
		}
	}

	/**
	 * The tree must be stored before attachSource runs, because attachment reads it back through
	 * sd.getCompilationUnit.
	 */
	void cacheSourceDefinition(SourceDef sd, CompilationUnit cu, JavaAnalyzer.SourceLoadMode mode) {
		if (cu == null) {
			return;
		}
		if (mode.canCacheDefinition()) {
			sd.compilationUnit = cu;
			attachSource(sd);
		}
	}

	/**
	 * The relative path is the package path joined with the source file's name, so a file anywhere
	 * on disk gets a package-based relative path.
	 */
	ClassPathResource getClassPathResource(FilePath fullSourceFile, CompilationUnit cu) {
		assert (cu != null);
		String pkg = JavaParserTools.getPackageName(cu);
		FilePath relFile = FilePath.of(ClassTools.getPathFromClass(pkg), fullSourceFile.getName());
		return ClassPathResource.ofPaths(fullSourceFile, relFile);
	}

	/**
	 * Joins the module directory with the class's relative source path.
	 */
	ClassPathResource getClassPathResource(FilePath relSourceFile, ModuleDef md) {
		assert (md != null);
		return ClassPathResource.ofRelativePath(md.getFullPath(), relSourceFile);
	}

	/**
	 * Maps each property name to whether that property needs the parsed source for this text; with
	 * no registered properties the map is empty.
	 */
	Map<String, Boolean> applySourceProperties(String src) {
		Map<String, Boolean> sourcePropertyMap = new HashMap<>();
		for (SourceProperty sp : sourceProperties) {
			boolean needsParse = sp.needsParsedSource(src);
			sourcePropertyMap.put(sp.getName(), needsParse);
		}
		return sourcePropertyMap;
	}

	String readSourceFile(SourceDef sd) {
		return readSourceFile(sd.getFullPath());
	}

	String readSourceFile(FilePath sourceFile) {
		return javaParserReader.readCompilationFile(sourceFile);
	}

	CompilationUnit parseSourceText(String sourceText) {
		return javaParserReader.parseCompilationUnit(sourceText);
	}

	// -----------------------------------------------------------------------
	// Attach source
	// -----------------------------------------------------------------------
	
	void attachSource(SourceDef sd) {
		// A package-info file carries a package declaration rather than types, so it is attached
		// to the package's info class; any other file attaches its types.
		ApplicationDef app = sd.getApplication();
		CompilationUnit cu = sd.getCompilationUnit();
		assert (cu != null);
		if ("package-info.java".equals(sd.getName())) {
			attachSourcePackage(app, cu);
		} else {
			attachSourceClasses(app, cu);
		}
	}

	void attachSourcePackage(ApplicationDef app, CompilationUnit cu) {
		String pkgName = JavaParserTools.getPackageName(cu);
		PackageDeclaration pe = JavaParserTools.getPackageDeclaration(cu);
		// Null both when the package is unknown and when it has no info class.
		ClassDef cd = getPackageInfoClass(app, pkgName);
		if (cd == null) {
			// Only an annotated package-info is compiled to a class, so only then is it missing.
			if (needsPackageInfoClass(pe)) {
				reportNoObjectFoundForSource(pkgName);
			}
			return;
		}

		// The node is overwritten anyway; the duplicate is only reported (attaching the same source again is none).
		if (cd.sourceNode.getIfExists() != null && cd.sourceNode.getIfExists() != pe) {
			reportDuplicateObjectFoundForSource(pkgName);
		}
		cd.sourceNode.set(pe);
	}

	boolean needsPackageInfoClass(PackageDeclaration pe) {
		JavassistAnnotations.AnnotationSetCt ans = JavaParserTools.getAnnotations(pe);
		if (ans.getAnnotations().isEmpty()) {
			// No annotation => package-info not compiled
			return false;
		}
		return true;
	}

	ClassDef getPackageInfoClass(ApplicationDef app, String pkgName) {
		PackageDef pd = app.getPackageDef(pkgName);
		if (pd == null) {
			return null;
		}
		return pd.getPackageInfo();
	}

	/**
	 * Names are adjusted before lookup so anonymous classes match their compiled names; fields and
	 * methods are only attached for types whose ClassDef exists.
	 */
	void attachSourceClasses(ApplicationDef app, CompilationUnit cu) {
		Map<Node, String> typesMap = JavaParserTools.getAllTypesMap(cu);
		adjustTypesMap(app, typesMap);

		for (Map.Entry<Node, String> type : typesMap.entrySet()) {
			String typeName = type.getValue();
			ClassDef cd = app.getClassDef(typeName);
			if (cd == null) {
				reportNoObjectFoundForSource(typeName);
				continue;
			}

			Node td = type.getKey();
			// Re-attaching the same node is not reported; only a different node for an already
			// attached class counts as a duplicate.
			if (cd.sourceNode.getIfExists() != null && cd.sourceNode.getIfExists() != td) {
				reportDuplicateObjectFoundForSource(typeName);
			}
			cd.sourceNode.set(td);

			attachSourceFields(cd, td);
			attachSourceMethods(cd, td);
		}
	}

	/**
	 * Anonymous class numbers from the source may differ from the compiled ones, so the names
	 * under each parent are paired by rank. With source numbers 1, 2, 3 and compiled numbers 2, 5,
	 * source 1 maps to 2, 2 maps to 5, and 3 counts on from the last compiled number to 6.
	 */
	void adjustTypesMap(ApplicationDef app, Map<Node, String> typesMap) {
		// Anonymous class numbers are sorted as numbers, so $2 comes before $10
		Comparator<String> numberOrder = Comparator.comparingInt(String::length).thenComparing(Comparator.naturalOrder());
		Map<String, TreeSet<String>> parents = new HashMap<>();
		for (String type : typesMap.values()) {
			if (ClassTools.isAnonymousClass(type)) {
				String parent = ClassTools.getParentNameByDollar(type);
				String local = ClassTools.getClassSimpleName(type);
				parents.computeIfAbsent(parent, t -> new TreeSet<>(numberOrder)).add(local);
			}
		}
		if (parents.isEmpty()) {
			return;
		}

		Map<String, String> namesMap = new HashMap<>(); // old name => new name
		for (Map.Entry<String, TreeSet<String>> entry : parents.entrySet()) {
			String parent = entry.getKey();
			TreeSet<String> srcNames = entry.getValue();
			// Only anonymous classes compiled under this parent take part; a parent with none
			// keeps its source names.
			Set<ClassDef> cds = app.getClassesDeclaredInClass(parent).filter(c -> c.getNestedClassType() == NestedClassType.ANONYMOUS_CLASS);
			if (cds.isEmpty()) {
				continue;
			}

			TreeSet<String> binNames = ICollectionTools.map(cds, ClassDef::getSimpleName, () -> new TreeSet<>(numberOrder));
			// Identical name sets need no renaming.
			if (srcNames.equals(binNames)) {
				continue;
			}

			IList<String> srcList = GapList.create(srcNames);
			IList<String> binList = GapList.create(binNames);
			int index = -1; // when using numbers we need to match binary names
			for (int i = 0; i < srcList.size(); i++) {
				String oldName = parent + srcList.get(i);
				String newName;
				if (i < binList.size()) {
					newName = parent + binList.get(i);
				} else {
					// The counter starts once from the last compiled name; cds is non-empty here,
					// so that element exists.
					if (index == -1) {
						index = TypeTools.parseInt(binList.get(i - 1));
					}
					index++;
					newName = parent + "$" + index;
				}
				namesMap.put(oldName, newName);
			}
		}
		if (namesMap.isEmpty()) {
			return;
		}

		// Renames in place via setValue; types without a mapping keep their names.
		for (Map.Entry<Node, String> entry : typesMap.entrySet()) {
			String oldName = entry.getValue();
			String newName = namesMap.get(oldName);
			if (newName != null) {
				entry.setValue(newName);
			}
		}
	}

	/**
	 * Each declared field is looked up individually, and afterwards every declared field still
	 * without data is marked resolved with a null node.
	 */
	void attachSourceFields(ClassDef cd, Node type) {
		// Field declarations in source order
		IList<Node> fes = JavaParserTools.getFields(type);
		IList<FieldDef> fds = cd.getDeclaredFields();

		for (Node fe : fes) {
			FieldDef fd = SourceHelper.getFieldDef(cd, fe);
			if (fd == null) {
				reportNoObjectFoundForSource(JavaParserTools.getQualifiedName(fe));
				continue;
			}
			if (fd.sourceNode.getIfExists() != null && fd.sourceNode.getIfExists() != fe) {
				reportDuplicateObjectFoundForSource(JavaParserTools.getQualifiedName(fe));
			}
			fd.sourceNode.set(fe);
		}

		// Set "no source found" for all fields not yet set (InnerClass.class => field [class$] has been added)
		for (FieldDef fd : fds) {
			if (!fd.sourceNode.hasData()) {
				if (needsSourceDefinition(fd)) {
					reportNoSourceFoundForObject(fd.getQualifiedName());
				}
				fd.sourceNode.set(null);
			}
		}
	}

	boolean needsSourceDefinition(FieldDef fd) {
		// A field only known from an access is not declared by the class
		if (!fd.isBytecodeDefined() || ReflectModifier.isSynthetic(fd.getModifiers())) {
			return false;
		}
		return true;
	}

	/**
	 * Class constructors are filtered out first, so they are neither matched nor reported as
	 * missing.
	 */
	void attachSourceMethods(ClassDef cd, Node type) {
		// Attach methods to MethodDef

		// mds contains all method definitions that have to correspond to an
		// element of the source code
		IList<MethodDef> mds = cd.getDeclaredMethods();
		mds = mds.filter(m -> !m.isClassConstructor());

		if (type instanceof AnnotationDeclaration) {
			AnnotationDeclaration ad = (AnnotationDeclaration) type;
			IList<AnnotationMemberDeclaration> amds = JavaParserTools.getAnnotationMethods(ad);
			attachSourceAnnotationMembers(cd, mds, amds);
		} else {
			// mes contains all method definitions as defined in the source code
			IList<CallableDeclaration<?>> mes = JavaParserTools.getCallableMethods(type);
			attachSourceMethod(mds, mes);
		}

		// Set "no source found" for all methods not yet set (InnerClass.class => method [class$]
		// has been added)
		for (MethodDef md : mds) {
			if (!md.sourceNode.hasData()) {
				if (needsSourceDefinition(md)) {
					reportNoSourceFoundForObject(md.getQualifiedName());
				}
				md.sourceNode.set(null);
			}
		}
	}

	/**
	 * Candidates are grouped by name and then paired by parameters; with unmatched entries
	 * included, a declaration without any MethodDef appears with a null value and is reported.
	 */
	void attachSourceMethod(IList<MethodDef> mds, IList<CallableDeclaration<?>> mes) {
		// Use CollectionMatcher to match MethodDef with their declaration
		Map<CallableDeclaration<?>, MethodDef> result = CollectionMatcher.of(mds, mes) //
				.setGroupFunctions(md -> SourceHelper.getName(md), me -> JavaParserTools.getMethodName(me)) //
				.setMatchFunction((md, me) -> SourceHelper.matchParameters(me, md)) //
				.setIncludeUnmatched(true) //
				.select();

		for (Map.Entry<CallableDeclaration<?>, MethodDef> entry : result.entrySet()) {
			CallableDeclaration<?> me = entry.getKey();
			MethodDef md = entry.getValue();
			if (md == null) {
				reportNoObjectFoundForSource(JavaParserTools.getQualifiedName(me));
				continue;
			}
			if (md.sourceNode.getIfExists() != null && md.sourceNode.getIfExists() != me) {
				reportDuplicateObjectFoundForSource(JavaParserTools.getQualifiedName(me));
			}
			md.sourceNode.set(me);
		}
	}

	/**
	 * Annotation members are looked up one by one through SourceHelper instead of the matcher.
	 */
	void attachSourceAnnotationMembers(ClassDef cd, IList<MethodDef> mds, IList<AnnotationMemberDeclaration> amds) {
		// Look up the MethodDef for each annotation member declaration
		for (AnnotationMemberDeclaration amd : amds) {
			MethodDef md = SourceHelper.getMethodDef(cd, amd);
			if (md == null) {
				reportNoObjectFoundForSource(JavaParserTools.getQualifiedName(amd));
				continue;
			}
			if (md.sourceNode.getIfExists() != null && md.sourceNode.getIfExists() != amd) {
				reportDuplicateObjectFoundForSource(JavaParserTools.getQualifiedName(amd));
			}
			md.sourceNode.set(amd);
		}
	}

	/**
	 * Only methods that are defined in bytecode, are not synthetic or enum methods and are not
	 * class constructors or possible default constructors are expected to have a declaration; the
	 * others get a null node without a report.
	 */
	boolean needsSourceDefinition(MethodDef md) {
		AnalyzerMethods am = JavaAnalyzer.analyzerMethods;

		// A method only known from a call is not declared by the class
		if (!md.isBytecodeDefined() || am.isSynthetic(md)) {
			return false;
		}
		if (am.isEnumMethod(md)) {
			return false;
		}

		if (md.isConstructor()) {
			if (am.isClassConstructor(md)) {
				return false;
			}
			// Default constructor
			if (am.isPossibleDefaultConstructor(md)) {
				// Default constructor might be synthetic or explicitly defined as public
				return false;
			}
		}
		return true;
	}

	// -----------------------------------------------------------------------
	// Report
	// -----------------------------------------------------------------------

	void reportSourceFileCannotBeRead(String qname) {
		// Problems are recorded on the analyzer instead of being thrown, so loading continues with
		// the next file or member.
		javaAnalyzer.recordProblem(JavaAnalyzer.SourceFileCannotBeRead, qname);
	}

	void reportSourceFileCannotBeParsed(String qname) {
		javaAnalyzer.recordProblem(JavaAnalyzer.SourceFileCannotBeParsed, qname);
	}

	void reportNoObjectFoundForSource(String qname) {
		javaAnalyzer.recordProblem(JavaAnalyzer.NoObjectFoundForSource, qname);
	}

	void reportNoSourceFoundForObject(String qname) {
		javaAnalyzer.recordProblem(JavaAnalyzer.NoSourceFoundForObject, qname);
	}

	void reportDuplicateObjectFoundForSource(String qname) {
		javaAnalyzer.recordProblem(JavaAnalyzer.DuplicateObjectFoundForSource, qname);
	}

}
