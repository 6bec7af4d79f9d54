/**
 * The interfaces through which plugins see a survey and its stations.
 */
module com.garribex.cavelib.api {
    exports com.garribex.cavelib.api;
}
