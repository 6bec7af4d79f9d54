/**
 * Exports the package and opens it to JAXB for reflective binding.
 */
module com.garribex.linkedmedia {
    requires java.xml;
    requires java.xml.bind;
    requires javafx.base;
    exports com.garribex.linkedvideo;
    opens com.garribex.linkedvideo to java.xml.bind;
}
