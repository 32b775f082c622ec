/*
 * Returns token parameters as a String map for a given APP and email.
 */
package com.quarera.common.interfaces;

import com.quarera.common.enums.APP;

import java.util.Map;

public interface TokenProvider {
	Map<String, String> getTokenParams(APP app, String email);
}
