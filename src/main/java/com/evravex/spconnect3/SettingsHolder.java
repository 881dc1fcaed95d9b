package com.evravex.spconnect3;

/**
 * Base for web-service results: the status of the call, starting from a fresh empty result.
 */
public abstract class SettingsHolder {
	public ServiceResult call = new ServiceResult();
	
}
