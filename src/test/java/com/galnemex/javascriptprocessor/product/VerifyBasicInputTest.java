package com.galnemex.javascriptprocessor.product;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VerifyBasicInputTest {

	@Test
	void fileNamesStayInsideTheirFolder() {
		assertTrue(VerifyBasicInput.verifyFileOrDirectoryName("lib-1.0_min.js"));
		for (String bad : new String[] { "", ".", "..", "../x.js", "a/b.js", "a\\b.js", "x\u0000.js", "a b.js", "c:x" }) {
			assertFalse(VerifyBasicInput.verifyFileOrDirectoryName(bad), bad);
		}
		assertFalse(VerifyBasicInput.verifyFileOrDirectoryName(null));
	}

	@Test
	void javaScriptVariableNamesAreIdentifiers() {
		for (String good : new String[] { "data", "_x", "$el", "camelCase2" }) {
			assertTrue(VerifyBasicInput.verifyJavaScriptVariableName(good), good);
		}
		for (String bad : new String[] { "", "2x", "a-b", "a.b", "x;y", "var", "function", "this" }) {
			assertFalse(VerifyBasicInput.verifyJavaScriptVariableName(bad), bad);
		}
	}

	@Test
	void ipAddressesAreLiteralsOnly() {
		for (String good : new String[] { "127.0.0.1", "255.255.255.255", "::1", "::", "fe80::1:2", "1:2:3:4:5:6:7:8", "::ffff:10.0.0.1" }) {
			assertTrue(VerifyBasicInput.verifyIPAddress(good), good);
		}
		for (String bad : new String[] { "localhost", "256.1.1.1", "1.2.3", "01.2.3.4", "1:2:3:4:5:6:7", "1::2::3", ":::", "1:2:3:4:5:6:7:8:9", "12345::1", "[::1]", "" }) {
			assertFalse(VerifyBasicInput.verifyIPAddress(bad), bad);
		}
	}
}
