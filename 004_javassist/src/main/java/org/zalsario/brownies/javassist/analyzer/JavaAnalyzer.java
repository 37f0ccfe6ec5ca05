package org.zalsario.brownies.javassist.analyzer;

import java.util.function.Function;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.logback.LogbackTools;
import org.zalsario.brownies.core.strings.StringFormatter;
import org.zalsario.brownies.javassist.helper.JavaModuleHelper;
import org.zalsario.brownies.javassist.sources.JavaParserReader;
import org.slf4j.Logger;

/**
 * Analyzes a Java application: classes are read from bytecode with Javassist into an
 * {@link ApplicationDef}, sources are attached with JavaParser. The analyzer holds the
 * application, its {@link ApplicationLoader} and {@link ApplicationSourceLoader} and the
 * {@link Config} they use. Problems found during analysis are logged and recorded.
 */
public class JavaAnalyzer {

	static final Logger LOG = LogbackTools.getLogger();

	/** Shared reflection access on methods of the model. */
	static final AnalyzerMethods analyzerMethods = new AnalyzerMethods();

	//-------------------------------------------------------------------------
	// Modes and configuration
	//-------------------------------------------------------------------------

	/** Which classes are loaded when a class is loaded on demand. */
	public enum LoadingMode {
		/** Super class and interfaces are loaded, as the JVM does. */
		JVM,
		/** All classes referenced by the class are loaded (without their references). */
		EAGER,
		/** Nothing more is loaded; other classes are loaded when they are needed. */
		LAZY
	}

	/** What a query returns for information that is missing because a class is not defined. */
	public enum MissingMode {
		RETURN_NULL,
		THROW_EXCEPTION,
		/** An empty default, e.g. an empty list; null where there is no default. */
		USE_DEFAULT
	}

	/** What is kept of a source file once it has been read. */
	public enum SourceLoadMode {
		NONE(false, false),
		ALL(true, true);

		final boolean cacheText;
		final boolean cacheDefinition;

		SourceLoadMode(boolean cacheText, boolean cacheDefinition) {
			this.cacheText = cacheText;
			this.cacheDefinition = cacheDefinition;
		}

		/** Returns true if the source text is kept. */
		public boolean canCacheText() {
			return cacheText;
		}

		/** Returns true if the parsed source is kept and attached to the definitions. */
		public boolean canCacheDefinition() {
			return cacheDefinition;
		}
	}

	/**
	 * Configuration of the analysis. The fields are read while analyzing, so changes apply to
	 * classes analyzed afterwards.
	 */
	public static class Config {
		public boolean analyzeFields = true;
		public boolean analyzeMethods = true;
		/** Record method calls made in method bodies. */
		public boolean analyzeMethodAccess = true;
		/** Record field accesses made in method bodies. */
		public boolean analyzeFieldAccess = true;
		/** Record the classes referenced by a class. */
		public boolean analyzeClassReferences = true;
		/** Do not record references of a class to itself. */
		public boolean removeSelfReference = true;
		public boolean handleAnnotations = true;
		/** Only annotations as declared, without the default values of their parameters. */
		public boolean handleDeclaredAnnotations;
		public boolean handleGenerics = true;
		/** Load referenced classes from the class path when they are needed. */
		public boolean loadOnDemand = true;
		/** Put classes in modules given by their class directory or jar, else all in the default module. */
		public boolean supportModules;
		public LoadingMode loadingMode = LoadingMode.JVM;
		public MissingMode missingMode = MissingMode.RETURN_NULL;
		/** Returns the classifier (e.g. "main", "test") of a module directory. */
		public Function<String, String> moduleClassifierProducer = JavaModuleHelper.getModuleClassifierProducer();
		/** Source caching when source files are loaded. */
		public SourceLoadMode sourceLoadModeInitial = SourceLoadMode.ALL;
		/** Source caching when a source is read because it is needed. */
		public SourceLoadMode sourceLoadModeDemand = SourceLoadMode.ALL;
	}

	//-------------------------------------------------------------------------
	// Problems
	//-------------------------------------------------------------------------

	/** Kind of problem, with a message pattern for its arguments. */
	public static class Problem {
		final String name;
		final String message;

		Problem(String name, String message) {
			this.name = name;
			this.message = message;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/** A recorded problem with its arguments. */
	public static class ProblemRecord {
		final Problem problem;
		final Object[] args;

		ProblemRecord(Problem problem, Object[] args) {
			this.problem = problem;
			this.args = args;
		}

		public Problem getProblem() {
			return problem;
		}

		public String getMessage() {
			return StringFormatter.format(problem.message, args);
		}

		@Override
		public String toString() {
			return problem + ": " + getMessage();
		}
	}

	public static final Problem ClassAlreadyHasDeclaringModule = new Problem("ClassAlreadyHasDeclaringModule",
			"Class {} is already declared in module {}, module {} ignored");
	public static final Problem SourceFileCannotBeRead = new Problem("SourceFileCannotBeRead", "Source file {} cannot be read");
	public static final Problem SourceFileCannotBeParsed = new Problem("SourceFileCannotBeParsed", "Source file {} cannot be parsed");
	public static final Problem NoObjectFoundForSource = new Problem("NoObjectFoundForSource", "No definition found for source of {}");
	public static final Problem NoSourceFoundForObject = new Problem("NoSourceFoundForObject", "No source found for {}");
	public static final Problem DuplicateObjectFoundForSource = new Problem("DuplicateObjectFoundForSource",
			"Definition of {} found in several sources");

	//-------------------------------------------------------------------------

	Config config = new Config();
	ApplicationDef app = new ApplicationDef();
	ApplicationLoader applicationLoader;
	ApplicationSourceLoader applicationSourceLoader;
	JavaParserReader javaParserReader = new JavaParserReader();

	/** Class path to load classes from (separated by the path separator), null for none. */
	String classPath;
	/** Load classes from the class path of this JVM. */
	boolean useApplicationClassPath;
	/** Load classes through the system class loader. */
	boolean useSystemClassLoader = true;

	final IList<ProblemRecord> problems = GapList.create();

	/**
	 * Creates an analyzer which loads classes through the system class loader.
	 */
	public JavaAnalyzer() {
		applicationLoader = new ApplicationLoader(this);
		applicationSourceLoader = new ApplicationSourceLoader(applicationLoader);
		app.applicationLoader = applicationLoader;
		init();
	}

	/**
	 * Initializes the loaders; call again after changing the class path settings.
	 */
	void init() {
		applicationLoader.init();
		applicationSourceLoader.init();
	}

	/** Returns the configuration; changes apply to classes analyzed afterwards. */
	public Config getConfig() {
		return config;
	}

	/**
	 * Returns the application; its loaders are {@link ApplicationDef#getApplicationLoader()} and
	 * {@link ApplicationDef#getApplicationSourceLoader()}.
	 */
	public ApplicationDef getApplication() {
		return app;
	}

	/**
	 * Sets where classes are loaded from and initializes the loaders again.
	 *
	 * @param classPath class path (separated by the path separator), null for none
	 * @param useApplicationClassPath load classes from the class path of this JVM
	 * @param useSystemClassLoader load classes through the system class loader
	 */
	public void setClassPath(String classPath, boolean useApplicationClassPath, boolean useSystemClassLoader) {
		this.classPath = classPath;
		this.useApplicationClassPath = useApplicationClassPath;
		this.useSystemClassLoader = useSystemClassLoader;
		init();
	}

	/**
	 * Analyzes the given class (and loads further classes as configured).
	 *
	 * @return definition of the class, null if its class file is not found
	 */
	public ClassDef analyzeClass(Class<?> clazz) {
		return applicationLoader.analyzeClass(clazz.getName());
	}

	/**
	 * Logs and records a problem.
	 */
	public synchronized void recordProblem(Problem problem, Object... args) {
		ProblemRecord pr = new ProblemRecord(problem, args);
		LOG.info("{}", pr);
		problems.add(pr);
	}

	/** Returns the problems recorded so far. */
	public synchronized IList<ProblemRecord> getProblems() {
		return problems.copy();
	}
}
