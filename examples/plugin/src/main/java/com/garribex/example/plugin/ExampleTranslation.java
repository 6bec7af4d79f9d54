/*
 * A translation plugin that maps five plugin-menu keys to French when French is asked for, and
 * otherwise returns the key itself. Its name, type and supported language list are constants.
 * showSettings only shows an information dialog naming the plugin.
 */
package com.garribex.example.plugin;

import com.garribex.ariane.plugin.api.PluginType;
import com.garribex.ariane.plugin.api.TranslationPlugin;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * French for the plugin menu's keys; other keys and languages come back unchanged.
 */
public final class ExampleTranslation implements TranslationPlugin {

    /**
     * Map.of makes an unmodifiable map that rejects duplicate keys when the class is initialised.
     */
    private static final Map<String, String> FRENCH = Map.of(
            "menu.plugins", "Greffons",
            "plugin.import", "Importer",
            "plugin.export", "Exporter",
            "plugin.translation", "Traduction",
            "plugin.settings", "Réglages");

    @Override
    public String getName() {
        return "Example translation";
    }

    @Override
    public PluginType getType() {
        return PluginType.TRANSLATE;
    }

    @Override
    public void showSettings() {
        Settings.show(getName());
    }

    @Override
    public String getTranslation(String key, Locale locale) {
        // Only the language code is compared, so any French region, such as fr-CA or fr-FR,
        // matches.
        if (locale.getLanguage().equals(Locale.FRENCH.getLanguage())) {
            // A French request for an unlisted key such as "menu.file" returns "menu.file"
            // unchanged.
            return FRENCH.getOrDefault(key, key);
        }
        return key;
    }

    @Override
    public List<Locale> getSupportedLanguages() {
        return List.of(Locale.FRENCH);
    }
}
