package org.zalsario.brownies.javassist.analyzer;

/**
 * A member of an application.
 */
public interface ApplicationMember {

	ApplicationDef getApplication();
}
