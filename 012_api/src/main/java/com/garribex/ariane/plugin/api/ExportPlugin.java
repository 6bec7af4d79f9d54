package com.garribex.ariane.plugin.api;

import com.garribex.cavelib.api.CaveSurveyInterface;
import com.garribex.cavelib.api.StationInterface;

import java.io.OutputStream;
import java.util.List;

/**
 * Interface for plugins that are responsible of exporting data
 *
 */
public interface ExportPlugin extends Plugin {
	
	/**
	 * Get file-type name.
	 * @return	name of file-type
	 */
	String getFileTypeName();

	/**
	 * Get preferred file extension
	 * @return file extension
	 */
	String getFileExtension();
	
	/**
	 * Export cave survey
	 * @param survey           survey
	 * @param orderedStations  list of stations in the order to be exported
	 * @param outputStream     output stream
	 * @return                 true if successful
	 */
	boolean export(CaveSurveyInterface survey, List<StationInterface> orderedStations, OutputStream outputStream);
}
