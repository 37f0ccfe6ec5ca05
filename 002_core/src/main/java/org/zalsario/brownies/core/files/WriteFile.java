package org.zalsario.brownies.core.files;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import de.schlichtherle.truezip.file.TFileOutputStream;

import org.zalsario.brownies.core.exceptions.FileException;
import org.zalsario.brownies.core.exceptions.FileException.Access;

/**
 * Writes bytes or text (as UTF-8) to a file, which may also be an entry inside an archive.
 * The file is replaced unless append is set.
 */
public class WriteFile {

	FilePath file;
	byte[] data;
	boolean append;

	public WriteFile setFile(String file) {
		return setFile(FilePath.of(file));
	}

	public WriteFile setFile(FilePath file) {
		this.file = file;
		return this;
	}

	public WriteFile setText(String text) {
		this.data = text.getBytes(StandardCharsets.UTF_8);
		return this;
	}

	public WriteFile setData(byte[] data) {
		this.data = data;
		return this;
	}

	/** If true, data is added at the end of an existing file. */
	public WriteFile setAppend(boolean append) {
		this.append = append;
		return this;
	}

	public void write() {
		try (OutputStream os = new TFileOutputStream(ReadFile.getTFile(file), append)) {
			os.write(data);
		} catch (IOException e) {
			throw new FileException(file, Access.WRITE, e);
		}
	}
}
