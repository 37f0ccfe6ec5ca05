package org.zalsario.brownies.core.time;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.Temporal;
import java.util.Date;

import org.testng.annotations.Test;

public class TimeToolsTest {

	static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	@Test
	public void parseAndFormat() {
		ZonedDateTime zdt = TimeBuilders.ZonedDateTimeBuilder.DEFAULT.create(2000, 1, 2, 3, 4, 5, 0);
		assertEquals(zdt.getZone(), ZoneId.systemDefault());
		assertEquals(TimeTools.formatTime(zdt, TIMESTAMP), "2000-01-02 03:04:05");
		// Without zone in the text, the default zone is used; without time, midnight
		assertEquals(TimeTools.parseTimeIf("2000-01-02 03:04:05", ZonedDateTime.class, TIMESTAMP), zdt);
		assertEquals(TimeTools.parseTimeIf("2000-01-02", ZonedDateTime.class, DateTimeFormatter.ISO_LOCAL_DATE),
				zdt.truncatedTo(java.time.temporal.ChronoUnit.DAYS));
		assertEquals(TimeTools.parseTimeIf("2000-01-02 03:04:05", LocalDate.class, TIMESTAMP), LocalDate.of(2000, 1, 2));
		assertNull(TimeTools.parseTimeIf("2000-13-02 03:04:05", ZonedDateTime.class, TIMESTAMP));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Test
	public void convert() {
		ZonedDateTime zdt = ZonedDateTime.now().withNano(123_456_789);
		Date date = TimeTools.toDate(zdt.toInstant());
		assertEquals(TimeTools.toZonedDateTime(date), zdt);
		assertEquals(TimeTools.toZonedDateTime(TimeTools.toEpoch(zdt)), zdt.withNano(123_000_000));
		assertTrue(TimeTools.isTimeClass(LocalDate.class));
		assertEquals(TimeTools.createAnyTime((Class) LocalDate.class), LocalDate.of(1970, 1, 1));
		assertTrue(TimeTools.createAnyTime((Class) ZonedDateTime.class) instanceof Temporal);
	}

}
