package org.zalsario.brownies.javassist.analyzer.tools;

import java.util.regex.Pattern;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.StringTools;
import org.zalsario.brownies.core.regex.RegexTools;
import org.zalsario.brownies.javassist.analyzer.SourceProperty;
import org.zalsario.brownies.javassist.sources.JavaSourceParser;

/**
 * Source properties that decide by a regex search on the normalized source whether a source must
 * be parsed.
 */
public class SourceProperties {

	// Generated sources
	// -----------------

	public static class GeneratedSourceProperty extends SourceProperty {

		/**
		 * Defaults to javax.annotation.Generated only; the setter replaces the whole list rather
		 * than adding to it.
		 */
		IList<String> generatedAnnotations = GapList.<String> create("javax.annotation.Generated");

		public GeneratedSourceProperty setGeneratedAnnotations(IList<String> generatedAnnotations) {
			this.generatedAnnotations = generatedAnnotations;
			return this;
		}

		@Override
		public boolean needsParsedSource(String source) {
			// True as soon as any listed annotation is found; an empty list always yields false.
			String src = getNormalizedSource(source);

			for (String an : generatedAnnotations) {
				Pattern ap = getAnnotationPattern(an);
				if (RegexTools.find(ap, src)) {
					return true;
				}
			}
			return false;
		}

	}

	// Annotation
	// ----------

	/**
	 * Helper class to check if a given annotation is present.
	 */
	public static class AnnotationSourceProperty extends SourceProperty {

		/** Name of annotation. */
		String annotationName;
		/** Pattern to find annotation. */
		Pattern annotationPattern;

		public AnnotationSourceProperty(String annotationName) {
			this.annotationName = annotationName;
			this.annotationPattern = getAnnotationPattern(annotationName);
		}

		@Override
		public boolean needsParsedSource(String source) {
			String src = getNormalizedSource(source);
			return RegexTools.find(annotationPattern, src);
		}

	}

	// Annotation value
	// ----------------

	/**
	 * Helper class to check if a given annotation with a specific value is present.
	 */
	public static class AnnotationValueSourceProperty extends SourceProperty {

		/** Name of annotation. */
		String annotationName;
		/** Value of annotation. */
		String annotationValue;
		/** Pattern to find annotation. */
		Pattern annotationPattern;

		public AnnotationValueSourceProperty(String annotationName, String annotationValue) {
			this.annotationName = annotationName;
			this.annotationValue = annotationValue;
			this.annotationPattern = getAnnotationPattern(annotationName);
		}

		@Override
		public boolean needsParsedSource(String source) {
			String src = getNormalizedSource(source);
			int start = 0;
			for (;;) {
				// The search resumes at the end of the previous match, so each occurrence of the
				// annotation is checked once and the loop ends when none is left.
				int index = RegexTools.endIndexOf(annotationPattern, src, start);
				if (index == -1) {
					return false;
				}

				// There should be an annotation value at start position
				start = index;
				// The value is read from the text that directly follows the matched annotation
				// name.
				String val = JavaSourceParser.getAnnotationValue(src.substring(index));
				// A substring test, so a value inside a longer value list also counts.
				if (StringTools.contains(val, annotationValue)) {
					return true;
				}
			}
		}

	}

	// Override
	// --------

	/**
	 * Helper class to check if <code>@Override</code> is present.
	 */
	public static class OverrideSourceProperty extends AnnotationSourceProperty {

		public OverrideSourceProperty() {
			super("java.lang.Override");
		}

	}

	// Suppress warnings "unused"
	// --------------------------

	/**
	 * Helper class to check if <code>@SuppressWarnings("unused")</code> is present.
	 */
	public static class SuppressWarningsUnusedSourceProperty extends AnnotationValueSourceProperty {

		public SuppressWarningsUnusedSourceProperty() {
			// The quotes belong to the value, so only the string literal "unused" counts, e.g.
			// inside {"unused", "rawtypes"}.
			super("java.lang.SuppressWarnings", "\"unused\"");
		}

	}

}
