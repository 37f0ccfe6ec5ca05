/*
 * Package members reach their module, and through ModuleMember their application, via the
 * declaring package.
 */
package org.zalsario.brownies.javassist.analyzer;

public interface PackageMember extends ModuleMember {
	
	public PackageDef getDeclaringPackage();
	
	@Override
	public default ModuleDef getDeclaringModule() {
		return getDeclaringPackage().getDeclaringModule();
	}
}
