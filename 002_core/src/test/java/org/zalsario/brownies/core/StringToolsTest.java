package org.zalsario.brownies.core;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;

import java.util.List;

import org.testng.annotations.Test;

public class StringToolsTest {

	@Test
	public void headsAndTails() {
		// Without "If" a missing part gives null, with "If" the string is unchanged
		assertEquals(StringTools.removeHead("/svn/x", "/svn"), "/x");
		assertNull(StringTools.removeHead("/x", "/svn"));
		assertNull(StringTools.removeHead(null, "/svn"));
		assertEquals(StringTools.removeHeadIf("/x", "/svn"), "/x");
		assertEquals(StringTools.removeTail("db.script", ".script"), "db");
		assertNull(StringTools.removeTail("db", ".script"));
		assertEquals(StringTools.removeTailIf("db", ".script"), "db");
		assertEquals(StringTools.removeHeadTail("'2000-01-01'", "'", "'"), "2000-01-01");
		assertNull(StringTools.removeHeadTail("'", "'", "'"));
		assertNull(StringTools.removeHeadTail("'x", "'", "'"));
		assertEquals(StringTools.addHead("app", "c##"), "c##app");
		assertNull(StringTools.addHead(null, "c##"));
	}

	@Test
	public void parts() {
		assertEquals(StringTools.left("dir/", -1), "dir");
		assertEquals(StringTools.left("dir", 2), "di");
		assertEquals(StringTools.left("dir", 5), "dir");
		assertEquals(StringTools.left("d", -3), "");
		assertEquals(StringTools.lastChar("List<T>"), '>');
		assertEquals(StringTools.lastChar(""), (char) 0);
		assertEquals(StringTools.truncate("abcdef", 5, ".."), "abc..");
		assertEquals(StringTools.truncate("abcde", 5, ".."), "abcde");
		assertEquals(StringTools.repeat("?", 3, ","), "?,?,?");
		assertEquals(StringTools.repeat("?", 0, ","), "");
		assertEquals(StringTools.repeat("[]", 2), "[][]");
		assertEquals(StringTools.join(List.of("a", "b")), "ab");
		assertTrue(StringTools.isEmpty(null));
		assertTrue(StringTools.equalsIgnoreCase(null, null));
		assertFalse(StringTools.equalsIgnoreCase("a", null));
		assertTrue(StringTools.equalsIgnoreCase("a", "A"));
		assertFalse(StringTools.contains(null, "a"));
	}

}
