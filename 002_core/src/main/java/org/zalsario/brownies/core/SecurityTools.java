package org.zalsario.brownies.core;

import java.security.Permission;

import org.zalsario.brownies.core.logback.LogbackTools;
import org.slf4j.Logger;

/**
 * Tools for managing the Java security manager.
 */
public class SecurityTools {
	/**
	 * Carries the status of a blocked System.exit call up the stack of the calling thread.
	 */
	public static class SystemExitException extends RuntimeException {
		int status;

		public SystemExitException(int status) {
			super();
			this.status = status;
		}

		public int getStatus() {
			return status;
		}
	}

	public static class SystemExitSecurityManager extends SecurityManager {
		SecurityManager prevMgr;

		public SystemExitSecurityManager() {
			// Chains to the manager active at construction so its permission checks still apply.
			this.prevMgr = System.getSecurityManager();
		}

		@Override
		public void checkPermission(Permission perm) {
			// With no previous manager every permission is granted, while exit is still blocked.
			if (this.prevMgr != null) {
				this.prevMgr.checkPermission(perm);
			}
		}

		@Override
		public void checkPermission(Permission perm, Object context) {
			if (this.prevMgr != null) {
				this.prevMgr.checkPermission(perm, context);
			}
		}

		@Override
		public void checkExit(int status) {
			// Throwing stops the exit; the exception unwinds from the exit call site.
			throw new SystemExitException(status);
		}

		public SecurityManager getPreviousManager() {
			return prevMgr;
		}
	}

	static final Logger LOG = LogbackTools.getLogger();


	/**
	 * Runs code with disabled <code>System.exit</code> statements.
	 * To block exiting a custom SecurityManager is used.
	 *
	 * @return status passed to a blocked <code>System.exit</code> call, null if there was none
	 */
	public static Integer runWithoutSystemExit(Runnable run) {
		try {
			// Installed inside the try so the finally restores the manager even if installing
			// fails partway.
			disableSystemExit();
			try {
				// A SystemExitException thrown in another thread is not caught here.
				run.run();
			} catch (SystemExitException e) {
				int status = e.getStatus();
				LOG.warn("System.exit({}) ignored", status);
				return status;
			}
		} finally {
			enableSystemExit();
		}
		return null;
	}

	/**
	 * Disable <code>System.exit()</code> by setting a custom system security manager.
	 * Method returns the newly installed {@link SystemExitSecurityManager}.
	 *
	 * @see #enableSystemExit()
	 */
	static public SystemExitSecurityManager disableSystemExit() {
		SystemExitSecurityManager securityManager = new SystemExitSecurityManager();
		System.setSecurityManager(securityManager);
		return securityManager;
	}

	/**
	 * Enable <code>System.exit()</code> by setting back the old security manager.
	 *
	 * @see #disableSystemExit()
	 */
	static public void enableSystemExit() {
		SecurityManager mgr = System.getSecurityManager();
		// Only a manager installed by disableSystemExit knows its predecessor; nested calls unwind
		// one level each.
		if (mgr instanceof SystemExitSecurityManager) {
			SystemExitSecurityManager smgr = (SystemExitSecurityManager)mgr;
			System.setSecurityManager(smgr.getPreviousManager());
		} else {
			// Just remove manager (what else could we do?)
			System.setSecurityManager(null);
		}
	}
}
