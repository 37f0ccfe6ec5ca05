package org.zalsario.brownies.core.logback;

import static org.testng.Assert.assertEquals;

import java.util.Map;

import org.testng.annotations.Test;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

public class LogbackToolsTest {

	static final Logger LOG = LogbackTools.getConsoleLogger();

	@Test
	public void loggersAndLevels() {
		assertEquals(LOG.getName(), LogbackToolsTest.class.getName());
		assertEquals(LogbackTools.getLogger().getName(), LogbackToolsTest.class.getName());
		Level console = LogbackTools.getConsoleLevel();
		Map<Logger, Level> levels = LogbackTools.getLogLevels();
		try {
			LogbackTools.setConsoleLevel(Level.WARN);
			LOG.setLevel(Level.TRACE);
			assertEquals(LogbackTools.getRootLogger().getLevel(), Level.WARN);
			assertEquals(LogbackTools.getLogLevels().get(LOG), Level.TRACE);
		} finally {
			LogbackTools.setLogLevels(levels);
		}
		assertEquals(LogbackTools.getConsoleLevel(), console);
		assertEquals(LOG.getLevel(), null);
	}

}
