package org.zalsario.brownies.core.exec;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.List;

import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.exceptions.WrapperException;

/**
 * Runs an external command and collects its output (standard output and error merged).
 */
public class Exec {

	/**
	 * Output of a run.
	 */
	public static class ExecStatus {
		String message;

		ExecStatus(String message) {
			this.message = message;
		}

		/**
		 * Returns the output of the command.
		 */
		public String getMessage() {
			return message;
		}
	}

	String argLine;
	String directory;
	boolean useShell;
	boolean printOutput;
	boolean throwOnError;

	/**
	 * Sets the command line. Without shell it is split at whitespace.
	 */
	public Exec setArgLine(String argLine) {
		this.argLine = argLine;
		return this;
	}

	/**
	 * Sets the working directory; null means the current one.
	 */
	public Exec setDirectory(String directory) {
		this.directory = directory;
		return this;
	}

	/**
	 * Sets whether the command line is run by the shell (sh -c, cmd /c on Windows).
	 */
	public Exec setUseShell(boolean useShell) {
		this.useShell = useShell;
		return this;
	}

	/**
	 * Sets whether the output is also printed to standard output while the command runs.
	 */
	public Exec setPrintOutput(boolean printOutput) {
		this.printOutput = printOutput;
		return this;
	}

	/**
	 * Sets whether an exit code other than 0 throws an exception.
	 */
	public Exec setThrowOnError(boolean throwOnError) {
		this.throwOnError = throwOnError;
		return this;
	}

	/**
	 * Runs the command and waits for its end.
	 */
	public ExecStatus execute() {
		CheckTools.checkNonNull(argLine, "argLine must be set");
		List<String> cmd;
		if (useShell) {
			boolean windows = File.separatorChar == '\\';
			cmd = windows ? List.of("cmd", "/c", argLine) : List.of("sh", "-c", argLine);
		} else {
			cmd = List.of(argLine.trim().split("\\s+"));
		}
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		if (directory != null) {
			pb.directory(new File(directory));
		}
		try {
			Process process = pb.start();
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
			ExecStatus status = new ExecStatus(buf.toString());
			CheckTools.check(!throwOnError || exitCode == 0, "Command '{}' failed with exit code {}: {}", argLine, exitCode, status.message);
			return status;
		} catch (IOException e) {
			throw new WrapperException(e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new WrapperException(e);
		}
	}

}
