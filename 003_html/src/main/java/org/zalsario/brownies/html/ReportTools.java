package org.zalsario.brownies.html;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zalsario.brownies.core.exceptions.WrapperException;

/**
 * Shows reports to the user.
 */
public class ReportTools {

	static final Logger LOG = LoggerFactory.getLogger(ReportTools.class);

	/**
	 * Opens the HTML file in the desktop's browser. Where the platform has none (e.g. headless),
	 * the path of the file is logged.
	 */
	public static void showHtmlFile(String file) {
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			try {
				Desktop.getDesktop().browse(new File(file).toURI());
			} catch (IOException e) {
				throw new WrapperException(e);
			}
		} else {
			LOG.info("No browser to show HTML file {}", new File(file).getAbsolutePath());
		}
	}
}
