/*
 * Extends a HostInfo address with a service name and a text key/value map, stored as given.
 * toString prints them as "name @ address".
 */
package com.drabevan.app.network;

import java.util.Map;

public class ServiceInfo extends HostInfo
{
	protected final String mName;
	protected final Map<String, String> mTextData;

	public String getName() {
		return mName;
	}

	public Map<String, String> getTextData() {
		return mTextData;
	}

	public ServiceInfo(String name, String ip, int port, Map<String, String> textData) {
		super(ip, port);
		mName = name;
		mTextData = textData;
	}

	@Override
	public String toString() {
		return mName + " @ " + super.toString();
	}
}
