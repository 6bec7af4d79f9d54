/**
 * Exports the IGRF package and depends on the typedef module.
 */
module com.garribex.IGRF {
    requires com.garribex.typedef;

    exports com.garribex.IGRF;

			}
