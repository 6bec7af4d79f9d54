package com.garribex.ariane.plugin.api;

import com.garribex.cavelib.api.CaveSurveyInterface;

import java.io.InputStream;

/**
 * Import Plugins are responsible for importing survey data.
 * 
 * 
 */
public interface ImportPlugin extends Plugin {

	/**
	 * Get name of filetype
	 * @return name of filetype
	 */
	String getFileTypeName();
	
	/**
	 * Get preferred file-extension to be associated to file type.
	 * @return  file-extension
	 */
	String getFileExtension();
	
	/**
	 * Import data from file into survey object.
	 * @param survey			survey to be filled with imported data
	 * @param fileInputStream	file to be imported
	 * @return					true if successful
	 */
	boolean importFile(CaveSurveyInterface survey, InputStream fileInputStream);
}
