package org.zalsario.brownies.test;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.zalsario.brownies.core.files.FilePath;
import org.zalsario.brownies.core.files.FileTools;
import org.zalsario.brownies.core.logback.LogbackTools;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;

/**
 * Base class for test case to setup/cleanup some resources.
 */
public class TestBase {

	static final Logger LOG = LogbackTools.getLogger();

	Locale defaultLocale;
	TimeZone defaultTimeZone;
	Level consoleLevel;
	Map<Logger, Level> logLevels;
	FilePath currDir;
	
	/**
	 * Run runnable and perform set up and cleanup.
	 * Note: when using TestNG, set up and cleanup are also performed by the methods annotated with {@link BeforeMethod} and {@link AfterMethod}.
	 */
	public void run(Runnable runnable) {
		try {
			// after() runs even when the runnable throws.
			before();
			runnable.run();
		} finally {
			after();
		}
	}

	/**
	 * Perform set up.
	 * This is called by TestNG (annotated with {@link BeforeMethod}).
	 */
	@BeforeMethod
	public void before() {
		// Save original values
		this.defaultLocale = Locale.getDefault();
		this.defaultTimeZone = TimeZone.getDefault();
		this.consoleLevel = LogbackTools.getConsoleLevel();
		this.logLevels = LogbackTools.getLogLevels();

		// Make sure console appender is set
		LogbackTools.setConsoleAppender();
		
		// Save current directory to restore it after the test
		this.currDir = FileTools.getCurrDir();
	}

	/**
	 * Perform cleanup.
	 * This is called by TestNG (annotated with {@link AfterMethod}).
	 */
	@AfterMethod
	public void after() {
		// Restore original values
		Locale.setDefault(this.defaultLocale);

		TimeZone.setDefault(this.defaultTimeZone);

		// A null map means before() has not run since the last cleanup, so level restoring is
		// skipped.
		if (this.logLevels != null) {
			// Levels are read before restoring, so loggers configured during the test can be
			// found.
			Map<Logger,Level> newLogLevels = LogbackTools.getLogLevels();
			LogbackTools.setLogLevels(this.logLevels);
			
			// Loggers which got a level only during the test are set
			// to the root level
			Level rootLevel = this.logLevels.get(LogbackTools.getRootLogger());
			for (Map.Entry<Logger,Level> entry : newLogLevels.entrySet()) {
				Logger logger = entry.getKey();
				// A logger with no saved entry and a non-null level got its level during the test.
				// It gets the saved root level. Loggers with a null level still inherit and are
				// left alone.
				if (!this.logLevels.containsKey(logger) && (entry.getValue() != null)) {
					logger.setLevel(rootLevel);
				}
			}
			// Clearing the saved state makes a second after() call (from run() and from TestNG)
			// skip the log level and directory restore.
			this.logLevels = null;

			if (this.consoleLevel != null) {
				LogbackTools.setConsoleLevel(this.consoleLevel);
				this.consoleLevel = null;
			}
		}
		
		if (this.currDir != null) {
			FileTools.changeDir(this.currDir);
			this.currDir = null;
		}
	}

}
