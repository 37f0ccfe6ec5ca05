package org.zalsario.brownies.svn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HexFormat;

import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNProperty;

/**
 * A file of a Subversion repository at a revision.
 */
public class SvnFile extends SvnEntry implements ISvnFile {

	SvnFile(SvnSession session, String path, long revision, SVNDirEntry info) {
		super(session, path, revision, info);
	}

	@Override
	void readProperties(SVNProperties props) throws SVNException {
		session.getRepository().getFile(path, revision, props, null);
	}

	@Override
	public Type getType() {
		return Type.FILE;
	}

	@Override
	public long getSize() {
		return getInfo().getSize();
	}

	/**
	 * Returns the content, which is read completely into memory.
	 */
	@Override
	public InputStream getContent() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		getContent(out);
		return new ByteArrayInputStream(out.toByteArray());
	}

	@Override
	public void getContent(OutputStream out) {
		try {
			session.getRepository().getFile(path, revision, null, out);
		} catch (SVNException e) {
			throw new SvnException(e);
		}
	}

	/**
	 * Returns true unless the property "svn:mime-type" names a binary type.
	 */
	@Override
	public boolean isTextType() {
		return SVNProperty.isTextMimeType(getPropertyAsString(SVNProperty.MIME_TYPE));
	}

	/**
	 * Returns the MD5 checksum of the content which the repository keeps.
	 */
	@Override
	public byte[] getHash() {
		String md5 = getSystemPropertyAsString(SVNProperty.CHECKSUM);
		return (md5 != null) ? HexFormat.of().parseHex(md5) : null;
	}

}
