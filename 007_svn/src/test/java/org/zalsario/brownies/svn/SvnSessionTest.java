/*
 * Builds a local file-based Subversion repository with two commits through SVNKit's commit editor
 * before any test, opens one shared SvnSession on it, and deletes the repository directory
 * afterwards. Tests browse entries at head and at an earlier revision, and check content, size,
 * checksum, properties and commit data. They also check errors for wrong paths and read the log
 * with its changed paths. Because the session is shared, the history tests also confirm it keeps
 * working after path-restricted or failing log calls.
 */
package org.zalsario.brownies.svn;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.io.diff.SVNDeltaGenerator;
import org.zalsario.brownies.core.files.filemodel.IEntry;
import org.zalsario.brownies.svn.log.LogEntry;
import org.zalsario.brownies.svn.log.Path;

/**
 * Works on a local repository which is created with svnkit:
 * r1 (ann) adds /trunk (property desc), /trunk/a.txt (property owner), /trunk/img.bin (binary) and /trunk/sub/b.txt;
 * r2 (bob) changes a.txt, copies it from r1 to c.txt and deletes sub/b.txt.
 */
public class SvnSessionTest {

	static final byte[] BIN = { 0, 1, 2, (byte) 0xff };

	File dir;
	String url;
	SvnSession session;

	/**
	 * Lets the commit body throw checked exceptions, which the editor calls declare.
	 */
	interface Edit {
		void edit(ISVNEditor ed) throws Exception;
	}

	/**
	 * Opens its own repository connection as the given user so the commit records that author. It
	 * opens the root at head (-1), runs the edit, then closes the root and the edit, which
	 * performs the commit. Every directory an edit adds or opens must be closed by the edit
	 * itself, because the closeDir here closes only the root.
	 */
	void commit(String user, String msg, Edit edit) throws Exception {
		SVNRepository repo = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(url));
		repo.setAuthenticationManager(BasicAuthenticationManager.newInstance(user, "pw".toCharArray()));
		ISVNEditor ed = repo.getCommitEditor(msg, null);
		ed.openRoot(-1);
		edit.edit(ed);
		ed.closeDir();
		ed.closeEdit();
		repo.closeSession();
	}

	static void content(ISVNEditor ed, String path, byte[] data) throws Exception {
		ed.applyTextDelta(path, null);
		// Sends the full data as new text with no base, and the checksum the delta generator
		// returns is handed to closeFile.
		ed.closeFile(path, new SVNDeltaGenerator().sendDelta(path, new ByteArrayInputStream(data), ed, true));
	}

	@BeforeClass
	public void createRepository() throws Exception {
		dir = Files.createTempDirectory("svntest").toFile();
		url = SVNRepositoryFactory.createLocalRepository(dir, true, false).toString();
		// The directory property goes to trunk because trunk is the directory open at that point.
		// The two closing calls shut sub and then trunk.
		commit("ann", "first", ed -> {
			ed.addDir("trunk", null, -1);
			ed.changeDirProperty("desc", SVNPropertyValue.create("main line"));
			ed.addFile("trunk/a.txt", null, -1);
			ed.changeFileProperty("trunk/a.txt", "owner", SVNPropertyValue.create("me"));
			content(ed, "trunk/a.txt", "hello\n".getBytes());
			ed.addFile("trunk/img.bin", null, -1);
			ed.changeFileProperty("trunk/img.bin", "svn:mime-type", SVNPropertyValue.create("application/octet-stream"));
			content(ed, "trunk/img.bin", BIN);
			ed.addDir("trunk/sub", null, -1);
			ed.addFile("trunk/sub/b.txt", null, -1);
			content(ed, "trunk/sub/b.txt", "b".getBytes());
			ed.closeDir();
			ed.closeDir();
		});
		commit("bob", "second", ed -> {
			ed.openDir("trunk", -1);
			ed.openFile("trunk/a.txt", -1);
			content(ed, "trunk/a.txt", "hello world\n".getBytes());
			// c.txt is copied from a.txt as of revision 1, so it keeps the old text. No delta was
			// sent, hence no checksum.
			ed.addFile("trunk/c.txt", "/trunk/a.txt", 1);
			ed.closeFile("trunk/c.txt", null);
			ed.openDir("trunk/sub", -1);
			ed.deleteEntry("trunk/sub/b.txt", -1);
			ed.closeDir();
			ed.closeDir();
		});
		session = new SvnSession(url, "ann", "pw");
	}

	@AfterClass
	public void deleteRepository() throws Exception {
		session.close();
		// Reverse order deletes children before their parent directories.
		Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
	}

	static String names(List<IEntry> entries) {
		// Sorting makes the expected strings independent of the order in which the repository
		// lists entries.
		return entries.stream().map(e -> e.getType() + ":" + e.getPath()).sorted().collect(Collectors.joining(", "));
	}

	@Test
	public void browse() throws Exception {
		assertEquals(session.getHeadRevision(), 2);
		SvnDirectory root = session.getRoot();
		assertEquals(names(root.list()), "DIRECTORY:/trunk");
		SvnDirectory trunk = (SvnDirectory) root.list().get(0);
		assertEquals(trunk.getPropertyAsString("desc"), "main line");
		assertEquals(names(trunk.list()), "DIRECTORY:/trunk/sub, FILE:/trunk/a.txt, FILE:/trunk/c.txt, FILE:/trunk/img.bin");
		// At head sub is empty because revision 2 deleted b.txt.
		assertEquals(names(session.getDirectory("/trunk/sub").list()), "");

		SvnFile a = session.getFile("/trunk/a.txt");
		assertEquals(a.getName(), "a.txt");
		assertEquals(new String(a.getContent().readAllBytes()), "hello world\n");
		// "hello world\n" is 12 bytes, and the checksum the repository keeps equals the MD5
		// computed here over the same text.
		assertEquals(a.getSize(), 12);
		assertEquals(a.getHash(), MessageDigest.getInstance("MD5").digest("hello world\n".getBytes()));
		assertTrue(a.isTextType());
		// Only the regular property owner appears; system properties are excluded.
		assertEquals(a.getProperties().toString(), "{owner=me}");
		assertEquals(a.getCommitRevision(), 2);
		assertEquals(a.getCommitAuthor(), "bob");
		assertEquals(a.getParent().getPath(), "/trunk");

		// getEntry without a type still returns an SvnFile for a file path.
		SvnFile bin = (SvnFile) session.getEntry("/trunk/img.bin");
		assertFalse(bin.isTextType());
		assertEquals(bin.getContent().readAllBytes(), BIN);
		assertEquals(bin.getCommitAuthor(), "ann");

		assertTrue(session.isFile("/trunk/a.txt"));
		assertFalse(session.isDirectory("/trunk/a.txt"));
		assertTrue(session.isDirectory("/trunk"));
		assertEquals(session.getType("/trunk/sub"), IEntry.Type.DIRECTORY);
		// A missing path gives a null type, while getFile throws for it.
		assertNull(session.getType("/trunk/none"));
		expectThrows(SvnException.class, () -> session.getFile("/trunk/none"));

		// The static helpers open their own session from a full URL, and revision 1 gives the old
		// text "hello\n".
		assertEquals(names(SvnSession.getDirectory(url + "/trunk/sub", "ann", "pw").list()), "");
		assertEquals(new String(SvnSession.getFile(url + "/trunk/a.txt", "ann", "pw", 1).getContent().readAllBytes()), "hello\n");
	}

	@Test
	public void revisions() throws Exception {
		SvnSession s = new SvnSession(url + "/trunk", "ann", "pw");
		// A session opened below the root still reports the repository root URL, and paths stay
		// relative to that root.
		assertEquals(s.getRepositoryRoot(), url);
		s.setDefaultRevision(1);
		// With default revision 1, sub still holds b.txt, and full URLs are accepted as paths.
		assertEquals(names(s.getDirectory("/trunk/sub").list()), "FILE:/trunk/sub/b.txt");
		assertTrue(s.isFile(url + "/trunk/sub/b.txt"));
		SvnFile a = s.getFile(url + "/trunk/a.txt");
		assertEquals(a.getRevision(), 1);
		// At revision 1 the file holds "hello\n", 6 bytes.
		assertEquals(a.getSize(), 6);
		// Children and parents keep the revision
		assertNull(s.getRoot().getParent());
		SvnFile b = (SvnFile) s.getDirectory("/trunk/sub").list().get(0);
		assertEquals(new String(b.getContent().readAllBytes()), "b");
		// Going up from b passes sub and then trunk, which at revision 1 has 3 children: a.txt,
		// img.bin and sub. Two more steps reach the root and then null.
		assertEquals(b.getParent().getParent().list().size(), 3);
		assertNull(b.getParent().getParent().getParent().getParent());

		// Lazy entries read their information when asked
		SvnEntry lazy = s.getEntry("/trunk/a.txt", 2, IEntry.Type.FILE);
		// The entry was built without information, so this call reads it at revision 2. The
		// committed-rev value counts as a system property, so getProperty returns null for it.
		assertEquals(lazy.getCommitAuthor(), "bob");
		assertEquals(lazy.getSystemPropertyAsString("svn:entry:committed-rev"), "2");
		assertNull(lazy.getProperty("svn:entry:committed-rev"));
		assertEquals(lazy.getLastModifiedDate().toInstant(), s.getLogEntry(2).getDate().toInstant());
		// A missing path fails only when its information is first requested, not when the entry is
		// created.
		expectThrows(SvnException.class, () -> s.getEntry("/trunk/none", -1, IEntry.Type.FILE).getCommitAuthor());
		s.close();
	}

	@Test
	public void wrongPaths() {
		// A file asked for as a directory, or the reverse, and missing paths throw SvnException. A
		// URL outside the repository throws IllegalArgumentException, and a repository that does
		// not exist fails in the constructor.
		expectThrows(SvnException.class, () -> session.getFile("/trunk"));
		expectThrows(SvnException.class, () -> session.getDirectory("/trunk/a.txt"));
		expectThrows(SvnException.class, () -> session.getDirectory("/none"));
		expectThrows(RuntimeException.class, () -> session.getEntry("/none"));
		expectThrows(IllegalArgumentException.class, () -> session.getFile("file:///other/trunk/a.txt"));
		expectThrows(SvnException.class, () -> new SvnSession("file:///nonexistent/repo", "ann", "pw"));
	}

	static String paths(LogEntry le) {
		// Formats action letter and path, plus "<source@revision" for copies, sorted so the order
		// of the log entries' paths does not matter.
		return le.getRevisionPaths().stream().map(p -> p.getAction() + p.getPath()
				+ (p.getCopyFromPath() != null ? "<" + p.getCopyFromPath() + "@" + p.getCopyFromRev() : ""))
				.sorted().collect(Collectors.joining(" "));
	}

	@Test
	public void history() {
		LogEntry le = session.getLogEntry(2);
		assertEquals(le.getRevision(), 2);
		assertEquals(le.getAuthor(), "bob");
		assertEquals(le.getMessage(), "second");
		// Revision 2 added c.txt as a copy of a.txt at revision 1, deleted b.txt and modified
		// a.txt.
		assertEquals(paths(le), "A/trunk/c.txt</trunk/a.txt@1 D/trunk/sub/b.txt M/trunk/a.txt");

		// Ascending bounds give the oldest entry first, and reversed bounds such as (2, 0) give
		// the newest first.
		List<LogEntry> all = session.getLogEntries(1, 2);
		assertEquals(all.size(), 2);
		assertEquals(all.get(0).getAuthor(), "ann");
		assertEquals(paths(all.get(0)), "A/trunk A/trunk/a.txt A/trunk/img.bin A/trunk/sub A/trunk/sub/b.txt");
		// Newest first if asked so
		assertEquals(session.getLogEntries(2, 0).get(0).getRevision(), 2);

		// A log for one path lists only the revisions that touched it, and img.bin changed only in
		// revision 1.
		List<LogEntry> sub = session.getLogEntries(0, 2, "/trunk/img.bin");
		assertEquals(sub.size(), 1);
		assertEquals(sub.get(0).getRevision(), 1);
		assertEquals(session.getLogEntry(2, "/trunk/c.txt").getMessage(), "second");
		// The session is back at the root
		assertEquals(session.getFile("/trunk/a.txt").getSize(), 12);
	}

	@Test
	public void historyErrors() {
		// Both a missing path and revision 9, beyond head 2, throw SvnException.
		expectThrows(SvnException.class, () -> session.getLogEntries(1, 2, "/none"));
		expectThrows(SvnException.class, () -> session.getLogEntry(9));
		// A failed path log leaves the session usable
		assertEquals(session.getFile("/trunk/a.txt").getSize(), 12);
		// The unrestricted log still returns both revisions after the failures.
		assertEquals(session.getLogEntries(1, 2).size(), 2);
	}

}
