/**
 * Declares the cavelib module: the sibling modules, JavaFX, XML binding, HTTP and JSON it depends
 * on, and the packages it makes visible to callers.
 */
module com.garribex.cavelib {
    requires com.garribex.typedef;
    requires com.garribex.IGRF;
    requires com.garribex.graph;

    requires javafx.base;
    requires javafx.graphics;
    requires javafx.controls;

    requires java.logging;
    requires java.xml;
    requires java.xml.bind;
    requires com.sun.xml.bind;
    requires java.net.http;
    requires java.json;
    requires com.garribex.maptile;
    requires com.garribex.cavelib.api;
    requires proj4j;

    exports com.garribex.cavelib;
    exports com.garribex.cavelib.carto;
    exports com.garribex.cavelib.component.corridor;
    exports com.garribex.cavelib.utils;
    exports com.garribex.cavelib.SRVImport;
    exports com.garribex.cavelib.aggregator;
    exports com.garribex.cavelib.component;
    exports com.garribex.cavelib.exceptions;
    exports com.garribex.cavelib.task;

    // Opening these packages lets reflection-based frameworks such as JAXB reach their non-public
    // members at run time, which exporting alone does not allow.
    opens com.garribex.cavelib.carto;
    opens com.garribex.cavelib ;
    opens com.garribex.cavelib.component;
    opens com.garribex.cavelib.component.corridor ;
}
