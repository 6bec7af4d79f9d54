package com.garribex.ariane.plugin.api;

/**
 * Type of plugin. 
 *
 */
public enum PluginType {

	/**
	 * Export data
	 */
	EXPORT, 
	
	/**
	 * Import data
	 */
	IMPORT, 
	
	/**
	 * Translation 
	 */
	TRANSLATE, 
	
	/**
	 * Data tool 
	 */
	DATATOOL
}
