/*
 * Members owned by a method reach their declaring class through the declaring method's own
 * declaring class.
 */
package org.zalsario.brownies.javassist.analyzer;

public interface MethodMember extends ClassMember {
	
	public MethodDef getDeclaringMethod();
	
	@Override
	public default ClassDef getDeclaringClass() {
		return getDeclaringMethod().getDeclaringClass();
	}
}
