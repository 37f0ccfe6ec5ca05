/*
 * Checks that TestBase.run executes a body and then puts back the JVM-wide state the body changed:
 * default locale, time zone, console log level, logger levels and current directory, also when the
 * body throws. Each test records the state first, changes it inside run, and compares it after run
 * returns.
 */
package org.zalsario.brownies.test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.expectThrows;

import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.LoggerFactory;
import org.testng.annotations.Test;
import org.zalsario.brownies.core.files.FilePath;
import org.zalsario.brownies.core.files.FileTools;
import org.zalsario.brownies.core.logback.LogbackTools;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

public class TestBaseTest {

	/** T1: changes of locale, time zone, levels and current directory are undone after the test. */
	@Test
	public void testRunRestores() {
		// The state is read before run so the values after run can be compared with it.
		Locale locale = Locale.getDefault();
		TimeZone zone = TimeZone.getDefault();
		Level consoleLevel = LogbackTools.getConsoleLevel();
		FilePath dir = FileTools.getCurrDir();
		// The logger gets an explicit level before run, so the check can tell a restored level
		// from one reset to the root level.
		Logger known = (Logger) LoggerFactory.getLogger("tt.base.known");
		known.setLevel(Level.ERROR);
		try {
			new TestBase().run(() -> {
				// The ternary always picks a locale other than the current one, so the change is
				// real whatever the JVM default is; with a JAPAN default it sets GERMANY.
				Locale.setDefault(locale.equals(Locale.JAPAN) ? Locale.GERMANY : Locale.JAPAN);
				TimeZone.setDefault(TimeZone.getTimeZone(zone.getID().equals("Asia/Tokyo") ? "America/Lima" : "Asia/Tokyo"));
				LogbackTools.setConsoleLevel(Level.TRACE);
				known.setLevel(Level.DEBUG);
				FileTools.changeDir(dir.getParent());
			});
			assertEquals(Locale.getDefault(), locale);
			assertEquals(TimeZone.getDefault(), zone);
			assertEquals(LogbackTools.getConsoleLevel(), consoleLevel);
			assertEquals(known.getLevel(), Level.ERROR);
			assertEquals(FileTools.getCurrDir(), dir);
		} finally {
			// A null level makes the logger inherit again, so later tests do not see ERROR.
			known.setLevel(null);
		}
	}

	/** A failing test is cleaned up too, and its exception reaches the caller. */
	@Test
	public void testRunRestoresOnError() {
		Locale locale = Locale.getDefault();
		FilePath dir = FileTools.getCurrDir();
		// expectThrows returns the exception, so its message can be checked as well as its type.
		IllegalStateException e = expectThrows(IllegalStateException.class, () -> new TestBase().run(() -> {
			Locale.setDefault(locale.equals(Locale.ITALY) ? Locale.KOREA : Locale.ITALY);
			FileTools.changeDir(dir.getParent());
			throw new IllegalStateException("fail");
		}));
		assertEquals(e.getMessage(), "fail");
		assertEquals(Locale.getDefault(), locale);
		assertEquals(FileTools.getCurrDir(), dir);
	}

	/** A logger given a level during the test gets the root level; one that inherits stays so. */
	@Test
	public void testNewLoggersGetRootLevel() {
		Level rootLevel = LogbackTools.getRootLogger().getLevel();
		// An array, because the lambda cannot assign local variables; its elements keep the
		// loggers made inside run.
		Logger[] loggers = new Logger[2];
		new TestBase().run(() -> {
			loggers[0] = (Logger) LoggerFactory.getLogger("tt.base.new.leveled");
			loggers[0].setLevel(Level.TRACE);
			loggers[1] = (Logger) LoggerFactory.getLogger("tt.base.new.inheriting");
		});
		assertEquals(loggers[0].getLevel(), rootLevel);
		assertNull(loggers[1].getLevel());
	}
}
