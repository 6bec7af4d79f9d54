package com.garribex.ariane.plugin.api;

/**
 * Interface for data tool plugins
 *
 */
public interface DataToolPlugin extends Plugin {

}
