package com.garribex.ariane.plugin.api;

import java.util.List;
import java.util.Locale;

/**
 * Interface for plugins translating message keys into strings.
 *
 */
public interface TranslationPlugin extends Plugin {

	/**
	 * String key that should be used by plugin to store activated translation.
	 */
	String ACTIVATED_TRANSLATION = "ActivatedTranslation";
	
	/**
	 * Get string for given key, and given locale.
	 * 
	 * @param key     message key
	 * @param locale  target locale
	 * @return translated string
	 */
	String getTranslation(String key, Locale locale);
	
	/**
	 * Get list of supported languages
	 * @return list of supported languages
	 */
	List<Locale> getSupportedLanguages();
}
