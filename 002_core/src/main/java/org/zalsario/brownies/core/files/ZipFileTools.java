package org.zalsario.brownies.core.files;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.core.exceptions.WrapperException;

/**
 * Tools to access zip files.
 *
 */
public class ZipFileTools {

    /**
     * List all entries of a zip file.
     *
     * @param file zip file
     * @return list of zip file entries
     */
    public static List<String> list(String file) {
        // The zip file is closed when the block exits, so only names and entry objects, never open
        // streams, may leave this method.
        try (ZipFile zipFile = new ZipFile(file);) {
            GapList<String> entries = GapList.create();
            Enumeration<? extends ZipEntry> en = zipFile.entries();
            while (en.hasMoreElements()) {
                entries.add(en.nextElement().getName());
            }
            return entries;
        } catch (IOException ex) {
            // An I/O failure, including a missing or unreadable file, is rethrown unchecked so
            // callers need no throws clause.
            throw new WrapperException(ex);
        }
    }

    /**
     * List all entries of a zip file.
     *
     * @param file zip file
     * @return list of zip file entries
     */
    public static List<ZipEntry> listEntries(String file) {
        try (ZipFile zipFile = new ZipFile(file);) {
            GapList<ZipEntry> entries = GapList.create();
            Enumeration<? extends ZipEntry> en = zipFile.entries();
            while (en.hasMoreElements()) {
                entries.add(en.nextElement());
            }
            return entries;
        } catch (IOException ex) {
            throw new WrapperException(ex);
        }
    }

    /**
     * Read content of a zip file.
     *
     * @param file zip file
     * @param entry zip file entry
     * @return input stream to zip file entry
     */
    public static InputStream readFile(String file, String entry) {
        try {
            // The zip file is not closed here because the returned stream reads from it; closing
            // it first would invalidate the stream.
            ZipFile zipFile = new ZipFile(file);
            ZipEntry zipEntry = zipFile.getEntry(entry);
            // A missing entry yields null rather than an exception, so callers must check the
            // result.
            if (zipEntry == null) {
                zipFile.close();
                return null;
            }
            try {
                return zipFile.getInputStream(zipEntry);
            } catch (IOException ex) {
                zipFile.close();
                throw ex;
            }
        } catch (IOException ex) {
            throw new WrapperException(ex);
        }
    }

}
