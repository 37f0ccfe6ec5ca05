package org.zalsario.brownies.javassist;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.ConstPool;
import javassist.bytecode.Descriptor;
import javassist.bytecode.Opcode;
import javassist.bytecode.analysis.Analyzer;
import javassist.bytecode.analysis.Frame;
import javassist.bytecode.analysis.Type;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.exceptions.WrapperException;

/**
 * Bytecode analysis using javassist's data flow analysis ({@link Analyzer}).
 */
public class BytecodeTools {

	/**
	 * Returns the static types of the values a method call consumes from the operand stack: the receiver (if the called
	 * method is not static) followed by the arguments. A type which is not known (e.g. null or an uninitialized
	 * object) is returned as null.
	 *
	 * @param cm		method containing the call
	 * @param codePos	position of the invoke instruction in the code of the method
	 * @return			types of receiver and arguments
	 */
	public static IList<CtClass> getCallTypes(CtMethod cm, int codePos) {
		CodeAttribute ca = cm.getMethodInfo2().getCodeAttribute();
		CheckTools.check(ca != null, "Method has no code: {}", cm);
		ConstPool cp = ca.getConstPool();
		byte[] code = ca.getCode();
		int op = code[codePos] & 0xff;
		int index = ((code[codePos + 1] & 0xff) << 8) | (code[codePos + 2] & 0xff);
		String desc;
		boolean hasReceiver;
		switch (op) {
		case Opcode.INVOKEVIRTUAL:
		case Opcode.INVOKESPECIAL:
		case Opcode.INVOKEINTERFACE:
		case Opcode.INVOKESTATIC:
			// The member type is read the same way from Methodref and InterfaceMethodref entries
			desc = cp.getMethodrefType(index);
			hasReceiver = (op != Opcode.INVOKESTATIC);
			break;
		case Opcode.INVOKEDYNAMIC:
			desc = cp.getInvokeDynamicType(index);
			hasReceiver = false;
			break;
		default:
			throw CheckTools.error("No method call at {} in {}", codePos, cm);
		}

		Frame frame;
		try {
			frame = new Analyzer().analyze(getAnalysisClass(cm), cm.getMethodInfo2())[codePos];
		} catch (BadBytecode e) {
			throw new WrapperException(e);
		}

		// Stack slots of receiver and arguments, long and double taking two slots
		IList<Integer> sizes = GapList.create();
		if (hasReceiver) {
			sizes.add(1);
		}
		Descriptor.Iterator iter = new Descriptor.Iterator(desc);
		while (iter.hasNext()) {
			iter.next();
			if (iter.isParameter()) {
				sizes.add(iter.is2byte() ? 2 : 1);
			}
		}

		int slot = frame.getTopIndex() + 1;
		for (int size : sizes) {
			slot -= size;
		}
		IList<CtClass> types = GapList.create();
		for (int size : sizes) {
			Type type = frame.getStack(slot);
			types.add(type.isSpecial() ? null : type.getCtClass());
			slot += size;
		}
		return types;
	}

	/**
	 * Returns the declaring class of the method in a pool which also sees the system class path, so the analysis finds
	 * the types it needs (e.g. java.lang.String) even if the pool of the method does not hold them.
	 */
	static CtClass getAnalysisClass(CtMethod cm) {
		ClassPool pool = new ClassPool(cm.getDeclaringClass().getClassPool());
		pool.appendSystemPath();
		return pool.makeClass(cm.getDeclaringClass().getClassFile2(), false);
	}
}
