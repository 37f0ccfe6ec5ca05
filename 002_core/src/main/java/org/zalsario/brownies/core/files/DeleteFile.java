package org.zalsario.brownies.core.files;

/**
 * Builder to delete files, returned by {@link FileTools#deleteFile()}.
 */
public class DeleteFile {
}
