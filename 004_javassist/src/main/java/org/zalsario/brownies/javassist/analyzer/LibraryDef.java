/*
 * Represents a library used by an application, known only by its name. The application, the parent
 * and the declaring element are all the same application object.
 */
package org.zalsario.brownies.javassist.analyzer;

/**
 * A library used by an application.
 */
public class LibraryDef extends BaseDef {

	ApplicationDef app;

	LibraryDef(ApplicationDef app, String name) {
		super(name);
		this.app = app;
	}

	@Override
	public String getTypeName() {
		return "library";
	}

	@Override
	public ApplicationDef getApplication() {
		return app;
	}

	@Override
	public BaseDef getParent() {
		return app;
	}

	@Override
	public BaseDef getDeclaring() {
		return app;
	}
}
