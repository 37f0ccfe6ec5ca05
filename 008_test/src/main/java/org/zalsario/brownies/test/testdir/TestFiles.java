/*
 * Builds the on-disk test data tree under the test directory: directories with many small files,
 * text and binary files of set sizes or line counts, nested directory trees, plain and nested zip
 * archives, one text encoded in several charsets, and an archive fixture set. run() cleans the
 * root first, then calls each generator in turn, each of which works on its own subdirectory.
 * Every file is produced by createTestFile, driven by a CreateTestFile spec that is either binary
 * (size only) or text (size, line count or line length). Text files hold numbered fixed-width
 * lines, and binary files hold a repeating byte ramp written in chunks of at most one mebibyte.
 */
package org.zalsario.brownies.test.testdir;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.lang3.StringUtils;
import org.zalsario.brownies.core.CharsetTools;
import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.StreamTools;
import org.zalsario.brownies.core.Timer;
import org.zalsario.brownies.core.exceptions.FilesException;
import org.zalsario.brownies.core.files.FileTools;
import org.zalsario.brownies.core.files.PathTools;
import org.zalsario.brownies.core.files.truezip.ZipTools;
import org.zalsario.brownies.core.strings.escape.StringEscapeTools;
import org.zalsario.brownies.test.TestConst;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestFiles {

    /**
     * Root for all generated data; every generator called from run() writes below this path.
     */
    public static final String TEST_FILES_DIR = PathTools.getPath(TestConst.TEST_DIR, "Files");

    public static String getTestFile(String name) {
        return PathTools.getPath(TEST_FILES_DIR, name);
    }

    public static void main(String[] args) {
        new TestFiles().run();
    }

    /**
     * Not called from run(); builds 100 text files of 104857600 bytes each, which createTestFile
     * turns into 1048576 lines of the default 100 characters.
     */
    void createGrepData() {
        String dir = TEST_FILES_DIR + "/GREP";
        LOG.info("Deleting existing directory " + dir);
        FileTools.deleteDirs(dir, false);
        createTestDir(dir, 100, CreateTestFile.text(104857600L));
    }

    static final Logger LOG = LoggerFactory.getLogger(TestFiles.class);

    void run() {
        String dir = TEST_FILES_DIR;
        // Cleaning the root first means a rerun starts from an empty directory instead of mixing
        // with files left by an earlier run.
        createCleanDir(dir);
        createTestFiles(dir);
        createTestZip(dir);
        createEncoding(dir);
        createArchiveFiles(dir);
    }

    void createArchiveFiles(String dir) {
        String archiveDir = dir + "/archive";
        createCleanDir(archiveDir);
        TestFilesArchive.createDir(archiveDir);
    }

    void createCleanDir(String dir) {
        LOG.info("Preparing directory " + dir);
        FileTools.cleanDir().setDir(dir).clean();
    }

    void createTestZip(String dir) {
        String zipDir = dir + "/zip/";
        createCleanDir(zipDir);
        // With maxDepth 2, numDirs 2 and numFiles 1 this yields the root, 2 children and 4
        // grandchildren, so 7 directories holding one 1024-byte binary file each.
        createTestDir(zipDir + "dir", 2, 2, 1, CreateTestFile.binary(1024L));
        ZipTools.createZip(zipDir + "dir.zip", zipDir + "dir");
        // Create nested zip
        FileTools.cleanDir().setDir(zipDir + "/nested/dir2").setCreateDirs(true).create();
        createTestFile(zipDir + "/nested/dir2/file.txt", CreateTestFile.text(1000L));
        createTestFile(zipDir + "/nested/file.txt", CreateTestFile.text(1000L));
        // dir.zip must be copied in before nested is zipped, so that nested.zip contains a zip
        // archive inside it.
        FileTools.copyFile().copyFileIntoDir(zipDir + "dir.zip", zipDir + "/nested");
        ZipTools.createZip(zipDir + "nested.zip", zipDir + "nested");
        // Same bytes as nested.zip under an extension that is not .zip, so the content can be
        // tested apart from the file name.
        FileTools.copyFile().copyFileToFile(zipDir + "nested.zip", zipDir + "nested.zip2");
    }

    void createEncoding(String testDir) {
        String dir = testDir + "/encoding";
        LOG.info("Deleting existing directory " + dir);
        FileTools.deleteDirs(dir, false);
        LOG.info("Creating directory " + dir);
        FileTools.createDir(dir);
        // The same text goes to each charset below; the file name comes from the charset's
        // canonical name, so each charset gets its own file.
        String text = "Text ABC \ufffd\ufffd\ufffd \ufffd\ufffd\ufffd \ufffd\ufffd\ufffd XYZ";
        writeFile(dir, text, CharsetTools.UTF8);
        writeFile(dir, text, CharsetTools.ISO88591);
        writeFile(dir, text, CharsetTools.ASCII);
        writeFile(dir, text, Charset.forName("IBM850"));
        writeFile(dir, text, Charset.forName("windows-1252"));
        writeFile(dir, text, Charset.forName("UTF-16BE"));
        writeFile(dir, text, Charset.forName("UTF-16LE"));
        writeFile(dir, text, Charset.forName("UTF-16"));
    }

    /**
     * Encodes the text, writes it, reads the bytes back and logs them as hex so the output shows
     * what actually reached the disk. Any exception is only logged, so one charset that fails does
     * not stop the others.
     */
    void writeFile(String dir, String text, Charset cs) {
        String name = "text-" + cs.name() + ".txt";
        try {
            String file = dir + "/" + name;
            byte[] data = CharsetTools.encode(text, cs);
            FileTools.writeFile().setFile(file).setData(data).write();
            byte[] read = FileTools.readFile().setFile(file).readData();
            LOG.info("File {}: {}", name, StringEscapeTools.toHex(read));
        } catch (Exception e) {
            LOG.info("File {}: Error {}", name, e.getMessage());
        }
    }

    /**
     * Spec for one generated file: BINARY uses only fileSize, while TEXT uses any mix of fileSize,
     * numLines and lineLen, where zero means "not set".
     */
    static class CreateTestFile {
        enum Type {
            TEXT, BINARY
        }

        Type type;
        long fileSize;
        int numLines;
        int lineLen;

        static CreateTestFile binary(long fileSize) {
            CreateTestFile ctf = new CreateTestFile();
            ctf.type = Type.BINARY;
            ctf.fileSize = fileSize;
            return ctf;
        }

        static CreateTestFile text(long fileSize) {
            CreateTestFile ctf = new CreateTestFile();
            ctf.type = Type.TEXT;
            ctf.fileSize = fileSize;
            return ctf;
        }

        static CreateTestFile text(int numLines, int lineLen) {
            CreateTestFile ctf = new CreateTestFile();
            ctf.type = Type.TEXT;
            ctf.numLines = numLines;
            ctf.lineLen = lineLen;
            return ctf;
        }
    }

    void createTestFiles(String dir) {
        createTestDir(dir + "/dir_10000_files", 10000, CreateTestFile.binary(1024L));
        createTestDir(dir + "/dir_1000_files", 1000, CreateTestFile.binary(1024L));
        createTestDir(dir + "/dir_100_files", 100, CreateTestFile.binary(1024L));

        createTestFile(dir + "/file_1KB.txt", CreateTestFile.text(1024L));
        createTestFile(dir + "/file_1MB.txt", CreateTestFile.text(1048576L));
        createTestFile(dir + "/file_4MB.txt", CreateTestFile.text(4194304L));
        createTestFile(dir + "/file_16MB.txt", CreateTestFile.text(16777216L));
        createTestFile(dir + "/file_64MB.txt", CreateTestFile.text(67108864L));
        createTestFile(dir + "/file_256MB.txt", CreateTestFile.text(268435456L));

        createTestFileText(dir + "/file-1-lines.txt", 1, 50);
        createTestFileText(dir + "/file-10-lines.txt", 10, 50);
        createTestFileText(dir + "/file-100-lines.txt", 100, 50);
        createTestFileText(dir + "/file-1_000-lines.txt", 1000, 50);
        createTestFileText(dir + "/file-5_000-lines.txt", 1000, 50);
        createTestFileText(dir + "/file-10_000-lines.txt", 10000, 50);
        createTestFileText(dir + "/file-50_000-lines.txt", 10000, 50);
        createTestFileText(dir + "/file-100_000-lines.txt", 100000, 50);
        createTestFileText(dir + "/file-500_000-lines.txt", 100000, 50);
        createTestFileText(dir + "/file-1_000_000-lines.txt", 1000000, 50);
        createTestFileText(dir + "/file-5_000_000-lines.txt", 1000000, 50);
        createTestFileText(dir + "/file-10_000_000-lines.txt", 10000000, 50);
        createTestFileText(dir + "/file-20_000_000-lines.txt", 20000000, 50);

        createTestFileBinary(dir + "/file_1KB.bin", 1024L);
        createTestFileBinary(dir + "/file_1MB.bin", 1048576L);
        createTestFileBinary(dir + "/file_4MB.bin", 4194304L);
        createTestFileBinary(dir + "/file_16MB.bin", 16777216L);
        createTestFileBinary(dir + "/file_64MB.bin", 67108864L);
        createTestFileBinary(dir + "/file_256MB.bin", 268435456L);

        createTestDir(dir + "/dir_depth_1", 1, 3, 15, CreateTestFile.binary(1024L));
        createTestDir(dir + "/dir_depth_2", 2, 3, 15, CreateTestFile.binary(1024L));
        createTestDir(dir + "/dir_depth_3", 3, 3, 15, CreateTestFile.binary(1024L));
        createTestDir(dir + "/dir_depth_4", 4, 3, 15, CreateTestFile.binary(1024L));
        createTestDir(dir + "/dir_depth_5", 5, 3, 15, CreateTestFile.binary(1024L));
    }

    /**
     * Starts the recursion at depth 1. Each directory gets numFiles files, and subdirectories are
     * added while depth <= maxDepth, so maxDepth counts levels below the root. For example,
     * maxDepth 1 with numDirs 3 gives the root plus 3 children, 4 directories in total.
     */
    void createTestDir(String path, int maxDepth, int numDirs, int numFiles, CreateTestFile ctf) {
        LOG.info("Creating directory " + path);
        doCreateTestDir(path, 1, maxDepth, numDirs, numFiles, ctf);
    }

    void doCreateTestDir(String path, int depth, int maxDepth, int numDirs, int numFiles, CreateTestFile ctf) {
        doCreateTestDir(path, numFiles, ctf);
        if (depth <= maxDepth) {
            for (int i = 1; i <= numDirs; i++) {
                // The depth goes into the name, so the first child at depth 1 is dir-01-01 and the
                // first child one level deeper is dir-02-01.
                String file = String.format("dir-%02d-%02d", depth, i);
                doCreateTestDir(path + "/" + file, depth + 1, maxDepth, numDirs, numFiles, ctf);
            }
        }
    }

    void createTestDir(String path, int numFiles, CreateTestFile ctf) {
        LOG.info("Creating directory " + path);
        doCreateTestDir(path, numFiles, ctf);
    }

    void doCreateTestDir(String path, int numFiles, CreateTestFile ctf) {
        FileTools.createDir(path);
        for (int i = 1; i <= numFiles; i++) {
            // Files are numbered from 1, for example file-000001.dat, and zero-padded to six
            // digits so they sort in name order.
            String file = String.format("file-%06d.dat", i);
            createTestFile(path + "/" + file, ctf);
        }
    }

    /**
     * Dispatches on type; a text spec is first resolved to a line count and line length, because
     * createTestFileText only takes those two values.
     */
    void createTestFile(String path, CreateTestFile ctf) {
        if (ctf.type == CreateTestFile.Type.BINARY) {
            CheckTools.check(ctf.fileSize > 0);
            createTestFileBinary(path, ctf.fileSize);
        } else if (ctf.type == CreateTestFile.Type.TEXT) {
            int numLines = ctf.numLines;
            int lineLen = ctf.lineLen;
            // With a size set, any missing value is derived by integer division and the remainder
            // is dropped. For example, text(1024L) has neither count, so lineLen becomes 100 and
            // numLines 1024 / 100 = 10, giving a 1000-byte file.
            if (ctf.fileSize > 0) {
                if ((numLines != 0) && (lineLen != 0)) {
                    // When both counts are given together with a size, their product must match
                    // the size exactly, or the check fails.
                    CheckTools.check(numLines * lineLen == ctf.fileSize);
                } else if (numLines != 0) {
                    lineLen = Math.toIntExact(ctf.fileSize / numLines);
                } else {
                    if (lineLen == 0) {
                        lineLen = 100;
                    }
                    numLines = Math.toIntExact(ctf.fileSize / lineLen);
                }
            } else {
                // Without a size, both counts must be given explicitly.
                CheckTools.check(ctf.numLines > 0);
                CheckTools.check(ctf.lineLen > 0);
            }
            createTestFileText(path, numLines, lineLen);
        }
    }

    /**
     * Each line is an eight-digit zero-padded index, ": ", a run of dots ending in ':' and "\n".
     * Only the index changes from line to line, so fill is built once.
     */
    static void createTestFileText(String path, int numLines, int lineLen) {
        String eol = "\n";
        int eolLen = eol.length();

        String num = String.format("%08d: ", 0);
        int numLen = num.length();
        assert numLen == 10;
        // For lineLen 50: 50 - 1 - 10 = 39, so fill is 38 dots plus ':' and each line is 50
        // characters long. If lineLen is under 12, fillLen drops below 1, leftPad returns ":"
        // unchanged and the lines come out longer than lineLen.
        int fillLen = lineLen - eolLen - numLen;
        String fill = StringUtils.leftPad(":", fillLen, '.');

        String line = num + fill + eol;
        assert line.length() == lineLen;
        Timer t = new Timer();
        // Declared outside the try so that the finally block can close it whether writing succeeds
        // or throws.
        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new FileWriter(path));
            for (int i = 0; i < numLines; i++) {
                num = String.format("%08d: ", i);
                line = num + fill + eol;
                out.write(line);
            }
        } catch (IOException e) {
            throw new FilesException("Cannot write to file '" + path + "'", e);
        } finally {
            StreamTools.close(out);
        }
        t.printElapsed(String.format("Creating file %s with %d lines", path, numLines));
    }

    /**
     * Writes the file in chunks of at most 1048576 bytes to bound memory, so 268435456 bytes takes
     * 256 writes. A size of 0 or less writes nothing and creates no file.
     */
    void createTestFileBinary(String path, long size) {
        boolean append = false;
        while (size > 0) {
            int write = (int) Math.min(size, 1048576L);
            byte[] data = new byte[write];
            for (int i = 0; i < write; i++) {
                // The cast wraps, so each chunk repeats the byte values 0 to 255, and every chunk
                // starts again at 0.
                data[i] = (byte) i;
            }
            FileTools.writeFile().setFile(path).setData(data).setAppend(append).write();
            // Only the first chunk replaces existing content; later chunks append to it.
            append = true;
            size -= write;
        }
    }
}
