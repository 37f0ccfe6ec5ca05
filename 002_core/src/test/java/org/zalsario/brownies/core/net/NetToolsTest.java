package org.zalsario.brownies.core.net;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;

import org.testng.annotations.Test;

public class NetToolsTest {

	@Test
	public void urlsAndPorts() throws Exception {
		String uri = NetTools.getFileUriString("/lib/a.jar");
		assertEquals(uri, new File("/lib/a.jar").toURI().toString());
		assertEquals(NetTools.getJarUrl(uri, null).toString(), "jar:" + uri + "!/");
		assertEquals(NetTools.getJarUrl(uri, "META-INF/x").toString(), "jar:" + uri + "!/META-INF/x");
		int port = NetTools.findFreePort();
		assertTrue(port > 0);
		new ServerSocket(port).close();
	}

}
