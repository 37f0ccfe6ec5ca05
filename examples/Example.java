import java.util.Arrays;

import org.zalsario.brownies.core.diff.ListDiff;
import org.zalsario.brownies.core.json.JsonFormatter;
import org.zalsario.brownies.core.json.JsonValue;
import org.zalsario.brownies.javassist.analyzer.ApplicationDefPrinter;
import org.zalsario.brownies.javassist.analyzer.ClassDef;
import org.zalsario.brownies.javassist.analyzer.JavaAnalyzer;

/**
 * A short tour of the library: parse and format JSON, diff two lists, analyse a class and print it.
 * Run it as README.md says; the arguments are optional: a JSON text, two comma separated lists and a class name.
 */
public class Example {

	public static void main(String[] args) {
		String json = (args.length > 0) ? args[0] : "{\"name\": \"brownies\", \"parts\": [\"core\", \"sql\"], \"size\": 8}";
		String list1 = (args.length > 1) ? args[1] : "a,b,c,d";
		String list2 = (args.length > 2) ? args[2] : "a,c,d,e";
		String className = (args.length > 3) ? args[3] : "org.zalsario.brownies.core.objects.Pair";

		// JSON: parse, change by path, format
		JsonValue value = JsonValue.parse(json);
		System.out.println("JSON, minified: " + JsonFormatter.format(value, JsonFormatter.Format.MINIFIED));
		System.out.println("JSON, pretty:\n" + JsonFormatter.format(value, JsonFormatter.Format.PRETTY));

		// Diff of two lists: each pair shows the state and the elements on both sides
		ListDiff<String> diff = ListDiff.create(Arrays.asList(list1.split(",")), Arrays.asList(list2.split(",")));
		System.out.println("Diff of [" + list1 + "] and [" + list2 + "]:");
		diff.diffAsPairElem().forEach(p -> System.out.println("  " + p));

		// Analyse a class from its bytecode and print the model
		ClassDef cd = new JavaAnalyzer().analyzeClass(load(className));
		System.out.println("Class " + className + ":\n" + new ApplicationDefPrinter().printClass(cd));
	}

	static Class<?> load(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("Class not found: " + name, e);
		}
	}
}
