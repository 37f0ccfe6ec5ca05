package org.zalsario.brownies.test;

import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javassist.CtClass;
import javassist.CtMethod;

import org.apache.commons.lang3.mutable.MutableInt;
import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.ICollectionTools;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.StringTools;
import org.zalsario.brownies.core.conditional.ConditionalOperator;
import org.zalsario.brownies.core.files.FilePath;
import org.zalsario.brownies.core.files.FileTools;
import org.zalsario.brownies.core.graph.Graph;
import org.zalsario.brownies.core.print.PrintConfiguration;
import org.zalsario.brownies.core.print.PrintTools;
import org.zalsario.brownies.core.reflect.ReflectAnnotations;
import org.zalsario.brownies.core.regex.RegexBuilder;
import org.zalsario.brownies.core.regex.RegexMatch;
import org.zalsario.brownies.core.regex.RegexReplacer;
import org.zalsario.brownies.core.strings.StringReplacer;
import org.zalsario.brownies.javassist.JavaFormatter;
import org.zalsario.brownies.javassist.analyzer.ClassDef;
import org.zalsario.brownies.tools.dev.jvm.JavaEnvironment;
import org.zalsario.brownies.tools.dev.tools.JavaTool;

/**
 * Static helpers that turn machine-specific or order-dependent output into stable text. Tests can
 * then compare it with fixed expected strings.
 */
public class TestTools {

    //---------------------------------------------------------------
    // Utilities
    //---------------------------------------------------------------

    /** JavaFormatter used to format annotations. */
    static final JavaFormatter formatter = new JavaFormatter().setSortAnnotationsProps(true);

    /** JavaEnvironment managing Java installations. */
    static final JavaEnvironment javaEnvironment = new JavaEnvironment();

    /**
     * Create JavaTool for given Java version.
     * 
     * @param jv    Java version or null for system Java version
     * @return      JavaTool
     */
    public static JavaTool createJavaTool(JavaEnvironment.JavaVersion jv) {
        // Null selects the Java version the system reports, so callers need not know which
        // installations exist.
        if (jv == null) {
            jv = javaEnvironment.getSystemJavaVersion();
        }
        JavaTool jt = new JavaTool();
        jt.setExecutable(javaEnvironment.getJavaExe(jv));
        return jt;
    }

    /**
     * Create JavaTool for given java home.
     * 
     * @param javaHome  java home
     * @return          JavaTool
     */
    public static JavaTool createJavaTool(FilePath javaHome) {
        JavaTool jt = new JavaTool();
        jt.setExecutable(javaEnvironment.getJavaExe(javaHome));
        return jt;
    }

    //-----

    /**
     * Format collection for reproducible tests.
     * 
     * @param coll  collection to be formatted
     * @return      String
     */
    public static String formatCollection(Collection<?> coll) {
        // Sort converted string values as order of set is not defined
        // (toString does not guarantee order of HashSet/Hashtable).
        IList<String> strs = ICollectionTools.map(coll, o -> PrintTools.toString(o), GapList::new);
        // Natural string ordering makes the result independent of the collection's iteration
        // order. For example, a HashSet of "b" and "a" always yields "[a, b]".
        strs.sort(null);
        return strs.toString();
    }

    /**
     * Format graph.
     * 
     * @param graph graph
     * @return      String
     */
    public static String formatGraph(Graph<?> graph) {
        StringBuilder buf = new StringBuilder();
        // Nodes and edges both go through formatCollection, so the text does not depend on the
        // graph's internal order.
        buf.append("Nodes: " + formatCollection(graph.getNodeList()) + "\n");
        buf.append("Edges: " + formatCollection(graph.getEdges()));
        return buf.toString();
    }

    /**
     * Format CtClass
     * 
     * @param cc CtClass
     * @return   String
     */
    public static String formatCtClass(CtClass cc) {
        return cc.getName();
    }

    /**
     * Format CtMethod
     * 
     * @param cm CtMethod
     * @return   String
     */
    public static String formatCtMethod(CtMethod cm) {
        // The JVM descriptor is appended without a separator, e.g. "p.C.m(I)V". This keeps
        // overloads apart.
        return cm.getDeclaringClass().getName() + "." + cm.getName() + cm.getSignature();
    }

    /**
     * Format a list of ClassDef.
     * 
     * @param cds list of ClassDef
     * @param simpleName if true use simple name instead of full name
     * @return String
     */
    public static String formatClassNames(Collection<ClassDef> cds, boolean simpleName) {
        Function<ClassDef, String> f = simpleName ? ClassDef::getSimpleName : ClassDef::getName;
        // Names are sorted after mapping, so the result does not depend on the order of cds.
        return "[" + cds.stream().map(f).sorted().collect(Collectors.joining(", ")) + "]";
    }

    //---------------------------------------------------------------
    // Annotations
    //---------------------------------------------------------------

    /**
     * Format annotation set for reproducible tests.
     * 
     * @param annotationSet annotation set to be formatted
     * @return String
     */
    public static String formatAnnotationSet(ReflectAnnotations.IAnnotationSet annotationSet) {
        return formatter.formatAnnotations(annotationSet);
    }

    /**
     * Format annotation set list for reproducible tests.
     * 
     * @param annotationSets annotation sets to be formatted
     * @return String
     */
    public static String formatAnnotationSetList(IList<ReflectAnnotations.IAnnotationSet> annotationSets) {
        // Only elements that are IAnnotationSet are routed to formatAnnotationSet. All other
        // elements keep the default printing.
        Predicate<Object> p = o -> o instanceof ReflectAnnotations.IAnnotationSet;
        Function<Object, String> f = o -> TestTools.formatAnnotationSet((ReflectAnnotations.IAnnotationSet) o);
        PrintConfiguration cfg = new PrintConfiguration();
        cfg.getUsePrintFunction().add(p, f);
        return PrintTools.printToString(annotationSets, cfg);
    }

    /**
     * Format IAnnotationVal for reproducible tests.
     * 
     * @param annotationVal IAnnotationVal to be formatted
     * @return String
     */
    public static String formatAnnotationVal(ReflectAnnotations.IAnnotationVal annotationVal) {
        // A null value gives the literal "null" and is never passed to the formatter.
        if (annotationVal == null) {
            return "null";
        }
        return formatter.formatAnnotation(annotationVal);
    }

    /**
     * Format annotations for reproducible tests.
     * 
     * @param annotations annotations to be formatted
     * @return String
     */
    public static String formatAnnotations(Annotation[] annotations) {
        ReflectAnnotations.IAnnotationSet annotationSet = ReflectAnnotations.getAnnotations(GapList.create(annotations));
        return formatAnnotationSet(annotationSet);
    }

    /**
     * Format annotation for reproducible tests.
     * 
     * @param annotation annotation to be formatted
     * @return String
     */
    public static String formatAnnotation(Annotation annotation) {
        ReflectAnnotations.IAnnotationVal annotationVal = ReflectAnnotations.getAnnotationValue(annotation);
        return formatAnnotationVal(annotationVal);
    }

    //---------------------------------------------------------------
    // Format file output
    //---------------------------------------------------------------

    /**
     * Format file output.
     * This replaces Windows line endings by '\n'.
     * 
     * @param text text to be formatted
     * @return String
     */
    public static String formatOutput(String text) {
        // Only "\r\n" pairs are replaced. A lone '\r' is kept.
        return new StringReplacer().setSearch("\r\n").setReplace("\n").replace(text);
    }

    /**
     * Format file path.
     * This replaces the user directory (USER_DIR), test directory (TEST_DIR), brownies
     * directory (BROWNIES_HOME), class directories (CLASSES_DIR) and test class directories
     * (TEST_CLASSES_DIR). Note that '\' is replaced by '/' and ';' is replaced by ':'.
     * 
     * @param path  path to be formatted
     * @return      String
     */
    public static String formatFilePath(Object path) {
        if (path == null) {
            return "null";
        }

        // Any object is accepted; its toString() is taken as the path text.
        String dir = path.toString();

        // Normalize paths
        dir = normalizePathSeparator(dir);
        dir = normalizeFileSeparator(dir);
        String currDir = normalizeFileSeparator(FileTools.getCurrDir().getPath());
        String testDir = normalizeFileSeparator(TestConst.TEST_DIR);
        String browniesDir = normalizeFileSeparator(TestConst.BROWNIES_DIR);
        // An empty base path yields the class directory in its relative form, as the build lays it
        // out.
        String eclipseClassDir = normalizeFileSeparator(TestEnvironment.getEclipseClassDir(FilePath.of("")).getFilePath());
        String gradleClassDir = normalizeFileSeparator(TestEnvironment.getGradleClassDir(FilePath.of("")).getFilePath());
        String eclipseTestClassDir = normalizeFileSeparator(TestEnvironment.getEclipseTestClassDir(FilePath.of("")).getFilePath());
        String gradleTestClassDir = normalizeFileSeparator(TestEnvironment.getGradleTestClassDir(FilePath.of("")).getFilePath());

        // Format paths
        ConditionalOperator<String> co = new ConditionalOperator().setPipeMode(true);

        // As class path may start with file:/ or file:// we support any number of '/' at beginning by using a lookbehind

        String currDirRegex = RegexBuilder.regexForLiteral(currDir);
        if (currDir.startsWith("/")) {
            currDirRegex = "(?<=file:/{0,9})" + StringTools.removeHead(currDirRegex, "/") + "|(?<!file:/{0,9})" + currDirRegex;
        }
        // The current directory is registered before the more specific directories.
        co.add(new RegexReplacer().setPattern(currDirRegex).setFormat("USER_DIR"));

        String testDirRegex = RegexBuilder.regexForLiteral(testDir);
        if (testDirRegex.startsWith("/")) {
            testDirRegex = "(?<=file:/{0,9})" + StringTools.removeHead(testDirRegex, "/") + "|(?<!file:/{0,9})" + testDirRegex;
        }
        co.add(new RegexReplacer().setPattern(testDirRegex).setFormat("TEST_DIR"));

        // The remaining directories are matched as plain literals, with no special handling of a
        // "file:" prefix.
        co.add(new RegexReplacer().setPattern(RegexBuilder.regexForLiteral(browniesDir)).setFormat("BROWNIES_HOME"));
        co.add(new RegexReplacer().setPattern(RegexBuilder.regexForLiteral(eclipseClassDir)).setFormat("CLASSES_DIR"));
        // Eclipse and Gradle class directories map to the same placeholder, so expected output is
        // the same under either build.
        co.add(new RegexReplacer().setPattern(RegexBuilder.regexForLiteral(gradleClassDir)).setFormat("CLASSES_DIR"));
        co.add(new RegexReplacer().setPattern(RegexBuilder.regexForLiteral(eclipseTestClassDir)).setFormat("TEST_CLASSES_DIR"));
        // As with CLASSES_DIR, both build layouts give one placeholder.
        co.add(new RegexReplacer().setPattern(RegexBuilder.regexForLiteral(gradleTestClassDir)).setFormat("TEST_CLASSES_DIR"));

        dir = co.apply(dir);

        return dir;
    }

    static String normalizeFileSeparator(String text) {
        return text.replace('\\', '/');
    }

    static String normalizePathSeparator(String text) {
        return text.replace(';', ':');
    }

    //---------------------------------------------------------------
    // Output
    //---------------------------------------------------------------

    /**
     * Get (cleaned) output directory.
     * 
     * @param dir directory
     * @return directory
     */
    public static FilePath getCleanedOutputDirectory(String dir) {
        // The directory lies below the relative "output" directory, so it depends on the current
        // directory. Existing contents are removed and missing directories are created.
        FilePath fp = FilePath.of("output", dir);
        FileTools.cleanDir().setDir(fp).setCreateDirs(true).clean();
        return fp;
    }

    /**
     * Matches text such as "$$Lambda$14/1234567@1b6d3586", i.e. two numbers separated by '/' and
     * then a hash after '@' (Java 17 writes the second number in hex, later versions omit the first).
     */
    static final Pattern LAMBDA_PATTERN = Pattern.compile("\\$\\$Lambda(\\$\\d+)?/\\w+@\\w+");
    static final RegexReplacer LAMBDA_SUBST = new RegexReplacer().setPattern(LAMBDA_PATTERN);

    public static String normalizeLambda(String text) {
        // The counter is local, so numbering restarts at 0 on every call. The first match becomes
        // "$$Lambda$0", the next "$$Lambda$1". The same lambda appearing twice gets two different
        // numbers.
        MutableInt count = new MutableInt();
        return new RegexReplacer().setPattern(LAMBDA_PATTERN).setMatchApplier(rm -> "$$Lambda$" + (count.getAndIncrement())).replace(text);
    }

    /**
     * Format lambdas for reproducible tests.
     * Keep "lambda$" text and append sequential unique number.
     */
    @SuppressWarnings("unused")
    static class LambadReplacer extends RegexReplacer {
        LambadReplacer() {
            // Group 1 is "lambda$", followed by up to two optional "name$" parts and the trailing
            // number. Only group 1 is kept, so "lambda$main$3" becomes "lambda$0" for the first
            // match.
            setPattern("(lambda\\$)(\\w+\\$)?(\\w+\\$)?(\\d+)");
            setMatchApplier(new RegexMatchApplier() {
                // The count belongs to this replacer instance, so numbering follows the order of
                // matches within one replace run.
                int count;

                @Override
                public String apply(RegexMatch rm) {
                    String result = rm.getMatchResult().group(1) + this.count;
                    this.count++;
                    return result;
                }
            });
        }
    };

    //---------------------------------------------------------------
    // Object reference
    //---------------------------------------------------------------

    /** Replaces object references of form "@xxxx" by "@0". */
    static final RegexReplacer OBJECT_REFERENCE = new RegexReplacer().setPattern("@\\w+").setFormat("@0");

    /**
     * Create object reference for text (of form "@xxxx").
     * This replaces values by "0", e.g. "org.test.Test@12a532" becomes
     * "org.test.Test@0".
     * 
     * @param text The text for which to create the object reference.
     * @return String The object reference for the text passed.
     */
    public static String formatObjectReference(String text) {
        // Any '@' followed by word characters is replaced, not only hash codes. For example,
        // "@Override" also becomes "@0".
        return OBJECT_REFERENCE.replace(text);
    }

    //-----

    /**
     * Replace "java.lang.Object@xxx" by "java.lang.Object@n"
     * (another running number).
     */
    @SuppressWarnings("unused")
    static class JavaLangObjectReplacer extends RegexReplacer {
        JavaLangObjectReplacer() {
            // Group 2 (the hash) is dropped and replaced by a running number starting at 0, in
            // order of appearance.
            setPattern("(java.lang.Object@)(\\w+)");
            setMatchApplier(new RegexMatchApplier() {
                int count;

                @Override
                public String apply(RegexMatch rm) {
                    String result = rm.getMatchResult().group(1) + this.count;
                    this.count++;
                    return result;
                }
            });
        }
    }

    /**
     * Format java.lang.Object
     * Replace "java.lang.Object@xxx" by "java.lang.Object@n".
     * 
     * @param text text
     * @return String
     */
    public static String formatJavaLangObject(String text) {
        // A new replacer per call makes numbering start at 0 for each text.
        return new JavaLangObjectReplacer().replace(text);
    }

    //-----

    /**
     * Format Java lambdas.
     * 
     * @param text text to be formatted
     * @return String
     */
    public static String formatLambda(String text) {
        // A fresh instance per call, so lambda numbers restart at 0 for each text.
        return new LambadReplacer().replace(text);
    }

    //---------------------------------------------------------------
    // Enum valueOf()
    //---------------------------------------------------------------

    static final StringReplacer enumValueOfReplacer = new StringReplacer().setSearch("valueOf(String name$)").setReplace("valueOf(String name)");

    /**
     * Format Enum valueOf() by replacing parameter name "name$" by "name".
     * 
     * @param text text to be formatted
     * @return String
     */
    public static String formatEnumValueOf(String text) {
        // A literal replacement; only the exact text "valueOf(String name$)" is changed.
        return enumValueOfReplacer.replace(text);
    }

}
