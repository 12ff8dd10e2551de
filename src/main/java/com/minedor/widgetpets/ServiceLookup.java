package com.minedor.widgetpets;

public final class ServiceLookup {
	
	private ServiceLookup() {}
	
	/**
	 * Wraps Context.getSystemService(Class), which exists from API 23.
	 */
	@SuppressWarnings("rawtypes")
	public static Object getService(MainActivity context, Class c) {
		return context.getSystemService(c);
	}
}
