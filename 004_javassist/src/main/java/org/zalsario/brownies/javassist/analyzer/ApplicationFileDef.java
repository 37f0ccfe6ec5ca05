package org.zalsario.brownies.javassist.analyzer;

import org.zalsario.brownies.core.files.FileInfo;
import org.zalsario.brownies.core.files.FilePath;

/**
 * Represents a file in an application module. The file is either 
 * a {@link ResourceDef} or a {@link SourceDef}. 
 */
public abstract class ApplicationFileDef extends BaseDef implements IApplicationModuleEntry {

	/** Module to which this file entry belongs. */
	IApplicationModule module;

	/** Relative path to file (relative to module). */
	String relativePath;

	/** File information, if available. */
	FileInfo fileInfo;

	//---------------------------------------------------------------------
	// Constructors
	//---------------------------------------------------------------------

	ApplicationFileDef(IApplicationModule module, String relativePath) {
		// The element name is the last component of the relative path, while the typed name is the
		// whole relative path.
		super(FilePath.of(relativePath).getName());

		// These checks only run when assertions are enabled. The path must be relative to the
		// module.
		assert module != null;
		assert relativePath != null && FilePath.of(relativePath).getType() == FilePath.Type.RELATIVE;

		this.module = module;
		this.relativePath = relativePath;
	}

	@Override
	public ApplicationDef getApplication() {
		return module.getApplication();
	}

	//---------------------------------------------------------------------
	// IHasParent
	//---------------------------------------------------------------------

	@Override
	public IHasApplication getParent() {
		return this.module;
	}

	//---------------------------------------------------------------------
	// Basic elements
	//---------------------------------------------------------------------

	@Override
	public String getTypedName() {
		return this.relativePath;
	}

	@Override
	public String getQualifiedName() {
		// Falls back to the module-relative path when no full path is known.
		FilePath path = getFullPath();
		if (path == null) {
			path = getRelativePath();
		}
		return path.getPath();
	}

	//---------------------------------------------------------------------
	// IApplicationModuleEntry
	//---------------------------------------------------------------------

	@Override
	public IApplicationModule getModule() {
		return this.module;
	}

	@Override
	public FilePath getRelativePath() {
		return FilePath.of(this.relativePath);
	}

	@Override
	public FileInfo getFileInfo() {
		return this.fileInfo;
	}

	@Override
	public FilePath getFullPath() {
		// Module path and relative path, null if the module has no directory
		FilePath mp = module.getFullPath();
		return (mp != null) ? mp.get(relativePath) : null;
	}

	@Override
	public BaseDef getDeclaring() {
		return (BaseDef) this.module;
	}

}
