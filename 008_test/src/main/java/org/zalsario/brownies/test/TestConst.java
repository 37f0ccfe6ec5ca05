/*
 * Resolves four paths once, when the class is loaded, from the BROWNIES_HOME and
 * BROWNIES_TEST_DATA environment variables: the Brownies directory, its 008_test project, the test
 * data directory and a Releases directory next to it. main prints all four.
 */
package org.zalsario.brownies.test;

import org.zalsario.brownies.core.SystemTools;
import org.zalsario.brownies.core.files.FilePath;
import org.zalsario.brownies.core.files.PathTools;
import org.zalsario.brownies.core.types.Type;

public class TestConst {

	public static final String BROWNIES_DIR = PathTools.getCanonicalPath(SystemTools.getEnvironmentValues().get("BROWNIES_HOME", Type.STRING_TYPE));
	public static final String BROWNIES_TEST_DIR = PathTools.getCanonicalPath(PathTools.getPath(BROWNIES_DIR, "008_test"));
	public static final String TEST_DIR = PathTools.getCanonicalPath(SystemTools.getEnvironmentString("BROWNIES_TEST_DATA"));
	public static final String RELEASES_DIR = FilePath.of(PathTools.getCanonicalPath(SystemTools.getEnvironmentString("BROWNIES_TEST_DATA"))).get("../Releases").getPath();

	public static void main(String[] args) {
		System.out.println(BROWNIES_DIR);
		System.out.println(BROWNIES_TEST_DIR);
		System.out.println(TEST_DIR);
		System.out.println(RELEASES_DIR);
	}
	
}
