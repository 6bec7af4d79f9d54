/*
 * Fetches the latest published version as the whole response body of the update address, decoded
 * as UTF-8.
 */
package com.garribex.ariane;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class LicenseContext {

    private static final LicenseContext INSTANCE = new LicenseContext();

    /** The address answering the latest published version; the system property "ariane.update.url" replaces it. */
    private static final String UPDATE_URL = "http://www.cave-survey.example/latest-version";

    public static LicenseContext getInstance() {
        return INSTANCE;
    }

    /**
     * The body is returned as is, including any trailing line break. A connection or read failure
     * is rethrown as UncheckedIOException, so callers must catch that.
     */
    public String getLatestVersion() {
        try (InputStream in = new URL(System.getProperty("ariane.update.url", UPDATE_URL)).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
