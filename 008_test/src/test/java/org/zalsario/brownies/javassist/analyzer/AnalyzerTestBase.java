package org.zalsario.brownies.javassist.analyzer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.TreeSet;
import java.util.function.Function;

/** Helpers for the analyzer tests on the sample classes of package test.java. */
class AnalyzerTestBase {

	static final String PKG = "org.zalsario.brownies.test.java.";

	/** Creates a class folder in a temporary directory holding the class files of the given classes only. */
	static Path classDir(Class<?>... classes) throws IOException {
		Path dir = Files.createTempDirectory("analyzer");
		for (Class<?> c : classes) {
			String cf = c.getName().replace('.', '/') + ".class";
			Path p = dir.resolve(cf);
			Files.createDirectories(p.getParent());
			try (InputStream in = c.getResourceAsStream("/" + cf)) {
				Files.copy(in, p);
			}
		}
		return dir;
	}

	/** Returns an analyzer which loads classes only from the given class folder or jar. */
	static JavaAnalyzer analyzer(Path classPath) {
		JavaAnalyzer ja = new JavaAnalyzer();
		ja.useSystemClassLoader = false;
		ja.classPath = classPath.toString();
		ja.init();
		return ja;
	}

	/** Returns the sorted names of the elements, comma separated. */
	static <T> String names(Collection<T> elems, Function<T, String> name) {
		TreeSet<String> ns = new TreeSet<>();
		elems.forEach(e -> ns.add(name.apply(e)));
		return String.join(", ", ns);
	}
}
