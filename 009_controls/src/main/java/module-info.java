/**
 * Declares the controls module and its JavaFX dependencies, and exports the controls package.
 */
module com.garribex.controls {
    requires javafx.base;
    requires javafx.graphics;
    requires javafx.controls;

    exports com.garribex.controls;
}
