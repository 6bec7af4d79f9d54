/**
 * Declares what the Ariane program module depends on. It exports the main package only to
 * javafx.graphics so JavaFX can start the Application subclass, and opens packages to FXML and
 * JAXB for reflective access. It also declares the translation, export and import plugin
 * interfaces that it looks up through ServiceLoader.
 */
module com.garribex.ariane {
    requires com.garribex.obj;
    requires com.garribex.cavelib;
    requires com.garribex.maptile;
    requires com.garribex.typedef;
    requires com.garribex.mnemo;
    requires com.garribex.controls;
    requires com.garribex.ariane.plugin.api;
    requires com.garribex.graph;
    requires javafx.fxml;
    requires javafx.controls;
    requires javafx.swing;
    requires javafx.media;
    requires java.logging;
    requires java.xml.bind;
    requires com.sun.xml.bind;
    requires java.prefs;
    requires com.garribex.cavelib.api;
    requires com.garribex.cuda;
    requires com.garribex.linkedmedia;
    requires com.garribex.IGRF;
        
    exports com.garribex.ariane to javafx.graphics;
    opens com.garribex.ariane.controller to javafx.fxml;
    // JAXB needs this to read and write Settings, which is in this package, as XML.
    opens com.garribex.ariane to java.xml.bind;
    opens com.garribex.ariane.controller.utils to java.xml.bind, javafx.base, javafx.fxml;
    
    uses com.garribex.ariane.plugin.api.TranslationPlugin;
    uses com.garribex.ariane.plugin.api.ExportPlugin;
    uses com.garribex.ariane.plugin.api.ImportPlugin;
}
