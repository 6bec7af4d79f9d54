/*
 * Holds the one shared state object that the controllers and builders read and write: units, the
 * station filter bitset, observable redraw and filter flags, the main cave file, settings, recent
 * projects and references to each controller. The constructor first sets up defaults. It then
 * replaces the settings and recent-project list with versions read by JAXB from XML files in the
 * Ariane root directory, and falls back to new objects when reading fails. save writes both files
 * back and stores the declination cache. Nothing in this class assigns the controller fields; they
 * stay null until outside code sets them.
 */
package com.garribex.ariane;

import com.garribex.IGRF.Declination;
import com.garribex.ariane.controller.ActionPaneController;
import com.garribex.ariane.controller.AggregatorController;
import com.garribex.ariane.controller.AnnotationController;
import com.garribex.ariane.controller.CartoToolController;
import com.garribex.ariane.controller.ComplexProfileController;
import com.garribex.ariane.controller.DataMixerController;
import com.garribex.ariane.controller.DataTableController;
import com.garribex.ariane.controller.DataToolController;
import com.garribex.ariane.controller.DataWizardController;
import com.garribex.ariane.controller.DisplayToolController;
import com.garribex.ariane.controller.LayerController;
import com.garribex.ariane.controller.LibraryController;
import com.garribex.ariane.controller.LoopController;
import com.garribex.ariane.controller.MainController;
import com.garribex.ariane.controller.Map3DController;
import com.garribex.ariane.controller.MapController;
import com.garribex.ariane.controller.OptionsController;
import com.garribex.ariane.controller.ProfileController;
import com.garribex.ariane.controller.ReportController;
import com.garribex.ariane.controller.StatisticsController;
import com.garribex.ariane.controller.StyleBarController;
import com.garribex.ariane.controller.utils.RecentProjects;
import com.garribex.cavelib.CaveFile;
import com.garribex.satellite.SatelliteImageSet;
import com.garribex.types.Constant;
import com.garribex.types.Units;
import com.garribex.types.tools.Profiling;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.BitSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.ConditionalFeature;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Parent;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

public final class CoreContext {

    /**
     * Created eagerly when the class initializes, so the constructor's file loading runs on first
     * access to the class.
     */
    private static final CoreContext INSTANCE = new CoreContext();

    /**
     * One bit per station. Its capacity comes from Constant.MAX_STATIONS, and the reset methods
     * below set or clear its bits.
     */
    public final BitSet filterArray;
    public final Units units;
    public final boolean support3D;
    /**
     * Exposed as properties so views can bind or listen to redraw and filter changes.
     */
    private final BooleanProperty needRedraw = new SimpleBooleanProperty(false);
    private final BooleanProperty dataFiltered = new SimpleBooleanProperty(false);
    /**
     * This file starts with metric units, set in the constructor.
     */
    public CaveFile mainCaveFile;
    public Settings settings;
    public boolean isReadyForDisplay;
    public Parent root;
    public RecentProjects recentProjects;
    public ReportController reportController;
    public MainController mainController;
    public StatisticsController statisticsController;
    public ProfileController profileController;
    public DataToolController dataToolController;
    public DataWizardController dataWizardController;
    public DataTableController dataTableController;
    public Map3DController map3DController;
    public MapController mapController;
    public LibraryController libraryController;
    public OptionsController optionsController;
    public LoopController loopController;
    public AnnotationController annotationController;
    public ComplexProfileController complexProfileController;
    public ActionPaneController actionPaneController;
    public DisplayToolController displayToolController;
    public CartoToolController cartoToolController;
    public StyleBarController styleBarController;
    public LayerController layerController;
    public AggregatorController aggregatorController;
    public DataMixerController dataMixerController;
    public SatelliteImageSet satelliteImageSet;

    public CoreContext() {
        units = new Units();
        support3D = Platform.isSupported(ConditionalFeature.SCENE3D);
        isReadyForDisplay = true;
        // A default Settings exists from this point, and the loaded or fresh Settings below
        // replaces it.
        settings = new Settings();
        filterArray = new BitSet(Constant.MAX_STATIONS);
        // Meters are added before feet, so meters comes first in the unit list.
        initUnit();
        mainCaveFile = new CaveFile();
        mainCaveFile.setUnit(Constant.METERUNIT.getSymbol());

        try {
            settings = loadDisplaySettings();
        } catch (JAXBException | IOException ex) {
            Logger.getLogger(CoreContext.class.getName()).log(Level.INFO, null, ex);
            settings = new Settings();
        }
        try {
            // loadProjectLibrary handles a missing file and JAXB errors itself. Any other
            // IOException ends up here, which leaves recentProjects null.
            loadProjectLibrary();
        } catch (IOException ex) {
            Logger.getLogger(CoreContext.class.getName()).log(Level.INFO, null, ex);
        }
        if (Constant.PROFILING_CORE) {
            Profiling.startTimer();
        }
    }

    public static CoreContext getInstance() {
        return INSTANCE;
    }

    private void initUnit() {
        units.getItems().add(Constant.METERUNIT);
        units.getItems().add(Constant.FEETUNIT);
    }

    public boolean isDataFiltered() {
        return dataFiltered.get();
    }

    public BooleanProperty dataFilteredProperty() {
        return dataFiltered;
    }

    public void setDataFiltered(boolean dataFiltered) {
        this.dataFiltered.set(dataFiltered);
    }

    /**
     * flip runs up to size(), the BitSet's allocated capacity rounded up to a multiple of 64. For
     * example, new BitSet(100) has size 128, so all 128 bits become true, not only the first 100.
     */
    public void resetFilterArrayToTrue() {
        filterArray.clear();
        filterArray.flip(0, filterArray.size());
    }

    public void resetFilterArrayToFalse() {
        filterArray.clear();
    }

    public void setNeedRedraw(boolean value) {
        needRedraw.set(value);
    }

    public BooleanProperty needRedrawProperty() {
        return needRedraw;
    }

    /**
     * Reads the XML file named displaysettings in the Ariane root directory. try-with-resources
     * closes the stream even when unmarshalling throws.
     */
    private Settings loadDisplaySettings() throws JAXBException, IOException {
        Settings settings;

        try (FileInputStream theFile = new FileInputStream(Constant.ARIANE_ROOT_DIR + Constant.FILE_SEPARATOR + "displaysettings")) {
            JAXBContext context = JAXBContext.newInstance(Settings.class);
            Unmarshaller um = context.createUnmarshaller();

            settings = (Settings) um.unmarshal(theFile);
        }

        return settings;
    }

    private void loadProjectLibrary() throws IOException {
        try {
            recentProjects = loadProjects();
        } catch (FileNotFoundException | JAXBException ex) {
            recentProjects = new RecentProjects();
            Logger.getLogger(CoreContext.class.getName()).log(Level.INFO, null, ex);
        }
    }

    private RecentProjects loadProjects() throws JAXBException, IOException {
        RecentProjects projects;

        try (FileInputStream theFile = new FileInputStream(Constant.ARIANE_ROOT_DIR + Constant.FILE_SEPARATOR + "recentprojects")) {
            JAXBContext context = JAXBContext.newInstance(RecentProjects.class);
            Unmarshaller um = context.createUnmarshaller();

            projects = (RecentProjects) um.unmarshal(theFile);
            // Every project read from disk starts hidden.
            projects.listProjects.forEach((s) -> {
                s.setVisible(false);
            });
        }

        return projects;
    }

    /**
     * Writes indented XML over any existing file. JAXB errors are logged as SEVERE and swallowed,
     * while IOException goes to the caller.
     */
    private void saveDisplaySettings() throws IOException {
        try {
            JAXBContext context = JAXBContext.newInstance(Settings.class);
            Marshaller m = context.createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

            try (FileOutputStream outstream = new FileOutputStream(Constant.ARIANE_ROOT_DIR + Constant.FILE_SEPARATOR + "displaysettings")) {
                m.marshal(settings, outstream);
            }
        } catch (JAXBException ex) {
            Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void saveProjects() throws IOException {
        try {
            JAXBContext context = JAXBContext.newInstance(RecentProjects.class);
            Marshaller m = context.createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            try (FileOutputStream outstream = new FileOutputStream(Constant.ARIANE_ROOT_DIR + Constant.FILE_SEPARATOR + "recentprojects")) {
                m.marshal(recentProjects, outstream);
            }
        } catch (JAXBException ex) {
            Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Steps run in order and share one catch block. An IOException from writing settings skips
     * saving the projects and the declination cache.
     */
    public void save() {
        try {
            saveDisplaySettings();
            saveProjects();
            Declination.saveCacheDeclinationCorrection();
        } catch (IOException ex) {
            Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public void loadDefaultSettings(){
        // Resets the existing Settings object, so the reference held in settings stays the same,
        // then asks the builder to rebuild and redraw.
        settings.defaultSettings();
        BuilderContext.getInstance().rebuildRedraw();
    }
}
