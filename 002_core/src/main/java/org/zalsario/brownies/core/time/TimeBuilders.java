package org.zalsario.brownies.core.time;

import java.time.ZoneId;
import java.time.ZonedDateTime;

/**
 * Builders of time values.
 */
public class TimeBuilders {

	/**
	 * Builds ZonedDateTime values in a zone.
	 */
	public static class ZonedDateTimeBuilder {
		/** Builder using the default zone current at the time of building */
		public static final ZonedDateTimeBuilder DEFAULT = new ZonedDateTimeBuilder(null);

		ZoneId zone;

		ZonedDateTimeBuilder(ZoneId zone) {
			this.zone = zone;
		}

		/**
		 * Returns the time in the zone of the builder.
		 */
		public ZonedDateTime create(int year, int month, int day, int hour, int minute, int second, int nanos) {
			ZoneId z = (zone != null) ? zone : ZoneId.systemDefault();
			return ZonedDateTime.of(year, month, day, hour, minute, second, nanos, z);
		}
	}

}
