/*
 * Guava Function constants for collection transforms: parse a string to a Long, read an app
 * model's full app id, read a user account's app.
 */
package com.quarera.common;

import com.google.common.base.Function;
import com.quarera.common.datamodel.UserAccount;
import com.quarera.common.enums.APP;
import com.quarera.common.interfaces.AppModel;

public class FUNCTION {

	public static Function<String, Long> TO_LONG = new Function<String, Long>() {
		@Override
		public Long apply(String input) {
			// Long.valueOf throws NumberFormatException on non-numeric or null input.
			return Long.valueOf(input);
		}
	};

	public static final Function<AppModel, String> TO_FULLAPPID = new Function<AppModel, String>() {
		@Override
		public String apply(AppModel input) {
			return input.getFullAppId();
		}
	};

	@SuppressWarnings("rawtypes")
	public static final Function<UserAccount, APP> TO_APP = new Function<UserAccount, APP>() {
		@Override
		public APP apply(UserAccount input) {
			return input.getApp();
		}
	};

}
