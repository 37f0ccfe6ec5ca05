package org.zalsario.brownies.core.files.fileinfo;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.zalsario.brownies.core.StreamTools;
import org.zalsario.brownies.core.files.filemodel.IEntry;
import org.zalsario.brownies.core.files.filemodel.IFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to manage path information.
 *
 */
public class FsFileInfo extends FsEntryInfo implements IFile {

    private static Logger LOG = LoggerFactory.getLogger(FsFileInfo.class);

    FsFileInfo(FsSessionInfo sessionInfo, IFile file) {
        super(sessionInfo, file);
    }

    @Override
    public Type getType() {
        return IEntry.Type.FILE;
    }

    public IFile getIFile() {
        return (IFile) getIEntry();
    }

    public long getSize() {
        // The size is read once and then served from the property until it is replaced.
        Long size = (Long) getValue("fileSize");
        if (size == null) {
            size = getIFile().getSize();
            setValue("fileSize", size);
        }
        return size;
    }

    // ------------------------------------------------------------------------
    // Text
    // ------------------------------------------------------------------------

    public String getText() {
        // Check if a string is directly linked to this file, otherwise use charset
        String text = (String) getValue("text");
        if (text != null)
            return text;
        String charset = (String) getValue("charset");
        if (charset != null)
            return getText(charset);
        return null;
    }

    public Reader getReader() {
        // Check if a string is directly linked to this file, otherwise use charset
        String text = (String) getValue("text");
        if (text != null)
            return new StringReader(text);
        String charset = (String) getValue("charset");
        if (charset != null)
            return getReader(charset);
        return null;
    }

    public String getCharset() {
        // Note: If charset changes, text is not valid anymore
        return (String) getValue("charset");
    }

    public void setCharset(String charset) {
        // Default encoding
        if (charset == null) {
            // A null charset falls back to the platform default charset.
            charset = Charset.defaultCharset().name();
        }

        // Reset text if charset has changed
        String oldCharset = (String) getValue("charset");
        // The cached text is cleared only when the charset really changes, so repeated calls with
        // the same charset keep it.
        if (!charset.equals(oldCharset)) {
            // Note: in contrast to data, text does not depend on file but only on charset used
            // so we have to update text as soon as charset is set
            setValue("charset", charset);
            setValue("text", null);
        }
    }

    public String getText(String charset) {
        setCharset(charset);
        // The charset is reread because setCharset may have replaced null by the default.
        charset = (String) getValue("charset");

        String text = (String) getValue("text");
        if (text == null) {
            try {
                // Decoding uses the cached data, so the file content is read at most once for both
                // text and bytes.
                text = new String(getData(), charset);
                setValue("text", text);
            } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException(ex);
            }
        }
        return text;
    }

    public Reader getReader(String charset) {
        setCharset(charset);
        charset = (String) getValue("charset");

        String text = (String) getValue("text");
        // Cached text is preferred; otherwise the file is streamed and decoded without being
        // cached.
        if (text != null)
            return new StringReader(text);

        try {
            return new InputStreamReader(getContent(), charset);
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
    }

    // ------------------------------------------------------------------------
    // Binary
    // ------------------------------------------------------------------------

    public byte[] getData() {
        byte[] data = (byte[]) getValue("data");
        // Note: if we also want to store text data, we have to clear text when data changes
        if (data == null) {
            InputStream stream = getContent();
            try {
                data = StreamTools.getBytes(stream);
            } finally {
                // The stream is closed here because this method owns it; callers of getContent must
                // close it themselves.
                StreamTools.close(stream);
            }
            setValue("data", data);
        }
        return data;
    }

    // ------------------------------------------------------------------------
    // Content
    // ------------------------------------------------------------------------

    public InputStream getContent() {
        LOG.debug("Reading content from stream for {}", getPath());
        // Each call opens a new stream on the underlying file and does not use the cached data.
        return getIFile().getContent();
    }

    @Override
    public String toString() {
        return "File " + getPath();
    }

}
