/*
 * Renders an analyzed application as indented text. printApplication calls printClass for each
 * class, which calls printMethod for each method, and each level returns a string its caller
 * appends. Every list is ordered by its elements' string form, so output order does not depend on
 * collection order.
 */
package org.zalsario.brownies.javassist.analyzer;

import java.util.Collection;
import java.util.Comparator;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.ObjectTools;
import org.zalsario.brownies.core.strings.StringPrinter;

/**
 * Helper class to print definitions.
 */
public class ApplicationDefPrinter {

    public String printApplication(ApplicationDef ad) {
        StringPrinter buf = new StringPrinter();

        for (ClassDef cd : sorted(ad.getClassDefs())) {
            buf.println("- ClassDef: {}", printClass(cd));
        }

        return buf.toString();
    }

    public String printClass(ClassDef cd) {
        StringPrinter buf = new StringPrinter();

        buf.println("Class: {}", format(cd.getName()));

        PackageDef pd = cd.getPackageDef();
        // A class must have a package definition, since a null one fails here.
        ModuleDef moduleDef = pd.getModuleDef();
        buf.println(format(moduleDef));
        buf.println(format(pd));

        for (AccessClass ac : sorted(cd.getAccessClasses())) {
            buf.println("- AccessClass: {}", format(ac));
        }

        for (FieldDef fd : sorted(cd.getFieldDefs())) {
            buf.println("- FieldDef: {}", format(fd));
        }

        for (MethodDef md : sorted(cd.getMethodDefs())) {
            // Uses print, not println, because printMethod already ends each of its lines.
            buf.print(printMethod(md));
        }

        return buf.toString();
    }

    public String printMethod(MethodDef md) {
        StringPrinter buf = new StringPrinter();
        buf.println("- MethodDef: {}", format(md));

        for (AccessField af : sorted(md.getAccessFields())) {
            buf.println("-- AccessField: {}", format(af));
        }

        for (AccessMethod am : sorted(md.getAccessMethods())) {
            buf.println("-- AccessMethod: {}", format(am));
        }

        return buf.toString();
    }

    /**
     * Builds a GapList from the collection and sorts it by format text, so elements with equal
     * text compare as equal.
     */
    public <T> IList<T> sorted(Collection<T> coll) {
        IList<T> sorted = GapList.create(coll);
        sorted.sort(Comparator.comparing(o -> format(o)));
        return sorted;
    }

    /**
     * Sorting and printing share this text, so changing it changes both output and order.
     */
    public String format(Object obj) {
        String str = ObjectTools.toString(obj);
        return str;
    }

}
