package com.garribex.ariane.plugin.api;

/**
 * Interface for all plugins.
 */

public interface Plugin {

	/**
	 * Plugin name for display to user
	 * @return   name
	 */
	String getName();
	
	/**
	 * Plugin type
	 * @return   plugin type
	 */
	PluginType getType();
	
	/**
	 * Show settings dialog and store new settings
	 */
	void showSettings();
}
