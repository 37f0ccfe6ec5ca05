package org.zalsario.brownies.javassist.analyzer;

import com.github.javaparser.ast.CompilationUnit;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;

/**
 * Queries which narrow the elements of an application step by step: application, classes,
 * members, annotations, parameters. Each query works on the most specific elements set before,
 * e.g. {@link #getMethods()} returns the methods of the parameters if parameters are set,
 * otherwise the methods of the classes.
 */
public class ApplicationQueries {

	ApplicationDef app;
	Collection<ClassDef> classes;
	Predicate<AnnotationDef> annotationFilter;
	Collection<AnnotationDef> annotations;
	Collection<ParameterDef> parameters;

	/** Sets the application; its classes and sources are queried. */
	public ApplicationQueries setApplication(ApplicationDef app) {
		this.app = app;
		return this;
	}

	public ApplicationQueries setClasses(Collection<ClassDef> classes) {
		this.classes = classes;
		return this;
	}

	/** Sets the filter used by {@link #getAnnotations()}, null for all annotations. */
	public ApplicationQueries setAnnotationFilter(Predicate<AnnotationDef> annotationFilter) {
		this.annotationFilter = annotationFilter;
		return this;
	}

	public ApplicationQueries setAnnotations(Collection<AnnotationDef> annotations) {
		this.annotations = annotations;
		return this;
	}

	public ApplicationQueries setParameters(Collection<ParameterDef> parameters) {
		this.parameters = parameters;
		return this;
	}

	IList<ClassDef> getClasses() {
		// A copy, so the application may change while the result is used
		return GapList.create(classes != null ? classes : app.getClassDefs());
	}

	/** Returns the methods declaring the parameters if they are set, else the methods of the classes. */
	public IList<MethodDef> getMethods() {
		if (parameters != null) {
			Set<MethodDef> mds = new LinkedHashSet<>();
			parameters.forEach(pd -> mds.add(pd.getDeclaringMethod()));
			return GapList.create(mds);
		}
		return getClasses().flatMap(ClassDef::getDeclaredMethods);
	}

	/** Returns the fields of the classes. */
	public IList<FieldDef> getFields() {
		return getClasses().flatMap(ClassDef::getDeclaredFields);
	}

	/** Returns the parameters annotated by the annotations if they are set, else the parameters of the methods. */
	public IList<ParameterDef> getParameters() {
		if (annotations != null) {
			Set<ParameterDef> pds = new LinkedHashSet<>();
			for (AnnotationDef ad : annotations) {
				AnnotationsDef ads = ad.getAnnotationsDef();
				if (ads != null && ads.getAnnotatedElement() instanceof ParameterDef) {
					pds.add((ParameterDef) ads.getAnnotatedElement());
				}
			}
			return GapList.create(pds);
		}
		return getMethods().flatMap(MethodDef::getParameters);
	}

	/**
	 * Returns the annotations of the classes, their fields, methods and method parameters which
	 * pass the annotation filter.
	 */
	public IList<AnnotationDef> getAnnotations() {
		IList<AnnotationDef> ads = GapList.create();
		for (ClassDef cd : getClasses()) {
			addAnnotations(ads, cd);
			cd.getDeclaredFields().forEach(fd -> addAnnotations(ads, fd));
			for (MethodDef md : cd.getDeclaredMethods()) {
				addAnnotations(ads, md);
				md.getParameters().forEach(pd -> addAnnotations(ads, pd));
			}
		}
		return ads;
	}

	void addAnnotations(IList<AnnotationDef> ads, IHasAnnotations ha) {
		AnnotationsDef ans = ha.doGetAnnotationsDef();
		if (ans != null) {
			for (AnnotationDef ad : ans.getAnnotationsTyped()) {
				if (annotationFilter == null || annotationFilter.test(ad)) {
					ads.add(ad);
				}
			}
		}
	}

	/** Returns the parsed sources of the application. */
	public IList<CompilationUnit> getCompilationUnits() {
		return app.getSourceDefs().map(SourceDef::getCompilationUnit).filter(cu -> cu != null);
	}
}
