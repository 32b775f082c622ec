package com.quarera.common;

import com.google.a.a.a_2;
import com.quarera.common.datamodel.UserAccount;
import com.quarera.common.enums.APP;
import com.quarera.common.interfaces.AppModel;

public class FUNCTION {

	/**
	 * Input that is not a decimal long throws NumberFormatException.
	 */
	public static a_2<String, Long> TO_LONG = new a_2<String, Long>() {
		@Override
		public Long apply(String input) {
			return Long.valueOf(input);
		}
	};

	/**
	 * A null input throws NullPointerException.
	 */
	public static final a_2<AppModel, String> TO_FULLAPPID = new a_2<AppModel, String>() {
		@Override
		public String apply(AppModel input) {
			return input.getFullAppId();
		}
	};

	@SuppressWarnings("rawtypes")
	public static final a_2<UserAccount, APP> TO_APP = new a_2<UserAccount, APP>() {
		@Override
		public APP apply(UserAccount input) {
			return input.getApp();
		}
	};

}
