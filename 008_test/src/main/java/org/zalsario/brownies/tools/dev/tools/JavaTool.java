package org.zalsario.brownies.tools.dev.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.exceptions.WrapperException;
import org.zalsario.brownies.core.files.FilePath;
import org.zalsario.brownies.tools.dev.jvm.JavaEnvironment;

/**
 * Runs a Java program in a new process.
 */
public class JavaTool {

	String executable;
	String javaHome;
	boolean printOutput;

	/**
	 * Sets the java executable to run. It has precedence over the Java home.
	 */
	public JavaTool setExecutable(String executable) {
		this.executable = executable;
		return this;
	}

	/**
	 * Sets the Java home whose java executable is run. If neither executable nor home is set, the
	 * running Java's executable is used.
	 */
	public JavaTool setJavaHome(String javaHome) {
		this.javaHome = javaHome;
		return this;
	}

	/**
	 * Sets whether the program's output is also printed to standard output while it runs.
	 */
	public JavaTool setPrintOutput(boolean printOutput) {
		this.printOutput = printOutput;
		return this;
	}

	/**
	 * Runs the program and waits for its end.
	 *
	 * @return	the program's output (standard output and error merged)
	 * @throws	RuntimeException if the program ends with an exit code other than 0
	 */
	public String run(JavaOptions opts) {
		List<String> cmd = new ArrayList<>();
		cmd.add(getExecutable());
		cmd.add("-cp");
		cmd.add((opts.classPath != null) ? opts.classPath : System.getProperty("java.class.path"));
		cmd.add(CheckTools.checkNonNull(opts.mainClass, "Main class must be set"));
		if (opts.args != null) {
			cmd.addAll(opts.args);
		}
		try {
			Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			StringBuilder buf = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.defaultCharset()))) {
				String line;
				while ((line = reader.readLine()) != null) {
					if (printOutput) {
						System.out.println(line);
					}
					buf.append(line).append('\n');
				}
			}
			int exitCode = process.waitFor();
			CheckTools.check(exitCode == 0, "Java program {} failed with exit code {}", opts.mainClass, exitCode);
			return buf.toString();
		} catch (IOException e) {
			throw new WrapperException(e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new WrapperException(e);
		}
	}

	String getExecutable() {
		if (executable != null) {
			return executable;
		}
		String home = (javaHome != null) ? javaHome : System.getProperty("java.home");
		return new JavaEnvironment().getJavaExe(FilePath.of(home));
	}
}
