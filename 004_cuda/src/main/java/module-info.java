/**
 * Declares this module and makes its one package visible to other modules.
 */
module com.garribex.cuda {
	exports com.garribex.cuda;
}
