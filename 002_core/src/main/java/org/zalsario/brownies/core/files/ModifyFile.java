package org.zalsario.brownies.core.files;

/**
 * Builder to modify files, returned by {@link FileTools#modifyFile()}.
 */
public class ModifyFile {
}
