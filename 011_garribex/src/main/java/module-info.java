/**
 * Module needing JavaFX graphics, the Swing bridge and logging, and exporting the GeoTIFF,
 * satellite and overlay packages.
 */
module com.garribex.maptile {
	requires javafx.base;
	requires javafx.graphics;

    requires com.garribex.typedef;

	requires javafx.swing;
	requires java.logging;
	exports com.garribex.geotiff;
	exports com.garribex.satellite;
	exports com.garribex.overlay;
}
