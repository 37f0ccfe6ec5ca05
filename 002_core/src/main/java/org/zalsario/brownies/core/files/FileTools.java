/*
 * Static helpers for files and directories built on TrueZIP's TFile, which can treat a recognised
 * archive file as a virtual directory. Most operations that change a single file first convert the
 * path with getNonArchiveFile, so an archive is handled as one plain file, while most directory
 * operations and the existence checks keep archive detection. Builder-style workers such as
 * ReadFile, WriteFile, CopyFile and FileLister come from factory methods, and the FileInfo
 * overloads read or write through them. Most failures surface as a thrown FileException or
 * FilesException rather than as a return code; the boolean queries and readFileAttrIf report
 * through their results instead.
 */
package org.zalsario.brownies.core.files;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;
import de.schlichtherle.truezip.file.TFileOutputStream;
import de.schlichtherle.truezip.fs.FsController;
import de.schlichtherle.truezip.fs.FsDriver;
import de.schlichtherle.truezip.fs.FsModel;
import de.schlichtherle.truezip.fs.archive.zip.JarDriver;
import de.schlichtherle.truezip.fs.archive.zip.ZipDriver;
import de.schlichtherle.truezip.nio.file.TPath;
import de.schlichtherle.truezip.socket.sl.IOPoolLocator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.ChksumTools;
import org.zalsario.brownies.core.StreamTools;
import org.zalsario.brownies.core.exceptions.FileException;
import org.zalsario.brownies.core.exceptions.FileException.Access;
import org.zalsario.brownies.core.exceptions.FilesException;
import org.zalsario.brownies.core.files.FileAttrs.FileAttr;
import org.zalsario.brownies.core.files.FilePath.Type;
import org.zalsario.brownies.core.strings.escape.StringEscapeTools;
import org.zalsario.brownies.core.time.TimeTools;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides file manipulation methods.
 */
public class FileTools {

    /** Logger to be used */
    public static final Logger LOG = LoggerFactory.getLogger(FileTools.class);

    /** Buffer size used when reading/writing files */
    public static final int BUFFER_SIZE = 1024 * 8;

    /** Line separator used on this system */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /** File separator used on this system */
    public static final String FILE_SEPARATOR = System.getProperty("file.separator");

    /** Separator for file name suffixes */
    public static final String FILE_SUFFIX = ".";

    /**
     * Directory for temporary files, taken from the java.io.tmpdir system property once when the
     * class is loaded.
     */
    public static final String TMP_DIR = System.getProperty("java.io.tmpdir");

    /**
     * End of line separator for Windows systems = "\r\n".
     */
    public static final String eolWindows = "\r\n";

    /**
     * End of line separator for Unix systems = "\n".
     */
    public static final String eolUnix = "\n";

    /**
     * End of line separator for Mac systems = "\r".
     */
    public static final String eolMac = "\r";

    /**
     * Valid path separator = "/\\".
     */
    public static final String pathSeparators = "/\\";

    /** Use TFile monitor */
    static final boolean USE_MONITOR = true;

    //-------------------------------------------------------------------------
    // FileTools methods/classes
    //-------------------------------------------------------------------------

    public static CleanDir cleanDir() {
        return new CleanDir();
    }

    public static WriteFile writeFile() {
        return new WriteFile();
    }

    /**
     * Unlike the other factories, this one and listFiles() pass the USE_MONITOR flag to the worker
     * before returning it.
     */
    static public ReadFile readFile() {
        ReadFile rf = new ReadFile();
        rf.setUseMonitor(USE_MONITOR);
        return rf;
    }

    static public void readFile(FileInfo file) {
        // Defaults to reading the content as raw bytes.
        readFile(file, TextData.Type.BYTES);
    }

    /**
     * Fills the given FileInfo in place: its path selects the file, and the attributes and data
     * that were read replace the ones it held, so the caller keeps working with the same object.
     */
    static public void readFile(FileInfo file, TextData.Type type) {
        ReadFile rf = readFile();
        rf.setFile(file.getFilePath());
        FileInfo info = rf.readFileInfo(type);
        file.setAttr(info.getAttr());
        file.setData(info.getData());
    }

    /**
     * Only the byte form of the info's data is written to its path; nothing else held in the
     * FileInfo is passed to the writer.
     */
    static public void writeFile(FileInfo file) {
        WriteFile wf = writeFile();
        wf.setFile(file.getFilePath());
        wf.setData(file.getData().getBytes());
        wf.write();
    }

    public static CreateTemp createTemp() {
        return new CreateTemp();
    }

    public static DeleteFile deleteFile() {
        return new DeleteFile();
    }

    public static CopyFile copyFile() {
        return new CopyFile();
    }

    public static ModifyFile modifyFile() {
        return new ModifyFile();
    }

    static public FileLister listFiles() {
        FileLister fl = new FileLister();
        fl.setUseMonitor(USE_MONITOR);
        return fl;
    }

    //-------------------------------------------------------------------------

    public static FileAttr readFileAttr(FilePath path) {
        return readFileAttr(path, true);
    }

    /**
     * Every exception from reading the attributes, unchecked ones included, is wrapped in a
     * FileException tagged READ that carries the path.
     */
    public static FileAttr readFileAttr(FilePath path, boolean all) {
        try {
            return FileAttrs.readFileAttr(newTPath(path.getFilePath()), all);
        }
        catch (Exception e) {
            throw new FileException(path, Access.READ, e);
        }
    }

    public static FileAttr readFileAttrIf(FilePath path) {
        return readFileAttrIf(path, true);
    }

    /**
     * Swallows any exception from readFileAttr and returns null, so null stands for every kind of
     * failure and the cause is not visible to the caller.
     */
    public static FileAttr readFileAttrIf(FilePath path, boolean all) {
        try {
            return readFileAttr(path, all);
        }
        catch(Exception e) {
            return null;
        }
    }

    //-------------------------------------------------------------------------

    public static long getTotalSpace(String path) {
        TFile file = new TFile(path);
        return file.getTotalSpace();
    }

    public static long getFreeSpace(String path) {
        TFile file = new TFile(path);
        return file.getFreeSpace();
    }

    public static long getUsableSpace(String path) {
        TFile file = new TFile(path);
        return file.getUsableSpace();
    }

    /**
     * With all set, every root is returned; otherwise a root is kept only when listFiles gives a
     * non-null array for it, which drops roots whose content cannot be listed. The list is
     * pre-sized to the root count, its largest possible size.
     */
    public static List<File> listRoots(boolean all) {
        File[] roots = doListRoots();
        List<File> rootList = new GapList<>(roots.length);
        for (int i = 0; i < roots.length; i++) {
            File root = roots[i];
            if (all) {
                rootList.add(root);
            } else {
                File[] list = root.listFiles();
                if (list != null) {
                    rootList.add(root);
                }
            }
        }
        return rootList;
    }

    /**
     * A null or empty path is never a root. The path is normalised first and then matched by exact
     * string equality against each root's getPath(), so a root only matches when the normalised
     * spelling agrees with the platform's.
     */
    public static boolean isRoot(String path) {
        if (StringUtils.isEmpty(path)) return false;

        path = PathTools.getNormalizedPath(path);
        File[] roots = doListRoots();
        for (File root : roots) {
            if (root.getPath().equals(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shared source of the file system roots for listRoots and isRoot.
     */
    static File[] doListRoots() {
        File roots[] = File.listRoots();
        return roots;
    }

    public static void touchFile(FilePath path) {
        touchFile(path.getFilePath());
    }

    public static void touchFile(String path) {
        touchFile(path, false);
    }

    /**
     * Empties the file by writing a zero-length byte array through WriteFile.
     */
    public static void truncateFile(String path) {
        writeFile().setFile(path).setData(new byte[0]).write();
    }

    /**
     * Append mode leaves the content in place when the stream opens; truncate(0) on its channel
     * then cuts the file to zero length. A missing file is created empty by FileOutputStream. The
     * channel is closed in finally, also when truncating fails.
     */
    public static void truncateFileFast(String path) {
        FileChannel outChan = null;
        try {
            outChan = new FileOutputStream(path, true).getChannel();
            outChan.truncate(0);
        }
        catch(IOException e) {
            throw new FileException(path, Access.WRITE, e);
        }
        finally {
            StreamTools.close(outChan);
        }
    }

    /**
     * The non-archive view lets an archive be touched as one plain file. An existing regular file
     * only has its modification time set to the current time. A missing path either throws when
     * mustExist is set or is created through createFile(path, true), which throws as well when the
     * path is taken by something that is not a regular file, such as a directory.
     */
    public static void touchFile(String path, boolean mustExist) {
        TFile file = getNonArchiveFile(path);
        if (!file.isFile()) {
            if (mustExist) {
                throw new FilesException("Cannot touch file " + path);
            }
            createFile(path, true);
        } else {
            file.setLastModified(System.currentTimeMillis());
        }
    }

    public static void createFile(String file) {
        createFile(file, true);
    }

    /**
     * With mustCreate false an existing regular file is left as it is. Otherwise createNewFile
     * must report that it made the file, so an existing file or directory at the path throws, and
     * an IOException from it is wrapped with the same message.
     */
    public static void createFile(String file, boolean mustCreate) {
        TFile f = getNonArchiveFile(file);
        if (!mustCreate && f.isFile()) {
            return;
        }

        try {
            if (!f.createNewFile()) {
                throw new FilesException("Cannot create file '" + file + "'");
            }
        }
        catch(IOException e) {
            throw new FilesException("Cannot create file '" + file + "'", e);
        }
    }

    public static void deleteFile(String filePath) {
        deleteFile(filePath, true);
    }

    /**
     * With mustDelete false a missing path is a silent no-op. Any path that is not a regular file,
     * an existing directory included, throws with FILE_DOES_NOT_EXIST; a regular file that
     * delete() cannot remove throws with WRITE_FILE_COULD_NOT_DELETE.
     */
    public static void deleteFile(String filePath, boolean mustDelete) {
        TFile file = getNonArchiveFile(filePath);

        if (!mustDelete && !file.exists()) {
            return;
        }

        if (file.isFile()) {
            if (file.delete()) {
                // ok
            } else {
                throw new FileException(filePath, Access.DELETE, FileException.Error.WRITE_FILE_COULD_NOT_DELETE, null);
            }
        } else {
            throw new FileException(filePath, Access.DELETE, FileException.Error.FILE_DOES_NOT_EXIST, null);
        }
    }

    public static void createDir(String dirPath) {
        createDir(dirPath, true);
    }

    public static void createDir(String dirPath, boolean mustCreate) {
        // Keeps archive detection, unlike the realDir variant below.
        TFile dir = getFile(dirPath);
        createDir(dir, mustCreate);
    }

    /**
     * realDir selects the non-archive view, so a path whose name looks like an archive is still
     * created as a plain directory.
     */
    public static void createDir(String dirPath, boolean mustCreate, boolean realDir) {
        TFile dir;
        if (realDir) {
            dir = getNonArchiveFile(dirPath);
        } else {
            dir = getFile(dirPath);
        }
        createDir(dir, mustCreate);
    }

    /**
     * mkdir creates only the last path element, so the parent must already exist. An existing
     * directory throws only when mustCreate is set; a path taken by a regular file makes mkdir
     * fail and throws.
     */
    static void createDir(TFile dir, boolean mustCreate) {
        if (dir.isDirectory()) {
            // Directory exists
            if (mustCreate) {
                throw new FilesException("Directory exists already: " + dir.getPath());
            }
        } else {
            if (!dir.mkdir()) {
                throw new FilesException("Cannot create directory: " + dir.getPath());
            }
        }
    }

    /**
     * Create a directory including all subdirs.<br>
     * Throws an error if the directory exists already.
     *
     * @param dirPath
     *            directory to create
     */
    public static void createDirs(String dirPath) {
        createDirs(dirPath, true);
    }

    public static void createDirs(FilePath dirPath, boolean mustCreate) {
        createDirs(dirPath.getPath(), mustCreate);
    }

    /**
     * Create a directory including all subdirs.<br>
     *
     * @param dirPath
     *            directory to create
     * @param mustCreate
     *            if true, throws an error if the directory exists already
     */
    public static void createDirs(String dirPath, boolean mustCreate) {
        // mkdirs also creates missing parents and returns false when the directory already exists,
        // which is why the isDirectory check comes after it. Example: for an existing '/a/b',
        // mkdirs returns false, isDirectory is true, and mustCreate then decides between returning
        // quietly and throwing.
        TFile dir = getFile(dirPath);

        if (dir.mkdirs()) {
            LOG.debug("Creating directory {}", dirPath);
        } else if (dir.isDirectory()) {
            // Directory exists
            if (!mustCreate) {
                return;
            }
            throw new FilesException("Directory '" + dirPath + "' exists already");
        } else {
            throw new FilesException("Cannot create directory '" + dirPath + "'");
        }
    }

    public static void deleteDir(String dirPath) {
        deleteDir(dirPath, true);
    }

    /**
     * delete() removes only an empty directory, so a non-empty directory, a regular file or, with
     * mustDelete, a missing path all end in the same FilesException.
     */
    public static void deleteDir(String dirPath, boolean mustDelete) {
        TFile dir = getFile(dirPath);

        if (!mustDelete && !dir.exists()) {
            return;
        }

        if (dir.isDirectory() && dir.delete()) {
            // ok
        } else {
            throw new FilesException("Cannot delete directory '" + dirPath + "'");
        }
    }

    public static void deleteDirs(String dirPath) {
        deleteDirs(dirPath, true);
    }

    /**
     * The target must be an existing directory before the recursive walk starts, so the listFiles
     * call that deleteDirRecursive asserts on is made on a directory.
     */
    public static void deleteDirs(String dirPath, boolean mustDelete) {
        TFile dir = getFile(dirPath);

        if (!mustDelete && !dir.exists()) {
            return;
        }

        if (dir.isDirectory()) {
            // ok
        } else {
            throw new FilesException("Cannot delete directory '" + dirPath + "'");
        }

        deleteDirRecursive(dir, true);
    }

    /**
     * Each subdirectory is emptied and removed by a recursive call when it is met, and plain files
     * are removed as they come. With deleteDir false, dir itself is emptied but kept. The first
     * entry that cannot be removed throws and stops the walk; whatever was removed before it stays
     * removed.
     */
    static void deleteDirRecursive(TFile dir, boolean deleteDir) {
        TFile[] dirFiles = dir.listFiles();
        assert dirFiles != null;
        for (int i = 0; i < dirFiles.length; i++) {
            TFile file = dirFiles[i];
            if (file.isDirectory()) {
                deleteDirRecursive(file, true);
            } else {
                LOG.debug("Deleting file {}", file);
                if (!file.delete()) {
                    // Fall back to NIO if TFile failed to delete the file
                    try {
                        Files.delete(file.toPath());
                    }
                    catch (IOException e) {
                        throw new FilesException("Cannot delete file '" + file.getPath() + "'", e);
                    }
                }
            }
        }

        if (deleteDir) {
            LOG.debug("Deleting directory {}", dir);
            if (!dir.delete()) {
                throw new FilesException("Cannot delete directory '" + dir.getPath() + "'");
            }
        }
    }

    /**
     * Move a file without overwriting an existing target file.
     *
     * @param srcPath
     *            source file
     * @param dstPath
     *            target file
     */
    public static void moveFile(String srcPath, String dstPath) {
        moveFile(srcPath, dstPath, false);
    }

    /**
     * Move a file with optional target overwrite.
     *
     * @param srcPath
     *            source file
     * @param dstPath
     *            target file or directory
     * @param overwrite
     *            if true overwrite existing target file
     */
    public static void moveFile(String srcPath, String dstPath, boolean overwrite) {
        // The source must be a readable regular file under the non-archive view. The target keeps
        // archive detection, and when it is a directory the source name is appended: moving
        // '/tmp/a.txt' to the existing directory '/data' targets '/data/a.txt'. With overwrite, an
        // existing target file is deleted before the rename. When renameTo fails, for instance
        // across file systems, the file is copied with overwrite on and the source is then
        // deleted.
        TFile srcFile = getNonArchiveFile(srcPath);
        if (srcFile.isFile() && srcFile.canRead()) {
            // ok
        } else {
            throw new FilesException("Cannot read file " + srcPath);
        }

        TFile dstFile = new TFile(dstPath);
        if (dstFile.isDirectory()) {
            dstFile = new TFile(dstFile, srcFile.getName());
        }

        if (overwrite && dstFile.isFile()) {
            dstFile.delete();
        }

        if (srcFile.renameTo(dstFile)) {
        } else {
            // Cannot move file, fall back to copying the file
            new CopyFile().copyFile(srcFile, dstFile, true);
            srcFile.delete();
        }
    }

    /**
     * Rename a file to another one.
     *
     * @param srcPath
     *            source file
     * @param dstPath
     *            target file
     */
    public static void renameFile(FilePath srcPath, FilePath dstPath) {
        renameFile(srcPath.getFilePath(), dstPath.getFilePath());
    }

    /**
     * Rename a file to another one.
     *
     * @param srcPath
     *            source file
     * @param dstPath
     *            target file
     */
    public static void renameFile(String srcPath, String dstPath) {
        renameFile(srcPath, dstPath, false);
    }

    /**
     * Rename a file to another one with optional target overwrite.
     *
     * @param srcPath
     *            source file
     * @param dstPath
     *            target file or directory
     * @param overwrite
     *            if true overwrite existing target file
     */
    public static void renameFile(String srcPath, String dstPath, boolean overwrite) {
        // Resolves the target like moveFile but has no copy fallback: a failed renameTo throws,
        // and the message names 'file exists' when a target file is still present, e.g. when
        // overwrite is off and the target already existed.
        TFile srcFile = getNonArchiveFile(srcPath);
        if (srcFile.isFile() && srcFile.canRead()) {
            // ok
        } else {
            throw new FilesException("Cannot read file " + srcPath);
        }

        TFile dstFile = new TFile(dstPath);
        if (dstFile.isDirectory()) {
            dstFile = new TFile(dstFile, srcFile.getName());
        }

        // Overwrite specified ?
        if (overwrite && dstFile.isFile()) {
            dstFile.delete();
        }

        if (srcFile.renameTo(dstFile)) {
        } else {
            // Cannot rename
            String reason;
            if (dstFile.isFile()) {
                reason = "file exists";
            } else {
                reason = "unknown reason";
            }
            throw new FilesException("Cannot rename '" + srcPath + "' to '" + dstPath + "' - " + reason);
        }
    }

    /**
     * Copy a stream into a file.
     *
     * @param srcStream
     *            source stream
     * @param dstPath
     *            target file
     * @throws FilesException
     *             if an error occurs
     */
    public static void copyStreamToFile(InputStream srcStream, String dstPath) throws FilesException {
        copyStreamToFile(srcStream, dstPath, false);
    }

    /**
     * Copy a stream into a file.
     *
     * @param srcStream
     *            source stream
     * @param dstPath
     *            target file
     * @param overwrite
     *            if true overwrite existing target file
     * @throws FilesException
     *             if an error occurs
     */
    public static void copyStreamToFile(InputStream srcStream, String dstPath, boolean overwrite) throws FilesException {
        // The destination is taken with the non-archive view, and an existing regular file there
        // is replaced only when overwrite is set.
        if (srcStream == null) {
            throw new FilesException("Source stream is null");
        }

        TFile dstFile = getNonArchiveFile(dstPath);

        if (dstFile.isFile() && !overwrite) {
            throw new FilesException("Cannot overwrite existing file " + dstFile.getPath());
        }

        copyFile(srcStream, dstFile);
    }

    /**
     * Copies in 8 KiB chunks until read returns -1. Only the destination stream is closed here;
     * the source stream stays open and remains the caller's to close.
     */
    private static void copyFile(InputStream srcStream, TFile dstFile) throws FilesException {
        TFileOutputStream dstStream = null;
        try {
            dstStream = new TFileOutputStream(dstFile);

            byte[] buffer = new byte[8192];
            while (true) {
                int bytesRead = srcStream.read(buffer);
                if (bytesRead == -1) break;
                dstStream.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            throw new FilesException("Cannot copy stream to '" + dstFile.getPath() + "'", e);
        } finally {
            StreamTools.close(dstStream);
        }
    }

    public static boolean exists(FilePath path) {
        return exists(path.getFilePath());
    }

    public static boolean isFile(FilePath path) {
        return isFile(path.getFilePath());
    }

    public static boolean isFile(FilePath path, boolean archiveAsFile) {
        return isFile(path.getFilePath(), archiveAsFile);
    }

    public static boolean isDir(FilePath path) {
        return isDir(path.getFilePath());
    }

    public static boolean isDir(FilePath path, boolean archiveAsDir) {
        return isDir(path.getFilePath(), archiveAsDir);
    }

    public static boolean isArchive(FilePath path) {
        return isArchive(path.getFilePath());
    }

    public static boolean isInArchive(FilePath path) {
        return isInArchive(path.getFilePath());
    }

    /**
     * Null and empty paths are reported as absent instead of being passed to TFile.
     */
    public static boolean exists(String path) {
        if (StringUtils.isEmpty(path)) return false;

        TFile f = new TFile(path);
        return f.exists();
    }

    public static boolean isDir(String path) {
        return isDir(path, true);
    }

    /**
     * With archiveAsDir false the non-archive view is used, under which an archive file does not
     * count as a directory.
     */
    public static boolean isDir(String path, boolean archiveAsDir) {
        if (StringUtils.isEmpty(path)) return false;

        // Note: archive recognized as directory is included
        TFile f = archiveAsDir ? new TFile(path) : getNonArchiveFile(path);
        return f.isDirectory();
    }

    public static boolean isFile(String path) {
        return isFile(path, true);
    }

    // note: TFile.isFile() returns false for files archives, so archive must explicitly considered
    public static boolean isFile(String path, boolean archiveAsFile) {
        if (StringUtils.isEmpty(path)) return false;

        // archiveAsFile true picks the non-archive view, where an archive file counts as a regular
        // file; false keeps archive detection, so an archive is reported as not being a file.
        TFile f = archiveAsFile ? getNonArchiveFile(path) : new TFile(path);
        return f.isFile();
    }

    public static boolean isArchive(String path) {
        if (StringUtils.isEmpty(path)) return false;

        TFile f = new TFile(path);
        return f.isArchive();
    }

    /**
     * True when TFile resolves the path to an entry inside an archive rather than to a file of its
     * own.
     */
    public static boolean isInArchive(String path) {
        if (StringUtils.isEmpty(path)) return false;

        TFile f = new TFile(path);
        return f.isEntry();
    }

    /**
     * These four checks keep archive detection, so under the note above isFile an archive file
     * fails both file checks. Each one also needs the path to exist with the right kind, so a
     * missing path gives false rather than an exception.
     */
    public static boolean mayReadFile(String file) {
        TFile f = new TFile(file);
        return (f.isFile() && f.canRead());
    }

    public static boolean mayWriteFile(String file) {
        TFile f = new TFile(file);
        return (f.isFile() && f.canWrite());
    }

    public static boolean mayReadDir(String dir) {
        TFile f = new TFile(dir);
        return (f.isDirectory() && f.canRead());
    }

    public static boolean mayWriteDir(String dir) {
        TFile f = new TFile(dir);
        return (f.isDirectory() && f.canWrite());
    }

    /**
     * Returns -1 when the sizes differ, 0 when every byte matches, and otherwise the 1-based
     * position of the first differing byte. Example: 'abc' against 'abd' both have length 3; pos
     * counts up to 3 at the mismatch, so 3 is returned. Two empty files skip the loop and compare
     * equal.
     */
    public static long cmpFiles(String file1, String file2) {
        TFile f1 = getNonArchiveFile(file1);
        if (f1.isFile() && f1.canRead()) {
            // ok
        } else {
            throw new FilesException("Cannot read file " + file1);
        }

        TFile f2 = getNonArchiveFile(file2);
        if (f2.isFile() && f2.canRead()) {
            // ok
        } else {
            throw new FilesException("Cannot read file " + file2);
        }

        long size1 = f1.length();
        long size2 = f2.length();
        if (size1 != size2) {
            return -1;
        }

        TFileInputStream stream1 = null;
        TFileInputStream stream2 = null;
        try {
            stream1 = new TFileInputStream(f1);
            stream2 = new TFileInputStream(f2);

            byte[] buffer1 = new byte[8192];
            byte[] buffer2 = new byte[8192];

            long size = size1;
            long pos = 0;
            while (pos < size) {
                // Both files are read in parallel 8 KiB blocks; if one read yields a different
                // byte count than the other, the comparison ends with a FilesException.
                int read1 = stream1.read(buffer1, 0, 8192);
                int read2 = stream2.read(buffer2, 0, 8192);
                if (read1 != read2) throw new IOException("Error reading files");
                for (int i = 0; i < read1; i++) {
                    pos++;
                    if (buffer1[i] != buffer2[i]) {
                        return pos;
                    }
                }
            }

            return 0;
        } catch (IOException e) {
            throw new FilesException("Cannot compare files " + f1 + " and " + f2, e);
        } finally {
            StreamTools.close(stream1);
            StreamTools.close(stream2);
        }
    }

    public static ZonedDateTime getModifiedTime(String path) {
        return FileAttrs.getModifiedTime(newTFile(path));
    }

    public static ZonedDateTime getModifiedTime(FilePath path) {
        return getModifiedTime(path.getFilePath());
    }

    public static void setModifiedTime(FilePath path, ZonedDateTime time) {
        setModifiedTime(path.getFilePath(), time);
    }

    /**
     * Requires a regular file under the non-archive view. The time is converted by
     * TimeTools.toEpoch and passed to setLastModified, which takes milliseconds since the epoch; a
     * false result from it throws.
     */
    public static void setModifiedTime(String path, ZonedDateTime time) {
        TFile file = getNonArchiveFile(path);
        if (!file.isFile()) {
            throw new FilesException("File does not exist" + path);
        }

        long epoch = TimeTools.toEpoch(time);
        if (!file.setLastModified(epoch)) {
            throw new FilesException("Cannot set time on file " + path);
        }
    }

    public static long getFileSize(String path) {
        return FileAttrs.getFileSize(newTFile(path));
    }

    // MD5 checksum function
    public static String getFileHashMd5(String path) {
        // Hex form of the digest bytes from getFileHashMd5Binary.
        byte cs[] = getFileHashMd5Binary(path);
        return StringEscapeTools.toHex(cs);
    }

    // SHA1 checksum function
    public static String getFileHashSha1(String path) {
        // Hex form of the digest bytes from getFileHashSha1Binary.
        byte cs[] = getFileHashSha1Binary(path);
        return StringEscapeTools.toHex(cs);
    }

    // MD5 checksum function
    public static byte[] getFileHashMd5Binary(String path) {
        // Opens the file through a fresh ReadFile, without the monitor flag that readFile() sets,
        // and closes the stream in finally even when digesting throws.
        InputStream is = new ReadFile().setFile(path).readInputStream();
        try {
            return ChksumTools.getMd5(is);
        } finally {
            StreamTools.close(is);
        }
    }

    // SHA1 checksum function
    public static byte[] getFileHashSha1Binary(String path) {
        // Same stream handling as the MD5 variant, with a SHA-1 digest.
        InputStream is = new ReadFile().setFile(path).readInputStream();
        try {
            return ChksumTools.getSha1(is);
        } finally {
            StreamTools.close(is);
        }
    }

    /**
     * A regular file yields its own length; anything else is listed and summed, recursing into
     * subdirectories. A path that is neither a file nor a listable directory, a missing one for
     * instance, makes listFiles return null and throws. Example: a directory holding a 10-byte
     * file and a subdirectory with a 5-byte file totals 15.
     */
    public static long getTotalSize(String path) {
        TFile file = new TFile(path);
        if (file.isFile()) {
            return file.length();
        }

        long size = 0;

        TFile[] dirFiles = file.listFiles();
        if (dirFiles == null) {
            throw new FilesException("Cannot list directory '" + path + "'");
        }
        for (int i = 0; i < dirFiles.length; i++) {
            if (!dirFiles[i].isDirectory()) {
                size += dirFiles[i].length();
            } else {
                // directory
                size += getTotalSize(dirFiles[i].getPath());
            }
        }

        return size;
    }

    /**
     * Get absolute path for a {@link FilePath}.<br>
     * If necessary the path is made absolute using current directory.
     *
     * @param path
     *            path to be made absolute
     * @return absolute path
     */
    public static FilePath getAbsolutePath(FilePath path) {
        if (path == null) return null;
        return FilePath.of(getAbsolutePath(path.getFilePath()));
    }

    /**
     * Null passes through. The path is made absolute by File.getAbsolutePath and then
     * canonicalised by PathTools.
     */
    public static String getAbsolutePath(String path) {
        if (path == null) return null;
        path = new File(path).getAbsolutePath();
        return PathTools.getCanonicalPath(path);
    }

    /**
     * Walks up through the parents until one exists and returns it, or null when no ancestor
     * exists. Example: for '/a/b/c' where only '/a' exists, c and b are checked and '/a' is
     * returned.
     */
    public static FilePath getExistingPath(FilePath path) {
        FilePath p = path;
        while (!exists(p)) {
            p = p.getParent();
            if (p == null) break;
        }
        return p;
    }

    //-------------------------------------------------------------------------
    // Directories
    //-------------------------------------------------------------------------

    public static FilePath getCurrDir() {
        return FilePath.of(System.getProperty("user.dir"));
    }

    public static void changeDir(FilePath dir) {
        // Rejects relative directories, then only rewrites the user.dir system property that
        // getCurrDir reads back.
        CheckTools.check(dir.getType() != Type.RELATIVE, "Directory must not be relative: {}", dir);
        System.setProperty("user.dir", dir.getFilePath());
    }

    //-------------------------------------------------------------------------
    // Path/File objects
    //-------------------------------------------------------------------------

    // Path objects
    public static Path newPath(String path) {
        return Paths.get(path);
    }

    public static TPath newTPath(String path) {
        return new TPath(path);
    }

    // File objects
    public static File newFile(String path) {
        return new File(path);
    }

    public static TFile newTFile(String path) {
        return new TFile(path);
    }

    /**
     * A TFile becomes a TPath so the path is still resolved through TrueZIP; any other File
     * becomes a plain NIO path.
     */
    public static Path newPath(File file) {
        if (file instanceof TFile) {
            return new TPath(file);
        }
        return file.toPath();
    }

    //-------------------------------------------------------------------------

    public static TFile getFile(FilePath path) {
        return new TFile(path.getFilePath());
    }

    public static TFile getFile(String path) {
        return new TFile(path);
    }

    public static TFile getFile(FilePath path, TArchiveDetector detector) {
        return new TFile(path.getFilePath(), detector);
    }

    public static TFile getNonArchiveFile(FilePath path) {
        return getNonArchiveFile(path.getFilePath());
    }

    // Make sure that TFile does not recognize a File as an archive file
    public static TFile getNonArchiveFile(String path) {
        return getNonArchiveFile(new TFile(path));
    }

    // Make sure that TFile does not recognize a File as an archive file
    public static TFile getNonArchiveFile(TFile file) {
        return file.toNonArchiveFile();
    }

    public static TFile getArchiveFile(FilePath path, FsDriver driver) {
        // A null driver or FILE_DRIVER means default detection. Any other driver gets a detector
        // that maps this file's own name suffix to it, so the file is opened with that driver
        // whatever its suffix.
        if (driver == null || driver == FILE_DRIVER) {
            return new TFile(path.getFilePath());
        }
        return new TFile(path.getFilePath(), getArchiveDetectorForFile(path, driver));
    }

    public static TFile getArchiveFile(FilePath path, TArchiveDetector detector) {
        return new TFile(path.getFilePath(), detector);
    }

    public static TArchiveDetector getArchiveDetectorForFile(FilePath path, FsDriver driver) {
        String suffix = path.getNameSuffix();
        return getArchiveDetectorForSuffixes(suffix, driver);
    }

    public static TArchiveDetector getArchiveDetectorForSuffixes(String suffixes, FsDriver driver) {
        // The new detector extends TArchiveDetector.ALL with the given suffixes mapped to the
        // driver.
        return new TArchiveDetector(TArchiveDetector.ALL, suffixes, driver);
    }

    //-------------------------------------------------------------------------
    // Internal classes
    //-------------------------------------------------------------------------

    public static final JarDriver JAR_DRIVER = new JarDriver(IOPoolLocator.SINGLETON);
    /**
     * Built on the IOPool singleton, like JAR_DRIVER.
     */
    public static final ZipDriver ZIP_DRIVER = new ZipDriver(IOPoolLocator.SINGLETON);
    /**
     * Marker for "no archive driver", recognised by identity in getArchiveFile.
     */
    public static final FsDriver FILE_DRIVER = new NonArchiveDriver();

    /**
     * Never mounts anything: newController fails with CheckTools.error(), so an instance is only
     * fit for identity checks.
     */
    static class NonArchiveDriver extends FsDriver {
        @Override
        public FsController<?> newController(FsModel model, FsController<?> parent) {
            throw CheckTools.error();
        }
    }

}
