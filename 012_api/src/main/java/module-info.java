/**
 * The plugin interface (API)
 *
 */
module com.garribex.ariane.plugin.api {

	requires com.garribex.cavelib.api;

	exports com.garribex.ariane.plugin.api;
}
