package org.zalsario.brownies.tools.dev.tools;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.util.stream.Stream;

import org.testng.annotations.Test;
import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.core.files.FilePath;
import org.zalsario.brownies.core.exceptions.WrapperException;
import org.zalsario.brownies.tools.dev.jvm.JavaEnvironment;
import org.zalsario.brownies.tools.dev.jvm.JavaEnvironment.JavaVersion;

public class JavaToolTest {

	/** Main class which prints its arguments and ends with the exit code given as first argument. */
	public static class Exit {
		public static void main(String[] args) {
			System.out.println(String.join(",", args));
			System.exit(Integer.parseInt(args[0]));
		}
	}

	/** A program which fails or cannot be started fails the run. */
	@Test
	public void testRunErrors() {
		JavaOptions opts = new JavaOptions().setMainClass(Exit.class.getName()).setArgs(GapList.create("3", "x"));
		IllegalArgumentException e = expectThrows(IllegalArgumentException.class, () -> new JavaTool().run(opts));
		assertEquals(e.getMessage(), "Java program " + Exit.class.getName() + " failed with exit code 3");
		assertEquals(new JavaTool().setJavaHome(System.getProperty("java.home")).run(opts.setArgs(GapList.create("0", "y"))), "0,y\n");
		expectThrows(WrapperException.class, () -> new JavaTool().setExecutable("/nonexistent/java").run(opts));
		expectThrows(IllegalArgumentException.class, () -> new JavaTool().run(new JavaOptions()));
	}

	/** The running Java is found; another version needs its JAVA_HOME_n variable. */
	@Test
	public void testJavaEnvironment() {
		JavaEnvironment env = new JavaEnvironment();
		JavaVersion jv = env.getSystemJavaVersion();
		assertEquals(jv.name(), "JAVA_" + Runtime.version().feature());
		assertEquals(env.getJavaExe(jv), FilePath.of(System.getProperty("java.home"), "bin/java").getFilePath());
		JavaVersion other = Stream.of(JavaVersion.values()).filter(v -> v != jv && System.getenv("JAVA_HOME_" + v.name().substring(5)) == null).findFirst().get();
		IllegalArgumentException e = expectThrows(IllegalArgumentException.class, () -> env.getJavaExe(other));
		assertTrue(e.getMessage().endsWith("set JAVA_HOME_" + other.name().substring(5)), e.getMessage());
	}

	/** javap disassembles the class file the class was loaded from, with its constant pool and code. */
	@Test
	public void testJavap() {
		String out = JavapRunner.javap(JavaOptions.class);
		assertTrue(out.contains("Constant pool:"), out);
		assertTrue(out.contains("public org.zalsario.brownies.tools.dev.tools.JavaOptions setMainClass(java.lang.String);"), out);
		assertTrue(out.contains("putfield      #"), out);
	}
}
