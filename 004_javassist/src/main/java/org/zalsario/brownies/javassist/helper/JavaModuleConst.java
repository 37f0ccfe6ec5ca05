package org.zalsario.brownies.javassist.helper;

/**
 * Directory, build file and classifier names for Maven and Gradle layouts, relative to the module
 * directory and using '/' as separator.
 */
public class JavaModuleConst {

	public static final String MAVEN_BUILD_FILE = "pom.xml";
	public static final String GRADLE_BUILD_FILE = "build.gradle";

	public static final String MAVEN_CLASS_DIR = "target/classes";
	public static final String MAVEN_TEST_CLASS_DIR = "target/test-classes";
	public static final String MAVEN_BUILD_DIR = "target";
	/**
	 * Maven puts its jars directly into the build directory.
	 */
	public static final String MAVEN_BUILD_JAR_DIR = MAVEN_BUILD_DIR; // jar files are located there
	public static final String MAVEN_CLASSIFIER_SOURCES = "sources"; // source jar file main
	public static final String MAVEN_CLASSIFIER_JAVADOC = "javadoc"; // Javadoc jar file main
	public static final String MAVEN_CLASSIFIER_TEST = "tests"; // jar file test
	public static final String MAVEN_CLASSIFIER_TEST_SOURCES = "test-sources"; // source jar file test
	public static final String MAVEN_CLASSIFIER_TEST_JAVADOC = "test-javadoc"; // Javadoc jar file test

	// Maven & Gradle
	public static final String JAVA_SOURCE_DIR = "src/main/java";
	public static final String JAVA_TEST_SOURCE_DIR = "src/test/java";
	public static final String JAVA_RESOURCE_DIR = "src/main/resources";
	public static final String JAVA_TEST_RESOURCE_DIR = "src/test/resources";
	/**
	 * Sources and Javadoc classifiers are the same for Maven and Gradle, so a sources jar is
	 * always "<base>-sources.jar".
	 */
	public static final String JAVA_CLASSIFIER_SOURCES = MAVEN_CLASSIFIER_SOURCES; // source jar file main
	public static final String JAVA_CLASSIFIER_JAVADOC = MAVEN_CLASSIFIER_JAVADOC; // Javadoc jar file main
	/**
	 * Given without a dot; callers add the "." themselves.
	 */
	public static final String JAVA_JAR_SUFFIX = "jar";

	// Gradle
	public static final String GRADLE_BUILD_DIR = "build";
	public static final String GRADLE_BUILD_JAR_DIR = GRADLE_BUILD_DIR + "/libs"; // jar files are located there
	public static final String GRADLE_CLASS_DIR = GRADLE_BUILD_DIR + "/classes/java/main";
	public static final String GRADLE_TEST_CLASS_DIR = GRADLE_BUILD_DIR + "/classes/java/test";
	public static final String GRADLE_CLASSIFIER_SOURCES = MAVEN_CLASSIFIER_SOURCES; // source jar file main
	public static final String GRADLE_CLASSIFIER_JAVADOC = MAVEN_CLASSIFIER_JAVADOC; // Javadoc jar file main
	/**
	 * The Gradle test classifiers differ from the Maven ones ("test" against "tests", camel case
	 * against hyphen), so JarModuleHelper accepts both sets.
	 */
	public static final String GRADLE_CLASSIFIER_TEST = "test"; // jar file test
	public static final String GRADLE_CLASSIFIER_TEST_SOURCES = "testSources"; // source jar file test
	public static final String GRADLE_CLASSIFIER_TEST_JAVADOC = "testJavadoc"; // Javadoc jar file test

	// Gradle Eclipse
	public static final String GRADLE_ECLIPSE_CLASS_DIR = "bin/main";
	public static final String GRADLE_ECLIPSE_TEST_CLASS_DIR = "bin/test";

}
