package com.quarera.common.datamodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One install of the app on an Android device: the device id, the app's package, the accounts'
 * emails and the push registration id.
 */
public class AndroidDevice implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String packageName;
	private List<String> emails = new ArrayList<String>();
	private String gcmId;

	public AndroidDevice(String id, String packageName, List<String> emails) {
		this.id = id;
		this.packageName = packageName;
		if (emails != null) {
			this.emails.addAll(emails);
		}
	}

	public String getId() {
		return id;
	}

	public String getPackageName() {
		return packageName;
	}

	public List<String> getEmails() {
		return emails;
	}

	public void setGcmId(String gcmId) {
		this.gcmId = gcmId;
	}

	@Override
	public String toString() {
		return "AndroidDevice " + id + " " + packageName + " emails:" + emails + " gcmId:" + gcmId;
	}
}
