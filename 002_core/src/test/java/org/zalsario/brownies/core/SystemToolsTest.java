package org.zalsario.brownies.core;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.expectThrows;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.testng.annotations.Test;
import org.zalsario.brownies.core.exceptions.WrapperException;
import org.zalsario.brownies.core.types.Type;

public class SystemToolsTest {

	@Test
	public void typedValues() {
		System.setProperty("brownies.test.flag", "true");
		try {
			assertEquals(SystemTools.getPropertyValues().get("brownies.test.flag", Type.booleanType, false), Boolean.TRUE);
			assertEquals(SystemTools.getPropertyValues().get("brownies.test.none", Type.booleanType, false), Boolean.FALSE);
			assertNull(SystemTools.getEnvironmentValues().get("BROWNIES_TEST_NONE", Type.STRING_TYPE));
			assertEquals(SystemTools.getEnvironmentString("BROWNIES_HOME"), System.getenv("BROWNIES_HOME"));
		} finally {
			System.clearProperty("brownies.test.flag");
		}
	}

	@Test
	public void charsetsAndNumbers() {
		assertEquals(CharsetTools.encode("ä", CharsetTools.ISO88591), new byte[] { (byte) 0xe4 });
		// Unlike String.getBytes, no replacement character is written
		expectThrows(WrapperException.class, () -> CharsetTools.encode("ä", CharsetTools.ASCII));

		assertEquals(MathTools.divide(1, 4), 0.25);
		assertEquals(MathTools.divide(BigDecimal.ONE, new BigDecimal(3)).toString(), "0.3333333333333333333333333333333333");
		assertEquals(MathTools.negate(5L), Long.valueOf(-5));
		assertEquals(MathTools.negate(new BigInteger("12345678901234567890")), new BigInteger("-12345678901234567890"));
		assertEquals(MathTools.ranged(1.2, 0, 1), 1.0);
		assertEquals(NumberTools.createAnyNumber((Class) int.class), 0);
		assertEquals(NumberTools.toBigInteger(new BigDecimal("2.7")), BigInteger.TWO);
		assertEquals(ArrayTools.getNumDimensions(new int[1][2]), 2);
		assertEquals(ArrayTools.get(new int[] { 4, 5 }, 1), 5);
	}

}
