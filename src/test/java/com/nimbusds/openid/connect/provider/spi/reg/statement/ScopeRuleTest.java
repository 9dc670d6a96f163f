/*
 * Checks ScopeRule: filtering a requested scope with rules whose JSON paths are evaluated on a
 * statement payload, which path results count as a match, and how a malformed path is rejected.
 */
package com.nimbusds.openid.connect.provider.spi.reg.statement;

import com.nimbusds.oauth2.sdk.Scope;

import java.util.List;

import static org.junit.Assert.*;
import org.junit.Test;

public class ScopeRuleTest {


	private static ScopeRule rule(final String jsonPath) {

		return new ScopeRule(new Scope("openid"), jsonPath);
	}


	@Test
	public void testFilter() {

		Scope requested = new Scope("openid", "email", "phone", "address");
		// Only the first rule's path finds a value, so phone is dropped; address, which no rule
		// lists, is dropped as well, and the last assertion expects the requested scope to be left
		// unchanged.
		Scope out = ScopeRule.filter(requested, List.of(
			new ScopeRule(new Scope("openid", "email"), "$.software_id"),
			new ScopeRule(new Scope("phone"), "$.admin")),
			"{\"software_id\":\"s1\"}");
		assertEquals(new Scope("openid", "email"), out);
		assertEquals(new Scope("openid", "email", "phone", "address"), requested);
	}


	@Test
	public void testMatches() {

		// Per the assertions, a missing key and a JSON null don't match, a false value does, and a
		// filter that selects no array element doesn't.
		String json = "{\"a\":null,\"b\":false,\"c\":[{\"d\":1}]}";
		assertFalse(rule("$.x").matches(json));
		assertFalse(rule("$.a").matches(json));
		assertTrue(rule("$.b").matches(json));
		assertFalse(rule("$.c[?(@.d == 2)]").matches(json));
	}


	@Test(expected = IllegalArgumentException.class)
	public void testMalformedPath() {

		rule("$.[");
	}
}
