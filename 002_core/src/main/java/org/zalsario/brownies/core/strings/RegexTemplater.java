/*
 * Evaluates string templates whose placeholders name other variables, substituting each variable's
 * value recursively through the TemplateEvaluator base. A placeholder may be written name:suffix.
 * The suffix extends a base name that is carried down through nested evaluation in a Context, and
 * a placeholder with an empty name part is replaced by that base name in braces. get optionally
 * passes results through an operator.
 */
package org.zalsario.brownies.core.strings;

import java.util.HashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.StringTools;
import org.zalsario.brownies.core.conditional.ConditionalOperator;
import org.zalsario.brownies.core.expr.TemplateEvaluator;
import org.zalsario.brownies.core.objects.Pair;
import org.zalsario.brownies.core.print.PrintTools;
import org.zalsario.brownies.core.strings.text.TextCaseTools;

public class RegexTemplater extends TemplateEvaluator<String, String, String, RegexTemplater.Context> {
	
	UnaryOperator<String> operator;
	
	/**
	 * Holds the state of one evaluation: recurseMap marks a variable false while it is being
	 * expanded and true once it is done.
	 */
	static class Context {
		String baseName = "";
		Map<String, Boolean> recurseMap = new HashMap<>();
	}

	public ConditionalOperator<String> getConditionalOperator() {
		// Creates a pipe-mode ConditionalOperator on first use; an existing operator is checked to
		// be of that type before the cast.
		if (operator == null) {
			operator = new ConditionalOperator<String>().setPipeMode(true);
		} else {
			CheckTools.checkTypeOf(operator, ConditionalOperator.class);
		}
		return (ConditionalOperator<String>)operator;
	}

	@Override
	protected IList<String> getVariablesFromTemplate(String template) {
		StringFormat sf = new StringFormat(template);
		IList<Object> args = sf.getArgs();
		return args.map(o -> PrintTools.toString(o, null));
	}

	@Override
	protected String applyValuesToTemplate(String template, Map<String, String> variableResultMap) {
		return StringFormatter.format(template, variableResultMap);
	}

	@Override
	public String get(String var) {
		String value = super.get(var);
		if (operator != null) {
			value = operator.apply(value);
		}
		return value;
	}
	
	@Override
	protected String doGet(String var) {
		// Each top-level lookup starts a fresh Context with an empty base name and no recursion
		// marks.
		return doGet(var, new Context());
	}
	
	@Override
	protected String evalTemplate(String template, Context ctx) {
		IList<String> vars = getVariablesFromTemplate(template);
		for (String var : vars) {
			Pair<String> vs = splitVar(var);
			String localVar = vs.getFirst();
			// With base order, the placeholder {x:item} evaluates x with base orderItem.
			String newBaseName = buildName(ctx.baseName, vs.getLast());
			// Under base order, {:id} becomes the literal text {orderId}.
			if (StringTools.isEmpty(localVar)) {
				// Var does not start with variable name, so just compute new base name
				getVariableResultMap().put(var, "{" + newBaseName + "}");
				continue;
			}
			
			// Verify that we do not recurse in variables
			Boolean rec = ctx.recurseMap.get(localVar);
			// false means localVar is still being expanded higher up the chain, so meeting it
			// again is a cycle and fails; true means it finished earlier and may be used again.
			if (rec != null) {
				CheckTools.check(rec.booleanValue(), "Recursion in template: {}", localVar);
			} else {
				ctx.recurseMap.put(localVar, false);
			}
			// The base name is swapped in for the nested call and restored afterwards, so sibling
			// placeholders see the original base.
			String n = ctx.baseName;
			ctx.baseName = newBaseName;
			String vv = doGet(localVar, ctx);
			ctx.baseName = n;
			ctx.recurseMap.put(localVar, true);
			getVariableResultMap().put(var, vv);
		}
		
		return applyValuesToTemplate(template, getVariableResultMap());
	}
	
	String buildName(String name1, String name2) {
		if (name1.isEmpty()) {
			return name2;
		} else if (name2.isEmpty()) {
			return name1;
		} else {
			return name1 + TextCaseTools.toFirstUpper(name2);
		}
	}
	
	Pair<String> splitVar(String var) {
		// Splits at the first colon, so a:b:c gives (a, b:c); null or a var without a colon gives
		// the whole var and an empty suffix.
		int index = (var != null) ? var.indexOf(':') : -1;
		if (index != -1) {
			return Pair.of(
					var.substring(0, index),
					var.substring(index + 1));
		} else {
			return Pair.of(var, "");
		}
	}

}
