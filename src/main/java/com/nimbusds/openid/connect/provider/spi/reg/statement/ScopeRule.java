package com.nimbusds.openid.connect.provider.spi.reg.statement;

import com.jayway.jsonpath.InvalidPathException;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;
import com.nimbusds.oauth2.sdk.Scope;

import java.util.Collection;
import java.util.StringJoiner;

import org.json.JSONArray;

/**
 * Scope rule that allows the specified scope values if the JSON path 
 * expression in the client software statement resolves successfully.
 */
public class ScopeRule {


	/**
	 * Filters a scope value (from a dynamic client registration request)
	 * based on scope rules for a specific client software statement.
	 *
	 * @param requestedScope The requested scope.
	 * @param scopeRules     The scope rules. Must not be {@code null}.
	 * @param softwareStatement A client software statement in its
	 *                            JSON format.
	 *
	 * @return The filtered scope value.
	 */
	public static Scope filter(final Scope requestedScope,
				   final Collection<ScopeRule> scopeRules,
				   final String softwareStatement) {

		// Empty input returns early, so the rules are not evaluated and the software statement is
		// never parsed.
		if (requestedScope == null || requestedScope.isEmpty())
			return new Scope(); // no scope can be allowed

		// Get scope values allowed by scope rules
		Scope allowedScopes = new Scope();
		// Every rule is evaluated, and the scope values of all matching rules are merged into one
		// allowed set.
		for (ScopeRule rule: scopeRules) {

			if (rule.matches(softwareStatement)) {
				// Scope rule resolved, so add scope values
				allowedScopes.addAll(rule.getScope());
			}
		}

		// The requested scope is copied so that retainAll leaves the caller's scope unchanged. For
		// example, requested {openid, email, phone} with allowed {openid, email} gives {openid,
		// email}.
		Scope out = new Scope(requestedScope);
		out.retainAll(allowedScopes);
		// Clients MUST NOT be allowed additional scope values that
		// they've not registered.
		return out;
	}


	/**
	 * The scope values to allow if the JSON path resolves successfully. 
	 * Must not be {@code null} or empty.
	 */
	private final Scope scope;


	/**
	 * The JSON path. Must not be {@code null} or blank.
	 */
	private final String jsonPath;


	/**
	 * The JSON path expression compiled for faster evaluation.
	 */
	private final JsonPath compiledJSONPath;
	
	
	/**
	 * Creates a new scope rule.
	 *
	 * @param scope    The scope values to allow if the JSON path resolves
	 *                 successfully. Must not be {@code null} or empty.
	 * @param jsonPath The JSON Path. Must not be {@code null} or blank.
	 */
	public ScopeRule(final Scope scope, final String jsonPath) {

		if (scope == null || scope.isEmpty()) {
			throw new IllegalArgumentException("The scope must not empty or null");
		}

		this.scope = scope;

		if (jsonPath == null || jsonPath.isBlank()) {
			throw new IllegalArgumentException("The JSON path must not be blank or null");
		}

		this.jsonPath = jsonPath;

		try {
			// The path is compiled once here, so a malformed path fails at construction as an
			// IllegalArgumentException, not on every match.
			this.compiledJSONPath = JsonPath.compile(jsonPath);
		} catch (InvalidPathException e) {
			throw new IllegalArgumentException("Invalid JSON path: " + e.getMessage(), e);
		}
	}
	

	/**
	 * Returns the scope values to allow if the JSON path resolves 
	 * successfully.
	 *
	 * @return The scope values. Must not be {@code null} or empty.
	 */
	public Scope getScope() {
	
		return scope;
	}
	

	/**
	 * Returns the JSON path.
	 *
	 * @return The JSON path.
	 */
	public String getJSONPath() {
	
		return jsonPath;
	}
	
	
	/**
	 * Returns {@code true} if the specified JSON document matches the
	 * scope rule, else {@code false}.
	 *
	 * @param json The JSON document.
	 *
	 * @return {@code true} if the rule matches the JSON document, else
	 *         {@code false}.
	 */
	public boolean matches(final String json) {

		Object matches;

		try {
			// Only a missing path counts as no match; any other exception from read reaches the
			// caller.
			matches = compiledJSONPath.read(json);
		} catch (PathNotFoundException e) {
			return false; // not matched
		}

		// The org.json JSONArray is not a Collection, so it needs its own check; an empty result,
		// such as a filter matching nothing, is not a match.
		if (matches instanceof JSONArray) {
			return ! ((JSONArray) matches).isEmpty();
		} else if (matches instanceof Collection<?>) {
			return ! ((Collection<?>)matches).isEmpty();
		}

		// A path resolving to JSON null is not a match; any other value, including false or 0, is.
		return matches != null;
	}
	
	
	@Override
        public String toString() {
                
                return new StringJoiner(", ", "[", "]")
                        .add("scope='" + scope + "'")
                        .add("jsonPath='" + jsonPath + "'")
                        .toString();
        }
}
