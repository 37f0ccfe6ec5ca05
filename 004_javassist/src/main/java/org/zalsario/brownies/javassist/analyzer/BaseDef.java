package org.zalsario.brownies.javassist.analyzer;

import org.zalsario.brownies.core.files.FilePath;

/**
 * Base of all definitions of the analyzer model. A definition has a name and several derived
 * names; by default they all fall back to the name.
 */
public abstract class BaseDef implements IHasApplication {

	/** Name of the element, e.g. the full class name or the method name without signature. */
	String name;

	BaseDef(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** Name without qualifying parts. */
	public String getSimpleName() {
		return getName();
	}

	/** Name which identifies the element inside its parent, e.g. method name with signature. */
	public String getTypedName() {
		return getName();
	}

	/** Typed name using simple names. */
	public String getSimpleTypedName() {
		return getSimpleName();
	}

	/** Name which identifies the element inside the application. */
	@Override
	public String getQualifiedName() {
		return getTypedName();
	}

	/** Qualified name using simple names. */
	public String getQualifiedSimpleName() {
		return getSimpleTypedName();
	}

	/** Name of the kind of element, e.g. "class". */
	public abstract String getTypeName();

	@Override
	public abstract IHasApplication getParent();

	@Override
	public abstract BaseDef getDeclaring();

	@Override
	public abstract ApplicationDef getApplication();

	public ApplicationLoader getApplicationLoader() {
		return getApplication().getApplicationLoader();
	}

	public ApplicationSourceLoader getApplicationSourceLoader() {
		return getApplication().getApplicationSourceLoader();
	}

	/** Releases cached data; nothing to do by default. */
	void release() {
	}

	/** Full path of the file of this element, null if there is none. */
	public FilePath getFullPath() {
		return null;
	}

	@Override
	public String toString() {
		return getQualifiedName();
	}
}
