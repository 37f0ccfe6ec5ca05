/*
 * Scans one method's bytecode and records, on its MethodDef, the classes it references and the
 * methods, constructors and fields it accesses. analyzeMethod first reads class constants,
 * local-variable types and invokedynamic lambda targets. It then walks the body with an expression
 * editor, whose edit callbacks feed addReferencedClass, addAccessMethod and addAccessField.
 * Targets are got or created through ApplicationLoader in the calling class's module, with
 * bytecode signatures converted to Java signatures. A method's parameters and return type are
 * filled only the first time it is seen. Config flags decide which kinds of references and
 * accesses are recorded.
 */
package org.zalsario.brownies.javassist.analyzer;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javassist.CannotCompileException;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.expr.Cast;
import javassist.expr.ConstructorCall;
import javassist.expr.Expr;
import javassist.expr.FieldAccess;
import javassist.expr.Handler;
import javassist.expr.Instanceof;
import javassist.expr.MethodCall;
import javassist.expr.NewArray;
import javassist.expr.NewExpr;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.exceptions.WrapperException;
import org.zalsario.brownies.core.logback.LogbackTools;
import org.zalsario.brownies.core.reflect.IReflection;
import org.zalsario.brownies.core.reflect.ReflectSignature;
import org.zalsario.brownies.javassist.JavassistReflection;
import org.zalsario.brownies.javassist.JavassistTools;
import org.slf4j.Logger;

/**
 * ApplicationLoader for Methods.
 * 
 */
public class ApplicationLoaderMethods {
	static final Logger LOG = LogbackTools.getLogger();

	ApplicationLoader applicationLoader;
	JavaAnalyzer.Config config;

	ApplicationLoaderMethods(ApplicationLoader applicationLoader) {
		this.applicationLoader = applicationLoader;
		this.config = applicationLoader.config;
	}

	// ---
	// Analyze methods
	// ---

	/**
	 * Analyze method body and record referenced classes and accessed methods and fields.
	 * 
	 * @param methodDef Method
	 */
	public void analyzeMethod(MethodDef methodDef) {
		ClassDef classDef = methodDef.getDeclaringClass();
		String fileName = classDef.getSourceFile();
		// Both the class's CtClass and the method's CtBehavior must already be set by class
		// loading before this method can run.
		CtClass clazz = classDef.getCtClass();
		CtBehavior method = methodDef.getCtBehavior();

		// Referenced classes in "ldc" bytecode
		if (config.analyzeClassReferences) {
			Set<String> cns1 = JavassistTools.getReferencedClassesLdc(method);
			addReferencedClasses(methodDef, cns1);
		}

		// Referenced classes in local variable types
		if (config.analyzeClassReferences) {
			Set<String> cns2 = JavassistTools.getReferencedClassesLocalVariables(method);
			addReferencedClasses(methodDef, cns2);
		}

		// Referenced classes in lambdas
		if (config.analyzeClassReferences || config.analyzeMethodAccess) {
			// Resolving an invokedynamic site needs the class-level bootstrap method table, which
			// is why the table is read from the class rather than from the method.
			JavassistTools.BootstrapMethods bms = JavassistTools.getBootstrapMethods(clazz);
			IList<JavassistTools.InvokeDynamicCall> calls = JavassistTools.getInvokeDynamicCalls(method, bms);

			for (JavassistTools.InvokeDynamicCall call : calls) {
				JavassistTools.LambdaMetafactoryCall bmc = call.call;
				// Skip dynamic calls without LambdaMetafactory information
				if (bmc == null) {
					continue;
				}
				// With only analyzeMethodAccess enabled, this call returns early because
				// addReferencedClass checks its own flag, so only the access is recorded.
				addReferencedClass(methodDef, bmc.className);
				if (config.analyzeMethodAccess) {
					// An invokedynamic site has no Expr, so the source position is copied from the
					// call record instead of using the Expr overload.
					AccessMethod am = addAccessMethod(methodDef, bmc.className, bmc.methodName, bmc.methodSignature, false);
					am.fileName = fileName;
					am.lineNumber = call.lineNumber;
					am.codePos = call.codePos;
				}
			}
		}

		// Extract from method body
		try {
			// instrument visits each expression in the body and calls the matching edit overload,
			// and these overrides only read each expression.
			method.instrument(new JavassistExprEditor() {
				@Override
				public void edit(MethodCall mc) throws CannotCompileException {
					showSource(mc);
					String dstClass = mc.getClassName();
					String dstMethod = mc.getMethodName();
					String dstSignature = mc.getSignature(); // bytecode
					// True when the call targets the superclass implementation; it is stored on
					// the AccessMethod to tell such calls apart from virtual dispatch.
					boolean superCall = mc.isSuper();
					LOG.debug("MethodCall to {}, {}, {}", mc.getClassName(), mc.getMethodName(), mc.getSignature());
					addReferencedClass(methodDef, dstClass);
					if (config.analyzeMethodAccess) {
						addAccessMethod(methodDef, dstClass, dstMethod, dstSignature, superCall, mc);
					}
				}

				@Override
				public void edit(NewExpr ne) throws CannotCompileException {
					showSource(ne);
					String dstClass = ne.getClassName();
					String dstSignature = ne.getSignature();
					LOG.debug("NewExpr to {}, {}", ne.getClassName(), ne.getSignature());
					addReferencedClass(methodDef, dstClass);
					if (config.analyzeMethodAccess) {
						// A constructor is modeled as a method named "<init>", whose bytecode
						// signature has a void result such as "(I)V".
						addAccessMethod(methodDef, dstClass, "<init>", dstSignature, false, ne);
					}
				}

				@Override
				public void edit(ConstructorCall cc) throws CannotCompileException {
					showSource(cc);
					String dstClass = cc.getClassName();
					String dstSignature = cc.getSignature();
					boolean superCall = cc.isSuper();
					// ConstructorCall only covers this(...) or super(...) calls made inside a
					// constructor, whereas "new X(...)" arrives as a NewExpr.
					assert "super".equals(cc.getMethodName()) || "this".equals(cc.getMethodName());
					LOG.debug("ConstructorCall to {}, {}, {}", cc.getClassName(), cc.getMethodName(), cc.getSignature());
					addReferencedClass(methodDef, dstClass);
					if (config.analyzeMethodAccess) {
						addAccessMethod(methodDef, dstClass, "<init>", dstSignature, superCall, cc);
					}
				}

				@Override
				public void edit(FieldAccess fa) throws CannotCompileException {
					showSource(fa);
					String dstClass = fa.getClassName();
					String dstField = fa.getFieldName();
					String dstSignature = fa.getSignature();
					LOG.debug("FieldAccess to {}, {}, {}", fa.getClassName(), fa.getFieldName(), fa.getSignature());
					addReferencedClass(methodDef, dstClass);
					if (config.analyzeFieldAccess) {
						// Reads and writes of the same field are told apart by mode, so one field
						// can collect both kinds of accesses.
						AccessField.AccessMode mode = fa.isReader() ? AccessField.AccessMode.READ : AccessField.AccessMode.WRITE;
						addAccessField(methodDef, dstClass, dstField, dstSignature, mode, fa);
					}
				}

				@Override
				public void edit(NewArray na) throws CannotCompileException {
					showSource(na);
					String dstClass = getClassName(method, na);
					addReferencedClass(methodDef, dstClass);
				}

				@Override
				public void edit(Handler ha) throws CannotCompileException {
					showSource(ha);
					String dstClass = getClassName(method, ha);
					// A handler can yield no class name, and that case is skipped instead of being
					// recorded.
					if (dstClass != null) {
						addReferencedClass(methodDef, dstClass);
					}
				}

				@Override
				public void edit(Instanceof io) throws CannotCompileException {
					showSource(io);
					String dstClass = getClassName(method, io);
					addReferencedClass(methodDef, dstClass);
				}

				@Override
				public void edit(Cast ca) throws CannotCompileException {
					showSource(ca);
					String dstClass = getClassName(method, ca);
					addReferencedClass(methodDef, dstClass);
				}

				void showSource(Expr expr) {
					// The guard avoids building the position string, including the where() lookup,
					// when debug logging is off.
					if (LOG.isDebugEnabled()) {
						LOG.debug("Source {}: {}, {}, {}, {}", expr.getClass().getSimpleName(),
								expr.getEnclosingClass().getName(), expr.getFileName(), expr.getLineNumber(), expr.where());
					}
				}
			});
		} catch (CannotCompileException e) {
			// Wraps the checked exception in an unchecked one, so callers of analyzeMethod need no
			// throws clause.
			throw new WrapperException(e);
		}
	}

	/**
	 * Adds every name in the collection, and checks the flag itself so that callers need not check
	 * it.
	 */
	void addReferencedClasses(MethodDef classDef, Collection<String> classNames) {
		if (!config.analyzeClassReferences) {
			return;
		}
		classNames.forEach(c -> addReferencedClass(classDef, c));
	}

	void addReferencedClass(MethodDef methodDef, String className) {
		if (!config.analyzeClassReferences) {
			return;
		}
		ClassDef classDef = methodDef.getDeclaringClass();
		// Names are compared exactly, so with removeSelfReference a method's uses of its own class
		// are dropped, while uses of nested classes are kept.
		if (config.removeSelfReference && className.equals(classDef.getName())) {
			return;
		}
		// Resolves the name relative to the declaring class, not just its module.
		ClassDef cd = applicationLoader.getOrCreateClassFromClass(classDef, className);
		// The set is created on first use, so it stays null for methods with no recorded
		// reference, and the HashSet keeps each ClassDef only once.
		if (methodDef.referencedClassesByBody == null) {
			methodDef.referencedClassesByBody = new HashSet<ClassDef>();
		}
		methodDef.referencedClassesByBody.add(cd);
	}

	AccessMethod addAccessMethod(MethodDef srcMethod, String dstClass, String dstMethod, String dstCodeSig, boolean accessSuper, Expr expr) {
		AccessMethod am = addAccessMethod(srcMethod, dstClass, dstMethod, dstCodeSig, accessSuper);
		am.fileName = expr.getFileName();
		am.lineNumber = expr.getLineNumber();
		// Stores the bytecode offset of the expression, which together with the line number
		// locates the exact call site.
		am.codePos = expr.indexOfBytecode();
		return am;
	}

	AccessMethod addAccessMethod(MethodDef srcMethod, String dstClass, String dstMethod, String dstCodeSig, boolean accessSuper) {
		MethodDef md = getOrCreateMethodByAccess(srcMethod.getDeclaringClass(), dstClass, dstMethod, dstCodeSig);
		// Each call site adds a new AccessMethod, so calling the same target twice gives two
		// entries.
		AccessMethod am = new AccessMethod(srcMethod, md, accessSuper);
		srcMethod.getAccessMethods().add(am);
		return am;
	}

	AccessField addAccessField(MethodDef srcMethod, String fieldClass, String fieldName, String fieldCodeSig, AccessField.AccessMode mode, Expr expr) {
		FieldDef fd = getOrCreateFieldByAccess(srcMethod.getDeclaringClass(), fieldClass, fieldName, fieldCodeSig);
		// Like method accesses, field accesses are appended one per site without merging.
		AccessField af = new AccessField(srcMethod, fd, mode);
		srcMethod.getAccessFields().add(af);
		af.fileName = expr.getFileName();
		af.lineNumber = expr.getLineNumber();
		af.codePos = expr.indexOfBytecode();
		return af;
	}

	FieldDef getOrCreateFieldByAccess(ClassDef classDef, String fieldClass, String fieldName, String fieldBsig) {
		ClassDef cd = applicationLoader.getOrCreateClassFromModule(classDef.getDeclaringModule(), fieldClass);
		// A field descriptor such as "I" or "Ljava/lang/String;" is converted to its Java form
		// before the field is looked up.
		String fieldSignature = ReflectSignature.getJavaSignatureFromBytecodeSignature(fieldBsig);
		FieldDef fd = applicationLoader.getOrCreateFieldDef(cd, fieldName, fieldSignature);
		return fd;
	}

	MethodDef getOrCreateMethodByAccess(ClassDef classDef, String methodClass, String methodName, String methodBsig) {
		ClassDef cd = applicationLoader.getOrCreateClassFromModule(classDef.getDeclaringModule(), methodClass);
		return getOrCreateMethodByAccess(cd, methodName, methodBsig);
	}

	MethodDef getOrCreateMethodByAccess(ClassDef cd, String methodName, String methodBsig) {
		String methodJsig = ReflectSignature.getJavaSignatureFromBytecodeSignature(methodBsig);
		// The method is keyed by its name and Java signature, and a null returnType marks a
		// MethodDef whose types have not been filled yet.
		MethodDef md = applicationLoader.getOrCreateMethodDef(cd, methodName, methodJsig);
		// Types are only set once, when the method is first seen
		if (md.returnType == null) {
			IReflection.SimpleMethodType smt = ReflectSignature.getSimpleMethodTypeFromBytecodeSignature(methodBsig);
			applyMethodType(md, smt);
		}
		return md;
	}

	void applyMethodType(MethodDef md, IReflection.IMethodType gmt) {
		// Parameters are set before returnType, so a non-null returnType means that both have been
		// filled.
		md.parameters = createParamDefs(md, gmt);
		md.returnType = createReturnType(md, gmt);
	}

	ClassDef createReturnType(MethodDef md, IReflection.IMethodType gmt) {
		String className = gmt.getReturnType().getClassName();
		// The return type is resolved relative to md through a ReferencedCtClass wrapper around
		// its class name.
		return applicationLoader.getOrCreateClassFromModule(new JavassistReflection.ReferencedCtClass(className), md);
	}

	IList<ParameterDef> createParamDefs(MethodDef md, IReflection.IMethodType gmt) {
		IList<ParameterDef> ps = GapList.create();
		IList<IReflection.IClassType> types = gmt.getParameterTypes();
		for (int i = 0; i < types.size(); i++) {
			IReflection.IClassType gt = types.get(i);

			String type = gt.getClassName();
			ClassDef cd = applicationLoader.getOrCreateClassFromModule(new JavassistReflection.ReferencedCtClass(type), md);

			String name = getParamName(i);
			// Parameter positions start at 0 and follow the order of the signature.
			ps.add(new ParameterDef(md, i, name, cd));
		}
		return ps;
	}

	/**
	 * A bytecode signature holds no parameter names, so names are made from the position: index 2
	 * gives "arg2".
	 */
	String getParamName(int index) {
		return "arg" + index;
	}
}
