package com.evravex.spconnect3;

/**
 * Base for classes that carry a ServiceResult of settings, starting from a fresh empty result.
 */
public abstract class SettingsHolder {
	public ServiceResult settings = new ServiceResult();
	
}
