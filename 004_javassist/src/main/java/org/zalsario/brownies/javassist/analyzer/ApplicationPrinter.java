/*
 * Renders an analyzed application model (the application with its modules, packages, classes,
 * fields, methods and sources) as nested records through a RecordPrinter. Each kind of definition
 * has a pair of methods: the String one fills a fresh StringRecordPrinter and returns its text,
 * and the buffer one opens a record, adds attributes and closes it with end(). Per-level PrintMode
 * fields, set together by setPrintMode or as a cutoff by setPrintDepth, tell doPrint whether a
 * child collection is skipped, counted, named or printed in full. printApplicationSummary instead
 * collapses the class tree into class counts.
 */
package org.zalsario.brownies.javassist.analyzer;

import java.util.Collection;
import java.util.Comparator;
import java.util.function.BiConsumer;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.ObjectTools;
import org.zalsario.brownies.core.collections.MapTree;
import org.zalsario.brownies.core.collections.TreeTools;
import org.zalsario.brownies.core.print.RecordPrinter;
import org.zalsario.brownies.core.print.StringRecordPrinter;
import org.zalsario.brownies.core.reflect.ClassType;
import org.zalsario.brownies.javassist.analyzer.tools.JavaAnalyzerTools;

public class ApplicationPrinter {

	/** Print mode */
	public static enum PrintMode {
		/** Nothing is printed */
		NONE,

		/** Only number of objects is printed */
		COUNT,

		/** Names objects are printed */
		NAMES,

		/** Full objects are printed */
		FULL,
	}

	/**
	 * Each mode is read only when the matching child collection is printed; all start at FULL, so
	 * a new printer prints every level completely.
	 */
	PrintMode printApplication = PrintMode.FULL;
	PrintMode printModule = PrintMode.FULL;
	PrintMode printPackage = PrintMode.FULL;
	PrintMode printClass = PrintMode.FULL;
	PrintMode printField = PrintMode.FULL;
	PrintMode printMethod = PrintMode.FULL;
	PrintMode printParameter = PrintMode.FULL;
	PrintMode printSourceModule = PrintMode.FULL;
	PrintMode printSource = PrintMode.FULL;

	public <T extends BaseDef> void setPrintMode(PrintMode printMode) {
		printApplication = printMode;
		printModule = printMode;
		printPackage = printMode;
		printClass = printMode;
		printField = printMode;
		printMethod = printMode;
		printParameter = printMode;
		printSourceModule = printMode;
		printSource = printMode;

	}

	/**
	 * Levels down to the level of clazz get printMode, deeper levels NONE: for ApplicationDef only
	 * the application level keeps printMode.
	 */
	public <T extends BaseDef> void setPrintDepth(PrintMode printMode, Class<T> clazz) {
		// The mode passes down level by level and switches to NONE just after the level matching
		// clazz. For example, setPrintDepth(COUNT, ClassDef.class) leaves application, module,
		// package and class at COUNT and sets field, method, parameter, source module and source
		// to NONE. Source modules and sources thus follow the parameter level even though they are
		// application children. A clazz matching no check leaves every level at printMode.
		PrintMode mode = printMode;
		printApplication = mode;
		if (clazz == ApplicationDef.class) {
			mode = PrintMode.NONE;
		}
		printModule = mode;
		if (clazz == ModuleDef.class) {
			mode = PrintMode.NONE;
		}
		printPackage = mode;
		if (clazz == PackageDef.class) {
			mode = PrintMode.NONE;
		}
		printClass = mode;
		if (clazz == ClassDef.class) {
			mode = PrintMode.NONE;
		}
		printField = mode;
		if (clazz == FieldDef.class) {
			mode = PrintMode.NONE;
		}
		printMethod = mode;
		if (clazz == MethodDef.class) {
			mode = PrintMode.NONE;
		}
		printParameter = mode;
		if (clazz == ParameterDef.class) {
			mode = PrintMode.NONE;
		}
		printSourceModule = mode;
		printSource = mode;
	}

	public String printApplication(ApplicationDef ad) {
		StringRecordPrinter buf = new StringRecordPrinter();
		printApplication(buf, ad);
		return buf.toString();
	}

	public void printApplication(RecordPrinter buf, ApplicationDef ad) {
		beginRecord(buf, ad);
		// Sections are emitted in this fixed order inside the application record; in FULL mode
		// each child opens and closes its own nested record before the final end().
		doPrint(buf, "modules", printModule, sorted(ad.getModuleDefs()), this::printModule);
		doPrint(buf, "packages", printPackage, sorted(ad.getPackageDefs()), this::printPackage);
		doPrint(buf, "classes", printClass, sorted(ad.getClassDefs()), this::printClass);
		doPrint(buf, "sourceModules", printSourceModule, sorted(ad.getSourceModuleDefs()), this::printSourceModule);
		doPrint(buf, "sources", printSource, sorted(ad.getSourceDefs()), this::printSource);
		buf.end();
	}

	<T extends BaseDef> void doPrint(RecordPrinter buf, String desc, PrintMode printMode, IList<T> objs, BiConsumer<RecordPrinter, T> objPrinter) {
		// COUNT adds one attribute holding the size, so three classes give "classes" = 3 and an
		// empty list gives 0. NAMES adds the list of names. FULL adds no attribute under desc,
		// only one child record per element, so an empty list prints nothing.
		switch (printMode) {
			case NONE:	break;
			case COUNT:	buf.add(desc, objs.size()); break;
			case NAMES:	buf.add(desc, objs.map(this::getName)); break;
			case FULL:	objs.forEach(obj -> objPrinter.accept(buf, obj)); break;
		}
	}

	public String printSourceModule(SourceModuleDef td) {
		StringRecordPrinter buf = new StringRecordPrinter();
		printSourceModule(buf, td);
		return buf.toString();
	}

	public void printSourceModule(RecordPrinter buf, SourceModuleDef od) {
		beginRecord(buf, od);
		printLocation(buf, od);
		buf.end();
	}

	public String printSource(SourceDef sd) {
		StringRecordPrinter buf = new StringRecordPrinter();
		printSource(buf, sd);
		return buf.toString();
	}

	public void printSource(RecordPrinter buf, SourceDef sd) {
		beginRecord(buf, sd);
		printLocation(buf, sd);
		buf.end();
	}

	public String printModule(ModuleDef od) {
		StringRecordPrinter buf = new StringRecordPrinter();
		printModule(buf, od);
		return buf.toString();
	}

	public void printModule(RecordPrinter buf, ModuleDef ud) {
		beginRecord(buf, ud);
		printBaseDef(buf, ud);
		buf.end();
	}

	public String printPackage(PackageDef pd) {
		StringRecordPrinter buf = new StringRecordPrinter();
		printPackage(buf, pd);
		return buf.toString();
	}

	public void printPackage(RecordPrinter buf, PackageDef pd) {
		beginRecord(buf, pd);
		buf.add("Package", getName(pd));
		printBaseDef(buf, pd);
		buf.end();
	}

	void beginRecord(RecordPrinter buf, BaseDef bd) {
		// Every record starts with the definition's type name and a "name" attribute from getName,
		// so each caller must balance this with buf.end().
		buf.beginRecord(bd.getTypeName(), "name", getName(bd));
	}

	public String printClass(ClassDef cd) {
		StringRecordPrinter buf = new StringRecordPrinter();
		printClass(buf, cd);
		return buf.toString();
	}

	public void printClass(RecordPrinter buf, ClassDef cd) {
		beginRecord(buf, cd);
		printBaseDef(buf, cd);

		// The declaring module and package are added as plain attribute values, not as nested
		// records, so their rendering is left to the RecordPrinter.
		ModuleDef ud = cd.getDeclaringModule();
		buf.add("declaringModule", ud);
		PackageDef pd = cd.getDeclaringPackage();
		buf.add("declaringPackage", pd);

		doPrint(buf, "fields", printField, sorted(cd.getFieldDefs()), this::printField);
		doPrint(buf, "methods", printMethod, sorted(cd.getMethodDefs()), this::printMethod);

		buf.end();
	}

	public String printMethod(MethodDef md) {
		StringRecordPrinter buf = new StringRecordPrinter();
		printMethod(buf, md);
		return buf.toString();
	}

	public void printMethod(RecordPrinter buf, MethodDef md) {
		beginRecord(buf, md);
		buf.end();
	}

	public String printField(FieldDef fd) {
		StringRecordPrinter buf = new StringRecordPrinter();
		printField(buf, fd);
		return buf.toString();
	}

	public void printField(RecordPrinter buf, FieldDef fd) {
		beginRecord(buf, fd);
		buf.end();
	}

	void printBaseDef(RecordPrinter buf, BaseDef bd) {
		// A definition that is both a file and an application member gets Location first, then
		// Parent and Declaring.
		if (bd instanceof IApplicationFile) {
			printLocation(buf, (IApplicationFile) bd);
		}
		if (bd instanceof IHasApplication) {
			printApplicationMember(buf, bd);
		}
	}

	void printApplicationMember(RecordPrinter buf, IHasApplication am) {
		buf.add("Parent", am.getParent());
		buf.add("Declaring", am.getDeclaring());
	}

	void printLocation(RecordPrinter buf, IApplicationFile rl) {
		buf.add("Location", rl.getFullPath());
	}

	void printNames(RecordPrinter buf, BaseDef bd) {
		buf.add("type", bd.getTypeName());
		buf.add("name", bd.getName());
		buf.add("simpleName", bd.getSimpleName());
		buf.add("typedName", bd.getTypedName());
		buf.add("simpleTypedName", bd.getSimpleTypedName());
		buf.add("qualifiedName", bd.getQualifiedName());
		buf.add("qualifiedSimpleName", bd.getQualifiedSimpleName());
	}

	String getName(BaseDef bd) {
		return bd.getName();
	}

	public <T> IList<T> sorted(Collection<T> coll) {
		// The sort runs on a GapList built from the collection, keyed by the ObjectTools.toString
		// form of each element, so output order does not depend on the collection's own iteration
		// order.
		IList<T> sorted = GapList.create(coll);
		sorted.sort(Comparator.comparing(s -> ObjectTools.toString(s)));
		return sorted;
	}

	public String printApplicationSummary(ApplicationDef ad) {
		MapTree<String, ClassDef> t = JavaAnalyzerTools.getClassTree(ad, true);
		// Primitive and array classes are dropped before counting; the null check keeps nodes that
		// carry no class.
		t.removeValueIf(cd -> cd != null && (cd.getClassType() == ClassType.PRIMITVE || cd.getClassType() == ClassType.ARRAY));
		MapTree<IList<String>, Integer> t2 = reduceClassTree(t);
		// The result is the counted tree's own string form, not a RecordPrinter record.
		return t2.toString();
	}

	/**
	 * Collapses the class tree into counts: any node whose child values hold a non-null class gets
	 * the number of classes that TreeTools.count finds under it, and its subtree is
	 * dropped.
	 */
	MapTree<IList<String>, Integer> reduceClassTree(MapTree<String, ClassDef> tree) {
		// As its type declares, the reduced tree has lists of strings as keys and lists of classes
		// as values.
		MapTree<IList<String>, IList<ClassDef>> t2 = TreeTools.reduce(tree, false);
		// The copied nodes get their class lists replaced by counts below
		MapTree<IList<String>, Integer> newTree = (MapTree) t2.copy();
		// After a node's value becomes a count, its children are removed, so its subtree is not
		// reported separately in the summary.
		TreeTools.traverse(newTree, node -> {
			IList<IList<Object>> values = node.getChildValues();
			boolean hasValue = false;
			for (IList<Object> vals : values) {
				if (vals.containsIf(v -> v != null)) {
					hasValue = true;
					break;
				}
			}
			if (hasValue) {
				// The predicate treats each value as a list and counts it only if that list holds
				// a non-null class, so lists holding only nulls add nothing.
				int count = TreeTools.count(node, v -> ((IList<?>) v).containsIf(c -> c != null));
				node.setValue(count);
				node.removeChildren();
			}
		});
		return newTree;
	}
}
