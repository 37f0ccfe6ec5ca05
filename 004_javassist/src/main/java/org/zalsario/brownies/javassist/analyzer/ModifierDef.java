package org.zalsario.brownies.javassist.analyzer;

import com.github.javaparser.ast.Node;

/**
 * Base of classes and members: elements with modifiers, annotations, a generic type and a
 * definition in the source.
 */
public abstract class ModifierDef extends BaseDef implements IHasAnnotations, IHasGenerics {

	/** Modifiers as in java.lang.reflect.Modifier, 0 if not read from bytecode. */
	int modifiers;
	/** Generic signature from bytecode, empty if there is none. */
	String genericSignature;
	AnnotationsDef annotationsDef;
	/** Node of the source definition, set when the source is attached (may be set to null). */
	final NodeHolder sourceNode = new NodeHolder();

	ModifierDef(String name) {
		super(name);
	}

	public int getModifiers() {
		return modifiers;
	}

	/** Returns the modifiers, null if they are not known because there is no bytecode. */
	public ModifierSet getModifierSet() {
		return isBytecodeDefined() ? new ModifierSet(modifiers) : null;
	}

	/** Returns true if this element has been read from bytecode. */
	public abstract boolean isBytecodeDefined();

	/** Returns the node of the source definition, attaching the source first if needed. */
	public abstract Node getSourceDefinition();

	@Override
	public AnnotationsDef getAnnotationsDef() {
		return getApplicationLoader().getAnnotationsDef(this);
	}

	/**
	 * Returns the stored annotations. With {@link JavaAnalyzer.MissingMode#USE_DEFAULT}, an
	 * element without annotation data gets an empty set.
	 */
	@Override
	public AnnotationsDef doGetAnnotationsDef() {
		if (annotationsDef == null && getApplicationLoader().config.missingMode == JavaAnalyzer.MissingMode.USE_DEFAULT) {
			annotationsDef = new AnnotationsDef(this);
		}
		return annotationsDef;
	}

	/**
	 * Holds the source node of an element. It tells apart "not yet searched" from "searched,
	 * nothing found" (data set to null).
	 */
	static class NodeHolder {
		boolean hasData;
		Node node;

		boolean hasData() {
			return hasData;
		}

		void set(Node node) {
			this.node = node;
			this.hasData = true;
		}

		Node getIfExists() {
			return node;
		}
	}
}
