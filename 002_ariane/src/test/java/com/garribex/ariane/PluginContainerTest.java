/*
 * Checks end to end that a plugin jar placed in the plugin folder under the Ariane root is found
 * by PluginContainer.loadPlugins and supplies working import, export and translation plugins. The
 * jar is copied from the example plugin module's build output, so that module must be built before
 * this test runs. Two stations are imported into a new metric CaveFile and display data is built.
 * Exporting the project's geo coordinate list must then give the same lines back, with the first
 * field replaced by a running index.
 */
package com.garribex.ariane;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garribex.ariane.plugin.api.ExportPlugin;
import com.garribex.ariane.plugin.api.ImportPlugin;
import com.garribex.cavelib.CaveFile;
import com.garribex.types.Constant;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class PluginContainerTest {

    @Test
    void examplePluginFromThePluginFolderImportsAndExportsStations() throws Exception {
        // user.home is the build's temp folder (surefire), never the real one
        assertTrue(Path.of(Constant.ARIANE_ROOT_DIR).toAbsolutePath().startsWith(Path.of("target").toAbsolutePath()));
        // createDirectories also succeeds when the folder already exists, so repeated runs need no
        // cleanup.
        Path pluginFolder = Files.createDirectories(Path.of(Constant.ARIANE_ROOT_DIR, Constant.PLUGIN_DIR));
        // REPLACE_EXISTING lets a rerun overwrite the copy left by an earlier run. The source path
        // is relative to the module's working folder.
        Files.copy(Path.of("../examples/plugin/target/example-plugin-1.0-SNAPSHOT.jar"),
                pluginFolder.resolve("example-plugin.jar"), StandardCopyOption.REPLACE_EXISTING);
        PluginContainer container = new PluginContainer();
        container.loadPlugins();
        // Takes the first plugin of each kind. If the jar was not loaded, the list is empty and
        // get(0) throws IndexOutOfBoundsException.
        ImportPlugin importPlugin = container.getImportPlugins().get(0);
        ExportPlugin exportPlugin = container.getExportPlugins().get(0);
        assertEquals("Greffons", container.getTranslationPlugins().get(0).getTranslation("menu.plugins", Locale.FRENCH));

        CaveFile project = new CaveFile();
        project.setUnit(Constant.METERUNIT.getSymbol());
        // Each line holds a label, a station name and three numbers. On export the labels A and B
        // become 0 and 1; names and numbers are unchanged.
        String stations = "A;S1;-87.0;20.0;-6.0\nB;S2;-86.5;20.5;12.5\n";
        assertTrue(importPlugin.importFile(project, new ByteArrayInputStream(stations.getBytes(StandardCharsets.UTF_8))));
        // Display data is built before the export, which receives the project's geo coordinate
        // list.
        project.buildDisplayData(false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(exportPlugin.export(project, project.getGeoCoordinateList(), out));
        assertEquals(List.of("0;S1;-87.0;20.0;-6.0", "1;S2;-86.5;20.5;12.5"),
                out.toString(StandardCharsets.UTF_8).lines().collect(Collectors.toList()));
    }
}
