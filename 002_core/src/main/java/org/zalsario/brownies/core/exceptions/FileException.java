package org.zalsario.brownies.core.exceptions;

import java.io.FileNotFoundException;
import java.nio.file.AccessDeniedException;
import java.nio.file.NoSuchFileException;

import org.zalsario.brownies.core.FuncTools;
import org.zalsario.brownies.core.files.FilePath;
import org.zalsario.brownies.core.files.FileTools;
import org.zalsario.brownies.core.strings.StringFormatter;

/**
 * Exception relating to a specific file. May be created via wrapping other exceptions.
 * For example, FileNotFoundException is wrapped into such an exception.
 * In the getMessage() implementation nice messages are generated.
 * It can be checked for kind of error via getError().
 * getAccess() contains the type of access trying to be done.
 */
public class FileException extends FilesException {

  /** File accessing. */
  FilePath file;
  /** Access to file. */
  Access access;
  /** Processing error. */
  Error error;
  /** Existing file or directory, if FILE_DOES_NOT_EXIST. */
  FilePath existingFile;

  //-----------------------------------------------------------------------------------------------
  public enum Access {
    READ,
    WRITE,
    LIST,
    DELETE,
  }

  /**
   * Try to use the most specific error code.
   */
  public enum Error {
    FILE_DOES_NOT_EXIST("File does not exist"),

  	DIRECTORY_DOES_NOT_EXIST("Directory does not exist"),

  	FILE_IS_DIRECTORY("File is directory"),
    DIRECTORY_IS_FILE("Directory is file"),

    NOT_ACCESSIBLE("File not accessible"),

    IO_ERROR("Error during operation"),

		READ_FORMAT_ERROR("Invalid format"),
		WRITE_FILE_ALREADY_EXIST("File already exists"),
    WRITE_FILE_COULD_NOT_CREATE("Could not create file"),
    WRITE_FILE_COULD_NOT_DELETE("File could not be deleted"),
    ;

    String message;

    Error(String message) {
    	this.message = message;
    }
  }

  //-----------------------------------------------------------------------------------------------
  /**
   * Create new FileException.
   *
   * @param file file
   * @param access access type
   * @param exception caught exception
   */
  public FileException(String file, Access access, Exception exception) {
    // Converts the string path and delegates, so the error is derived from the file's state.
    this(FilePath.of(file), access, exception);
  }

	/**
	 * Create new FileException.
	 * 
	 * @param file file
	 * @param access access type
	 * @param error error
	 * @param exception caught exception
	 */
	public FileException(String file, Access access, Error error, Exception exception) {
		this(FilePath.of(file), access, error, exception);
	}

  /**
   * Create new FileException.
   *
   * @param file file
   * @param access access type
   * @param exception caught exception
   */
  public FileException(FilePath file, Access access, Exception exception) {
    super(exception);

    this.file = file;
    this.access = access;
    // The error comes from the file as it is when the exception is built, not from the exception
    // alone.
    this.error = getError(file, exception);
    // The nearest existing path is looked up only for a missing file, to give the hint shown in
    // getMessage.
    if (this.error == Error.FILE_DOES_NOT_EXIST) {
    	this.existingFile = FileTools.getExistingPath(file);
    }
  }

	/**
	 * Create new FileException.
	 * 
	 * @param file    file
	 * @param access  access type
	 * @param error   error
	 * @param e       caught exception
	 */
	public FileException(FilePath file, Access access, Error error, Exception e) {
		// The error is taken as given and existingFile stays null, so getMessage never adds the
		// existing-path line for this constructor.
		super(e);
		this.file = file;
		this.access = access;
		this.error = error;
	}

  public FilePath getFile() {
    return this.file;
  }

  public Error getError() {
    return this.error;
  }

  public Access getAccess() {
    return this.access;
  }

  @Override
  public String getMessage() {
    String action = getAccessAsString(getAccess());
    String message = this.error.message;
    String str = StringFormatter.format("Error on {} {}: {}", action, file, message);
    if (this.existingFile != null) {
    	str += "\n(existing: " + this.existingFile + ")";
    }
    return str;
  }

  String getAccessAsString(Access access) {
  	// All four Access values have a mapping, so every access type gets an action word.
  	return FuncTools.map(access, FuncTools.MapMode.ERROR,
  			Access.READ, "reading", Access.WRITE, "writing", Access.LIST, "listing", Access.DELETE, "deleting");
  }

  /**
   * Get error code as corresponding to exception.
   *
   * @param file file
   * @param e exception
   * @return error code as corresponding to exception
   */
  public static Error getError(FilePath file, Exception e) {
    // The file's state on disk is checked before the exception, so a directory or missing path
    // decides the error whatever the exception type.
    if (!FileTools.isFile(file)) {
      if (FileTools.isDir(file)) {
        return Error.FILE_IS_DIRECTORY;
      }
      return Error.FILE_DOES_NOT_EXIST;
    }

    // The file exists here: FileNotFoundException, NoSuchFileException or AccessDeniedException
    // maps to NOT_ACCESSIBLE, and any other exception maps to IO_ERROR.
    if (isFileNotFoundException(e) || isFileNotAccessibleException(e)) {
      return Error.NOT_ACCESSIBLE;
    }

    return Error.IO_ERROR;
  }

  //-----------------------------------------------------------------------------------------------
  /**
   * Check whether exception is a FileNotFoundException.
   *
   * @param e exception
   * @return true if exception is a FileNotFoundException, false otherwise
   */
  static boolean isFileNotFoundException(Exception e) {
  	// Java 8:
  	// FileNotFoundException: file exists but is directory or cannot be opened or created
  	// Java 11:
  	// FileNotFoundException:
  	//      e.g. /a/does-not-exist (Permission denied)
  	//      e.g. /b/README.txt (Not a directory)
  	// NoSuchFileException:
  	//      e.g. /var/log/messages (Permission denied)
  	//      e.g. /b/README.txt (Not a directory)
  	//      e.g. /a/does-not-exist
    return (e instanceof FileNotFoundException) || (e instanceof NoSuchFileException);
  }
  
  /**
   * Check whether exception is a AccessDeniedException.
   *
   * @param e exception
   * @return true if exception is a AccessDeniedException, false otherwise
   */
  static boolean isFileNotAccessibleException(Exception e) {
  	// Java 11:
  	// AccessDeniedException: file is not accessible, but exists (e.g. due to missing permission bits)
    return (e instanceof AccessDeniedException);
  }
}
