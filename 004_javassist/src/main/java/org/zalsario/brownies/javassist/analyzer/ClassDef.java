package org.zalsario.brownies.javassist.analyzer;

import com.github.javaparser.ast.Node;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import javassist.CtClass;

import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.collections.Key1List;
import org.zalsario.brownies.collections.Key2List;
import org.zalsario.brownies.collections.Key2Set;
import org.zalsario.brownies.core.classloader.ClassPathResource;
import org.zalsario.brownies.core.files.FileInfo;
import org.zalsario.brownies.core.files.FilePath;
import org.zalsario.brownies.core.reflect.ClassTools;
import org.zalsario.brownies.core.reflect.ClassType;
import org.zalsario.brownies.core.reflect.IReflection;
import org.zalsario.brownies.core.reflect.NestedClassType;
import org.zalsario.brownies.core.reflect.ReflectSignature.GenericClassType;

/**
 * A class, interface, enum, annotation, array or primitive type. A class is created when it is
 * first referenced; its definition is read from bytecode when it is loaded. Super types are
 * resolved through the {@link ApplicationLoader} as configured by {@link JavaAnalyzer.LoadingMode}.
 */
public class ClassDef extends ModifierDef implements IReflection.IClassType {

	CtClass ctClass;
	ClassType classType;
	NestedClassType nestedClassType;
	/** Name of the source file as stored in bytecode, e.g. "A.java". */
	String sourceFile;
	GenericClassType genericType;
	FileInfo fileInfo;
	/** Set once the definition has been read, or the class was searched and not found. */
	boolean loadingDone;
	/** Classes referenced by this class, see {@link JavaAnalyzer.Config#analyzeClassReferences}. */
	Set<ClassDef> referencedClasses = new HashSet<>();

	ModuleDef parentModule;
	PackageDef parentPackage;
	/** Enclosing class of a nested class, null for a top level class. */
	ClassDef parentClass;

	/** Fields keyed by name. */
	Key1List<FieldDef, String> fields = new Key1List.Builder<FieldDef, String>().withPrimaryKey1Map(FieldDef::getName).build();
	/** Methods keyed by typed name and by name. */
	Key2List<MethodDef, String, String> methods = new Key2List.Builder<MethodDef, String, String>()
			.withPrimaryKey1Map(MethodDef::getTypedName).withKey2Map(MethodDef::getName).build();

	protected ClassDef(ModuleDef module, PackageDef pkg, String name) {
		super(name);
		this.parentModule = module;
		this.parentPackage = pkg;
	}

	public static Key2Set<AccessClass, ClassDef, ClassDef> createAccessClassSet() {
		return new Key2Set.Builder<AccessClass, ClassDef, ClassDef>().withKey1Map(AccessClass::getAccessingClass)
				.withKey2Map(AccessClass::getAccessedClass).build();
	}

	@Override
	public String getTypeName() {
		return "class";
	}

	/** Returns the name without package and enclosing classes. */
	@Override
	public String getSimpleName() {
		return ClassTools.getClassSimpleName(name);
	}

	@Override
	public String getClassName() {
		return name;
	}

	@Override
	public ApplicationDef getApplication() {
		return parentModule.getApplication();
	}

	public ModuleDef getModule() {
		return parentModule;
	}

	@Override
	public ModuleDef getDeclaringModule() {
		return parentModule;
	}

	public PackageDef getDeclaringPackage() {
		return parentPackage;
	}

	public PackageDef getPackageDef() {
		return parentPackage;
	}

	/** Returns the enclosing class of a nested class, the package otherwise. */
	@Override
	public BaseDef getDeclaring() {
		return (parentClass != null) ? parentClass : parentPackage;
	}

	@Override
	public BaseDef getParent() {
		return getDeclaring();
	}

	public CtClass getCtClass() {
		return ctClass;
	}

	public ClassType getClassType() {
		getApplicationLoader().getClassDefined(this);
		return classType;
	}

	public NestedClassType getNestedClassType() {
		return nestedClassType;
	}

	@Override
	public GenericClassType getGenericType() {
		return genericType;
	}

	public String getSourceFile() {
		return sourceFile;
	}

	/** Returns the path of the source file relative to its source directory, null if unknown. */
	public FilePath getSourceRelativePath() {
		if (sourceFile == null) {
			return null;
		}
		String pkg = parentPackage.getName();
		return pkg.isEmpty() ? FilePath.of(sourceFile) : FilePath.of(ClassTools.getPathFromClass(pkg), sourceFile);
	}

	/** Returns the class file resource in the directory of the module, null if the module has no directory. */
	public ClassPathResource getClassPathResource() {
		FilePath dir = parentModule.getFullPath();
		if (dir == null) {
			return null;
		}
		return ClassPathResource.ofRelativePath(dir, FilePath.of(ClassTools.getClassFileFromClass(name)));
	}

	//---------------------------------------------------------------------
	// State
	//---------------------------------------------------------------------

	@Override
	public boolean isBytecodeDefined() {
		return ctClass != null;
	}

	/** Returns true if the class is declared in the application by bytecode or by source. */
	public boolean isDeclared() {
		return isBytecodeDefined() || sourceNode.getIfExists() != null;
	}

	/** Returns true if the class has a definition, loading it first if configured so. */
	public boolean isDefined() {
		getApplicationLoader().getClassDefined(this);
		return isBytecodeDefined();
	}

	public boolean isPackageInfo() {
		return name.equals("package-info") || name.endsWith(".package-info");
	}

	public boolean isModuleInfo() {
		return name.endsWith("module-info");
	}

	//---------------------------------------------------------------------
	// Types
	//---------------------------------------------------------------------

	/** Returns the superclass, see {@link JavaAnalyzer.MissingMode} if the class is not defined. */
	public ClassDef getSuperclass() {
		return getApplicationLoader().getSuperclass(this);
	}

	/** Returns the directly implemented interfaces, see {@link JavaAnalyzer.MissingMode} if the class is not defined. */
	public IList<ClassDef> getInterfaces() {
		return getApplicationLoader().getInterfaces(this);
	}

	/** Returns this class and all its super classes and interfaces. */
	public IList<ClassDef> getAllTypes() {
		return getApplicationLoader().getAllTypes(this);
	}

	/** Returns true if a value of class cd can be assigned to a variable of this class. */
	public boolean isAssignable(ClassDef cd) {
		return Boolean.TRUE.equals(getApplicationLoader().isAssignable(this, cd));
	}

	//---------------------------------------------------------------------
	// Members
	//---------------------------------------------------------------------

	public Key2List<MethodDef, String, String> getDeclaredMethods() {
		return methods;
	}

	public Key1List<FieldDef, String> getDeclaredFields() {
		return fields;
	}

	public IList<MethodDef> getMethodDefs() {
		return methods;
	}

	public IList<FieldDef> getFieldDefs() {
		return fields;
	}

	public Iterable<MethodDef> getDeclaredConstructors() {
		return methods.filter(MethodDef::isConstructor);
	}

	public FieldDef getField(String name) {
		return fields.getByKey1(name);
	}

	/**
	 * @param name method name
	 * @param javaSig Java signature of parameters, e.g. "(int,java.lang.String)"
	 */
	public MethodDef getMethod(String name, String javaSig) {
		return methods.getByKey1(name + javaSig);
	}

	/** Returns a method with the given name; of several overloaded methods only one is returned. */
	public MethodDef getMethodByName(String name) {
		return methods.getIf(md -> md.getName().equals(name));
	}

	/** Returns the method with the given typed name, e.g. "m(int)". */
	public MethodDef getMethodByTypedName(String typedName) {
		return methods.getByKey1(typedName);
	}

	public FieldDef getOrCreateFieldDef(String name, String javaSig) {
		FieldDef fd = getField(name);
		if (fd == null) {
			fd = new FieldDef(this, name, javaSig);
			fields.add(fd);
		}
		return fd;
	}

	public MethodDef getOrCreateMethodDef(String name, String javaSig) {
		MethodDef md = getMethod(name, javaSig);
		if (md == null) {
			md = new MethodDef(this, name, javaSig);
			methods.add(md);
		}
		return md;
	}

	//---------------------------------------------------------------------
	// References
	//---------------------------------------------------------------------

	/** Returns the references to the classes referenced by this class. */
	public Key2Set<AccessClass, ClassDef, ClassDef> getAccessClasses() {
		Key2Set<AccessClass, ClassDef, ClassDef> acs = createAccessClassSet();
		for (ClassDef cd : getAccessedClasses()) {
			acs.add(new AccessClass(this, cd));
		}
		return acs;
	}

	/** Returns the classes referenced by this class. */
	public Collection<ClassDef> getAccessedClasses() {
		return referencedClasses;
	}

	/** Returns the field accesses of all methods of this class. */
	public Key2Set<AccessField, MethodDef, FieldDef> getAccessFields() {
		Key2Set<AccessField, MethodDef, FieldDef> afs = MethodDef.createAccessFieldSet();
		for (MethodDef md : methods) {
			afs.addAll(md.getAccessFields());
		}
		return afs;
	}

	/** Returns the method calls of all methods of this class. */
	public Key2Set<AccessMethod, MethodDef, MethodDef> getAccessMethods() {
		Key2Set<AccessMethod, MethodDef, MethodDef> ams = MethodDef.createAccessMethodSet();
		for (MethodDef md : methods) {
			ams.addAll(md.getAccessMethods());
		}
		return ams;
	}

	/** Returns the classes referenced by this class in the given modes. */
	public Set<ClassDef> getReferencedClasses(EnumSet<ClassReferencesMode> crms) {
		return getApplicationLoader().getClassReferences(this, crms);
	}

	//---------------------------------------------------------------------
	// Source
	//---------------------------------------------------------------------

	@Override
	public Node getSourceDefinition() {
		if (!sourceNode.hasData()) {
			getApplicationSourceLoader().attachSource(this);
		}
		return sourceNode.getIfExists();
	}
}
