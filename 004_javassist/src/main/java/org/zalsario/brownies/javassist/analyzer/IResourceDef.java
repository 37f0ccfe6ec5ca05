package org.zalsario.brownies.javassist.analyzer;

/**
 * This definition represents a resource (file)
 */
public interface IResourceDef {

	/**
	 * Return location of this resource (directory/zip)
	 * 
	 * @return location, e.g. <pre>C:/java/rt.jar</pre>
	 */
	public String getLocation();

}
