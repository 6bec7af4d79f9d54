/**
 * An example plugin: import and export of a plain station list, and a small translation.
 */
module com.garribex.example.plugin {
    requires com.garribex.ariane.plugin.api;
    requires com.garribex.cavelib.api;
    requires com.garribex.cavelib;
    requires javafx.controls;

    provides com.garribex.ariane.plugin.api.ImportPlugin with com.garribex.example.plugin.StationListImport;
    provides com.garribex.ariane.plugin.api.ExportPlugin with com.garribex.example.plugin.StationListExport;
    provides com.garribex.ariane.plugin.api.TranslationPlugin with com.garribex.example.plugin.ExampleTranslation;
}
