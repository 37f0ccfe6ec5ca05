/*
 * Derives a module's classifier ("main" or "test") and its name from a class or source directory
 * path by matching the end of the path against the standard Gradle, Gradle Eclipse and Maven
 * layout directories. Each producer is a rule list built fresh on every call. The name producers
 * strip the matched tail, and getModuleName and getSourceModuleName then take the last element of
 * what remains, so "/ws/app/target/classes" gives "app".
 */
package org.zalsario.brownies.javassist.helper;

import org.zalsario.brownies.core.conditional.ConditionalFunction;
import org.zalsario.brownies.core.conditional.ConditionalOperator;
import org.zalsario.brownies.core.files.FilePath;

public class JavaModuleHelper {

	/**
	 * These are built once so that each predicate only has to wrap the input path.
	 */
	static final FilePath GRADLE_CLASS_DIR = FilePath.of(JavaModuleConst.GRADLE_CLASS_DIR);
	static final FilePath GRADLE_ECLIPSE_CLASS_DIR = FilePath.of(JavaModuleConst.GRADLE_ECLIPSE_CLASS_DIR);
	static final FilePath MAVEN_CLASS_DIR = FilePath.of(JavaModuleConst.MAVEN_CLASS_DIR);

	static final FilePath GRADLE_TEST_CLASS_DIR = FilePath.of(JavaModuleConst.GRADLE_TEST_CLASS_DIR);
	static final FilePath GRADLE_ECLIPSE_TEST_CLASS_DIR = FilePath.of(JavaModuleConst.GRADLE_ECLIPSE_TEST_CLASS_DIR);
	static final FilePath MAVEN_TEST_CLASS_DIR = FilePath.of(JavaModuleConst.MAVEN_TEST_CLASS_DIR);

	static final FilePath JAVA_SOURCE_DIR = FilePath.of(JavaModuleConst.JAVA_SOURCE_DIR);
	static final FilePath JAVA_TEST_SOURCE_DIR = FilePath.of(JavaModuleConst.JAVA_TEST_SOURCE_DIR);

	// TODO: this only works for modules which are in Gradle or Maven directories
	public static ConditionalFunction<String, String> getModuleClassifierProducer() {
		// Each rule pairs a predicate on the directory path with the classifier it yields. No
		// layout tail here ends with another one, so at most one rule fits a given path.
		ConditionalFunction<String, String> producer = new ConditionalFunction<>();

		// Main classes
		producer.add(s -> FilePath.of(s).endsWith(GRADLE_CLASS_DIR), "main");
		producer.add(s -> FilePath.of(s).endsWith(GRADLE_ECLIPSE_CLASS_DIR), "main");
		producer.add(s -> FilePath.of(s).endsWith(MAVEN_CLASS_DIR), "main");

		// Test classes
		producer.add(s -> FilePath.of(s).endsWith(GRADLE_TEST_CLASS_DIR), "test");
		producer.add(s -> FilePath.of(s).endsWith(GRADLE_ECLIPSE_TEST_CLASS_DIR), "test");
		producer.add(s -> FilePath.of(s).endsWith(MAVEN_TEST_CLASS_DIR), "test");

		return producer;
	}

	// TODO: this only works for modules which are in Gradle or Maven directories
	public static ConditionalOperator<String> getModuleNameProducer() {
		ConditionalOperator<String> producer = new ConditionalOperator<>();

		// Main classes
		producer.add(s -> FilePath.of(s).endsWith(GRADLE_CLASS_DIR), s -> FilePath.of(s).remove(GRADLE_CLASS_DIR).getPath());
		// The mapper removes the same tail the predicate tested for. For example,
		// "/ws/app/bin/main" leaves "/ws/app".
		producer.add(s -> FilePath.of(s).endsWith(GRADLE_ECLIPSE_CLASS_DIR), s -> FilePath.of(s).remove(GRADLE_ECLIPSE_CLASS_DIR).getPath());
		producer.add(s -> FilePath.of(s).endsWith(MAVEN_CLASS_DIR), s -> FilePath.of(s).remove(MAVEN_CLASS_DIR).getPath());

		// Test classes
		producer.add(s -> FilePath.of(s).endsWith(GRADLE_TEST_CLASS_DIR), s -> FilePath.of(s).remove(GRADLE_TEST_CLASS_DIR).getPath());
		producer.add(s -> FilePath.of(s).endsWith(GRADLE_ECLIPSE_TEST_CLASS_DIR), s -> FilePath.of(s).remove(GRADLE_ECLIPSE_TEST_CLASS_DIR).getPath());
		producer.add(s -> FilePath.of(s).endsWith(MAVEN_TEST_CLASS_DIR), s -> FilePath.of(s).remove(MAVEN_TEST_CLASS_DIR).getPath());

		return producer;
	}

	// TODO: this only works for modules which are in Gradle or Maven directories
	public static ConditionalOperator<String> getSourceModuleNameProducer() {
		ConditionalOperator<String> producer = new ConditionalOperator<>();

		// Java source directories
		producer.add(s -> FilePath.of(s).endsWith(JAVA_SOURCE_DIR), s -> FilePath.of(s).remove(JAVA_SOURCE_DIR).getPath());
		producer.add(s -> FilePath.of(s).endsWith(JAVA_TEST_SOURCE_DIR), s -> FilePath.of(s).remove(JAVA_TEST_SOURCE_DIR).getPath());

		return producer;
	}

	public static String getModuleName(String moduleDir) {
		String name = getModuleNameProducer().apply(moduleDir);
		// Keeps only the last element of the stripped path, turning "/ws/app" into "app".
		return FilePath.of(name).getName();
	}

	public static String getSourceModuleName(String moduleDir) {
		String name = getSourceModuleNameProducer().apply(moduleDir);
		// Works like getModuleName, but uses the source-directory rules.
		return FilePath.of(name).getName();
	}

}
