package org.zalsario.brownies.core.net;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URL;

import org.zalsario.brownies.core.exceptions.WrapperException;

/**
 * Tools for URLs, URIs and ports.
 */
public class NetTools {

	/**
	 * Returns the "file:" URL of the file.
	 */
	public static URL getFileUrl(String file) {
		try {
			return new File(file).toURI().toURL();
		} catch (MalformedURLException e) {
			throw new WrapperException(e);
		}
	}

	/**
	 * Returns the "file:" URI of the file as string.
	 */
	public static String getFileUriString(String file) {
		return new File(file).toURI().toString();
	}

	/**
	 * Returns the "jar:" URL of an entry in a jar, or of the jar's root if entry is null.
	 *
	 * @param file URI of the jar file, e.g. "file:/lib/a.jar"
	 * @param entry entry in the jar, e.g. "META-INF/MANIFEST.MF", or null
	 */
	public static URL getJarUrl(String file, String entry) {
		try {
			return new URL("jar:" + file + "!/" + (entry != null ? entry : ""));
		} catch (MalformedURLException e) {
			throw new WrapperException(e);
		}
	}

	/**
	 * Returns a port on the loopback address which is free at the time of the call.
	 */
	public static int findFreePort() {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new WrapperException(e);
		}
	}

}
