package org.zalsario.brownies.javassist.analyzer;

import java.util.HashMap;
import java.util.Map;

import javassist.CtBehavior;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.ExceptionTable;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.Opcode;
import javassist.expr.Cast;
import javassist.expr.ExprEditor;
import javassist.expr.Handler;
import javassist.expr.Instanceof;
import javassist.expr.NewArray;

import org.zalsario.brownies.core.reflect.ReflectSignature;

/**
 * Expression editor which reads the class names of expressions from the constant pool, so the
 * classes need not be found in the class pool (Javassist's getType() methods load them).
 */
public abstract class JavassistExprEditor extends ExprEditor {

	/** Names of the primitive types by the type code of the newarray instruction (4..11). */
	static final String[] NEWARRAY_TYPES = { "boolean", "char", "float", "double", "byte", "short", "int", "long" };

	/** Number of handlers already visited for each handler position. */
	final Map<Integer, Integer> handlerCounts = new HashMap<>();

	/** Returns the type of the created array, e.g. "java.lang.String[]". */
	public String getClassName(CtBehavior cb, NewArray na) {
		int pos = na.indexOfBytecode();
		CodeAttribute ca = cb.getMethodInfo2().getCodeAttribute();
		int op = ca.getCode()[pos] & 0xff;
		if (op == Opcode.NEWARRAY) {
			return NEWARRAY_TYPES[ca.getCode()[pos + 1] - Opcode.T_BOOLEAN] + "[]";
		}
		String cn = getClassName(cb, pos);
		// multianewarray names the array type, anewarray the component type
		return (op == Opcode.ANEWARRAY) ? cn + "[]" : cn;
	}

	/** Returns the type of the checked cast. */
	public String getClassName(CtBehavior cb, Cast ca) {
		return getClassName(cb, ca.indexOfBytecode());
	}

	/** Returns the type of the instanceof check. */
	public String getClassName(CtBehavior cb, Instanceof io) {
		return getClassName(cb, io.indexOfBytecode());
	}

	/**
	 * Returns the caught exception type, null for a finally block. Handlers must be passed in the
	 * order the editor visits them, i.e. in the order of the exception table.
	 */
	public String getClassName(CtBehavior cb, Handler ha) {
		int pos = ha.indexOfBytecode();
		int count = handlerCounts.merge(pos, 1, Integer::sum);
		MethodInfo mi = cb.getMethodInfo2();
		ExceptionTable et = mi.getCodeAttribute().getExceptionTable();
		for (int i = 0; i < et.size(); i++) {
			if (et.handlerPc(i) == pos && --count == 0) {
				int type = et.catchType(i);
				return (type == 0) ? null : ReflectSignature.getClassNameFromClassInfo(mi.getConstPool().getClassInfo(type));
			}
		}
		return null;
	}

	/** Returns the class of the constant pool entry referenced by the instruction at pos. */
	String getClassName(CtBehavior cb, int pos) {
		MethodInfo mi = cb.getMethodInfo2();
		byte[] code = mi.getCodeAttribute().getCode();
		int index = ((code[pos + 1] & 0xff) << 8) | (code[pos + 2] & 0xff);
		return ReflectSignature.getClassNameFromClassInfo(mi.getConstPool().getClassInfo(index));
	}
}
