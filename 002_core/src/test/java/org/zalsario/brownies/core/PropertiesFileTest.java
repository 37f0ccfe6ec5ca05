/*
 * Tests PropertiesFile: loading a file, typed getters with and without defaults, setters, and
 * saving with sorted keys. It also covers the errors for missing files, missing keys and malformed
 * values.
 */
package org.zalsario.brownies.core;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.testng.annotations.Test;

public class PropertiesFileTest {

	@Test
	public void loadTypedGetSetAndSaveSorted() throws Exception {
		Path file = Files.createTempDirectory("props").resolve("a.properties");
		Files.writeString(file, "# comment\nname = x \nsize=2\nflag=true\nrate=1.5\n");
		PropertiesFile pf = new PropertiesFile(file.toString());
		// The saved file below still holds "x " here, so the stored value keeps its trailing blank
		// while getString returns it trimmed.
		assertEquals(pf.getString("name"), "x");
		assertEquals(pf.getInt("size"), 2);
		assertTrue(pf.getBoolean("flag"));
		assertEquals(pf.getDouble("rate"), 1.5);
		assertEquals(pf.getFloat("rate"), 1.5f);
		assertEquals(pf.getInt("missing", 7), 7);

		pf.setInt("size", 3);
		pf.setBoolean("flag", false);
		pf.setString("abc", "first");
		pf.save();
		// The keys are written sorted, one per line, and the comment line of the loaded file is
		// gone.
		assertEquals(Files.readString(file), "abc=first\nflag=false\nname=x \nrate=1.5\nsize=3\n");
		pf.setString("name", "Zürich");
		pf.save();
		// A non-ASCII value survives a save and a fresh load unchanged.
		assertEquals(new PropertiesFile(file.toString()).getString("name"), "Zürich");
	}

	@Test
	public void errors() throws Exception {
		Path dir = Files.createTempDirectory("props");
		String missing = dir.resolve("missing.properties").toString();
		expectThrows(RuntimeException.class, () -> new PropertiesFile(missing));
		PropertiesFile pf = new PropertiesFile();
		// With false, a missing file gives false instead of an exception; the path is still kept,
		// as the save below shows.
		assertFalse(pf.load(missing, false));
		pf.loadFromString("n=abc\nb=maybe");
		// An unparsable value throws even when a default is given; the default only applies to a
		// missing key, as with getInt("missing", 7).
		assertEquals(expectThrows(RuntimeException.class, () -> pf.getInt("n", 1)).getMessage(),
				"Value 'abc' of property 'n' is not a valid integer");
		expectThrows(RuntimeException.class, () -> pf.getBoolean("b", true));
		// With a third argument of true, the call returns true for "maybe", where the two-argument
		// form throws.
		assertTrue(pf.getBoolean("b", true, true));
		expectThrows(RuntimeException.class, () -> pf.getString("none"));
		// save() writes to the file given at load, even though it did not exist
		pf.save();
		assertEquals(Files.readString(dir.resolve("missing.properties")), "b=maybe\nn=abc\n");
		// A PropertiesFile that never loaded a file has no path to save to and throws.
		expectThrows(RuntimeException.class, () -> new PropertiesFile().save());
	}
}
