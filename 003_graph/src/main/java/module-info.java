/**
 * Declares the graph module's dependencies and exports its single package.
 */
module com.garribex.graph{
    requires javafx.graphics;
    requires java.xml;
    requires com.garribex.typedef;
    requires com.garribex.cuda;
    requires JSAT;
    requires jama;


    exports com.garribex.graph;
}
