package org.zalsario.brownies.core.exec;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.expectThrows;

import org.testng.annotations.Test;

public class ExecTest {

	@Test
	public void runCommands() {
		Exec exec = new Exec().setDirectory("/").setUseShell(true);
		assertEquals(exec.setArgLine("pwd && echo err >&2").execute().getMessage(), "/\nerr\n");
		assertEquals(new Exec().setArgLine(" echo  a   b").execute().getMessage(), "a b\n");
		exec.setArgLine("exit 3").execute();
		expectThrows(IllegalArgumentException.class, () -> exec.setThrowOnError(true).execute());
	}

}
