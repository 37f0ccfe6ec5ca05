/*
 * Builds method and class names at several levels of detail and picks, for each method in a
 * collection, a name that no other method in it shares. getUniqueNames walks MethodNameMode in
 * declaration order, coarsest first. After each collision it renames only the methods involved
 * with the next mode, or all methods when uniform names are set. getMethodName and getClassName
 * render a single name in a given mode.
 */
package org.zalsario.brownies.javassist.analyzer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.Key2Set;
import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.CollectionTools;
import org.zalsario.brownies.core.EnumTools;
import org.zalsario.brownies.core.reflect.ClassTools;
import org.zalsario.brownies.core.reflect.IReflection;
import org.zalsario.brownies.core.reflect.ReflectTypes;
import org.zalsario.brownies.core.strings.StringPrinter;

public class ApplicationNames {

	/**
	 * When true, any single collision sends all methods to the next mode, so every resulting name
	 * uses the same mode.
	 */
	boolean uniformNames;

	public static enum ClassNameMode {
		SimpleType,
		ShortType,
		FullType
	}

	/**
	 * Declaration order is the escalation order used by getUniqueNames; each constant carries the
	 * ClassNameMode for its parameter types, and it is null for the two modes that print no
	 * parameters.
	 */
	public static enum MethodNameMode {
		Name (null),
		MethodName (null),
		MethodNameWithSimpleTypes (ClassNameMode.SimpleType),
		MethodNameWithShortTypes (ClassNameMode.ShortType),
		MethodNameWithFullTypes (ClassNameMode.FullType);

		ClassNameMode classNameMode;
		private MethodNameMode(ClassNameMode classNameMode) {
			this.classNameMode = classNameMode;
		}

		public ClassNameMode getClassNameMode() {
			return this.classNameMode;
		}
	};

	/**
	 * Pairs a named object with its chosen name, so the result set can be keyed by either.
	 */
	static class NamedBaseDef<T> {
		T obj;
		String name;

		public NamedBaseDef(T obj, String name) {
			this.obj = obj;
			this.name = name;
		}

		public T get() {
			return this.obj;
		}

		public String getName() {
			return this.name;
		}

		@Override
		public String toString() {
			return this.name + "=" + this.obj;
		}
	}

	public ApplicationNames setUniformNames(boolean uniformNames) {
		this.uniformNames = uniformNames;
		return this;
	}

	public Key2Set<NamedBaseDef<IReflection.IMethodName>, IReflection.IMethodName, String> getUniqueNames(
			Collection<IReflection.IMethodName> objs) {
		// Entries are keyed by method (primary) and by name, so putByKey2 reveals a name already
		// in use.
		Key2Set<NamedBaseDef<IReflection.IMethodName>, IReflection.IMethodName, String> names = new Key2Set.Builder<NamedBaseDef<IReflection.IMethodName>, IReflection.IMethodName, String>().withPrimaryKey1Map(NamedBaseDef::get)
				.withKey2Map(NamedBaseDef::getName).build();
		MethodNameMode mnm = EnumTools.first(MethodNameMode.class);
		Map<String, Collection<IReflection.IMethodName>> todo = new HashMap<>();
		todo.put(null, objs);

		for (;;) { // retry process with different naming modes
			// Each pass takes all pending groups and then advances the mode; the loop ends when no
			// group is left.
			Collection<IReflection.IMethodName> mds = new ArrayList<>();
			for (Collection<IReflection.IMethodName> group : todo.values()) {
				mds.addAll(group);
			}
			todo.clear();
			if (mds.isEmpty()) break;

			for (IReflection.IMethodName md : mds) {
				String name = getMethodName(md, mnm);
				Collection<IReflection.IMethodName> dups = todo.get(name);
				if (dups != null) {
					dups.add(md);
				} else {
					NamedBaseDef<IReflection.IMethodName> nbd = new NamedBaseDef<IReflection.IMethodName>(md, name);

					// A returned element means the name is taken. The new entry is removed again,
					// and both methods form a group that later methods with the same name join
					// through dups. Example: for foo(int), foo(String) and bar(), Name gives "foo"
					// twice and "bar" once, so only the foos retry. Next they collide on "foo()",
					// and with simple types they become "foo(int)" and "foo(String)".
					NamedBaseDef<IReflection.IMethodName> oldNbd = names.putByKey2(nbd);
					if (oldNbd != null) {
						names.remove(nbd);
						if (this.uniformNames) {
							// restart naming of all elements with the next mode (uniform names)
							names.clear();
							// Names from this pass are discarded and the whole batch retries; with
							// the example above, all three names end in the simple-types form,
							// such as "bar()".
							todo.put(null, mds);
							break;
						}
						todo.put(name, GapList.create(oldNbd.get(), nbd.get()));
					}
				}
			}

			// The mode advances after every pass, including passes that renamed only some methods.
			mnm = EnumTools.next(mnm);
		}

		return names;
	}

	public String getMethodName(IReflection.IMethodName mn, MethodNameMode mode) {
		switch (mode) {
		case Name:
			return mn.getMethodName();

		case MethodName:
			return mn.getMethodName() + "()";

		case MethodNameWithSimpleTypes:
		case MethodNameWithShortTypes:
		case MethodNameWithFullTypes:
			String params;
			// Parameter type names are joined with "," as the StringPrinter element marker.
			StringPrinter buf = new StringPrinter().setElemMarker(",");
			buf.addAll(mn.getParameterTypes().stream()
					.map(c -> getClassName(c, mode.getClassNameMode())));
			params = buf.toString();

			return mn.getMethodName() + "(" + params + ")";

		default:
			throw CheckTools.error("Unknown mode: {}", mode);
		}
	}

	public String getClassName(IReflection.IClassType ct, ClassNameMode mode) {
		String name = ct.getClassName();
		switch (mode) {
		case SimpleType:
			return ClassTools.getLocalNameByDotOrDollar(name);

		case ShortType:
			String n = ReflectTypes.StandardClasses.getSourceName(name);
			// The comparison is by reference: a different String instance counts as a standard
			// source name, and the same instance falls back to the abbreviated form.
			return (n != name) ? n : getShortClassName(name);

		case FullType:
			return name;

		default:
			throw CheckTools.error("Unknown mode: {}", mode);
		}
	}

	/**
	 * Shortens each segment before a '.' or '$' to its first character, keeps the separator and
	 * leaves the last segment whole; "java.util.Map$Entry" gives "j.u.M$Entry", and a name without
	 * separators comes back unchanged.
	 */
	public static String getShortClassName(String name) {
		StringBuilder buf = new StringBuilder();
		int pos = 0;
		for (;;) {
			int start = pos;
			int pos1 = name.indexOf('.', start);
			int pos2 = name.indexOf('$', start);
			if (pos1 != -1) {
				// The nearer of the two separators ends the current segment.
				pos = (pos2 != -1) ? Math.min(pos1, pos2) : pos1;
			} else {
				if (pos2 != -1) {
					pos = pos2;
				} else {
					buf.append(name.substring(pos));
					break;
				}
			}
			// Keeps the segment's first character and the separator, then continues after the
			// separator.
			buf.append(name.charAt(start));
			buf.append(name.charAt(pos));
			pos += 1;
		}
		return buf.toString();
	}
}
