/**
 * Needs JavaFX graphics and base plus logging; exports the OBJLib package.
 */
module com.garribex.obj {
    requires javafx.graphics;
    requires javafx.base;
    requires java.logging;

    exports com.garribex.OBJLib;
}
