package org.zalsario.brownies.tools.dev.jvm;

import java.io.File;

import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.SystemTools;
import org.zalsario.brownies.core.files.FilePath;

/**
 * Java installations of this machine: the running one, and others named by the environment
 * variables JAVA_HOME_&lt;feature version&gt;, e.g. JAVA_HOME_8.
 */
public class JavaEnvironment {

	/** Java versions with long-term support. */
	public enum JavaVersion {
		JAVA_8(8), JAVA_11(11), JAVA_17(17), JAVA_21(21), JAVA_25(25);

		final int feature;

		JavaVersion(int feature) {
			this.feature = feature;
		}
	}

	/**
	 * Returns the version of the running Java.
	 */
	public JavaVersion getSystemJavaVersion() {
		int feature = Runtime.version().feature();
		for (JavaVersion jv : JavaVersion.values()) {
			if (jv.feature == feature) {
				return jv;
			}
		}
		throw CheckTools.error("Unsupported Java version: {}", feature);
	}

	/**
	 * Returns the java executable of the version: the running one for the system version,
	 * otherwise the one in the home named by the environment variable JAVA_HOME_&lt;feature version&gt;.
	 */
	public String getJavaExe(JavaVersion jv) {
		String javaHome;
		if (jv.feature == Runtime.version().feature()) {
			javaHome = System.getProperty("java.home");
		} else {
			String var = "JAVA_HOME_" + jv.feature;
			javaHome = CheckTools.checkNonNull(SystemTools.getEnvironmentString(var), "No installation of {}: set {}", jv, var);
		}
		return getJavaExe(FilePath.of(javaHome));
	}

	/**
	 * Returns the java executable in the Java home.
	 */
	public String getJavaExe(FilePath javaHome) {
		String exe = (File.separatorChar == '\\') ? "java.exe" : "java";
		return javaHome.get("bin").get(exe).getFilePath();
	}

	/**
	 * Returns the Java home which runs Brownies' tools: the environment variable BROWNIES_JAVA_HOME,
	 * or the home of the running Java if it is not set.
	 */
	public String getBrowniesJavaHome() {
		String home = SystemTools.getEnvironmentString("BROWNIES_JAVA_HOME");
		return (home != null) ? home : System.getProperty("java.home");
	}
}
