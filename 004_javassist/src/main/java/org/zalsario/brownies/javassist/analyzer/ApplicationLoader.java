package org.zalsario.brownies.javassist.analyzer;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.Timer;
import org.zalsario.brownies.core.classloader.ClassPath;
import org.zalsario.brownies.core.classloader.ClassPathLoader;
import org.zalsario.brownies.core.classloader.ClassPathResource;
import org.zalsario.brownies.core.classloader.ClassPathResources;
import org.zalsario.brownies.core.classloader.ClassPathTools;
import org.zalsario.brownies.core.classloader.ResourceLoader;
import org.zalsario.brownies.core.classloader.ResourceLoaderClassLoader;
import org.zalsario.brownies.core.classloader.ResourceLoaderClassPath;
import org.zalsario.brownies.core.collections.Iterate;
import org.zalsario.brownies.core.concurrent.ExecutorServiceTools.IterateExecutor;
import org.zalsario.brownies.core.files.FilePath;
import org.zalsario.brownies.core.files.PathTools;
import org.zalsario.brownies.core.logback.LogbackTools;
import org.zalsario.brownies.core.objects.Tuple;
import org.zalsario.brownies.core.reflect.ClassTools;
import org.zalsario.brownies.core.reflect.IReflection;
import org.zalsario.brownies.core.reflect.ReflectAnnotations;
import org.zalsario.brownies.core.reflect.ReflectSignature;
import org.zalsario.brownies.javassist.JavassistAnnotations;
import org.zalsario.brownies.javassist.JavassistReflection;
import org.zalsario.brownies.javassist.JavassistTools;
import org.zalsario.brownies.javassist.helper.JavaModuleHelper;
import org.slf4j.Logger;

// Loads classes using Javassist and creates the corresponding definitions of the application
public class ApplicationLoader {

	static final Logger LOG = LogbackTools.getLogger();

	// Only used to access pure reflection information
	static final JavassistReflection javassistReflection = new JavassistReflection();

	JavaAnalyzer javaAnalyzer;
	JavaAnalyzer.Config config;

	// Main objects
	ApplicationLoaderMethods applicationLoaderMethods;
	ApplicationLoaderAnnotations applicationLoaderAnnotations;
	ApplicationLoaderReferences applicationLoaderReferences;
	ApplicationLoaderClass applicationLoaderClass;
	// Only for convenience
	ApplicationSourceLoader applicationSourceLoader;

	// Class path to load classes from
	ClassPathLoader classPathLoader;

	JavassistTools.JavassistPool javassistPool;

	// Set if automatic class loading is enabled
	boolean supportClasses;

	int age;

	public ApplicationLoader(JavaAnalyzer javaAnalyzer) {
		this.javaAnalyzer = CheckTools.checkNonNull(javaAnalyzer);
	}

	void init() {
		config = javaAnalyzer.config;

		applicationLoaderMethods 		= new ApplicationLoaderMethods(this);
		applicationLoaderAnnotations 	= new ApplicationLoaderAnnotations(this);
		applicationLoaderReferences 	= new ApplicationLoaderReferences(this);
		applicationLoaderClass 			= new ApplicationLoaderClass(this);
		applicationSourceLoader 		= javaAnalyzer.applicationSourceLoader;

		// Use separate javassist pool so that there are no interactions with system class path / other analysis
		javassistPool = new JavassistTools.JavassistPool();

		classPathLoader = createClassPathLoader();
	}

	ClassPathLoader createClassPathLoader() {
		ClassPathLoader cpl = new ClassPathLoader();

		// Class support is enabled as soon as any class source is configured. The loaders are
		// added in this order: explicit class path, application class path, then system class
		// loader.
		boolean add = false;
		IList<ResourceLoader> resourceLoaders = cpl.getResourceLoaders();
		if (javaAnalyzer.classPath != null) {
			resourceLoaders.add(new ResourceLoaderClassPath().setClassPath(new ClassPath(javaAnalyzer.classPath)));
			add = true;
		}
		if (javaAnalyzer.useApplicationClassPath) {
			String cp = ClassPathTools.getSystemClassPath();
			resourceLoaders.add(new ResourceLoaderClassPath().setClassPath(new ClassPath(cp)));
			add = true;
		}
		if (javaAnalyzer.useSystemClassLoader) {
			resourceLoaders.add(new ResourceLoaderClassLoader());
			add = true;
		}
		if (add) {
			supportClasses = true;
		}
		return cpl;
	}

	boolean isSupportClasses() {
		return supportClasses;
	}

	JavaAnalyzer getJavaAnalyzer() {
		return javaAnalyzer;
	}

	ApplicationSourceLoader getApplicationSourceLoader() {
		return applicationSourceLoader;
	}

	ApplicationDef getApplication() {
		return javaAnalyzer.app;
	}

	int getAge() {
		return age;
	}
	void incAge() {
		age++;
	}

	// *
	// * Analyze class path resources
	// *

	public ClassPathResources analyzeClassPathResources(ClassPathResources cprs) {
		// Analyzing resources enables class support even if no class source was configured.
		this.supportClasses = true;

		// Bulk analysis runs with loadOnDemand off, so analyzing one class does not pull in
		// classes it references from the class path.
		return runWithoutLoading(() -> {
			// Load classes
			Timer t = new Timer();
			IterateExecutor ie = new IterateExecutor();
			IList<CtClass> ccs = ie.executeFunctionGetValue(Iterate.of(cprs), cpr -> loadClassFromFile(cpr.getFullPath().getPath()) );
			LOG.info("Parse {}", t.elapsedString());

			// The loop below pairs each parsed class with its resource by index, so there must be
			// exactly one result per input resource.
			CheckTools.check(cprs.size() == ccs.size());
			ClassPathResources cprsNotLoaded = new ClassPathResources();

			// Fix class path resources (break class path dir/path into relative path)
			// Use only classes for which input resource path matches computed one
			IList<Tuple<ClassPathResource, CtClass>> cfs = GapList.create();
			for (int i = 0; i < ccs.size(); i++) {
				CtClass cc = ccs.get(i);
				String cn = javassistReflection.getClassName(cc);
				String cf = ClassTools.getClassFileFromClass(cn);
				ClassPathResource oldCpr = cprs.get(i);
				ClassPathResource cpr = oldCpr;
				// A resource without a class path dir is rebuilt with a relative path derived from
				// the class name. The original resource is reported if the paths do not match.
				if (cpr.getClassPathDir().isEmpty()) {
					cpr = ClassPathResource.ofPaths(cpr.getFullPath(), FilePath.of(cf));
				}
				if (cf.equals(cpr.getRelativePath().getPath())) {
					cfs.add(Tuple.of(cpr, cc));
				} else {
					// The unmodified input resource is returned, not the rebuilt one.
					cprsNotLoaded.add(oldCpr);
				}
			}

			// Call corresponding analyzeClass() method
			t.restart();
			// Analysis runs on a single thread because it mutates the shared application model,
			// the age counter and config flags, none of which are guarded here. Only the parsing
			// above runs in parallel.
			ie = new IterateExecutor().setNumThreads(1);
			ie.executeConsumer(Iterate.of(cfs), e -> {
				CtClass cc = e.getItem1();
				ClassPathResource cpr = e.getItem0();
				analyzeClass(cpr, null, cc);
			});
			LOG.info("Analyze {}", t.elapsedString());

			return cprsNotLoaded;
		});
	}

	// *
	// * Analyze class
	// *

	// Note:
	// If a class was already loaded before, it is not loaded anymore.
	// Due to this it is safe to call multiple times this method with classes
	// from the same class path dir.

	public ClassDef analyzeClassFile(String classFile) {
		LOG.debug("analyzeClassFile: {}", classFile);
		this.supportClasses = true;
		CtClass cc = loadClassFromFile(classFile);
		String moduleDir = null;
		if (config.supportModules) {
			moduleDir = JavassistTools.getClassesDirFromClass(cc, classFile);
			// Use unix path separator
			moduleDir = PathTools.getPlatformPath(moduleDir, '/');
		}
		return analyzeClass(null, moduleDir, cc);
	}

	public ClassDef analyzeClass(String className) {
		this.supportClasses = true;
		boolean loadOnDemand = config.loadOnDemand;
		// On-demand loading is forced for this call, and the caller's setting is restored even on
		// exception. mustCreate false makes an unknown class return null instead of a placeholder.
		try {
			config.loadOnDemand = true;
			return doAnalyzeClass(className, false);
		} finally {
			config.loadOnDemand = loadOnDemand;
		}
	}

	ClassDef doAnalyzeClass(String className) {
		return doAnalyzeClass(className, true);
	}

	ClassDef doAnalyzeClass(String className, boolean mustCreate) {
		// TODO: We should load class (and recursively interfaces/superclass and nested fields)

		ClassDef cd = getApplication().getClassDef(className);

		// Definitions already loaded are returned unchanged. Placeholders created without loading
		// fall through and are loaded now if on-demand loading is on.
		if (cd != null && cd.loadingDone) {
			return cd;
		}

		if (config.loadOnDemand) {
			ClassPathResource cpr = null;
			CtClass cc = null;
			String moduleDir = null;

			// Special case for primitive classes
			if (ClassTools.isPrimitiveClass(className)) {
				cc = javassistPool.getClass(className);
			} else if (ClassTools.isArrayClass(className)) {
				String baseName = ClassTools.getClassBaseName(className);
				// An array class is resolved through its base class. It is only loaded if the base
				// class definition exists, and it is placed in the base class's module dir.
				ClassDef baseClass = doAnalyzeClass(baseName, mustCreate);
				if (baseClass != null) {
					// Use same class path resource
					cpr = baseClass.getClassPathResource();
					if (cpr != null) {
						// Clear class path resource to avoid conflicts with analyzeClass method
						moduleDir = cpr.getClassPathDir().getPath();
						// analyzeClass() accepts at most one of resource and moduleDir. Passing
						// the base resource would also attach the base class's file info to the
						// array.
						cpr = null;
					}
					cc = javassistPool.getClass(className);
				}
			} else {
				cpr = getClassPathResource(className);
				if (cpr != null) {
					cc = loadClassFromClassPathResource(cpr);
				}
			}

			if (cc != null) {
				cd = analyzeClass(cpr, moduleDir, cc);
				return cd;
			}
			// With on-demand loading, an unknown class yields null here even if a not yet loaded
			// placeholder definition exists.
			if (!mustCreate) {
				return null;
			}
		}

		if (cd != null) {
			return cd;
		}

		// Use default module
		ModuleDef ud = getOrCreateModule(getApplication(), "");
		cd = getOrCreateClassInModule(ud, className);
		// A class that could not be found on demand is marked done so it is not searched again.
		// Without on-demand loading it stays not done, so a later call with loading enabled can
		// still load it.
		cd.loadingDone = config.loadOnDemand;
		// TODO: If not loadingDone, should put class in a pending list?
		return cd;
	}

	CtClass loadClassFromClassPathResource(ClassPathResource cpr) {
		return loadClassFromFile(cpr.getFullPath().getLocation());
	}

	CtClass loadClassFromFile(String classFile) {
		return javassistPool.getClassFromFile(classFile);
	}

	ClassPathResource getClassPathResource(String className) {
		return classPathLoader.getClassFile(className);
	}

	ClassDef analyzeClass(ClassPathResource cpr, String moduleDir, CtClass cc) {
		// At most one of cpr and moduleDir may be non-null. A non-null moduleDir is used as is,
		// and otherwise it is derived from cpr.
		CheckTools.CheckNull.checkForNotNull(CheckTools.MultiPredicate.Mode.ONE_OR_NONE).check(cpr, moduleDir);
		assert cc != null;

		if (moduleDir == null && cpr != null) {
			// Extract moduleDir from module resource
			moduleDir = cpr.getClassPathDir().getPath();

			// If module resource does not give any information, try to get it
			// from class file path and name
			if (moduleDir.isEmpty()) {
				// An empty class path dir gives no module information, so the dir is derived from
				// the class file path and the class name.
				moduleDir = JavassistTools.getClassesDirFromClass(cc, cpr.getFullPath().getPath());
			}
		}

		ClassDef cd = doAnalyzeClass(moduleDir, cc);
		if (config.loadOnDemand) {
			// JVM mode resolves only the supertypes. EAGER mode loads each directly referenced
			// class, but with the mode switched to LAZY so that loading stops after one level. The
			// finally block restores EAGER even if loading fails.
			if (config.loadingMode == JavaAnalyzer.LoadingMode.JVM) {
				// Only load interfaces / superclass
				cd.getSuperclass();
				cd.getInterfaces();
			} else if (config.loadingMode == JavaAnalyzer.LoadingMode.EAGER) {
				// Load referenced classes (lazily)
				try {
					config.loadingMode = JavaAnalyzer.LoadingMode.LAZY;
					for (ClassDef c : cd.referencedClasses) {
						doAnalyzeClass(c.getName());
					}
				} finally {
					config.loadingMode = JavaAnalyzer.LoadingMode.EAGER;
				}
			}
		}

		// Attach ClassPathResource info
		if (cpr != null) {
			cd.fileInfo = cpr.getFileInfo();
		}
		return cd;
	}

	ClassDef doAnalyzeClass(String moduleDir, CtClass cc) {
		LOG.debug("doAnalyzeClass(cpr,cc): {}", cc.getName());
		assert cc != null;
		String classifier = null;
		// Without module support or a known dir, every class goes to the default module "" with
		// classifier "main". Otherwise the classifier comes from the configured producer.
		if (moduleDir == null || !config.supportModules) {
			moduleDir = "";
			classifier = "main";
		}
		if (classifier == null) {
			classifier = config.moduleClassifierProducer.apply(moduleDir);
		}
		ModuleDef ud = getOrCreateModule(getApplication(), moduleDir);
		// The classifier is overwritten each time a class of this module is analyzed.
		ud.classifier = classifier;
		ClassDef cd = getOrCreateClassInModule(ud, cc.getName());
		doAnalyzeClass(cd, cc);

		// Link source
		SourceDef sd = getSourceDef(cd);
		if (sd != null) {
			getApplicationSourceLoader().attachSource(sd);
		}
		return cd;
	}

	SourceDef getSourceDef(ClassDef cd) {
		FilePath path = cd.getSourceRelativePath();
		if (path == null) {
			return null;
		}
		SourceDef sd = getApplication().getSourceDefs().getByKey1(path.getPath());
		return sd;
	}

	// *
	// * Utility
	// *

	ClassDef getClassDefined(ClassDef cd) {
		return doAnalyzeClass(cd.getName());
	}

	<T> T runWithoutLoading(Supplier<T> run) {
		// The previous value is restored rather than true, so nested calls and exceptions leave
		// the caller's setting intact.
		boolean loadOnDemand = config.loadOnDemand;
		try {
			config.loadOnDemand = false;
			return run.get();
		} finally {
			config.loadOnDemand = loadOnDemand;
		}
	}

	ClassDef getSuperclass(ClassDef cd) {
		return applicationLoaderClass.getSuperclass(cd);
	}

	IList<ClassDef> getInterfaces(ClassDef cd) {
		return applicationLoaderClass.getInterfaces(cd);
	}

	IList<ClassDef> getNestedClasses(ClassDef cd) {
		return applicationLoaderClass.getNestedClasses(cd);
	}

	ClassDef getEnclosingClass(ClassDef cd) {
		return applicationLoaderClass.getEnclosingClass(cd);
	}

	MethodDef getEnclosingMethod(ClassDef cd) {
		return applicationLoaderClass.getEnclosingMethod(cd);
	}

	IList<ClassDef> getAllClasses(ClassDef cd) {
		return applicationLoaderClass.getAllClasses(cd);
	}

	IList<ClassDef> getAllInterfaces(ClassDef cd) {
		return applicationLoaderClass.getAllInterfaces(cd);
	}

	IList<ClassDef> getAllTypes(ClassDef cd) {
		return applicationLoaderClass.getAllTypes(cd);
	}

	// *
	// * Create element definitions
	// *

	/**
	 * Gets or creates module definition.
	 */
	public ModuleDef getOrCreateModule(ApplicationDef ad, String moduleDir) {
		// Modules are keyed by their dir. Every new or changed definition increments age, so a
		// different value from getAge() means the model has changed.
		ModuleDef ud = ad.modules.getByKey1(moduleDir);
		if (ud == null) {
			String name = JavaModuleHelper.getModuleName(moduleDir);
			ud = new ModuleDef(ad, name, moduleDir);
			ad.modules.add(ud);
			incAge();
		}
		return ud;
	}

	public ResourceModuleDef getOrCreateResourceModule(ApplicationDef ad, String name, String moduleDir) {
		ResourceModuleDef ud = ad.resourceModules.getByKey1(moduleDir);
		if (ud == null) {
			ud = new ResourceModuleDef(ad, name, moduleDir);
			ad.resourceModules.add(ud);
			incAge();
		}
		return ud;
	}

	public SourceModuleDef getOrCreateSourceModule(ApplicationDef ad, String name, String moduleDir) {
		SourceModuleDef ud = ad.sourceModules.getByKey1(moduleDir);
		if (ud == null) {
			ud = new SourceModuleDef(ad, name, moduleDir);
			ad.sourceModules.add(ud);
			incAge();
		}
		return ud;
	}

	public ResourceDef getOrCreateResource(ResourceModuleDef od, String relPath) {
		ApplicationDef ad = od.getApplication();
		ResourceDef rd = ad.resources.getAllByKey1(relPath).getIf(r -> r.getModule().equals(od));

		// Check path does not belong to another module
		if (rd != null && !rd.getModule().equals(od)) {
			rd = null;
		}
		if (rd == null) {
			rd = new ResourceDef(od, relPath);
			// TODO: add automatically to od?
			ad.resources.add(rd);
			incAge();
		}
		return rd;
	}

	public SourceDef getOrCreateSource(SourceModuleDef od, String relPath) {
		ApplicationDef ad = od.getApplication();
		SourceDef sd = ad.sources.getByKey1(relPath);
		if (sd == null) {
			sd = new SourceDef(od, relPath);
			// TODO: add automatically to od?
			ad.sources.add(sd);
			incAge();
		}
		return sd;
	}

	ClassDef getOrCreateClassFromModule(IReflection.IReferencedClass<CtClass> rc, IHasPackage pm) {
		return getOrCreateClassFromModule(pm.getDeclaringModule(), rc.getClassName());
	}

	/**
	 * Gets or creates class definition from a given className.
	 * If the class does not yet exist, try to derive module of class from className: if the className refers to an
	 * array type and the base class exists, use its module as module, otherwise use the default module.
	 *
	 * @param refUd moduleDef used to access the application
	 * @param className class to get or create
	 * @return class definition
	 */
	public ClassDef getOrCreateClassFromModule(ModuleDef refUd, String className) {
		assert className != null;

		ApplicationDef ad = refUd.getApplication();
		ClassDef cd = ad.classes.getByKey1(className);
		if (cd == null) {
			ModuleDef ud = null;
			// An array class takes the module of its base class if that class is known, otherwise
			// it goes to the default module.
			if (ClassTools.isArrayClass(className)) {
				String cn = ClassTools.getClassBaseName(className);
				ClassDef c = ad.classes.getByKey1(cn);
				if (c != null) {
					ud = c.getDeclaringModule();
				}
			}
			if (ud == null) {
				// TODO: In some cases we may better know the moduleDef, in others not
				ud = ad.getModuleDef("");
			}
			cd = createClassDef(ud, className);
			incAge();
		}
		return cd;
	}

	public ClassDef getOrCreateClassInModule(ModuleDef ud, String className) {
		ApplicationDef ad = ud.getApplication();
		ClassDef cd = ad.classes.getByKey1(className);
		if (cd == null) {
			cd = createClassDef(ud, className);
			incAge();
		} else {
			// A request for the default module never moves a class that already exists, and
			// neither does a request for the module it is already in.
			if (ud.equals(cd.getDeclaringModule()) || ud.isDefaultModule()) {
				// Class was already defined with correct module
				return cd;
			}

			// A class first created in the default module, for example as a referenced type, is
			// moved to the module that actually declares it.
			if (cd.getDeclaringModule().isDefaultModule()) {
				// Class does not have a defined module
				cd.parentModule = ud;
				incAge();
			} else {
				// Class does not have the correct defined module
				reportClassAlreadyHasDeclaringModule(cd, cd.getDeclaringModule(), ud);
			}
		}
		return cd;
	}

	void reportClassAlreadyHasDeclaringModule(ClassDef cd, ModuleDef od, ModuleDef ignore) {
		// Report bad class declaration context
		javaAnalyzer.recordProblem(JavaAnalyzer.ClassAlreadyHasDeclaringModule, cd, od, ignore);
	}

	FieldDef getOrCreateFieldByDeclaration(ClassDef classDef, CtField field) {
		String jsig = ReflectSignature.getJavaSignatureFromBytecodeSignature(field.getSignature());

		FieldDef fd = getOrCreateFieldDef(classDef, field.getName(), jsig);
		applyCtField(fd, field);
		return fd;
	}

	FieldDef getOrCreateFieldDef(ClassDef cd, String name, String javaSig) {
		// Fields are looked up by name only, so an existing field is returned even if javaSig
		// differs.
		FieldDef fd = cd.getField(name);
		if (fd != null) {
			return fd;
		}
		incAge();
		return cd.getOrCreateFieldDef(name, javaSig);
	}

	MethodDef getOrCreateMethodByDeclaration(ClassDef classDef, CtBehavior method) {
		// Instance constructors are named <init>
		String methodName = JavassistTools.isInstanceConstructor(method) ? "<init>" : JavassistTools.getMethodName(method);
		String methodJsig = ReflectSignature.getJavaSignatureFromBytecodeSignature(method.getSignature());

		MethodDef md = getOrCreateMethodDef(classDef, methodName, methodJsig);
		// A bridge method (e.g. for a covariant return type) has the key of the declared method it
		// calls: the declared method is kept
		if (!md.isBytecodeDefined() || !JavassistTools.isSynthetic(method)) {
			applyCtBehavior(md, method);
		}
		return md;
	}

	MethodDef getOrCreateMethodDef(ClassDef cd, String name, String javaSig) {
		// Methods are looked up by name and signature, so overloads get separate definitions.
		MethodDef md = cd.getMethod(name, javaSig);
		if (md != null) {
			return md;
		}
		incAge();
		return cd.getOrCreateMethodDef(name, javaSig);
	}

	// *
	// * Apply definition from current objects
	// *

	// Note: we only apply correctly the attributes, but we do not add
	// automatically the new def objects to corresponding module/class!

	// Apply a CtClass to a ClassDef and handle all attributes.
	void applyCtClass(ClassDef cd, CtClass cc) {
		assert cd != null;
		assert cc != null;
		cd.ctClass = cc;
		incAge();
		cd.classType = JavassistTools.getClassType(cc);
		cd.nestedClassType = JavassistTools.getNestedClassType(cc);
		cd.sourceFile = JavassistTools.getSourceFileName(cc);
		cd.modifiers = javassistReflection.getClassModifiers(cc);

		applyGenericType(cd, cc);
		applyAnnotations(cd, cc);
	}

	Boolean isAssignable(ClassDef assignClass, ClassDef objClass) {
		return applicationLoaderClass.isAssignable(assignClass, objClass);
	}

	Boolean isInstance(ClassDef assignClass, ClassDef objClass) {
		return applicationLoaderClass.isInstance(assignClass, objClass);
	}

	public ClassDef getArrayComponentType(ClassDef cd) {
		return applicationLoaderClass.getArrayComponentType(cd);
	}

	// Apply a CtField to a FieldDef and handle all attributes.
	void applyCtField(FieldDef fd, CtField cf) {
		assert cf != null;
		fd.ctField = cf;
		incAge();
		fd.modifiers = readModifiers(cf);
		fd.fieldType = createFieldType(fd);

		applyGenericType(fd, cf);
		applyAnnotations(fd, cf);
	}

	void applyGenericType(ClassDef cd, CtClass cc) {
		cd.genericSignature = getGenericSignature(cc.getGenericSignature());
		if (config.handleGenerics) {
			cd.genericType = JavassistTools.getGenericClassType(cc);
		} else if (config.missingMode == JavaAnalyzer.MissingMode.USE_DEFAULT) {
			cd.genericType = JavassistTools.getGenericClassType(cc, false);
		}
	}

	void applyGenericType(FieldDef fd, CtField cf) {
		fd.genericSignature = getGenericSignature(cf.getGenericSignature());
		if (config.handleGenerics) {
			fd.genericType = JavassistTools.getGenericFieldType(cf);
		} else if (config.missingMode == JavaAnalyzer.MissingMode.USE_DEFAULT) {
			fd.genericType = JavassistTools.getGenericFieldType(cf, false);
		}
	}

	void applyGenericType(MethodDef md, CtBehavior cm) {
		md.genericSignature = getGenericSignature(cm.getGenericSignature());
		if (config.handleGenerics) {
			md.genericType = JavassistTools.getGenericMethodType(cm);
		} else if (config.missingMode == JavaAnalyzer.MissingMode.USE_DEFAULT) {
			md.genericType = JavassistTools.getGenericMethodType(cm, false);
		}
	}

	String getGenericSignature(String gsig) {
		// A null signature is stored as an empty string, so genericSignature is never null after
		// applyGenericType().
		return gsig != null ? gsig : "";
	}

	ReflectSignature.IGeneric getGenericType(ModifierDef md) {
		ReflectSignature.IGeneric gt = md.getGenericType();
		if (gt != null) {
			return gt;
		}
		// In USE_DEFAULT mode the apply methods always set a generic type, so reaching this point
		// with null is unexpected.
		switch (config.missingMode) {
			case RETURN_NULL:		return null;
			case THROW_EXCEPTION:	throw CheckTools.error();
			case USE_DEFAULT:		throw new AssertionError();
			default:				throw new AssertionError();
		}
	}

	public AnnotationDef getDefaultAnnotation(ClassDef cd) {
		if (cd.ctClass == null) {
			return null;
		}
		return applicationLoaderAnnotations.getDefaultAnnotation(cd);
	}

	AnnotationsDef getAnnotationsDef(IHasAnnotations md) {
		AnnotationsDef ans = md.doGetAnnotationsDef();
		if (ans != null) {
			return ans;
		}
		// In USE_DEFAULT mode the apply methods always set an AnnotationsDef, so a null here is
		// unexpected.
		switch (config.missingMode) {
			case RETURN_NULL:		return null;
			case THROW_EXCEPTION:	throw CheckTools.error();
			case USE_DEFAULT:		throw new AssertionError();
			default:				throw new AssertionError();
		}
	}

	void applyAnnotations(ClassDef cd, CtClass cc) {
		if (config.handleAnnotations) {
			ReflectAnnotations.IAnnotationSet ans = config.handleDeclaredAnnotations ? JavassistAnnotations.getDeclaredAnnotationSet(cc) : applicationLoaderAnnotations.getAnnotationSet(cc);
			cd.annotationsDef = applicationLoaderAnnotations.convertAnnotationSet(ans, cd, config.handleDeclaredAnnotations);
		} else if (config.missingMode == JavaAnalyzer.MissingMode.USE_DEFAULT) {
			cd.annotationsDef = new AnnotationsDef(cd);
		}
	}

	void applyAnnotations(FieldDef fd, CtField cf) {
		if (config.handleAnnotations) {
			ReflectAnnotations.IAnnotationSet ans = config.handleDeclaredAnnotations ? JavassistAnnotations.getDeclaredAnnotationSet(cf) : applicationLoaderAnnotations.getAnnotationSet(cf);
			fd.annotationsDef = applicationLoaderAnnotations.convertAnnotationSet(ans, fd, config.handleDeclaredAnnotations);
		} else if (config.missingMode == JavaAnalyzer.MissingMode.USE_DEFAULT) {
			fd.annotationsDef = new AnnotationsDef(fd);
		}
	}

	void applyAnnotations(MethodDef md, CtBehavior cm) {
		if (config.handleAnnotations) {
			ReflectAnnotations.IAnnotationSet ans = config.handleDeclaredAnnotations ? JavassistAnnotations.getDeclaredAnnotationSet(cm) : applicationLoaderAnnotations.getAnnotationSet(cm);
			md.annotationsDef = applicationLoaderAnnotations.convertAnnotationSet(ans, md, config.handleDeclaredAnnotations);

			IList<JavassistAnnotations.AnnotationSetCt> anss = config.handleDeclaredAnnotations ? JavassistAnnotations.getDeclaredParameterAnnotationSet(cm) : applicationLoaderAnnotations.getParameterAnnotationSet(cm);
			// Workaround for sources and classes looking different for methods with implicit parameter "this" (e.g.
			// constructors of inner classes):
			//   - sources do *not* have a parameter for implicit parameter "this"
			//   - classes *do* have a parameter for implicit parameter
			// To solve this, the parameter annotation sets are matched against the last parameters
			int offset = md.parameters.size() - anss.size();
			for (int i = 0; i < anss.size(); i++) {
				ParameterDef pd = md.parameters.get(offset+i);
				pd.annotationsDef = applicationLoaderAnnotations.convertAnnotationSet(anss.get(i), pd, config.handleDeclaredAnnotations);
			}
		} else if (config.missingMode == JavaAnalyzer.MissingMode.USE_DEFAULT) {
			md.annotationsDef = new AnnotationsDef(md);
		}
	}

	ClassDef createFieldType(FieldDef fd) {
		// Compared to fd.field.getType() we will not get generated class if this type is not
		// available (i.e. a ClassDef object will be newly created)
		String className = fd.getJavaSignature();
		// The field type is resolved by its Java signature, so an unavailable type gets a newly
		// created placeholder ClassDef in the default module or its base class's module.
		return getOrCreateClassFromModule(fd.getDeclaringModule(), className);
	}

	int readModifiers(CtField cf) {
		return javassistReflection.getFieldModifiers(cf);
	}

	// Apply a CtBehavior to a MethodDef and handle all attributes.
	void applyCtBehavior(MethodDef md, CtBehavior cm) {
		assert cm != null;
		md.ctMethod = cm;
		incAge();
		md.modifiers = readModifiers(cm);
		// Parameters must be created before applyAnnotations() below, which indexes md.parameters
		// by the offset of the parameter annotation sets.
		md.parameters = createParamDefs(md, cm);
		md.returnType = createReturnType(md, cm);
		md.exceptionTypes = createExceptionTypes(md, cm);
		applyGenericType(md, cm);
		applyAnnotations(md, cm);

		assert (md.isConstructor() || md.isClassConstructor()) == (cm instanceof CtConstructor);
	}

	int readModifiers(CtBehavior cm) {
		return javassistReflection.getMethodModifiers(cm);
	}

	IList<ParameterDef> createParamDefs(MethodDef md, CtBehavior cm) {
		JavassistReflection.ReferencedCtClasses rcs = javassistReflection.getMethodParameterTypes(cm, false);
		IList<ParameterDef> ps = GapList.create();
		IList<String> names = JavassistTools.getParameterNames(cm);
		for (int i = 0; i < rcs.getClasses().size(); i++) {
			IReflection.IReferencedClass<CtClass> rc = rcs.getClasses().get(i);
			ClassDef cd = getOrCreateClassFromModule(rc, md);
			String name = names.get(i);
			ParameterDef pd = new ParameterDef(md, i, name, cd);
			// TODO: add automatically to md?
			ps.add(pd);
		}
		return ps;
	}

	ClassDef createReturnType(MethodDef md, CtBehavior cm) {
		JavassistReflection.ReferencedCtClass rc = javassistReflection.getMethodReturnType(cm, false);
		return getOrCreateClassFromModule(rc, md);
	}

	IList<ClassDef> createExceptionTypes(MethodDef md, CtBehavior cm) {
		IList<String> names = JavassistTools.getExceptionTypesNames(cm);
		IList<ClassDef> cds = GapList.create();
		for (int i = 0; i < names.size(); i++) {
			ClassDef cd = getOrCreateClassFromModule(md.getDeclaringModule(), names.get(i));
			// TODO: add automatically to md?
			cds.add(cd);
		}
		return cds;
	}

	// Create ClassDef and missing package definitions
	ClassDef createClassDef(ModuleDef ud, String className) {
		ApplicationDef ad = ud.getApplication();

		// Get or create package definitions
		String pgkName = className;
		PackageDef thisPd = null;
		PackageDef prevPd = null;
		boolean loop = true;
		while (loop) {
			pgkName = ClassTools.getParentNameByDot(pgkName);
			// With no parent name left, the default package "" is used only if no package has been
			// found yet; otherwise the walk ends.
			if (pgkName == null) {
				if (thisPd != null) {
					// We already created default package object
					break;
				}
				pgkName = "";
			}

			// Walks up the parent packages and stops at the first one that already exists. Missing
			// packages are created and chained through parentPackage.
			PackageDef pd = ad.getPackageDef(pgkName);
			if (pd != null) {
				loop = false;
			} else {
				pd = doCreatePackageDef(ad, pgkName);
			}

			if (prevPd != null) {
				assert pd != prevPd;

				prevPd.parentPackage = pd;
			} else {
				thisPd = pd;
				// Only the class's own package is attached to the module. Parent packages stay in
				// the default module.
				pd.addParentModule(ud);
			}

			prevPd = pd;
		}

		// Get or create class definitions
		String clsName = className;
		ClassDef thisCd = null;
		ClassDef prevCd = null;
		loop = true;
		while (loop) {
			ClassDef cd = null;
			// The first iteration always creates the class without a lookup, because both callers
			// create it only after finding no definition for className.
			if (thisCd != null) {
				cd = ad.getClassDef(clsName);
			}
			if (cd != null) {
				loop = false;
			} else {
				assert thisPd != null;
				cd = doCreateClassDef(ud, thisPd, clsName);
			}

			if (prevCd != null) {
				assert cd != prevCd;

				prevCd.parentClass = cd;
			} else {
				thisCd = cd;
			}

			prevCd = cd;

			// Moving to the enclosing class by dollar: a.b.Outer$Inner continues with a.b.Outer.
			// Missing enclosing classes are created in the same module and package, and the walk
			// stops at the first existing one.
			clsName = ClassTools.getParentNameByDollar(clsName);
			if (clsName ==null) {
				break;
			}
		}

		return thisCd;
	}

	PackageDef doCreatePackageDef(ApplicationDef ad, String pkgName) {
		// For a package, we can always use the default module
		ModuleDef ud = getOrCreateModule(ad, "");
		// Packages are always created in the default module; the declaring module is added by
		// createClassDef().
		PackageDef pd = new PackageDef(ud, pkgName);
		ad.packages.add(pd);
		return pd;
	}

	ClassDef doCreateClassDef(ModuleDef ud, PackageDef pd, String className) {
		LOG.debug("ApplicationLoader.doCreateClassDef: {}", className);

		// Every module has a module-info class, so the name is qualified: for module m it becomes
		// <m>module-info.
		if (className.equals("module-info")) {
			className = getModuleInfoClassName(ud);
		}
		ClassDef cd = new ClassDef(ud, pd, className);
		cd.classType = ClassTools.getClassType(className);
		ud.getApplication().classes.add(cd);
		return cd;
	}

	// Qualifies module-info class name with module name so it is unique
	String getModuleInfoClassName(ModuleDef ud) {
		return "<" + ud.getName() + ">" + "module-info";
	}

	// *
	// * Main analysis methods
	// *

	// Analyze a CtClass into the given ClassDef
	void doAnalyzeClass(ClassDef cd, CtClass cc) {
		LOG.debug("doAnalyzeClass(cd,cc): {}", cd);
		assert cd != null;
		assert cc != null;

		// The reference set is recreated, so re-analyzing a class drops references recorded
		// earlier.
		if (config.analyzeClassReferences) {
			cd.referencedClasses = new HashSet<>();
		}

		// Marked done before members are analyzed, so a recursive doAnalyzeClass() on this class,
		// or on a class referring back to it, returns this definition at the early exit instead of
		// loading it again.
		cd.loadingDone = true;

		applyCtClass(cd, cc);

		// Analyze class members
		if (config.analyzeFields) {
			CtField[] fields = cc.getDeclaredFields();
			for (CtField field : fields) {
				analyzeField(cd, field);
			}
		}
		if (config.analyzeMethods) {
			CtBehavior[] behaviors = cc.getDeclaredBehaviors();
			for (CtBehavior behavior : behaviors) {
				analyzeMethod(cd, behavior);
			}
		}
		if (config.analyzeClassReferences) {
			analyzeClassReferences(cd);
		}
	}

	// Analyze a CtField and return a FieldDef
	FieldDef analyzeField(ClassDef classDef, CtField field) {
		LOG.debug("analyzeField: {}", field.getName());
		FieldDef fd = getOrCreateFieldByDeclaration(classDef, field);

		return fd;
	}

	// Analyze a CtBehavior and return a MethodDef
	MethodDef analyzeMethod(ClassDef classDef, CtBehavior behavior) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("analyzeMethod: {} {}", behavior.getName(), JavassistTools.getGenericMethodType(behavior));
		}
		MethodDef methodDef = getOrCreateMethodByDeclaration(classDef, behavior);
		// Method bodies are only scanned when method or field access analysis is enabled.
		if ((config.analyzeMethodAccess || config.analyzeFieldAccess) && methodDef.getCtBehavior() == behavior) {
			applicationLoaderMethods.analyzeMethod(methodDef);
		}
		return methodDef;
	}

	// Analyze class references
	void analyzeClassReferences(ClassDef cd) {
		Set<ClassDef> cds = applicationLoaderReferences.getClassReferences(cd);
		for (ClassDef c : cds) {
			addReferencedClassDef(cd, c);
		}
	}

	public Set<ClassDef> getClassReferences(ModifierDef dd, EnumSet<ClassReferencesMode> crms) {
		return applicationLoaderReferences.getClassReferences(dd, crms);
	}

	ClassDef getOrCreateClassFromClass(ClassDef refCd, String className) {
		// We use module of reference class
		ModuleDef refUd = refCd.getDeclaringModule();
		ClassDef cd = getOrCreateClassFromModule(refUd, className);
		// Every class created from a reference is recorded as referenced by refCd, subject to the
		// config flags in addReferencedClassDef().
		addReferencedClassDef(refCd, cd);
		return cd;
	}

	void addReferencedClassDef(ClassDef classDef, ClassDef refClass) {
		if (!config.analyzeClassReferences) {
			return;
		}

		if (config.removeSelfReference) {
			if (refClass.equals(classDef)) {
				return;
			}
		}
		// The reference set ignores duplicates, so only the first reference to a class is logged.
		boolean added = classDef.referencedClasses.add(refClass);
		if (added) {
			LOG.trace("Added new referenced class: {}", refClass);
		}
	}
}
