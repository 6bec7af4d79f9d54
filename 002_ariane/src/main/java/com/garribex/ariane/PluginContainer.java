/*
 * Loads plugin modules from the plugin folder under the program root into a new module layer. It
 * keeps the service providers found there in three lists, one per plugin kind. loadPlugins must
 * run before the getters return anything, and each call refills the lists.
 */
package com.garribex.ariane;

import com.garribex.ariane.plugin.api.ExportPlugin;
import com.garribex.ariane.plugin.api.ImportPlugin;
import com.garribex.ariane.plugin.api.TranslationPlugin;
import com.garribex.types.Constant;

import java.lang.module.Configuration;
import java.lang.module.ModuleFinder;
import java.lang.module.ModuleReference;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

/**
 * The plugins found on the module path and in the jars of the plugin folder, kept by kind.
 */
public final class PluginContainer {

    private final List<ImportPlugin> importPlugins = new ArrayList<>();
    private final List<ExportPlugin> exportPlugins = new ArrayList<>();
    private final List<TranslationPlugin> translationPlugins = new ArrayList<>();

    public void loadPlugins() {
        ModuleFinder finder = ModuleFinder.of(Path.of(Constant.ARIANE_ROOT_DIR, Constant.PLUGIN_DIR));
        ModuleLayer parent = ModuleLayer.boot();
        // Every module found in the folder becomes a root, so all of them are resolved; binding
        // also pulls in modules that provide services used by the resolved ones.
        List<String> roots = finder.findAll().stream().map(ModuleReference::descriptor)
                .map(descriptor -> descriptor.name()).collect(Collectors.toList());
        Configuration configuration = parent.configuration().resolveAndBind(finder, ModuleFinder.of(), roots);
        // All plugin modules share one class loader whose parent is the system class loader.
        ModuleLayer layer = parent.defineModulesWithOneLoader(configuration, ClassLoader.getSystemClassLoader());
        load(layer, ImportPlugin.class, importPlugins);
        load(layer, ExportPlugin.class, exportPlugins);
        load(layer, TranslationPlugin.class, translationPlugins);
    }

    private static <T> void load(ModuleLayer layer, Class<T> kind, List<T> plugins) {
        // Clearing first makes a repeated load replace the earlier providers rather than append to
        // them.
        plugins.clear();
        // ServiceLoader searches this layer and its parent layers, so providers in the boot layer
        // are included too.
        ServiceLoader.load(layer, kind).forEach(plugins::add);
    }

    /**
     * The live list is returned, not a copy.
     */
    public List<ImportPlugin> getImportPlugins() {
        return importPlugins;
    }

    public List<ExportPlugin> getExportPlugins() {
        return exportPlugins;
    }

    public List<TranslationPlugin> getTranslationPlugins() {
        return translationPlugins;
    }
}
