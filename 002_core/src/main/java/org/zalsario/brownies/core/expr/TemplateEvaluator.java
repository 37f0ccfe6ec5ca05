package org.zalsario.brownies.core.expr;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.zalsario.brownies.collections.IList;

/**
 * Evaluates variables defined by templates which may refer to other variables.
 * The value of a variable is its template with the values of the variables it names applied.
 * A variable without template is converted by the variable result converter, or is null if
 * there is none.
 *
 * @param <K> type of variable names
 * @param <V> type of variable values
 * @param <P> type of templates (evalTemplate expects the applied template to be a V)
 * @param <C> type of the context passed through one evaluation
 */
public abstract class TemplateEvaluator<K, V, P, C> {

	final Map<K, P> variableTemplateMap = new HashMap<>();
	Map<K, V> variableResultMap = new HashMap<>();
	Function<K, V> variableResultConverter;

	/**
	 * Returns the variables used in the template.
	 */
	protected abstract IList<K> getVariablesFromTemplate(P template);

	/**
	 * Returns the template with the given variable values applied.
	 */
	protected abstract P applyValuesToTemplate(P template, Map<K, V> variableResultMap);

	/**
	 * Sets the function which gives the value of a variable without template.
	 */
	public TemplateEvaluator<K, V, P, C> setVariableResultConverter(Function<K, V> variableResultConverter) {
		this.variableResultConverter = variableResultConverter;
		return this;
	}

	/**
	 * Defines a variable by its template (a variable added twice keeps the last template).
	 */
	public TemplateEvaluator<K, V, P, C> add(K var, P template) {
		variableTemplateMap.put(var, template);
		return this;
	}

	public Map<K, P> getVariableTemplateMap() {
		return variableTemplateMap;
	}

	/**
	 * Returns the map of the variable values of the template being evaluated.
	 */
	protected Map<K, V> getVariableResultMap() {
		return variableResultMap;
	}

	/**
	 * Returns the value of the variable.
	 */
	public V get(K var) {
		return doGet(var);
	}

	protected V doGet(K var) {
		return doGet(var, null);
	}

	/**
	 * Evaluates the template of the variable with its own variable result map.
	 */
	protected V doGet(K var, C ctx) {
		P template = variableTemplateMap.get(var);
		if (template == null) {
			return (variableResultConverter != null) ? variableResultConverter.apply(var) : null;
		}
		Map<K, V> outerResultMap = variableResultMap;
		variableResultMap = new HashMap<>();
		try {
			return evalTemplate(template, ctx);
		} finally {
			variableResultMap = outerResultMap;
		}
	}

	/**
	 * Evaluates each variable of the template and applies the values.
	 */
	@SuppressWarnings("unchecked")
	protected V evalTemplate(P template, C ctx) {
		for (K var : getVariablesFromTemplate(template)) {
			variableResultMap.put(var, doGet(var, ctx));
		}
		return (V) applyValuesToTemplate(template, variableResultMap);
	}
}
