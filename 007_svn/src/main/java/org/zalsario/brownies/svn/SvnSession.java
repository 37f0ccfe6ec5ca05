/*
 * Opens one SVNKit repository connection per instance, moves its location to the repository root,
 * and resolves root-relative paths or full URLs into SvnFile and SvnDirectory objects at a chosen
 * revision. A lookup normalizes the path with getLocalPath, reads node info with readInfo, then
 * wraps that info in a file or directory object that gets this session as well. Overloads without
 * a revision argument read the mutable defaultRevision field. Log queries temporarily move the
 * repository location to a sub-path and restore it afterwards, and that location is state shared
 * with every other lookup.
 */
package org.zalsario.brownies.svn;

import java.util.ArrayList;
import java.util.List;

import org.zalsario.brownies.core.StringTools;
import org.zalsario.brownies.core.files.filemodel.IEntry;
import org.zalsario.brownies.core.files.filemodel.ISession;
import org.zalsario.brownies.svn.log.LogEntry;
import org.zalsario.brownies.svn.log.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

/**
 * Subversion session implementation.
 * This class may be reused to connect to the same repository for various revisions and locations.
 */
public class SvnSession implements ISession, ISvnSession
{
    private static Logger LOG = LoggerFactory.getLogger(SvnSession.class);

    /**
     * Shared by all lookups; after construction its location is the repository root, and
     * getLogEntries changes it only for the duration of one call.
     */
    private SVNRepository repository;
    private String repositoryRoot;
    /**
     * Read by every overload that takes no revision, so changing it affects all later calls on the
     * same instance.
     */
    private long defaultRevision = -1;

    private String username;
    private String password;

    static {
        // Runs when the class is loaded, so the protocol factories are registered before any
        // constructor calls SVNRepositoryFactory.create, which picks a factory by URL scheme.
        setupLibrary();
    }

    /**
     * Connects with basic credentials and rebases the session to the repository root; once
     * construction returns, repositoryRoot is set, because both assignments sit in the try block
     * and every failure throws.
     */
    public SvnSession(String url, String username, String password)
    {
        this.username = username;
        this.password = password;

        try
        {
            repository = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(url));
            ISVNAuthenticationManager authManager = new BasicAuthenticationManager(username, password);
            repository.setAuthenticationManager(authManager);

            // Subversion may go to the HEAD of URL (instead of root of repository).
            // Check whether this is the case, and if so, change to repository root for URL.
            SVNURL svnUrl = repository.getRepositoryRoot(true);

            // The root was fetched from the server because of the true flag, and is stored in
            // decoded form, which is what getLocalPath strips from full URLs.
            repositoryRoot = svnUrl.toDecodedString();
            repository.setLocation(svnUrl, false); // No longer going to HEAD
        }
        catch (SVNAuthenticationException e) {
            // SVNAuthenticationException is a subclass of SVNException, so its catch must come
            // first to get the more specific wrapper.
            throw new SvnAuthException(e);
        }
        catch (SVNException e) {
            throw new SvnException(e);
        }
    }

    /**
     * Files and directories built here hold this session, so they share the connection closed
     * here.
     */
    public void close() {
        repository.closeSession();
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Returns directory specified by URL.
     */
    public static SvnDirectory getDirectory(String url, String username, String password)
    {
        // Each call opens a fresh session with default revision -1; the root prefix is stripped
        // from the URL so the remainder is looked up as a path under the root.
        SvnSession conn = new SvnSession(url, username, password);
        String root = conn.getRepositoryRoot();
        String dir = StringTools.removeHeadIf(url, root);
        return conn.getDirectory(dir);
    }

    /**
     * Returns file specified by URL at specified revision.
     */
    public static SvnFile getFile(String url, String username, String password, long revision)
    {
        // Same steps as getDirectory above, but with an explicit revision instead of the default.
        SvnSession conn = new SvnSession(url, username, password);
        String root = conn.getRepositoryRoot();
        String file = StringTools.removeHeadIf(url, root);
        return conn.getFile(file, revision);
    }

    /**
     * Returns default revision used when requesting directories or files.
     * -1 is the HEAD revision.
     */
    public long getDefaultRevision() {
        return defaultRevision;
    }

    /**
     * Sets default revision used when requesting directories or files.
     * -1 is the HEAD revision.
     */
    public void setDefaultRevision(long defaultRevision) {
        this.defaultRevision = defaultRevision;
    }

    /**
     * Exposes the live repository, so moving its location from outside also changes how every path
     * here resolves.
     */
    public SVNRepository getRepository() {
        return repository;
    }

    /**
     * Converts to local path which is relative to the repository root and starts with "/".
     */
    String getLocalPath(String path)
    {
        // Empty paths and paths starting with "/" are taken as already root-relative; anything
        // else is treated as a full URL and must begin with repositoryRoot, so with root R the
        // input R + "/trunk/a.txt" gives "/trunk/a.txt", and a URL of another repository is
        // rejected.
        if (StringTools.isEmpty(path) || path.startsWith("/"))
        {
            // The location of the repository may be returned or path like "" or "/"
            return path;
        }
        else
        {
            // Make path relative to repository root
            String localPath = StringTools.removeHead(path, this.repositoryRoot);
            if (localPath == null) {
                throw new IllegalArgumentException("Path " + path + " does not match root " + this.repositoryRoot);
            }
            return localPath;
        }
    }

    @Override
    public String getRepositoryRoot()
    {
        return this.repositoryRoot;
    }

    @Override
    public long getHeadRevision()
    {
        try {
            // Asks the server on each call; nothing is cached.
            return repository.getLatestRevision();
        } catch (SVNException svne) {
            throw new SvnException(svne);
        }
    }

    @Override
    public SvnFile getFile(String path)
    {
        // The result depends on the last setDefaultRevision call.
        return getFile(path, defaultRevision);
    }

    @Override
    public SvnDirectory getDirectory(String path)
    {
        return getDirectory(path, defaultRevision);
    }

    public boolean isDirectory(String path)
    {
        return isDirectory(path, defaultRevision);
    }

    public boolean isFile(String path)
    {
        return isFile(path, defaultRevision);
    }

    public boolean isDirectory(String path, long revision)
    {
        path = getLocalPath(path);
        try {
            // checkPath reports a missing path as a node kind, not an exception, so an absent path
            // gives false here, whereas getFile throws.
            SVNNodeKind nodeKind = repository.checkPath(path, revision);
            return (nodeKind == SVNNodeKind.DIR);
        } catch (SVNException svne) {
            throw new SvnException(svne);
        }
    }

    public boolean isFile(String path, long revision)
    {
        path = getLocalPath(path);
        try {
            SVNNodeKind nodeKind = repository.checkPath(path, revision);
            return (nodeKind == SVNNodeKind.FILE);
        } catch (SVNException svne) {
            throw new SvnException(svne);
        }
    }

    @Override
    public SvnDirectory getRoot() {
        return getRoot(defaultRevision);
    }

    @Override
    public SvnDirectory getRoot(long revision) {
        // repositoryRoot is a full URL, so getLocalPath strips it against itself and the lookup
        // targets the top of the repository.
        return getDirectory(repositoryRoot, revision);
    }

    public IEntry.Type getType(String path) {
        return getType(path, defaultRevision);
    }

    /**
     * Expects a root-relative path; a NullPointerException from info is turned into null, which
     * callers read as a missing entry, while SVNKit errors become SvnException.
     */
    SVNDirEntry readInfo(String path, long revision)
    {
        try {
            LOG.debug("SVN: readInfo ({}, {})", path, revision);
            final SVNDirEntry info = repository.info(path, revision);
            LOG.debug("SVN: readInfo done");
            return info;
        } catch (NullPointerException e) {
            // Treated as missing entry
            return null;
        } catch (SVNException e) {
            throw new SvnException(e);
        }
    }

    /**
     * The wrappers get this session, so the objects they create can later query the same
     * repository.
     */
    private SvnFile readFile(String path, long revision, SVNDirEntry info)
    {
        return new SvnFile(this, path, revision, info);
    }

    private SvnDirectory readDirectory(String path, long revision, SVNDirEntry info)
    {
        return new SvnDirectory(this, path, revision, info);
    }

    @Override
    public IEntry.Type getType(String path, long revision)
    {
        // Unlike getEntry, a missing path gives null here instead of an exception; any node kind
        // other than file or directory reaches the AssertionError.
        path = getLocalPath(path);
        SVNDirEntry info = readInfo(path, revision);
        if (info == null) return null;
        SVNNodeKind nodeKind = info.getKind();
        if (nodeKind == SVNNodeKind.FILE) return IEntry.Type.FILE;
        if (nodeKind == SVNNodeKind.DIR)  return IEntry.Type.DIRECTORY;
        throw new AssertionError();
    }

    @Override
    public SvnEntry getEntry(String path) {
        return getEntry(path, defaultRevision);
    }

    @Override
    public SvnEntry getEntry(String path, long revision)
    {
        path = getLocalPath(path);

        // Get entry
        SVNDirEntry info = readInfo(path, revision);
        // A missing entry raises a plain RuntimeException, not SvnException, so handlers that
        // catch only SvnException do not see it.
        if (info == null)
            throw new RuntimeException("No entry found at " + path + " (revision " + revision + ")");

        // Parse entry
        SVNNodeKind nodeKind = info.getKind();
        if (nodeKind == SVNNodeKind.DIR)
            return readDirectory(path, revision, info);
        else if (nodeKind == SVNNodeKind.FILE)
            return readFile(path, revision, info);
        else
            throw new AssertionError();
    }

    /**
     * Builds the wrapper without any server call and without getLocalPath, so path must already be
     * root-relative; existence and kind are not checked, and info is left null.
     */
    public SvnEntry getEntry(String path, long revision, IEntry.Type type)
    {
        switch (type)
        {
        case DIRECTORY:
            // 1st level lazy loading
            return readDirectory(path, revision, /* info= */null);
        case FILE:
            // 1st level lazy loading
            return readFile(path, revision, /* info= */null);
        default:
            throw new AssertionError();
        }
    }

    @Override
    public SvnFile getFile(String path, long revision)
    {
        path = getLocalPath(path);

        // Get file
        SVNDirEntry info = readInfo(path, revision);
        // An existing directory at this path is reported the same way as a missing path.
        if (info == null || info.getKind() != SVNNodeKind.FILE) {
            throw new SvnException("No file found at " + path + " (revision " + revision + ")");
        }

        // Parse file
        return readFile(path, revision, info);
    }

    @Override
    public SvnDirectory getDirectory(String path, long revision)
    {
        path = getLocalPath(path);

        // Get directory
        SVNDirEntry info = readInfo(path, revision);
        // An existing file at this path is rejected just like a missing path.
        if (info == null || info.getKind() != SVNNodeKind.DIR) {
            throw new SvnException("No directory found at " + path + " (revision " + revision + ")");
        }

        // Parse directory
        return readDirectory(path, revision, info);
    }

    /**
     * Returns log entry for specified revision.
     */
    public LogEntry getLogEntry(long rev) {
        // Asks for a one-revision range; list.get(0) throws IndexOutOfBoundsException when the log
        // delivers no entry.
        List<LogEntry> list = getLogEntries(rev, rev, /* path= */null);
        return list.get(0);
    }

    /**
     * Returns log entry for specified path and revision.
     */
    public LogEntry getLogEntry(long rev, String path) {
        // As above, an empty result for this path and revision throws IndexOutOfBoundsException.
        List<LogEntry> list = getLogEntries(rev, rev, path);
        return list.get(0);
    }

    /**
     * Returns log entries for specified revisions.
     */
    public List<LogEntry> getLogEntries(long startRev, long endRev) {
        return getLogEntries(startRev, endRev, /* path= */null);
    }

    /**
     * Returns log entries for specified path and revisions.
     */
    public List<LogEntry> getLogEntries(long startRev, long endRev, String path)
    {
        // Stays null when no path is given, which tells the finally block there is nothing to
        // restore; otherwise it holds the location to go back to.
        String locationUri = null;
        try {
            SVNURL location = null;
            if (path != null) {
                // Temporarily move the repository location to the path
                location = repository.getLocation();
                locationUri = location.toString();
                // The location is normally the repository root, so path is appended below the
                // root; false marks path as not URI-encoded.
                location = location.appendPath(path, false);
                repository.setLocation(location, false);
            }

            final List<LogEntry> logEntries = new ArrayList<LogEntry>();
            // The single empty target means the current location itself; changed paths are
            // requested because toLogEntry reads them, and strictNode true stops the history at
            // copies instead of following the node to its copy source.
            repository.log(
                    new String[] {""},
                    startRev, endRev,
                    /* changedPath= */true,
                    /* strictNode= */true,
                    new ISVNLogEntryHandler() {
                        @Override
                        public void handleLogEntry(SVNLogEntry sle) {
                            // Entries are kept in the order the handler receives them, which runs
                            // from startRev toward endRev.
                            logEntries.add(toLogEntry(sle));
                        }
                    });

            return logEntries;
        } catch (SVNException e) {
            throw new SvnException(e);
        } finally {
            if (locationUri != null) {
                // Reset original repository in case of path based log entries, also after a failure,
                // so later calls with root-relative paths resolve against the root again.
                try {
                    // Runs even after a failed log call; an exception thrown here replaces any
                    // exception from the try block.
                    repository.setLocation(SVNURL.parseURIEncoded(locationUri), false);
                } catch (SVNException e) {
                    throw new SvnException(e);
                }
            }
        }
    }

    /**
     * Copies an SVNKit log entry into the module's own LogEntry: revision numbers are narrowed to
     * int, and each changed path keeps its action character, path and copy source, in the
     * iteration order of the changed-paths map.
     */
    static LogEntry toLogEntry(SVNLogEntry sle)
    {
        LogEntry le = new LogEntry();
        le.setRevision((int) sle.getRevision());
        le.setAuthor(sle.getAuthor());
        le.setDate(sle.getDate());
        le.setMessage(sle.getMessage());
        ArrayList<Path> paths = new ArrayList<Path>();
        for (SVNLogEntryPath slep : sle.getChangedPaths().values()) {
            Path path = new Path();
            path.setAction(slep.getType());
            path.setPath(slep.getPath());
            path.setCopyFromPath(slep.getCopyPath());
            path.setCopyFromRev((int) slep.getCopyRevision());
            paths.add(path);
        }
        le.setRevisionPaths(paths);
        return le;
    }

    /**
     * A URL whose scheme none of these three factories handles makes SVNRepositoryFactory.create
     * fail in the constructor.
     */
    private static void setupLibrary()
    {
        // For using over http:// and https://
        DAVRepositoryFactory.setup();
        // For using over svn:// and svn+xxx://
        SVNRepositoryFactoryImpl.setup();
        // For using over file://
        FSRepositoryFactory.setup();
    }
}
