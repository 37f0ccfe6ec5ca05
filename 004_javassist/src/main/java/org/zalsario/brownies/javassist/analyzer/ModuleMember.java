/*
 * Members owned by a module reach their application through the declaring module's getApplication.
 */
package org.zalsario.brownies.javassist.analyzer;

public interface ModuleMember extends ApplicationMember {
	
	public ModuleDef getDeclaringModule();
	
	@Override
	public default ApplicationDef getApplication() {
		return getDeclaringModule().getApplication();
	}
}
