/*
 * Tests SecurityTools, which install a security manager that turns System.exit into an exception.
 * runWithoutSystemExit returns the exit status, or null when no exit happened. It restores the
 * previous manager even when the action fails. disableSystemExit and enableSystemExit nest with
 * it.
 */
package org.zalsario.brownies.core;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.expectThrows;

import org.testng.annotations.Test;

public class SecurityToolsTest {

	@SuppressWarnings("removal")
	@Test
	public void systemExitIsBlocked() {
		SecurityManager before = System.getSecurityManager();
		// The status 3 comes back as an Integer instead of the JVM exiting.
		assertEquals(SecurityTools.runWithoutSystemExit(() -> System.exit(3)), Integer.valueOf(3));
		assertSame(System.getSecurityManager(), before);
		assertNull(SecurityTools.runWithoutSystemExit(() -> {
		}));
		// Other failures pass, and the manager is restored as well
		expectThrows(IllegalStateException.class, () -> SecurityTools.runWithoutSystemExit(() -> {
			throw new IllegalStateException();
		}));
		assertSame(System.getSecurityManager(), before);
	}

	@SuppressWarnings("removal")
	@Test
	public void nestedManagersUnwind() {
		SecurityManager before = System.getSecurityManager();
		// With an outer manager installed, the inner run must restore that outer manager, and exit
		// still throws until enableSystemExit removes it.
		SecurityTools.SystemExitSecurityManager outer = SecurityTools.disableSystemExit();
		try {
			assertEquals(SecurityTools.runWithoutSystemExit(() -> System.exit(0)), Integer.valueOf(0));
			assertSame(System.getSecurityManager(), outer);
			expectThrows(SecurityTools.SystemExitException.class, () -> System.exit(1));
		} finally {
			SecurityTools.enableSystemExit();
		}
		assertSame(System.getSecurityManager(), before);
	}

}
