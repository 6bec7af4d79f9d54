module com.garribex.graph{
    requires javafx.graphics;
    requires java.xml;
    requires com.garribex.typedef;
    requires com.garribex.cuda;
    requires jsat;


    exports com.garribex.graph;
}
