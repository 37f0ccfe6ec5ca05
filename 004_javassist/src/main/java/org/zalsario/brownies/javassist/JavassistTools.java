/*
 * Reads Java class files through Javassist, looks classes up in one shared pool, inspects their
 * members and bytecode, and converts the results into the signature and reflection types of the
 * core reflect package. A static initializer builds a single JavassistPool with the system path
 * appended, plus a JavassistLoader over the same pool, so every static getClass variant resolves
 * through that one pool and its cache of unknown names. Many class and member queries hand off to
 * one shared JavassistReflection instance, while attribute-level queries read the ClassFile,
 * MethodInfo or CodeAttribute directly. The bytecode scans walk a CodeIterator to collect ldc
 * class constants and invokedynamic sites; getInvokeDynamicCalls then joins those sites with the
 * class's bootstrap method table to name lambda implementation methods. Checked Javassist
 * exceptions are rethrown unchecked, as RuntimeException, WrapperException or AssertionError.
 */
package org.zalsario.brownies.javassist;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtMember;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.Loader;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.bytecode.BootstrapMethodsAttribute;
import javassist.bytecode.ClassFile;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.CodeIterator;
import javassist.bytecode.ConstPool;
import javassist.bytecode.EnclosingMethodAttribute;
import javassist.bytecode.ExceptionsAttribute;
import javassist.bytecode.FieldInfo;
import javassist.bytecode.InnerClassesAttribute;
import javassist.bytecode.LocalVariableAttribute;
import javassist.bytecode.LocalVariableTypeAttribute;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.Opcode;
import javassist.bytecode.SignatureAttribute;
import javassist.bytecode.SourceFileAttribute;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.ICollectionTools;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.ObjectTools;
import org.zalsario.brownies.core.StreamTools;
import org.zalsario.brownies.core.exceptions.WrapperException;
import org.zalsario.brownies.core.files.FilePath;
import org.zalsario.brownies.core.files.JrtFileSystem;
import org.zalsario.brownies.core.logback.LogbackTools;
import org.zalsario.brownies.core.reflect.Access;
import org.zalsario.brownies.core.reflect.ClassTools;
import org.zalsario.brownies.core.reflect.ClassType;
import org.zalsario.brownies.core.reflect.IReflection;
import org.zalsario.brownies.core.reflect.NestedClassType;
import org.zalsario.brownies.core.reflect.ReflectAnnotations;
import org.zalsario.brownies.core.reflect.ReflectReflection;
import org.zalsario.brownies.core.reflect.ReflectSignature;
import org.zalsario.brownies.core.reflect.ReflectTools;
import org.zalsario.brownies.core.strings.StringPrinter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Various methods related to javassist.
 *
 * Note that javassist provides several APIs:
 * <ul>
 * <li>Bytecode API: {@link ClassFile}
 * <li>Source text API: {@link CtClass}
 * <li>and Java reflection style API, see {@link CtClass#getDeclaredConstructors()},
 *     {@link CtClass#getDeclaredFields()} or {@link CtClass#getDeclaredMethods()}
 * </ul>
 */
public class JavassistTools {

	static final Logger LOG = LoggerFactory.getLogger(JavassistTools.class);

	/**
	 * When true, loadClasses passes each class it loads to dumpClassFile, which writes it below
	 * DUMP_CLASS_DIRECTORY; the directory is handed to CtClass.writeFile as given, so the relative
	 * "tmp" resolves against the working directory.
	 */
	static boolean DUMP_CLASS_FILES = false;
	static String DUMP_CLASS_DIRECTORY = "tmp";

	////
	//// ClassFile methods
	////

	static final int ModuleInfoTag = 19;

	public static String getModuleName(CtClass cc) {
		return getModuleName(getClassFile(cc));
	}

	/**
	 * Scans constant pool entries from index 1, because index 0 of a class file constant pool is
	 * unused. It returns the first entry whose tag equals ModuleInfoTag, or null when no such
	 * entry exists.
	 */
	public static String getModuleName(ClassFile cf) {
		ConstPool constPool = cf.getConstPool();
		for (int i = 1; i < constPool.getSize(); i++) {
			if (constPool.getTag(i) == ModuleInfoTag) {
				return constPool.getModuleInfo(i);
			}
		}
		return null;
	}

	////
	//// JavassistReflection methods
	////

	final static JavassistReflection javassistReflection = new JavassistReflection();

	public static IList<CtBehavior> getAllMethods(CtClass clazz) {
		return javassistReflection.getAllMethods(clazz);
	}

	public static String getSourceFileName(CtClass clazz) {
		// The class file may be absent, and then no SourceFile attribute can be read, so the
		// result is null.
		ClassFile cf = getClassFile(clazz);
		if (cf == null) {
			return null;
		}
		SourceFileAttribute sfa = (SourceFileAttribute) cf.getAttribute(SourceFileAttribute.tag);
		// The attribute is optional, for example when classes are compiled without source
		// information, and then null is returned.
		return sfa != null ? sfa.getFileName() : null;
	}

	/**
	 * Returns source file path of class.
	 * Example: org/test/Example.java
	 */
	public static String getSourceFilePath(CtClass clazz) {
		String name = getSourceFileName(clazz);
		if (name == null) {
			return null;
		}
		// Example: for class org.test.Example with SourceFile "Example.java", the parent package
		// org.test becomes org/test, giving org/test/Example.java.
		String pkg = ClassTools.getParentPackage(clazz.getName());
		return ClassTools.getPathFromClass(pkg) + "/" + name;
	}

	public static Access getAccess(CtClass clazz) {
		return javassistReflection.getClassAccess(clazz);
	}

	public static boolean isStatic(CtClass clazz) {
		return javassistReflection.isClassStatic(clazz);
	}

	public static boolean isAbstract(CtClass clazz) {
		return javassistReflection.isClassAbstract(clazz);
	}

	public static boolean isFinal(CtClass clazz) {
		return javassistReflection.isClassFinal(clazz);
	}

	public static ClassType getClassType(CtClass clazz) {
		return javassistReflection.getClassType(clazz);
	}

	public static NestedClassType getNestedClassType(CtClass clazz) {
		return javassistReflection.getNestedClassType(clazz);
	}

	public static int compareByDependency(CtClass clazz1, CtClass clazz2) {
		return javassistReflection.compareByDependency(clazz1, clazz2);
	}

	public static Access getAccess(CtBehavior executable) {
		return javassistReflection.getMethodAccess(executable);
	}

	public static boolean isConstructor(CtBehavior executable) {
		return javassistReflection.isMethodConstructor(executable);
	}

	public static boolean isInstanceConstructor(CtBehavior cm) {
		return javassistReflection.isMethodInstanceConstructor(cm);
	}

	public static boolean isClassConstructor(CtBehavior cm) {
		return javassistReflection.isMethodClassConstructor(cm);
	}

	public static boolean isStatic(CtBehavior executable) {
		return javassistReflection.isMethodStatic(executable);
	}

	public static boolean isAbstract(CtBehavior executable) {
		return javassistReflection.isMethodAbstract(executable);
	}

	public static boolean isFinal(CtBehavior executable) {
		return javassistReflection.isMethodFinal(executable);
	}

	public static boolean isSynchronized(CtBehavior executable) {
		return javassistReflection.isMethodSynchronized(executable);
	}

	public static Access getAccess(CtField field) {
		return javassistReflection.getFieldAccess(field);
	}

	public static boolean isStatic(CtField field) {
		return javassistReflection.isFieldStatic(field);
	}

	public static boolean isFinal(CtField field) {
		return javassistReflection.isFieldFinal(field);
	}


	public static String getClassSimpleName(CtClass cc) {
		// For a nested class the simple name still holds the dollar-joined form, e.g. Outer$Inner,
		// so it is cut again at the dollar separator.
		String name = cc.getSimpleName();
		// Javassist does not handle well inner classes...
		return ClassTools.getLocalNameByDollar(name);
	}

	/**
	 * Returns method name: "&lt;clinit&gt;" for class initializers, the simple class name for constructors
	 * and the method name otherwise.
	 */
	public static String getMethodName(CtBehavior cm) {
		// Javassist models both instance constructors and the static class initializer as
		// CtConstructor, so the static modifier is what separates "<clinit>" from an ordinary
		// constructor.
		if (cm instanceof CtConstructor) {
			if (Modifier.isStatic(cm.getModifiers())) {
				return "<clinit>";
			} else {
				return getClassSimpleName(cm.getDeclaringClass());
			}
		} else {
			return cm.getName();
		}
	}

	public static ClassFile getClassFile(String classFile) {
		// The stream is closed in the finally block even when parsing fails; an IOException from
		// parsing reaches the caller wrapped in a RuntimeException.
		InputStream is = null;
		try {
			is = StreamTools.getFileInputStream(classFile);
			return getClassFile(is);
		} finally {
			StreamTools.close(is);
		}
	}

	public static ClassFile getClassFile(InputStream is) {
		try {
			// ClassFile parses from a DataInputStream. The stream is not closed here, so whoever
			// opened it still owns it.
			DataInputStream dis = new DataInputStream(is);
			ClassFile cl = new ClassFile(dis);
			return cl;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static String getClassNameFromFile(String classFile) {
		ClassFile cl = JavassistTools.getClassFile(classFile);
		return cl.getName();
	}

	/**
	 * Returns the classes directory corresponding to given class file.
	 *
	 * <p>Example:
	 * <ul>
	 * <li>d:/work/bricks/bin/org/zalsario/brownies/bricks/data/DTest1.class</li>
	 * <li>&rarr;</li>
	 * <li>d:/work/bricks/bin/</li>
	 * </ul>
	 */
	public static String getClassesDirFromFile(String classFile) {
		// The file is parsed only to learn the class name stored inside it, so the directory is
		// derived from the class name and not from the file name.
		String className = getClassNameFromFile(classFile);
		return getClassesDirFromClassName(className, classFile);
	}

	/**
	 * See {@link #getClassesDirFromFile}.
	 */
	public static String getClassesDirFromClass(CtClass cc, String classFile) {
		return getClassesDirFromClassName(cc.getName(), classFile);
	}

	/**
	 * See {@link #getClassesDirFromFile}.
	 */
	public static String getClassesDirFromClassName(String className, String classFile) {
		// The class name becomes its relative class file path, and FilePath.remove strips that
		// suffix from the full path. With the example above,
		// org/zalsario/brownies/bricks/data/DTest1.class is removed from the full file path,
		// leaving d:/work/bricks/bin/.
		String classRelFile = ClassTools.getClassFileFromClass(className);
		FilePath classPath = FilePath.of(classFile);
		return classPath.remove(FilePath.of(classRelFile)).getPath();
	}

	////
	//// ClassPool methods
	////

	/**
	 * Wrapper around ClassPool.
	 *
	 * Used to wrap any methods calling ClassPool.
	 */
	public static class JavassistPool {
		/**
		 * Shared by all pools; it is used only to turn a java.lang.Class into the name looked up
		 * in the pool.
		 */
		static final ReflectReflection reflectReflection = new ReflectReflection();

		/**
		 * Each JavassistPool owns its own pool. The static helpers of the outer class use the
		 * instance that init creates.
		 */
		JavassistClassPool classPool = new JavassistClassPool();

		public JavassistClassPool getClassPool() {
			return classPool;
		}

		public CtClass getClass(String className) {
			// The overridden getOrNull in JavassistClassPool returns null for an unknown name
			// instead of throwing, so callers must check the result.
			return classPool.getOrNull(className);
		}

		public CtClass getClassFromFile(String classFile) {
			InputStream is = null;
			try {
				is = getClassInputStream(classFile);
				return getClass(is);
			} finally {
				StreamTools.close(is);
			}
		}

		InputStream getClassInputStream(String classFile) {
			// Paths into the runtime image are read through JrtFileSystem; all others are opened
			// as plain files.
			if (JrtFileSystem.isJrtPath(classFile)) {
				return JrtFileSystem.getResourceInputStream(classFile);
			} else {
				return StreamTools.getFileInputStream(classFile);
			}
		}

		public CtClass getClass(byte[] bytes) {
			InputStream is = StreamTools.getInputStream(bytes);
			return getClass(is);
		}

		public CtClass getClass(InputStream is) {
			try {
				// makeClassIfNew returns the CtClass already held by the pool when a class of the
				// same name exists, so reading the same class twice yields the same object and
				// does not replace earlier modifications.
				CtClass cc = classPool.makeClassIfNew(is);
				return cc;
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		public CtClass getClass(Class<?> clazz) {
			// Unlike getClass(String), this variant does not return null: checkNonNull raises an
			// error when the pool cannot find the class.
			String cn = reflectReflection.getClassName(clazz);
			CtClass cc = getClass(cn);
			CheckTools.checkNonNull(cc, "Class not found: {}", clazz);
			return cc;
		}
	}


	/**
	 * Both are replaced together by init, so CtClass objects obtained before a second init call
	 * belong to the old pool and its loader.
	 */
	private static JavassistPool javassistPool;
	private static JavassistLoader classLoader;

	public static void init() {
		javassistPool = new JavassistPool();
		JavassistClassPool classPool = javassistPool.getClassPool();
		// Appending the system path lets the pool find classes visible to the running JVM,
		// including the JDK classes.
		classPool.appendSystemPath();
		// The loader is built on the same pool, so both see the same CtClass instances.
		classLoader = new JavassistLoader(classPool);
	}

	static {
		// Running init at class initialization means the static accessors work without any
		// explicit setup call.
		init();
	}

	public static CtClass getClass(String className) {
		return javassistPool.getClass(className);
	}

	public static CtClass getClassFromFile(String classFile) {
		return javassistPool.getClassFromFile(classFile);
	}

	public static CtClass getClass(byte[] bytes) {
		return javassistPool.getClass(bytes);
	}

	public static CtClass getClass(InputStream is) {
		return javassistPool.getClass(is);
	}

	public static CtClass getClass(Class<?> clazz) {
		return javassistPool.getClass(clazz);
	}

	public static Set<CtClass> getLoadedClasses() {
		// Returns a copied snapshot of the pool's cache, so later lookups do not change the
		// returned set.
		return javassistPool.getClassPool().getLoadedClasses();
	}

	public static JavassistLoader getClassLoader() {
		return classLoader;
	}

	public static void loadClasses(boolean all) {
		javassistPool.getClassPool().loadClasses(all);
	}


	/**
	 * Checks if an object of the class <code>from</code> can be
	 * converted to type <code>clazz</code> by an assignment.
	 * See {@link JavassistReflection#isAssignable} for more explanation.
	 */
	/*
	 * Note: javassist provides CtClass.subclassOf().
	 */
	public static boolean isAssignableFrom(CtClass clazz, CtClass from) {
		return javassistReflection.isAssignable(clazz, from);
	}


	////
	//// CtClass methods
	////

	public static Set<String> getReferencedClasses(CtClass cc) {
		// getRefClasses may return null; both branches return a new mutable set, so callers may
		// add to it.
		Collection<String> classes = cc.getRefClasses();
		if (classes != null) {
			return new HashSet<>(classes);
		} else {
			return new HashSet<>();
		}
	}

	/**
	 * Returns the name of the superclass for the given class.
	 * Returns null for interfaces and primitive types, java.lang.Object for arrays.
	 */
	public static String getSuperclassName(CtClass clazz) {
		// The checks run in this order because interfaces, primitives and arrays have no
		// meaningful superclass entry to read from a class file; any other class reads the name
		// from its class file.
		if (clazz.isInterface()) {
			return null;
		}
		if (clazz.isPrimitive()) {
			return null;
		}
		if (clazz.isArray()) {
			return "java.lang.Object";
		}
		return getClassFile(clazz).getSuperclass();
	}

	/**
	 * Every array type implements exactly these two interfaces in Java, so one shared unmodifiable
	 * list is returned for all arrays.
	 */
	static final IList<String> arrayInterfaces = GapList.create("java.lang.Cloneable", "java.io.Serializable").unmodifiableList();

	public static IList<String> getInterfaceNames(CtClass clazz) {
		if (clazz.isPrimitive()) {
			return GapList.EMPTY();
		}
		else if (clazz.isArray()) {
			return arrayInterfaces;
		}
		return GapList.create(getClassFile(clazz).getInterfaces());
	}

	/**
	 * Returns names of classes defined as inner classes in given class.
	 *
	 * <p>These classes are also called "nested classes".
	 */
	public static IList<String> getNestedClassNames(CtClass clazz) {
		ClassFile cf = getClassFile(clazz);
		InnerClassesAttribute ica = (InnerClassesAttribute) cf.getAttribute(InnerClassesAttribute.tag);
		if (ica == null) {
			return new GapList<String>(0);
		}

		// The InnerClasses attribute can also list inner classes this class merely refers to or is
		// nested in. The name prefix keeps only those below this class: for a.B, entries a.B$C and
		// a.B$C$D are kept and a.X$Y is dropped.
		String cn = cf.getName() + "$";
		int num = ica.tableLength();
		IList<String> names = new GapList<String>(num);

		for (int i = 0; i < num; i++) {
			String name = ica.innerClass(i);
			// Only add classes whose name is prefixed by the name of this class
			if (name.startsWith(cn)) {
				names.add(name);
			}
		}

		return names;
	}

	public static String getEnclosingClassName(CtClass clazz) {
		ClassFile cf = getClassFile(clazz);
		// Only local and anonymous classes carry an EnclosingMethod attribute, so every other
		// class gives null.
		EnclosingMethodAttribute ema = (EnclosingMethodAttribute) cf.getAttribute(EnclosingMethodAttribute.tag);
		return (ema != null) ? ema.className() : null;
	}

	public static ReflectSignature.Signatures getEnclosingMethodJavaSignature(CtClass clazz) {
		ClassFile cf = getClassFile(clazz);
		EnclosingMethodAttribute ema = (EnclosingMethodAttribute) cf.getAttribute(EnclosingMethodAttribute.tag);
		if (ema == null) {
			return null;
		}

		// The class name is converted into Java notation and the method descriptor into a Java
		// signature, so all three parts of the result share one notation.
		String cn = ReflectSignature.getJavaSignatureFromDescriptor(ema.className());
		String mn = ema.methodName();
		String ms = ReflectSignature.getJavaSignatureFromBytecodeSignature(ema.methodDescriptor());
		return new ReflectSignature.Signatures(ReflectSignature.Signatures.Type.Java, cn, mn, ms);
	}

	public static ReflectSignature.Signatures getEnclosingMethodBytecodeSignature(CtClass clazz) {
		ClassFile cf = getClassFile(clazz);
		EnclosingMethodAttribute ema = (EnclosingMethodAttribute) cf.getAttribute(EnclosingMethodAttribute.tag);
		if (ema == null) {
			return null;
		}

		// Here the descriptor is kept as stored and only the class name is converted, yielding
		// bytecode notation throughout.
		String cn = ReflectSignature.getBytecodeSignatureFromDescriptor(ema.className());
		String mn = ema.methodName();
		String ms = ema.methodDescriptor();
		return new ReflectSignature.Signatures(ReflectSignature.Signatures.Type.Bytecode, cn, mn, ms);
	}

	public static ReflectSignature.GenericType getGenericFieldType(CtField field) {
		return getGenericFieldType(field, true);
	}

	public static ReflectSignature.GenericType getGenericFieldType(CtField field, boolean useGenerics) {
		// Passing false forces the erased descriptor; a member without a Signature attribute falls
		// back to it as well.
		String sig = useGenerics ? field.getGenericSignature() : null;
		if (sig == null) {
			sig = field.getSignature();
		}

		return ReflectSignature.getGenericTypeFromBytecodeSignature(sig);
	}

	public static ReflectSignature.GenericClassType getGenericClassType(CtClass clazz) {
		return getGenericClassType(clazz, true);
	}

	public static ReflectSignature.GenericClassType getGenericClassType(CtClass clazz, boolean useGenerics) {
		String genSig = useGenerics ? clazz.getGenericSignature() : null;
		// Both the erased class signature and the optional generic one are passed, so the parser
		// can use the generic form when present.
		String sig = JavassistTools.javassistReflection.getClassBytecodeSignature(clazz);

		return ReflectSignature.getGenericClassTypeFromBytecodeSignature(sig, genSig);
	}

	public static ReflectSignature.GenericMethodType getGenericMethodType(CtBehavior method) {
		return getGenericMethodType(method, true);
	}

	public static ReflectSignature.GenericMethodType getGenericMethodType(CtBehavior method, boolean useGenerics) {
		String sig = useGenerics ? method.getGenericSignature() : null;
		if (sig == null) {
			sig = method.getSignature();
		}

		ReflectSignature.GenericMethodType gmt = ReflectSignature.getGenericMethodTypeFromBytecodeSignature(sig);

		// A method signature lists thrown types only in its generic form, so when none were parsed
		// they are taken from the Exceptions attribute, each name wrapped as a GenericType holding
		// one single type.
		if (gmt.getExceptionTypes().isEmpty()) {
			IList<String> types = getExceptionTypesNames(method);
			gmt.setExceptionTypes(GapList.create(types.stream().map(s -> {
			    ReflectSignature.GenericSingleType gst = new ReflectSignature.GenericSingleType(s);
			    ReflectSignature.GenericType gt = new ReflectSignature.GenericType();
			    gt.getNestedTypes().add(gst);
			    return gt;
			}).collect(Collectors.toList())));
		}

		IList<JavassistAnnotations.AnnotationSetCt> as = JavassistAnnotations.getDeclaredParameterAnnotationSet(method);
		// Padding with null makes annotation entry i line up with parameter i, even for parameters
		// without annotations.
		as.resize(gmt.getParameterTypes().size(), null); // pad missing entries with null
		// The raw cast adapts the Javassist-specific annotation set list to the element type that
		// GenericMethodType stores.
		IList<ReflectAnnotations.AnnotationSet<?, ?>> as2 = (IList) as;
		gmt.setParameterAnnotations(as2);

		return gmt;
	}

	public static String getReturnTypeName(CtBehavior method) {
		// The parsed list holds the return type first and then the parameter types, so the first
		// element is the return type.
		IList<String> cns = ReflectSignature.getClassNamesFromMethodBytecodeSignature(method.getSignature());
		return cns.getFirst();
	}

	public static IList<String> getParameterTypeNames(CtBehavior method) {
		IList<String> cns = ReflectSignature.getClassNamesFromMethodBytecodeSignature(method.getSignature());
		// Dropping element 0, the return type, leaves only the parameter types in order.
		cns.remove(0);
		return cns;
	}

	public static IList<String> getExceptionTypesNames(CtBehavior method) {

		IList<String> types = GapList.<String> create();
		// The Exceptions attribute holds the throws clause; it is absent for methods that declare
		// none, which gives an empty list.
		ExceptionsAttribute ea = getMethodInfo(method).getExceptionsAttribute();
		if (ea != null) {
			String[] exceptions = ea.getExceptions();
			for (String name : exceptions) {
				types.add(name);
			}
		}
		return types;
	}

	public static IList<String> getParameterNames(CtBehavior method) {
		// The count comes from the descriptor, so a method without parameters returns at once
		// without reading any tables.
		int numParams = getNumParameters(method);
		if (numParams == 0) {
			return GapList.<String> create();
		}

		IList<String> names = null;
		// The LocalVariableTable exists only when classes are compiled with debug information;
		// without it names stays null and only artificial names are produced below.
		LocalVariableAttribute lva = getLocalVariableAttribute(method);

		if (lva != null) {
			// getLocalNames places names by slot, so for instance methods "this" is still at index
			// 0 and is removed below.
			names = getLocalNames(lva);
		}

		JavassistMethods jm = new JavassistMethods();

		if (names != null) {
			// Example for an enum constructor E(String, int, int x) whose table lists only this@0
			// and x@3: names is [this, null, null, x]; removing "this" and resizing gives [null,
			// null, x], and the puts yield [name$, ordinal$, x].
			if (jm.isEnumClass(method)) {
				if (jm.isConstructor(method)) {
					final String[] params = { String.class.getName(), int.class.getName() };
					if (jm.startsWithParameterTypes(method, params) && names.size() >= 1 && "this".equals(names.get(0))) {
						names.remove(0);
						names.resize(numParams, null);
						names.put(0, "name$");
						names.put(1, "ordinal$");
					}
				} else if (jm.isEnumMethodValueOf(method)) {
					// The compiler-generated valueOf may have no table entry for its single
					// parameter, so the name "name$" is supplied.
					if (names.size() == 0) {
						names.add("name$");
					}
				}
			} else if (jm.isLambdaMethod(method)) {
				// An instance lambda body has "this" in slot 0, which is dropped. Each remaining
				// gap gets a name such as "arg1$"; the trailing dollar keeps it apart from the
				// plain "arg1" used below.
				int start = jm.isStatic(method) ? 0 : 1;
				if (start == 1) {
					names.remove(0);
				}
				names.resize(numParams, null);
				for (int i = 0; i < numParams; i++) {
					if (names.get(i) == null) {
						names.set(i, "arg" + i + "$");
					}
				}
			} else if (jm.isConstructor(method)) {
				// Remove unnamed slot following "this", otherwise "this"
				if (names.size() >= 2 && "this".equals(names.get(0)) && names.get(1) == null) {
					names.remove(1);
				} else if (names.size() >= 1 && "this".equals(names.get(0))) {
					names.remove(0);
				}
			} else if ((!jm.isStatic(method)) && !jm.isConstructor(method)) {
				// Remove "this" for non-static methods
				if ((names.size() >= 1) && "this".equals(names.get(0))) {
					names.remove(0);
				}
			}
		}

		// Use artificial parameter names if necessary:

		boolean hasNames = true;
		// Without a local variable table every name is artificial; hasNames records that case.
		if (names == null) {
			names = GapList.<String> create();
			hasNames = false;
		}

		boolean create = false;

		// After padding to the parameter count, each missing name becomes "arg" plus its index:
		// two parameters without a table give [arg0, arg1].
		names.resize(numParams, null);
		for (int i = 0; i < numParams; i++) {
			if (names.get(i) == null) {
				names.set(i, "arg" + i);
				create = true;
			}
		}

		// Synthetic methods and constructors of non-static nested classes are not treated specially
		if (create) {
			boolean syntethic = jm.isSynthetic(method);
			boolean anonymousConstructor = jm.isConstructor(method)
					&& !JavassistTools.getNestedClassType(method.getDeclaringClass()).isStatic();
		}

		// Holds because resize fixed the list length to numParams just above.
		assert names.size() == numParams;
		return names;
	}

	/**
	 * Renders one line per table entry with its code range, slot, name and descriptor, for logging
	 * and debugging.
	 */
	static String format(LocalVariableAttribute lva) {
		StringPrinter buf = new StringPrinter();
		int num = lva.tableLength();
		for (int i = 0; i < num; i++) {
			int start = lva.startPc(i);
			int length = lva.codeLength(i);
			int slot = lva.index(i);
			String name = lva.variableName(i);
			String signature = lva.descriptor(i);
			buf.println("start={}, length={}, slot={}, name={}, signature={}", start, length, slot, name, signature);
		}
		return buf.toString();
	}

	public static Set<String> getReferencedClassesLocalVariables(CtBehavior method) {
		Set<String> cns = new HashSet<>();

		LocalVariableAttribute lva = getLocalVariableAttribute(method);
		if (lva != null) {
			// Every table entry counts, including "this" and locals declared in the body, not only
			// parameters.
			int num = lva.tableLength();
			for (int i = 0; i < num; i++) {
				String sig = lva.descriptor(i);
				String cn = ReflectSignature.getClassNameFromBytecodeSignature(sig);
				cns.add(cn);
			}
		}

		return cns;
	}

	/**
	 * Returns all classes referenced by the generic types of the local variables.
	 */
	public static Set<String> getReferencedGenericClassesLocalVariables(CtBehavior method) {
		Set<ReflectSignature.GenericType> gts = getReferencedGenericTypesLocalVariables(method);
		// A TreeSet returns the class names sorted and without duplicates.
		Set<String> cns = new TreeSet<>();
		for (ReflectSignature.GenericType gt : gts) {
			cns.addAll(gt.getRefClasses());
		}
		return cns;
	}

	/**
	 * Returns all generic types of the local variables.
	 */
	public static Set<ReflectSignature.GenericType> getReferencedGenericTypesLocalVariables(CtBehavior method) {
		// Parses each distinct local variable signature into a GenericType; duplicates collapse in
		// the resulting HashSet.
		return ICollectionTools.map(
				JavassistTools.getReferencedGenericSingaturesLocalVariables(method),
				s -> ReflectSignature.getGenericTypeFromBytecodeSignature(s),
				HashSet::new
			);
	}

	/**
	 * Returns all signatures of the local variables, using LocalVariableTypeTable entries
	 * in preference to LocalVariableTable entries for the same slot.
	 */
	public static Set<String> getReferencedGenericSingaturesLocalVariables(CtBehavior method) {
		IList<String> types = GapList.create();
		LocalVariableAttribute lva;

		lva = getLocalVariableAttribute(method);
		if (lva != null) {
			// The plain table is written first so that the type table, written second into the
			// same slot positions, replaces erased descriptors with generic signatures.
			addLocalVariableAttribute(lva, types);
		}

		lva = getLocalVariableTypeAttribute(method);
		if (lva != null) {
			addLocalVariableAttribute(lva, types);
		}

		// The slot-indexed list is turned into a set, dropping duplicates and the slot order.
		return new HashSet<>(types);
	}

	static void addLocalVariableAttribute(LocalVariableAttribute lva, IList<String> types) {
		int num = lva.tableLength();
		for (int i = 0; i < num; i++) {
			int slot = lva.index(i);
			String sig = lva.descriptor(i);
			// Writing by slot index means a later entry for the same slot replaces an earlier one.
			types.put(slot, sig);
		}
	}

	static IList<String> getLocalNames(LocalVariableAttribute lva) {
		int num = lva.tableLength();
		// Sized at twice the entry count, with room for gaps created by resize below.
		IList<String> names = new GapList<>(2 * num);
		int nextSlot = 0;
		for (int i = 0; i < num; i++) {
			int start = lva.startPc(i);
			// Parameters are live from the first instruction, while locals declared in the body
			// start later, so only pc 0 entries contribute names.
			if (start > 0) {
				// Only consider variables valid at start of method
				continue;
			}
			int slot = lva.index(i);
			String sig = lva.descriptor(i);
			String name = lva.variableName(i);
			// Example: this@0, long a@1, int b@3 give [this, a, b], because the long advances
			// nextSlot to 3 and b needs no padding; this@0 followed only by x@3 resizes to 3 and
			// gives [this, null, null, x].
			if (slot > nextSlot) {
				names.resize(slot, null);
			}
			nextSlot = slot + ReflectSignature.getNumSlots(sig);
			names.add(name);
		}

		return names;
	}


	////
	//// ClassFile access methods
	////

	static ClassFile getClassFile(CtClass clazz) {
		// getClassFile2 gives read access to the class file without the frozen-class check that
		// getClassFile performs, which suits these read-only queries.
		return clazz.getClassFile2();
	}

	static MethodInfo getMethodInfo(CtBehavior method) {
		return method.getMethodInfo2();
	}

	static FieldInfo getFieldInfo(CtField field) {
		return field.getFieldInfo2();
	}

	/**
	 * Abstract and native methods have no Code attribute, and the table is optional, so either
	 * case gives null.
	 */
	public static LocalVariableAttribute getLocalVariableAttribute(CtBehavior method) {
		CodeAttribute ca = getCodeAttribute(method);
		if (ca == null) {
			return null;
		}
		return (LocalVariableAttribute) ca.getAttribute(LocalVariableAttribute.tag);
	}

	public static LocalVariableTypeAttribute getLocalVariableTypeAttribute(CtBehavior method) {
		CodeAttribute ca = getCodeAttribute(method);
		if (ca == null) {
			return null;
		}
		return (LocalVariableTypeAttribute) ca.getAttribute(LocalVariableTypeAttribute.tag);
	}

	static CodeAttribute getCodeAttribute(CtBehavior method) {
		MethodInfo mi = getMethodInfo(method);
		// Guards a missing MethodInfo, so callers get null rather than an exception.
		if (mi == null) {
			return null;
		}
		return mi.getCodeAttribute();
	}

	/**
	 * Returns the generic signature of a field or method, or the plain signature if there is none.
	 */
	public static String getSignatureInfo(CtMember member) {
		// For fields and methods the generic signature exists only when generics are involved;
		// otherwise the erased descriptor is returned.
		String sig = member.getGenericSignature();
		if (sig == null) {
			sig = member.getSignature();
		}
		return sig;
	}

	public static String getSignature(FieldInfo fi) {
		return fi.getDescriptor();
	}

	public static String getSignature(MethodInfo mi) {
		return mi.getDescriptor();
	}

	public static String getGenericSignature(FieldInfo fi) {
		SignatureAttribute sa = (SignatureAttribute) fi.getAttribute(SignatureAttribute.tag);
		return (sa != null) ? sa.getSignature() : null;
	}

	public static String getGenericSignature(MethodInfo mi) {
		SignatureAttribute sa = (SignatureAttribute) mi.getAttribute(SignatureAttribute.tag);
		return (sa != null) ? sa.getSignature() : null;
	}

	public static String getNameWithSignature(MethodInfo mi) {
		// Gives the name directly followed by the descriptor, e.g. "add(I)V", the form that
		// getMethodByName accepts.
		return mi.getName() + mi.getDescriptor();
	}

	/**
	 * Returns the classes referenced by a ldc or ldc_w instruction.
	 */
	public static Set<String> getReferencedClassesLdc(CtBehavior cm) {
		Set<String> cns = new HashSet<>();

		MethodInfo mi = getMethodInfo(cm);
		ConstPool cp = mi.getConstPool();
		CodeAttribute ca = mi.getCodeAttribute();

		if (ca != null) {
			try {
				// The iterator yields the offset of each instruction start, so operand bytes are
				// never mistaken for opcodes.
				CodeIterator ci = ca.iterator();
				while (ci.hasNext()) {
					int i = ci.next();
					int op = ci.byteAt(i);
					// ldc carries a one-byte constant pool index and ldc_w a two-byte index. Only
					// CONST_Class entries, produced by class literals such as Foo.class, are
					// collected; string and numeric constants are ignored.
					if (op == Opcode.LDC) {
						int index = ci.byteAt(i + 1);
						if (cp.getTag(index) == ConstPool.CONST_Class) {
							String cn = cp.getClassInfo(index);
							cns.add(ReflectSignature.getClassNameFromClassInfo(cn));
						}
					} else if (op == Opcode.LDC_W) {
						int index = ci.u16bitAt(i + 1);
						if (cp.getTag(index) == ConstPool.CONST_Class) {
							String cn = cp.getClassInfo(index);
							cns.add(ReflectSignature.getClassNameFromClassInfo(cn));
						}
					}
				}
			} catch (Exception e) {
				// Bytecode errors raised while iterating are rethrown unchecked as
				// WrapperException.
				throw new WrapperException(e);
			}
		}
		return cns;
	}

	/**
	 * Holds the bootstrap method table of one class together with the class file whose constant
	 * pool its indexes refer to. Both fields stay null for primitives, arrays and classes without
	 * the attribute, while getBootstrapMethodCall reads both, so it needs a holder filled from a
	 * class that has a table.
	 */
	public static class BootstrapMethods {
		ClassFile classFile;
		BootstrapMethodsAttribute.BootstrapMethod[] bootstrapMethods;
	}

	/**
	 * Names the method that a lambda metafactory call links to: its declaring class, its name and
	 * its descriptor.
	 */
	public static class LambdaMetafactoryCall {
		public String className;

		public String methodName;

		public String methodSignature;
	}

	/**
	 * Describes one invokedynamic instruction: codePos is its bytecode offset, callIndex its
	 * constant pool index, and lineNumber comes from the line number table. getInvokeDynamicCalls
	 * fills call afterwards, and call stays null for bootstraps other than the lambda metafactory.
	 */
	public static class InvokeDynamicCall {
		public int codePos;
		public int callIndex;
		public LambdaMetafactoryCall call;
		public int lineNumber;
	}

	public static BootstrapMethods getBootstrapMethods(CtClass clazz) {
		BootstrapMethods bms = new BootstrapMethods();
		// Primitives and arrays have no class file, so an empty holder is returned.
		if (clazz.isPrimitive() || clazz.isArray()) {
		    return bms;
		}
		ClassFile classFile = getClassFile(clazz);
		BootstrapMethodsAttribute bma =  (BootstrapMethodsAttribute) classFile.getAttribute(BootstrapMethodsAttribute.tag);
		if (bma == null) {
			return bms;
		}
		bms.classFile = classFile;
		bms.bootstrapMethods = bma.getMethods();
	    return bms;
	}

	/**
	 * Returns a bootstrap method call.
	 * @param index index in bootstrap method call table
	 */
	public static LambdaMetafactoryCall getBootstrapMethodCall(BootstrapMethods bms, int index) {
		ConstPool cp = bms.classFile.getConstPool();

		BootstrapMethodsAttribute.BootstrapMethod bm = bms.bootstrapMethods[index];
		int mr = bm.methodRef;
		// The bootstrap entry refers to a MethodHandle constant; the handle's reference index
		// leads to the methodref that names the factory class and method.
		int handleIndex = cp.getMethodHandleIndex(mr);
		String factoryClassName = cp.getMethodrefClassName(handleIndex);
		String factoryMethodName = cp.getMethodrefName(handleIndex);

		// Only LambdaMetafactory.metafactory and altMetafactory are recognised; any other
		// bootstrap, such as one for string concatenation, gives null.
		if (!"java.lang.invoke.LambdaMetafactory".equals(factoryClassName)) {
			return null;
		}
		if (!"metafactory".equals(factoryMethodName) && !"altMetafactory".equals(factoryMethodName)) {
			return null;
		}

		// The second static argument of the metafactory is the handle of the implementation method
		final int IMPLEMENTATION = 2;
		int[] args = bm.arguments;
		// args[1] is a MethodHandle constant for the implementation method. Example: a lambda in
		// class Foo that javac compiles into a private static lambda$main$0 gives className Foo
		// and methodName lambda$main$0.
		int called = args[IMPLEMENTATION - 1];
		int implIndex = cp.getMethodHandleIndex(called);

		LambdaMetafactoryCall bmc = new LambdaMetafactoryCall();
		bmc.className = cp.getMethodrefClassName(implIndex);
		bmc.methodName = cp.getMethodrefName(implIndex);
		bmc.methodSignature = cp.getMethodrefType(implIndex);
		return bmc;
	}

	public static IList<InvokeDynamicCall> getInvokeDynamicCalls(CtBehavior cm, BootstrapMethods bsm) {
		// The two passes are separate: first the instruction sites are collected, then each is
		// resolved. Bootstrap indexes are per class, so bsm must come from the declaring class of
		// cm.
		IList<InvokeDynamicCall> calls = getInvokeDynamicCallIndexes(cm);
		for (InvokeDynamicCall call : calls) {
			call.call = getInvokeDynamicCallMethod(cm, bsm, call.callIndex);
		}
		return calls;
	}

	/**
	 * Returns an invoke dynamic call.
	 * @param index index in constant pool
	 */
	static LambdaMetafactoryCall getInvokeDynamicCallMethod(CtBehavior cm, BootstrapMethods bsm, int index) {

		MethodInfo mi = getMethodInfo(cm);
		ConstPool cp = mi.getConstPool();

		// The InvokeDynamic constant holds the index into the class's bootstrap method table that
		// identifies the bootstrap for this call site.
		int bs = cp.getInvokeDynamicBootstrap(index);
		LambdaMetafactoryCall call = getBootstrapMethodCall(bsm, bs);

		return call;
	}

	/**
	 * Returns the invokedynamic instructions of the given method.
	 */
	static IList<InvokeDynamicCall> getInvokeDynamicCallIndexes(CtBehavior cm) {
	    IList<InvokeDynamicCall> calls = GapList.create();

		MethodInfo mi = getMethodInfo(cm);
		CodeAttribute ca = mi.getCodeAttribute();

		if (ca != null) {
			try {
				CodeIterator ci = ca.iterator();
				while (ci.hasNext()) {
					int i = ci.next();
					int op = ci.byteAt(i);
					if (op == Opcode.INVOKEDYNAMIC) {
					    InvokeDynamicCall dc = new InvokeDynamicCall();
					    dc.codePos = i;
					    // The invokedynamic operand is a two-byte constant pool index followed by
					    // two zero bytes, so only the first two bytes are read.
					    dc.callIndex = ci.u16bitAt(i + 1);
					    dc.lineNumber = mi.getLineNumber(i);
                        calls.add(dc);
				    }
				}
			} catch (Exception e) {
				throw new WrapperException(e);
			}
		}
		return calls;
	}

	////
	//// org.zalsario.brownies.core.reflect based methods
	////

	public static Executable getMethod(CtBehavior cm) {
		if (cm == null) {
			return null;
		}
		try {
			CtClass cc = cm.getDeclaringClass();
			// Loads the runtime classes by name through ReflectTools, so the declaring class and
			// every parameter type must be loadable in this JVM; any failure is wrapped in
			// WrapperException.
			Class<?> c = ReflectTools.getClass(cc.getName());

			CtClass[] cps = cm.getParameterTypes();
			Class<?>[] ps = new Class[cps.length];
			for (int i = 0; i < ps.length; i++) {
				ps[i] = ReflectTools.getClass(cps[i].getName());
			}
			// The lookup is by the Javassist name and the exact runtime parameter classes.
			return ReflectTools.getAnyMethod(c, cm.getName(), ps);
		} catch (Exception e) {
			throw new WrapperException(e);
		}
	}

	public static Field getField(CtField cf) {
		if (cf == null) {
			return null;
		}
		try {
			CtClass cc = cf.getDeclaringClass();
			Class<?> c = ReflectTools.getClass(cc.getName());
			// The field is looked up by name only; failures are wrapped like in getMethod.
			return ReflectTools.getAnyField(c, cf.getName());
		} catch (Exception e) {
			throw new WrapperException(e);
		}
	}

	public static Class<?> getClass(CtClass cc) {
		if (cc == null) {
			return null;
		}
		return ReflectTools.getClass(cc.getName());
	}


	public static CtClass getReturnType(CtBehavior method) {
		try {
			// Constructors and class initializers are not CtMethod, so void is reported for them.
			return method instanceof CtMethod ? ((CtMethod) method).getReturnType() : CtClass.voidType;
		} catch (NotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public static CtClass getType(CtField field) {
		// The check runs only with assertions enabled; checkGenericType returns true, so only its
		// inner assert on the parse result can fail.
		assert checkGenericType(field);
		try {
			return field.getType();
		} catch (NotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	static boolean checkGenericType(CtField field) {
		ReflectSignature.GenericType gt = ReflectSignature.getGenericTypeFromBytecodeSignature(field.getSignature());
		assert gt != null;
		return true;
	}

	public static CtClass[] getParameterTypes(CtBehavior method) {
		try {
			return method.getParameterTypes();
		} catch (NotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public static boolean isSynthetic(CtBehavior method) {
		MethodInfo methodInfo = getMethodInfo(method);
		// ACC_SYNTHETIC
		boolean synthetic = (methodInfo.getAccessFlags() & 0x1000) == 0x1000;
		return synthetic;
	}

	public static CtField getField(Field field) {
		// getClass(Class) raises an error when the pool cannot find the declaring class; a missing
		// field is wrapped in WrapperException.
		CtClass cc = getClass(field.getDeclaringClass());
		try {
			CtField cf = cc.getDeclaredField(field.getName());
			return cf;
		} catch (NotFoundException e) {
			throw new WrapperException(e);
		}
	}

	public static CtBehavior getMethod(Executable method) {
		CtClass cc = getClass(method.getDeclaringClass());
		// Methods are tried before constructors; match rejects a kind mismatch, so at most one
		// loop can return. When nothing matches, an error is thrown rather than null returned.
		for (CtMethod cm : cc.getDeclaredMethods()) {
			if (match(method, cm)) {
				return cm;
			}
		}
		for (CtConstructor cm : cc.getDeclaredConstructors()) {
			if (match(method, cm)) {
				return cm;
			}
		}
		throw CheckTools.error("Method not found: {}", method);
	}

	public static boolean match(Executable m, CtBehavior cm) {
		assert m.getDeclaringClass().getName().equals(cm.getDeclaringClass().getName());
		boolean mco = m instanceof Constructor;
		boolean cmco = cm instanceof CtConstructor;
		if (mco != cmco) {
			return false;
		}
		// Names are compared only for methods, since constructors are matched by kind and
		// parameters alone.
		if (!mco && !m.getName().equals(cm.getName())) {
			return false;
		}
		String cmSig = cm.getSignature();
		// Comparing the count first skips parsing the full descriptor for most overloads.
		if (ReflectSignature.getBytecodeSignatureNumParameters(cmSig) != m.getParameterCount()) {
			return false;
		}
		Class<?>[] types = m.getParameterTypes();
		ReflectSignature.GenericMethodType gmt = ReflectSignature.getGenericMethodTypeFromBytecodeSignature(cmSig);
		IList<ReflectSignature.GenericType> cmTypes = gmt.getParameterTypes();
		assert types.length == cmTypes.size();
		// Descriptors are erased, so each parameter is compared by erasure: a reflected
		// java.util.List parameter matches descriptor Ljava/util/List; whatever its type arguments
		// were.
		for (int i = 0; i < types.length; i++) {
			Class<?> type = types[i];
			ReflectSignature.GenericType gt = cmTypes.get(i);
			if (!match(type, gt)) {
				return false;
			}
		}
		return true;
	}

	public static int getNumParameters(CtBehavior cm) {
		String bmsig = cm.getSignature();
		return ReflectSignature.getBytecodeSignatureNumParameters(bmsig);
	}

	public static boolean match(Class<?> c, ReflectSignature.GenericType gt) {
		// ObjectTools.equals tolerates null on either side, so a type without a base name matches
		// nothing and causes no error.
		String cs = ReflectTools.getName(c);
		String gts = gt.getClassBaseName();
		return ObjectTools.equals(cs, gts);
	}

	public static CtField getField(CtClass clazz, String name) {
		try {
			// Only fields declared in this class are searched; an absent field gives null instead
			// of an exception.
			return clazz.getDeclaredField(name);
		} catch (NotFoundException e) {
			return null;
		}
	}

	public static IList<CtMethod> getMethods(CtClass clazz) {
		return GapList.create(clazz.getDeclaredMethods());
	}

	public static IList<CtField> getFields(CtClass clazz) {
		return GapList.create(clazz.getDeclaredFields());
	}

	public static IList<CtConstructor> getConstructors(CtClass clazz) {
		return GapList.create(clazz.getConstructors());
	}

	public static List<CtMethod> getMethods(String className, String methodName) {
		CtClass clazz = getClass(className);
		// An unknown class gives an empty mutable list rather than null.
		if (clazz == null) {
			return new ArrayList<>();
		}
		return getMethods(clazz, methodName);
	}

	public static CtClass getSuperclass(CtClass clazz) {
		try {
			return javassistReflection.doGetSuperclass(clazz);
		} catch (NotFoundException e) {
			throw new WrapperException(e);
		}
	}

	public static CtClass[] getInterfaces(CtClass clazz) {
		try {
			return clazz.getInterfaces();
		} catch (NotFoundException e) {
			throw new WrapperException(e);
		}
	}

	public static CtClass getComponentType(CtClass clazz) {
		return javassistReflection.getArrayComponentType(clazz);
	}

	public static IReflection.IReferencedClasses<CtClass> getAllSuperclasses(CtClass clazz) {
		return javassistReflection.getParentClasses(clazz);
	}

	/**
	 * Returns the given class and all its superclasses which can be found.
	 */
	public static IList<CtClass> getAvailableSuperclasses(CtClass clazz) {
		IList<CtClass> classes = GapList.create();
		// The given class is always the first element. Example: Foo extends Bar gives [Foo, Bar,
		// java.lang.Object]; if Bar cannot be found the walk stops there and gives [Foo].
		do {
			classes.add(clazz);
			try {
				clazz = clazz.getSuperclass();
			} catch (NotFoundException e) {
				return classes;
			}
		} while (clazz != null);
		return classes;
	}

	public static IReflection.IReferencedClasses<CtClass> getAllInterfaces(CtClass clazz) {
		return javassistReflection.getAllInterfaces(clazz);
	}

	public static JavassistReflection.ReferencedCtClass getRefSuperclass(CtClass clazz) {
		return javassistReflection.getSuperclass(clazz);
	}

	public static JavassistReflection.ReferencedCtClass getNameSuperclass(CtClass clazz) {
		return javassistReflection.getSuperclass(clazz, false);
	}

	public static JavassistReflection.ReferencedCtClasses getRefInterfaces(CtClass clazz) {
		return javassistReflection.getInterfaces(clazz);
	}

	public static JavassistReflection.ReferencedCtClasses getNameInterfaces(CtClass clazz) {
		return javassistReflection.getInterfaces(clazz, false);
	}

	public static JavassistReflection.ReferencedCtClasses getRefAllSuperclasses(CtClass clazz) {
		// The cast requires the returned object to be a ReferencedCtClasses, otherwise a
		// ClassCastException is thrown; the same holds for the two methods below.
		return (JavassistReflection.ReferencedCtClasses) javassistReflection.getParentClasses(clazz);
	}

	public static JavassistReflection.ReferencedCtClasses getRefAllInterfaces(CtClass clazz) {
		return (JavassistReflection.ReferencedCtClasses) javassistReflection.getAllInterfaces(clazz);
	}

	public static JavassistReflection.ReferencedCtClasses getRefAllTypes(CtClass clazz) {
		return (JavassistReflection.ReferencedCtClasses) javassistReflection.getAllTypes(clazz);
	}

	public static List<CtMethod> getMethods(CtClass clazz, String methodName) {
		// Only declared methods are searched, and all overloads with the exact name are returned
		// in declaration order.
		List<CtMethod> found = new ArrayList<>();
		IList<CtMethod> methods = getMethods(clazz);
		for (CtMethod m : methods) {
			if (m.getName().equals(methodName)) {
				found.add(m);
			}
		}
		return found;
	}

	public static CtMethod getMethod(CtClass clazz, String methodName, String signature) {
		List<CtMethod> methods = getMethods(clazz, methodName);
		for (CtMethod method : methods) {
			// The signature is compared as an exact bytecode descriptor string such as "(I)V"; the
			// first match wins and null means none.
			if (javassistReflection.getMethodBytecodeSignature(method).equals(signature)) {
				return method;
			}
		}
		return null;
	}

	public static CtMethod getMethod(String className, String methodName, String signature) {
		List<CtMethod> methods = getMethods(className, methodName);
		for (CtMethod method : methods) {
			if (javassistReflection.getMethodBytecodeSignature(method).equals(signature)) {
				return method;
			}
		}
		return null;
	}

	public static List<CtBehavior> getAnyMethods(CtClass clazz, String methodName) {
		// The name must be non-null because it is compared against the name of each method
		// returned by getAllMethods.
		CheckTools.checkNonNull(methodName, "methodName");
		IList<CtBehavior> methods = javassistReflection.getAllMethods(clazz);
		return methods.filter(m -> m.getName().equals(methodName));
	}

	public static List<CtBehavior> getAnyMethods(CtClass clazz) {
		return javassistReflection.getAllMethods(clazz);
	}

	public static CtMethod getMethod(String fullMethodName) {
		// Example: "a.b.C.run" splits into class a.b.C and method run. The call then reaches the
		// varargs overload with no parameter types, so only a declared method without parameters
		// is found, else null.
		String className = ClassTools.getParentNameByDot(fullMethodName);
		String methodName = ClassTools.getLocalNameByDot(fullMethodName);
		return getMethod(className, methodName);
	}

	public static CtMethod getMethod(String className, String methodName) {
		CtClass clazz = getClass(className);
		if (clazz == null) {
			return null;
		}
		return getMethod(clazz, methodName);
	}

	public static CtMethod getMethodByName(String fullMethodName) {
		String className = ClassTools.getParentNameByDot(fullMethodName);
		String methodName = ClassTools.getLocalNameByDot(fullMethodName);
		CtClass cc = getClass(className);
		if (cc == null) {
			return null;
		}
		return getMethodByName(cc, methodName);
	}

	/**
	 * Returns the method with the given name, which may be followed by a bytecode signature, e.g. "add(I)V".
	 * Without signature, an exception is thrown if there are several methods with this name.
	 */
	public static CtMethod getMethodByName(CtClass clazz, String methodName) {
		String signature = null;
		// Example: "add(I)V" splits into name "add" and signature "(I)V"; a plain "add" leaves the
		// signature null.
		int pos = methodName.indexOf('(');
		if (pos != -1) {
			signature = methodName.substring(pos);
			methodName = methodName.substring(0, pos);
		}
		List<CtMethod> found = getMethods(clazz, methodName);
		if (found.size() == 0) {
			return null;
		}
		// Without a signature an overloaded name is ambiguous, so more than one candidate raises
		// IllegalArgumentException.
		if (signature == null) {
			if (found.size() == 1) {
				return found.get(0);
			}
			throw new IllegalArgumentException(String.format("Multiple methods with name %s exist in class %s",
					methodName, clazz.getName()));
		}
		for (CtMethod method : found) {
			if (javassistReflection.getMethodBytecodeSignature(method).equals(signature)) {
				return method;
			}
		}
		return null;
	}

	public static CtMethod getMethod(CtClass clazz, String methodName, CtClass... paramTypes) {
		try {
			// Parameter types must match exactly; an empty array selects the method without
			// parameters.
			return clazz.getDeclaredMethod(methodName, paramTypes);
		} catch (NotFoundException e) {
			return null;
		}
	}

	public static CtMethod addMethod(CtClass clazz, String methodSrc) {
		try {
			// The source is compiled in the context of clazz. Adding members needs a class that is
			// not frozen, which toClass and writeFile make it; compile errors are rethrown
			// unchecked.
			CtMethod m = CtNewMethod.make(methodSrc, clazz);
			clazz.addMethod(m);
			return m;
		} catch (CannotCompileException e) {
			throw new RuntimeException(e);
		}
	}

	public static CtField addField(CtClass clazz, String fieldSrc) {
		try {
			// The field source is compiled in the context of clazz, so its type names resolve
			// through the class pool.
			CtField cf = CtField.make(fieldSrc, clazz);
			clazz.addField(cf);
			return cf;
		} catch (CannotCompileException e) {
			throw new RuntimeException(e);
		}
	}

	public static CtField addField(CtClass clazz, String name, CtClass type) {
		try {
			// The new field has no initializer and no modifiers set here.
			CtField cf = new CtField(type, name, clazz);
			clazz.addField(cf);
			return cf;
		} catch (CannotCompileException e) {
			throw new RuntimeException(e);
		}
	}

	public static boolean isClassLoaded(CtClass clazz) {
		// A frozen CtClass is taken as loaded. Freezing happens whenever a class file is produced,
		// e.g. by toClass or writeFile, so a written class also counts.
		return clazz.isFrozen();
	}

	public static Class<?> getLoadedClass(String name) {
		try {
			CtClass cc = getClass(name);
			if (cc == null || !isClassLoaded(cc)) {
				return null;
			}
			// Class.forName uses the class loader that defined JavassistTools, so the class must
			// be visible to that loader.
			return Class.forName(name);
		} catch (Exception e) {
			throw new WrapperException(e);
		}
	}

	public static Class<?> loadClass(CtClass clazz) {
		try {
			return clazz.toClass();
		} catch (CannotCompileException e) {
			throw new WrapperException(e);
		}
	}

	public static Class<?> loadClass(CtClass clazz, Class<?> neighbor) {
		try {
			// Defines the class in the same package and loader as the neighbor class.
			return clazz.toClass(neighbor);
		} catch (CannotCompileException e) {
			throw new WrapperException(e);
		}
	}

	public static Class<?> loadClass(CtClass clazz, ClassLoader classLoader) {
		try {
			// The null protection domain means the class gets the loader's default domain.
			return clazz.toClass(classLoader, null);
		} catch (CannotCompileException e) {
			throw new WrapperException(e);
		}
	}

	static public class JavassistClassPool extends ClassPool {

		static final Logger LOG = LogbackTools.getLogger();

		/**
		 * Names that could not be found once are never looked up again. Entries are never removed,
		 * so a class added to the search path after a failed lookup stays unfound for this pool.
		 */
		Set<String> unknownClasses = new HashSet<>();

		static {
			// These flags are static in ClassPool and so apply to every pool in the JVM: class
			// files of unmodified classes are kept after loading, and jar files are not kept open
			// between lookups.
			ClassPool.releaseUnmodifiedClassFile = false;
			ClassPool.cacheOpenedJarFile = false;
		}

		public Set<CtClass> getLoadedClasses() {
			@SuppressWarnings("unchecked")
			Collection<CtClass> vals = (Collection<CtClass>) classes.values();
			return new HashSet<>(vals);
		}


		@Override
		public URL find(String className) {

			// Classes which could not be found before are not looked up again
			if (unknownClasses.contains(className)) {
				return null;
			}

			// Only a null result is recorded, so a class found once is looked up normally on later
			// calls.
			URL u = super.find(className);

			if (u == null) {
				unknownClasses.add(className);
			}

			LOG.trace("JavassistClassPool.find: {} -> {}", className, u);

			return u;
		}

		@Override
		public CtClass getOrNull(String className) {
			try {
				// The second argument lets the cached CtClass be used. The result is null for an
				// unknown name, and a NotFoundException is turned into AssertionError instead of
				// being ignored.
				CtClass cc = get0(className, true);

				LOG.trace("JavassistClassPool.getOrNull: {}", className, (cc != null));

				return cc;
			} catch (NotFoundException e) {
				throw new AssertionError();
			}
		}

		@Override
		public CtClass makeClassIfNew(InputStream classfile) throws IOException, RuntimeException {
			// Delegates fully to ClassPool; the override only adds tracing of the class name.
			CtClass cc = super.makeClassIfNew(classfile);

			LOG.trace("JavassistClassPool.makeClassIfNew: {}", cc.getName());

			return cc;
		}

		/**
		 * Loads the classes of this pool, skipping primitive types, arrays and classes of package java.
		 *
		 * @param all	if false, only modified classes are loaded
		 */
		void loadClasses(boolean all) {
			for (Object obj : classes.values()) {
				CtClass cc = (CtClass) obj;

				// Test just modified classes?
				if (!all) {
					// A class loaded by toClass is frozen afterwards, so calling this again with
					// all=false skips classes loaded earlier unless they were modified again.
					if (!cc.isModified()) {
						continue;
					}
				}

				// Primitive and array types have no class file to define, and the JVM refuses to
				// define classes in java.* packages from ordinary loaders, so these are skipped.
				if (cc.isPrimitive() || cc.isArray() || cc.getName().startsWith("java.")) {
					continue;
				}

				try {
					cc.toClass(); // loads the class
					// The dump follows the load, so a class whose toClass call throws is never
					// written out.
					dumpClassFile(cc);
					LOG.debug("Loading class {}", cc.getName());
				} catch (Exception e) {
					// An exception is taken as sign that the class has already been loaded
					LOG.debug("Class {} is already loaded", cc.getName());
				}
			}
		}

		void dumpClassFile(CtClass cc) {
			if (!DUMP_CLASS_FILES) {
				return;
			}
			try {
				// writeFile creates package subdirectories below the directory, one class file per
				// class.
				cc.writeFile(DUMP_CLASS_DIRECTORY);
			} catch (Exception e) {
				throw new WrapperException(e);
			}
		}
	}


	public static class JavassistLoader extends Loader {

		public JavassistLoader(ClassPool cp) {
			super(cp);
		}

		@Override
		protected Class<?> loadClass(final String name, boolean resolve) throws ClassFormatError, ClassNotFoundException {
			// Every request goes straight to the parent loader, so the pool-based translation that
			// Loader normally performs never runs here and classes come from the parent.
			return delegateToParent(name);
		}
	}

}
