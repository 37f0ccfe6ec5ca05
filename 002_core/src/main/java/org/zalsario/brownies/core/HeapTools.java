package org.zalsario.brownies.core;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;

import org.zalsario.brownies.core.exceptions.WrapperException;
import org.zalsario.brownies.core.logback.LogbackTools;
import org.slf4j.Logger;

/**
 * Class HeapTools provides methods for heap.
 */
public class HeapTools {

	private static final String HOTSPOT_BEAN_NAME = "com.sun.management:type=HotSpotDiagnostic";

	/**
	 * Volatile, so a bean assigned by one thread is visible to others that read it later.
	 */
	private static volatile HotSpotDiagnosticMXBean hotSpotDiagnosticMWBean;

	static final Logger LOG = LogbackTools.getConsoleLogger();

	/**
	 * This method dumps the heap to the file path given as a parameter.
	 *
	 * @param file the system-dependent filename
	 * @param live if true dump only live objects i.e. objects that are reachable
	 *            from others
	 */
	public static void dumpHeap(String file, boolean live) {
		// @formatter:off
		try {
			initHotspotMBean();
			// With live set, only reachable objects are written to the dump.
			hotSpotDiagnosticMWBean.dumpHeap(file, live);
		} catch (Exception exp) {
		      // Any failure, including an IOException from the bean, surfaces as an unchecked
		      // WrapperException.
		      throw new WrapperException(exp);
		}
		// @formatter:on
	}

	// This method creates it if it has not been created already
	private static void initHotspotMBean() throws IOException {
		if (hotSpotDiagnosticMWBean == null) {
			hotSpotDiagnosticMWBean = getHotSpotDiagnosticMXBean();
		}
	}

	// This method returns the HotSpot diagnostic MXBean
	private static HotSpotDiagnosticMXBean getHotSpotDiagnosticMXBean() throws IOException {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		// Looked up by object name on the platform server, so this works only on JVMs that
		// register the HotSpot diagnostic bean.
		return ManagementFactory.newPlatformMXBeanProxy(server, HOTSPOT_BEAN_NAME, HotSpotDiagnosticMXBean.class);
	}

}
