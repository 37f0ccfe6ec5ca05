/*
 * Resolves relative paths against the XML test data directory.
 */
package org.zalsario.brownies.test.testdir;

import org.zalsario.brownies.core.files.FilePath;
import org.zalsario.brownies.test.TestConst;

public class TestXml {

	static final FilePath XML_PATH = FilePath.of(TestConst.BROWNIES_DIR, "Brownies-Test/testdata/Xml");

	public static FilePath getFile(String path) {
		return XML_PATH.get(path);
	}

}
