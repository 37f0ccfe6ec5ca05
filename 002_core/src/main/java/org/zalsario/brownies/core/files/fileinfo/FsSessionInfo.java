package org.zalsario.brownies.core.files.fileinfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import org.zalsario.brownies.collections.Key1List;
import org.zalsario.brownies.core.ObjectTools;
import org.zalsario.brownies.core.files.PathTools;
import org.zalsario.brownies.core.files.filemodel.IDirectory;
import org.zalsario.brownies.core.files.filemodel.IEntry;
import org.zalsario.brownies.core.files.filemodel.IFile;
import org.zalsario.brownies.core.files.filemodel.ISession;
import org.zalsario.brownies.core.files.fileproperties.EntryPropertiesFactory;
import org.zalsario.brownies.core.files.fileproperties.EntryProperty;
import org.zalsario.brownies.core.files.fileproperties.EntryPropertyFactory;
import org.zalsario.brownies.core.files.fileproperties.IEntryPropertyFactory;
import org.zalsario.brownies.core.files.filesystem.FsSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides access to information about the directory tree exposed by an
 * FsSession. Access to elements of the tree is done some way like the FsSession
 * does it, but it uses only objects at runtime.
 */
// TODO: which paths are allowed?
// - Support Windows/Unix,UNC style and prevent mixing!!!
// - PathTools and Paths (Local, I18n...) have differences!!!
// -> we should support only Path on external level and internally we can use String
// + Support methods to convert from/to String
// + FsEntryInfo, FsDirectoryInfo, FsFileInfo -> use FsEntry, FsDirectory, FsFile and
// get directly Path (this implies to have support FsPath...)
//
// TODO: add a way to check for external change
// Only if something has changed externally?
// -> we have to check directories/files only on demand (unless we make too much
// changes) 
public class FsSessionInfo implements ISession, IEntryPropertyFactory {

	private static Logger LOG = LoggerFactory.getLogger(FsSessionInfo.class);

	/** Roots of tree */
	private Key1List<FsDirectoryInfo, String> roots = new Key1List.Builder<FsDirectoryInfo, String>().withKey1Sort(true)
			.withKey1Map(new Function<FsDirectoryInfo, String>() {
				@Override
				public String apply(FsDirectoryInfo di) {
					return di.getPath();
				}
			}).build();

	/**
	 * Cache of directory information mapped by path. Note that at least the root
	 * is part of the cache.
	 */
	// TODO: maybe we should return cached entry and return only one time the root entry...
	// - Problem to list a directory with file entries: maybe create them the first time?
	// - this should be also the case if getEntry is called then file is the result
	//   and in list() we create also the entry. This is also needed for caching it...
	//   (which must be done at different level).
	private TreeMap<String, FsDirectoryInfo> cache = new TreeMap<>();

	/**
	 * Maximum age in milli seconds of entry.
	 * -1: never expires (default), 0: always expires
	 */
	private long staleAge;

	/** Allowed properties mapped by id name */
	private TreeMap<String, IEntryPropertyFactory> propDescs = new TreeMap<>();

	/**
	 * Collects data properties during start()/end().
	 * If this is null, we are outside start()/end().
	 */
	private ArrayList<FsFileInfo> dataProperties;

	/**
	 * Stack to prevent recursive property calculation: if a property
	 * refers itself (directly or via other properties) this could lead
	 * to the application calculating the same property again and again.
	 * 
	 * Hence we prevent this by removing properties from a property desc
	 * set while it is used to create another property
	 */
	private LinkedList<IEntryPropertyFactory> stack;

	/**
	 * Add a new EntryPropertyFactory to END.
	 */
	public void addPropertyFactory(IEntryPropertyFactory factory) {
		if (factory instanceof EntryPropertyFactory) {
			EntryPropertyFactory f = (EntryPropertyFactory)factory;
			// Names share one namespace across all factories: registering a second factory with
			// the same name throws. The earlier factory stays registered when the exception is
			// raised.
			if (propDescs.putIfAbsent(f.getName(), f) != null) {
				throw new IllegalArgumentException("There is already a property with name: " + f.getName());
			}
		} else if (factory instanceof EntryPropertiesFactory) {
			EntryPropertiesFactory f = (EntryPropertiesFactory)factory;
			String[] names = f.getNames();
			// Every name served by a multi-property factory maps to that same factory, so each of
			// its names is checked for duplicates on its own.
			for (String name : names) {
				if (propDescs.putIfAbsent(name, f) != null) {
					throw new IllegalArgumentException("There is already a property with name: " + name);
				}
			}
		} else {
			// Only the two known factory kinds are accepted.
			throw new AssertionError();
		}
	}

	/**
	 * Start property calculation after all path were added as roots.
	 * This initializes the mechanism to remove data property on END.
	 */
	public void start() {
		// Calls must alternate strictly: start(), end(), start()... A second start() without end()
		// throws.
		if (dataProperties != null) {
			throw new IllegalArgumentException("Method end() was not called");
		}
		dataProperties = new ArrayList<>();
	}

	/**
	 * End property calculation after all path were processed.
	 * On END, we remove data properties.
	 */
	public void end() {
		if (dataProperties == null) {
			throw new IllegalArgumentException("Method start() was not called");
		}

		// The list is detached before the loop so that setValue calls made while clearing, which
		// report back through onPropertySet, no longer record files and cannot change the list
		// being iterated.
		ArrayList<FsFileInfo> files = dataProperties;
		dataProperties = null;
		for (FsFileInfo file : files) {
			LOG.debug("Removing data for {}", file.getPath());
			file.setValue("data", null);
		}
	}

	public IEntryPropertyFactory getPropertyFactory(String name) {
		IEntryPropertyFactory factory = propDescs.get(name);
		// TODO Only check problem of "not too much recursion"
		if (stack.contains(factory)) {
			return null;
		}
		return factory;
	}

	/**
	 * Called when a property is set for a file/directory. 
	 */
	void onPropertySet(FsEntryInfo entry, EntryProperty prop) {
		// Remember file for removing property when property mode ends
		if (dataProperties != null) {
			// Only the "data" property is tracked, and only between start() and end(), so that its
			// value is cleared when end() runs. The cast assumes that only files carry this
			// property.
			if (prop.getName().equals("data")) {
				dataProperties.add((FsFileInfo)entry);
			}
		}
	}

	/**
	 * Apply property factory for file/directory.
	 */
	void apply(IEntryPropertyFactory factory, FsEntryInfo entryInfo, String propName) {
		// TODO remove FsEntryInfo entryInfo
		// TODO We would like to check:
		// As we can have cyclic property calculation, we have to prevent recursion here!
		// This means that we have to prevent property descs from being calculated
		// during property creation
		//
		// Problem:
		// We would need to put something for detecting recursion. But multi threaded
		// execution will make this difficult.
		// In fact we have to modify a ThreadLocal object...

		// Using stack to prevents recursion
		stack.addLast(factory);
		// The factory stays on the stack only while it is evaluated, and the finally block pops it
		// even when evaluation throws, so later lookups of the same property are not blocked.
		try {
			// We prevent property calculation only during factory invocation, this works
			// for top property call IF recursion really gets the same property again 
			if (factory instanceof FsSessionInfo) {
				// InfoProperties e.g. dateModified
				if (propName.equals("dateModified")) {
					entryInfo.getLastModifiedDate();
				} else if (entryInfo.getType() == IEntry.Type.DIRECTORY
						&& ObjectTools.isOneOf(propName, new String[] { "entries",
								"numEntries", "numFiles", "numDirs" })) {
					FsDirectoryInfo dirInfo = (FsDirectoryInfo)entryInfo;
					dirInfo.list();
				} else if (entryInfo.getType() == IEntry.Type.FILE) {
					FsFileInfo fileInfo = (FsFileInfo)entryInfo;
					fileInfo.getSize();
				}
			} else if (factory instanceof EntryPropertyFactory) {
				EntryPropertyFactory f = (EntryPropertyFactory)factory;
				// Possibly the EntryPropertyFactory after invocation returns something which is
				// in the expected format (= type), but for simplicity we use EntryProperty here
				// (use of generics make it also difficult to store the value)
				Object value = f.eval(entryInfo);
				EntryProperty prop = new EntryProperty(f.getName(), value);
				entryInfo.setProperty(prop);
			} else if (factory instanceof EntryPropertiesFactory) {
				EntryPropertiesFactory f = (EntryPropertiesFactory)factory;
				// TODO we should implement a more generic method where
				// - the result is checked (name must be fixed!)
				// - the provider can set/get other properties
				f.eval(entryInfo);
			} else {
				throw new AssertionError();
			}
		} finally {
			// Remove from stack
			stack.removeLast();
		}
	}

	public List<String> getPropertyNames() {
		ArrayList<String> props = new ArrayList<>();
		// A copy is returned, sorted by name because the keys come from a TreeMap, so callers
		// cannot change the registered factories.
		props.addAll(propDescs.keySet());
		return props;
	}

	/**
	 * Constructs an empty FsSessionInfo.
	 */
	public FsSessionInfo() {
		// Add standard properties
		// TODO Directly implicit here? Empty? Update doc with more clear explanation!
		for (String name : EntryProperty.getPropertyDescNames()) {
			propDescs.put(name, this);
		}

		dataProperties = null;
		stack = new LinkedList<>();

		// Default is to keep objects forever
		setStaleAge(-1);
	}


	/**
	 * Return max age in milli seconds of objects after which they expire.
	 * 
	 * @return max age in milli seconds
	 */
	public long getStaleAge() {
		return staleAge;
	}

	/**
	 * Return whether an object is stale based on specified creation time.
	 * 
	 * @param time	creation time to be checked
	 * @return whether object is stale
	 */
	public boolean isStale(long time) {
		// -1 disables expiry and 0 makes everything stale before the clock is read. For any other
		// age, with staleAge 1000, a time stamp 1500 ms old is stale and one exactly 1000 ms old
		// is not.
		if (staleAge == -1) {
			return false;
		}
		if (staleAge == 0) {
			return true;
		}
		long now = System.currentTimeMillis();
		long age = now-time;
		return age > staleAge;
	}

	/**
	 * Set max age in milli seconds of objects after which they expire.
	 * 
	 * @param staleAge	max age in milli seconds (-1 do not expire, 0 always expires)
	 */
	public void setStaleAge(long staleAge) {
		// Values below -1 are rejected because -1 and 0 are the only special markers; any positive
		// value is an age in milliseconds.
		if (staleAge < -1) {
			throw new IllegalArgumentException("maxAge must be >= -1: " + staleAge);
		}
		this.staleAge = staleAge;
	}


	/**
	 * Add new root.
	 * 
	 * @param root	new root to add
	 */
	public void addRoot(IDirectory root) {
		// The root is kept in the sorted root list and also cached through getDirectory, which
		// links it to any cached ancestors.
		roots.add(new FsDirectoryInfo(this, root));
		getDirectory(root);
	}

	/**
	 * Return roots as a list.
	 * 
	 * @return list of all roots
	 */
	public List<FsDirectoryInfo> getRoots() {
		// The live list is returned, kept sorted by root path.
		return roots;
	}


	/**
	 * Return session for specified path or null if it does not exits.
	 * 
	 * @param path		path for which session is searched
	 * @return			session (can be null)
	 */
	ISession getSession(String path) {
		// Local paths go to the first root backed by a real file system session, whatever that
		// root's own path is.
		if (PathTools.isLocalPath(path)) {
			// Do we have a default session to handle local path?
			for (Iterator<FsDirectoryInfo> rootIterator = roots.iterator(); rootIterator.hasNext();) {
				FsDirectoryInfo root = rootIterator.next();
				ISession session = root.getIEntry().getSession();
				if (session instanceof FsSession) {
					return session;
				}
			}
		}
		for (Iterator<FsDirectoryInfo> rootIterator = roots.iterator(); rootIterator.hasNext();) {
			FsDirectoryInfo root = rootIterator.next();
			IDirectory rootDir = root.getIDirectory().getSession().getRoot();
			// This is a plain string prefix test against each session root, in path order of the
			// roots; the first match wins.
			if (path.startsWith(rootDir.getPath())) {
				return rootDir.getSession();
			}
		}
		return null;
	}

	/**
	 * Return directory information for specified directory.
	 * The returned information does not expire theoretically,
	 * but in reality it might be deleted from the cache and then
	 * recreated.
	 * 
	 * @param dir	directory for which information is returned
	 * @return		directory information
	 */
	public FsDirectoryInfo getDirectory(IDirectory dir) {
		String path = dir.getPath();

		// The cache key is the path string exactly as given, so differently spelled paths to one
		// directory get separate entries.
		FsDirectoryInfo dirInfo = getFromCache(path);
		if (dirInfo == null) {
			dirInfo = new FsDirectoryInfo(this, dir);
			putInCacheRec(dirInfo);
		}
		return dirInfo;
	}

	@Override
	public IEntry.Type getType(String path) {
		// TODO support expired
		FsDirectoryInfo dirInfo = getFromCache(path);
		// Any cached path is reported as a directory without asking the session; files are never
		// keys in the cache.
		if (dirInfo != null) {
			return IEntry.Type.DIRECTORY;
		}
		ISession session = getSession(path);
		if (session == null) {
			return null;
		}
		return session.getType(path);
	}

	@Override
	public FsDirectoryInfo getDirectory(String path) {
		// TODO support expired
		FsDirectoryInfo dirInfo = getFromCache(path);
		if (dirInfo == null) {
			ISession session = getSession(path);
			if (session == null) {
				// Paths outside all roots are rejected here, unlike getType, which returns null
				// for them.
				throw new IllegalArgumentException("No root found for " + path);
			}

			IDirectory dir = session.getDirectory(path);
			dirInfo = new FsDirectoryInfo(this, dir);
			putInCacheRec(dirInfo);
		}
		return dirInfo;
	}

	@Override
	public FsEntryInfo getEntry(String path) {
		FsDirectoryInfo dirInfo = getFromCache(path);
		if (dirInfo != null) {
			return dirInfo;
		}

		// A file is looked up through its cached parent directory before the session is asked.
		String dir = PathTools.getDir(path);
		dirInfo = getFromCache(dir);
		if (dirInfo != null) {
			String name = PathTools.getName(path);
			FsEntryInfo entryInfo = dirInfo.getEntry(name);
			if (entryInfo != null && entryInfo.getType() == IEntry.Type.FILE) {
				return entryInfo;
			}
		}

		ISession session = getSession(path);
		if (session == null) {
			throw new IllegalArgumentException("No root found for " + path);
		}

		IEntry entry = session.getEntry(path);
		switch (entry.getType()) {
		case DIRECTORY:
			IDirectory d = (IDirectory)entry;
			dirInfo = new FsDirectoryInfo(this, d);
			putInCacheRec(dirInfo);
			return dirInfo;
		case FILE:
			// Create dummy directory for file
			if (dirInfo == null) {
				dirInfo = new FsDirectoryInfo(this, dir);
				putInCacheRec(dirInfo);
			}

			IFile f = (IFile)entry;
			FsFileInfo fileInfo = new FsFileInfo(this, f);
			dirInfo.addEntry(fileInfo);
			return fileInfo;
		default:
			throw new AssertionError();
		}
	}

	@Override
	public FsFileInfo getFile(String path) {
		// Construct dummy directory
		String dir = PathTools.getDir(path);

		FsDirectoryInfo dirInfo = getFromCache(dir);
		if (dirInfo != null) {
			String name = PathTools.getName(path);
			FsEntryInfo entryInfo = dirInfo.getEntry(name);
			if (entryInfo != null && entryInfo.getType() == IEntry.Type.FILE) {
				return (FsFileInfo)entryInfo;
			}
		}

		ISession session = getSession(path);
		if (session == null) {
			throw new IllegalArgumentException("No root found for " + path);
		}

		// The session throws if the path is not a file, so nothing is cached in that case.
		IFile file = session.getFile(path);

		// Create dummy directory
		if (dirInfo == null) {
			dirInfo = new FsDirectoryInfo(this, dir);
			putInCacheRec(dirInfo);
		}

		// Create file reference
		FsFileInfo fileInfo = new FsFileInfo(this, file);
		dirInfo.addEntry(fileInfo);
		return fileInfo;
	}

	FsDirectoryInfo getFromCache(String path) {
		FsDirectoryInfo dirInfo = cache.get(path);
		if (dirInfo == null) {
			LOG.debug("Directory " + path + " not found in cache");
		}
		return dirInfo;
	}

	void putInCache(FsDirectoryInfo dirInfo) {
		String path = dirInfo.getPath();
		cache.put(path, dirInfo);
		LOG.debug("Directory " + path + " put in cache");
	}

	/**
	 * Walks upwards from the given directory, caching each level, until it reaches a parent that
	 * is already cached (the chain is then linked into it) or a directory without a parent. For
	 * "/a/b/c" with only "/a" cached, "/a/b/c" and "/a/b" are cached, and "/a/b" is added as an
	 * entry of "/a".
	 */
	void putInCacheRec(FsDirectoryInfo dirInfo) {
		boolean found = false;
		while (!found) {
			putInCache(dirInfo);

			IDirectory dir = dirInfo.getIDirectory();
			IDirectory parent = dir.getParent();
			if (parent == null) {
				break;
			}
			String parentPath = parent.getPath();
			FsDirectoryInfo parentDirInfo = cache.get(parentPath);
			if (parentDirInfo != null) {
				found = true;
				parentDirInfo.addEntry(dirInfo);
				break;
			}

			// Create/use parent
			parentDirInfo = new FsDirectoryInfo(this, parentPath);
			parentDirInfo.addEntry(dirInfo);
			dirInfo = parentDirInfo;
		}
	}

	public void remove(String path) {
		// Only the entry for this path is dropped; child directories stay cached and the parent
		// still lists the removed entry.
		cache.remove(path);
	}


	@Override
	public IDirectory getRoot() {
		return roots.isEmpty() ? null : getDirectory(roots.get(0).getIDirectory().getSession().getRoot());
	}

	
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		// Only cached directories are listed, in path order; files do not appear.
		for (Map.Entry<String, FsDirectoryInfo> entry : cache.entrySet()) {
			buf.append(entry.getKey() + " [DIR]\n");
		}
		return buf.toString();
	}
}
