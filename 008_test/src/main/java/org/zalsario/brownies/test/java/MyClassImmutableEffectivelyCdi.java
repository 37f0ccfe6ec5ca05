package org.zalsario.brownies.test.java;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

/**
 * Field set inside a method annotated with @PostConstruct, as used with CDI.
 */
public class MyClassImmutableEffectivelyCdi {

	@Inject
	String service;
	int val1 = 1;
	int val2;
	
	/**
	 * Called by the container after injection; the only write to val2.
	 */
	@PostConstruct
	public void postConstruct() {
		val2 = 2;
	}
}
