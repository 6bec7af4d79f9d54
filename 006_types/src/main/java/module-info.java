/**
 * Declares the module, its JavaFX and desktop needs, and exports both packages.
 */
module com.garribex.typedef {
    requires javafx.graphics;
    requires javafx.base;
    requires java.desktop;

    exports com.garribex.types;
    exports com.garribex.types.tools;
}
