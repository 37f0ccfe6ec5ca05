/*
 * Splits a jar file name into name, version, classifier and type with one regex, and reads a Maven
 * pom.properties entry inside a jar to get its version. getVersionFromMavenMetaInf delegates to
 * getPropertiesFromMavenMetaInf, which returns null on any failure, so callers need only a null
 * check.
 */
package org.zalsario.brownies.javassist.helper;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.zalsario.brownies.core.PropertiesFile;
import org.zalsario.brownies.core.StreamTools;
import org.zalsario.brownies.core.files.PathTools;
import org.zalsario.brownies.core.print.PrintTools;
import org.zalsario.brownies.core.regex.RegexTools;

public class JarModuleHelper {

	/**
	 * Joins the known Maven and Gradle classifiers into one regex alternation, which becomes the
	 * third capture group of JAR_MODULE_PATTERN.
	 */
	static final String GRADLE_MAVEN_CLASSIFIERS =
			JavaModuleConst.MAVEN_CLASSIFIER_SOURCES + // Maven
			"|" + JavaModuleConst.MAVEN_CLASSIFIER_JAVADOC +
			"|" + JavaModuleConst.GRADLE_CLASSIFIER_TEST + // Gradle
			"|" + JavaModuleConst.GRADLE_CLASSIFIER_TEST_SOURCES +
			"|" + JavaModuleConst.GRADLE_CLASSIFIER_TEST_JAVADOC +
			"|" + JavaModuleConst.MAVEN_CLASSIFIER_TEST +
			"|" + JavaModuleConst.MAVEN_CLASSIFIER_TEST_SOURCES +
			"|" + JavaModuleConst.MAVEN_CLASSIFIER_TEST_JAVADOC;

	// Groups: name, version, classifier, type
	static final Pattern JAR_MODULE_PATTERN = Pattern.compile(
			"^" + "(.*?)(?:-(\\d[-_.0-9a-zA-Z]*?)|)(?:-(" + GRADLE_MAVEN_CLASSIFIERS + ")|)(?:\\.([^.]+))?" + "$");

	public static class JarModuleInfo {
		public String name;
		public String version;
		public String classifier;
		public String type;

		@Override
		public String toString() {
			return PrintTools.printToString(this);
		}
	}

	/**
	 * Groups 1 to 4 of the match fill the fields. For "asm-9.2-sources.jar", the lazy name group
	 * stops at "asm", the version is "9.2", the classifier is "sources" and the type is "jar". A
	 * version must start with a digit, so "my-lib.jar" yields the name "my-lib".
	 */
	public static JarModuleInfo getJarModuleInfo(String jarFile) {
		List<String> strs = RegexTools.getAll(JAR_MODULE_PATTERN, jarFile);
		JarModuleInfo info = new JarModuleInfo();
		info.name = strs.get(1);
		info.version = strs.get(2);
		info.classifier = strs.get(3);
		info.type = strs.get(4);
		return info;
	}

	public static String getVersionFromMavenMetaInf(String jarFile, String dir) {
		Properties props = getPropertiesFromMavenMetaInf(jarFile, dir);
		if (props == null) {
			return null;
		}
		return props.getProperty("version");
	}

	/**
	 * dir is the group/artifact part of the path, as in the example below.
	 */
	public static Properties getPropertiesFromMavenMetaInf(String jarFile, String dir) {
		// e.g. <jar>/META-INF/maven/org.ow2.asm/asm/pom.properties
		String path = PathTools.getPath(jarFile, "META-INF/maven", dir, "pom.properties");
		InputStream is = null;
		try {
			is = StreamTools.getFileInputStream(path);
			PropertiesFile propertiesFile = new PropertiesFile();
			propertiesFile.loadFromStream(is);
			return propertiesFile.getProperties();
		} catch (Exception e) {
			return null;
		} finally {
			StreamTools.close(is);
		}
	}

}
