package org.zalsario.brownies.core.files;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import org.zalsario.brownies.core.exceptions.FileException;
import org.zalsario.brownies.core.exceptions.FileException.Access;
import org.zalsario.brownies.core.exceptions.FilesException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a file (also an entry inside an archive) or a class path resource.
 * Text is decoded as UTF-8; malformed input fails unless another error action is set.
 */
public class ReadFile {

	static final Logger LOG = LoggerFactory.getLogger(ReadFile.class);

	boolean useMonitor;
	FilePath file;
	Class<?> resourceClass;
	String resource;
	CodingErrorAction charsetErrorAction = CodingErrorAction.REPORT;

	/** With the monitor on, the time each read takes is logged. */
	public ReadFile setUseMonitor(boolean useMonitor) {
		this.useMonitor = useMonitor;
		return this;
	}

	public ReadFile setFile(String file) {
		return setFile(FilePath.of(file));
	}

	public ReadFile setFile(FilePath file) {
		this.file = file;
		this.resource = null;
		return this;
	}

	/** Read resource with the given name relative to the class (see {@link Class#getResourceAsStream}). */
	public ReadFile setResource(Class<?> clazz, String name) {
		this.resourceClass = clazz;
		this.resource = name;
		this.file = null;
		return this;
	}

	/** Set what to do with bytes that are no valid characters (default REPORT fails). */
	public ReadFile setCharsetErrorAction(CodingErrorAction action) {
		this.charsetErrorAction = action;
		return this;
	}

	/** Return an open stream. The caller must close it. */
	public InputStream readInputStream() {
		if (resource != null) {
			InputStream is = resourceClass.getResourceAsStream(resource);
			if (is == null) {
				throw new FilesException("Resource " + resource + " not found for " + resourceClass.getName());
			}
			return is;
		}
		try {
			return new TFileInputStream(getTFile(file));
		} catch (IOException e) {
			throw new FileException(file, Access.READ, e);
		}
	}

	public byte[] readData() {
		long start = System.currentTimeMillis();
		try (InputStream is = readInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			is.transferTo(out);
			byte[] data = out.toByteArray();
			if (useMonitor) {
				LOG.debug("Read {} bytes from {} in {} ms", data.length, getName(), System.currentTimeMillis() - start);
			}
			return data;
		} catch (IOException e) {
			throw new FileException(getName(), Access.READ, e);
		}
	}

	public String readText() {
		return decode(readData());
	}

	/** Read file with its attributes. With type TEXT the bytes are also decoded. */
	public FileInfo readFileInfo(TextData.Type type) {
		FileInfo info = new FileInfo(file);
		info.setAttr(FileTools.readFileAttr(file));
		TextData data = new TextData(readData());
		if (type == TextData.Type.TEXT) {
			data.text = decode(data.bytes);
		}
		info.setData(data);
		return info;
	}

	String decode(byte[] data) {
		try {
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(charsetErrorAction)
					.onUnmappableCharacter(charsetErrorAction).decode(ByteBuffer.wrap(data)).toString();
		} catch (CharacterCodingException e) {
			throw new FileException(FilePath.of(getName()), Access.READ, FileException.Error.READ_FORMAT_ERROR, e);
		}
	}

	String getName() {
		return (resource != null) ? resource : file.getPath();
	}

	/** An archive file is read as the plain file it is. */
	static TFile getTFile(FilePath path) {
		TFile f = new TFile(path.getFilePath());
		return f.isArchive() ? f.toNonArchiveFile() : f;
	}
}
