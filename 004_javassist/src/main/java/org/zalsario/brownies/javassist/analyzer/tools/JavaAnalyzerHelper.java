/*
 * Builds empty Key1Set collections for the analyzer's definition types, each using the qualified
 * name as its primary key so that libraries, modules, packages, classes, methods and fields can be
 * indexed by that string. Each call returns a new set.
 */
package org.zalsario.brownies.javassist.analyzer.tools;

import org.zalsario.brownies.collections.Key1Set;
import org.zalsario.brownies.javassist.analyzer.ClassDef;
import org.zalsario.brownies.javassist.analyzer.FieldDef;
import org.zalsario.brownies.javassist.analyzer.IHasApplication;
import org.zalsario.brownies.javassist.analyzer.LibraryDef;
import org.zalsario.brownies.javassist.analyzer.MemberDef;
import org.zalsario.brownies.javassist.analyzer.MethodDef;
import org.zalsario.brownies.javassist.analyzer.ModuleDef;
import org.zalsario.brownies.javassist.analyzer.PackageDef;

public class JavaAnalyzerHelper {

	public static Key1Set<LibraryDef, String> createLibrarySet() {
		// Type-level definitions take their key from IHasApplication::getQualifiedName, while the
		// method and field sets below take theirs from MemberDef::getQualifiedName.
		return new Key1Set.Builder<LibraryDef, String>().withPrimaryKey1Map(IHasApplication::getQualifiedName).build();
	}

	public static Key1Set<ModuleDef, String> createModuleSet() {
		return new Key1Set.Builder<ModuleDef, String>().withPrimaryKey1Map(IHasApplication::getQualifiedName).build();
	}

	public static Key1Set<PackageDef, String> createPackageSet() {
		return new Key1Set.Builder<PackageDef, String>().withPrimaryKey1Map(IHasApplication::getQualifiedName).build();
	}

	public static Key1Set<ClassDef, String> createClassSet() {
		return new Key1Set.Builder<ClassDef, String>().withPrimaryKey1Map(IHasApplication::getQualifiedName).build();
	}

	public static Key1Set<MethodDef, String> createMethodSet() {
		// Methods and fields are keyed through the MemberDef accessor, so both member sets share
		// one key rule.
		return new Key1Set.Builder<MethodDef, String>().withPrimaryKey1Map(MemberDef::getQualifiedName).build();
	}

	public static Key1Set<FieldDef, String> createFieldSet() {
		return new Key1Set.Builder<FieldDef, String>().withPrimaryKey1Map(MemberDef::getQualifiedName).build();
	}

}
