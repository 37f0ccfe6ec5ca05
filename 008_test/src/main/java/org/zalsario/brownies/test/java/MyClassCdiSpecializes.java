/*
 * A chain of CDI specialization in which each @Specializes class directly extends the bean it
 * replaces. Under CDI rules it takes that bean's qualifiers and name, so MyClassCdiSpecializes2 is
 * also named cdi.
 */
package org.zalsario.brownies.test.java;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.context.Dependent;
import javax.enterprise.inject.Specializes;
import javax.inject.Named;
import javax.ws.rs.ext.Provider;

public class MyClassCdiSpecializes {


    @Provider
    public static class MyClassCdiSpecializes0 {
    }

    @Specializes
    @Named("cdi")
    @ApplicationScoped
    public static class MyClassCdiSpecializes1 extends MyClassCdiSpecializes0 {
    }

    @Specializes
    @Dependent
    public static class MyClassCdiSpecializes2 extends MyClassCdiSpecializes1 {
    }
}
