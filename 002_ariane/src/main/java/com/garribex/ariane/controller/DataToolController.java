/*
 * Provides a panel of data-editing tools for the open survey project. Each tool is a DataTool
 * holding an ordered list of entries and an apply handler. initDataTools registers the tools by
 * name in the choice box, and picking a name (or reloading) makes updateToolDataFields rebuild
 * dataToolVBox with one control per entry, in entry order. When the apply button fires, the
 * handler reads those controls back by child index, checks the inputs, records an undo step for
 * most tools, and edits the survey records or project settings held by CoreContext. It then asks
 * BuilderContext to rebuild and redraw, or refreshes the header, so each tool's entry order and
 * its handler's indices must stay in step.
 */
package com.garribex.ariane.controller;

import com.garribex.ariane.BuilderContext;
import com.garribex.ariane.CoreContext;
import com.garribex.ariane.controller.utils.ComboBoxAutoComplete;
import com.garribex.ariane.controller.utils.DataTool;
import com.garribex.ariane.controller.utils.DataToolEntry;
import com.garribex.ariane.controller.utils.DataToolEntryType;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.types.Constant;
import com.garribex.types.tools.Utils;

import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * Implements Initializable, so JavaFX calls initialize once the FXML fields below are injected;
 * every control the panel shows is created in code rather than declared in FXML.
 */
public final class DataToolController implements Initializable {

    /**
     * Tool definitions in the order their names appear in the choice box; lookups by name take the
     * first match, so each name must be unique for its tool to be reachable.
     */
    private final ArrayList<DataTool> dataTools;

    /**
     * Shared singletons: core holds the open cave file, the main controller and the cached
     * satellite image set, and builder performs the rebuild and redraw after an edit.
     */
    private final CoreContext core = CoreContext.getInstance();
    private final BuilderContext builder = BuilderContext.getInstance();

    public DataToolController() {
        this.dataTools = new ArrayList<>();
    }

    /**
     * Raw ChoiceBox holding the tool names as strings; its selection listener decides which
     * controls are shown.
     */
    @FXML
    private ChoiceBox dataToolChoiceBox;

    /**
     * Host for the current tool's controls; handlers read it back with getChildren().get(i), where
     * i is the entry's position in that tool's entry list.
     */
    @FXML
    private VBox dataToolVBox;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Runs after injection because the setup below adds items and a listener to
        // dataToolChoiceBox.
        this.initDataTools();
    }

    /**
     * Every entry added here, including a TEXTLABEL, later becomes exactly one child of
     * dataToolVBox, so the order of the add calls fixes the indices its handler reads. For the
     * lock-range tool that gives 0 FROM label, 1 first station list, 2 TO label, 3 second station
     * list, 4 apply button.
     */
    private void initDataTools() {
        DataTool renameSection = new DataTool("SECTION -> RENAME");
        renameSection.getEntries().add(new DataToolEntry(DataToolEntryType.LISTSECTION, "SECTION"));
        renameSection.getEntries().add(new DataToolEntry(DataToolEntryType.TEXTFIELD, "NEW NAME"));
        renameSection.getEntries().add(new DataToolEntry(DataToolEntryType.APPLY, "APPLY"));
        renameSection.setOnApplyActionEvent(onDataToolRenameSection());

        DataTool renameExplorer = new DataTool("EXPLORER -> RENAME AN INSTANCE");
        renameExplorer.getEntries().add(new DataToolEntry(DataToolEntryType.LISTEXPLORER, "EXPLORER"));
        renameExplorer.getEntries().add(new DataToolEntry(DataToolEntryType.TEXTFIELD, "NEW EXPLORER NAME"));
        renameExplorer.getEntries().add(new DataToolEntry(DataToolEntryType.TEXTFIELD, "NEW SURVEYOR NAME"));
        renameExplorer.getEntries().add(new DataToolEntry(DataToolEntryType.APPLY, "APPLY"));
        renameExplorer.setOnApplyActionEvent(onDataToolRenameExplorer());

        DataTool changeColorSection = new DataTool("SECTION -> CHANGE THE COLOR");
        changeColorSection.getEntries().add(new DataToolEntry(DataToolEntryType.LISTSECTION, "EXPLORER"));
        changeColorSection.getEntries().add(new DataToolEntry(DataToolEntryType.COLORCHOOSER, "NEW COLOR"));
        changeColorSection.getEntries().add(new DataToolEntry(DataToolEntryType.APPLY, "APPLY"));
        changeColorSection.setOnApplyActionEvent(onDataToolChangeColorSection());

        DataTool renameExplorerOfSection = new DataTool("SECTION -> RENAME EXPLORER");
        renameExplorerOfSection.getEntries().add(new DataToolEntry(DataToolEntryType.LISTSECTION, "SECTION"));
        renameExplorerOfSection.getEntries().add(new DataToolEntry(DataToolEntryType.TEXTFIELD, "NEW EXPLORER NAME"));
        renameExplorerOfSection.getEntries().add(new DataToolEntry(DataToolEntryType.TEXTFIELD, "NEW SURVEYOR NAME"));
        renameExplorerOfSection.getEntries().add(new DataToolEntry(DataToolEntryType.APPLY, "APPLY"));
        renameExplorerOfSection.setOnApplyActionEvent(onDataToolRenameExplorerOfSection());

        DataTool deleteSection = new DataTool("SECTION -> DELETE");
        deleteSection.getEntries().add(new DataToolEntry(DataToolEntryType.LISTSECTION, "SECTION"));
        deleteSection.getEntries().add(new DataToolEntry(DataToolEntryType.APPLY, "APPLY"));
        deleteSection.setOnApplyActionEvent(onDataToolDeleteSection());

        // Only an apply entry, so its button sits at index 0 and the handler reads index 0.
        DataTool deleteStationName = new DataTool("STATION -> DELETE ALL NAMES");
        deleteStationName.getEntries().add(new DataToolEntry(DataToolEntryType.APPLY, "APPLY"));
        deleteStationName.setOnApplyActionEvent(onDataToolDeleteAllStationName());

        DataTool lockStationRange = new DataTool("STATION -> LOCK RANGE");
        lockStationRange.getEntries().add(new DataToolEntry(DataToolEntryType.TEXTLABEL, "FROM"));
        lockStationRange.getEntries().add(new DataToolEntry(DataToolEntryType.LISTSTATION, "STATION"));
        lockStationRange.getEntries().add(new DataToolEntry(DataToolEntryType.TEXTLABEL, "TO"));
        lockStationRange.getEntries().add(new DataToolEntry(DataToolEntryType.LISTSTATION, "STATION"));
        lockStationRange.getEntries().add(new DataToolEntry(DataToolEntryType.APPLY, "APPLY"));
        lockStationRange.setOnApplyActionEvent(onDataToolLockStationRange());

        DataTool unlockStationRange = new DataTool("STATION -> UNLOCK RANGE");
        unlockStationRange.getEntries().add(new DataToolEntry(DataToolEntryType.TEXTLABEL, "FROM"));
        unlockStationRange.getEntries().add(new DataToolEntry(DataToolEntryType.LISTSTATION, "STATION"));
        unlockStationRange.getEntries().add(new DataToolEntry(DataToolEntryType.TEXTLABEL, "TO"));
        unlockStationRange.getEntries().add(new DataToolEntry(DataToolEntryType.LISTSTATION, "STATION"));
        unlockStationRange.getEntries().add(new DataToolEntry(DataToolEntryType.APPLY, "APPLY"));
        unlockStationRange.setOnApplyActionEvent(onDataToolUnlockStationRange());

        DataTool renameProject = new DataTool("PROJECT -> RENAME");
        renameProject.getEntries().add(new DataToolEntry(DataToolEntryType.TEXTFIELD, "NEW NAME"));
        renameProject.getEntries().add(new DataToolEntry(DataToolEntryType.APPLY, "APPLY"));
        renameProject.setOnApplyActionEvent(onDataToolRenameProject());

        DataTool changeGeocodeProject = new DataTool("PROJECT -> CHANGE GEOCODE");
        changeGeocodeProject.getEntries().add(new DataToolEntry(DataToolEntryType.TEXTFIELD, "NEW GEOCODE"));
        changeGeocodeProject.getEntries().add(new DataToolEntry(DataToolEntryType.APPLY, "APPLY"));
        changeGeocodeProject.setOnApplyActionEvent(onDataToolChangeGeocodeProject());

        DataTool changeUnitProject = new DataTool("PROJECT -> CHANGE UNIT");
        // The placeholder is filled when the controls are built, not when the tool is created, so
        // it reflects the unit at the moment of selection or reload.
        changeUnitProject.getEntries().add(new DataToolEntry(DataToolEntryType.TEXTLABEL, "CHANGE UNIT TO : {UNIT}"));
        changeUnitProject.getEntries().add(new DataToolEntry(DataToolEntryType.APPLY, "APPLY"));
        changeUnitProject.setOnApplyActionEvent(onDataToolChangeUnitProject());

        DataTool changeAzimuthModeProject = new DataTool("PROJECT -> CHANGE DECLINATION CORRECTION MODE");
        changeAzimuthModeProject.getEntries().add(new DataToolEntry(DataToolEntryType.TEXTLABEL, "CURRENT AZIMUTH MODE : {DECOMODE}"));
        changeAzimuthModeProject.getEntries().add(new DataToolEntry(DataToolEntryType.APPLY, "APPLY"));
        changeAzimuthModeProject.setOnApplyActionEvent(onDataToolChangeAzimuthModeProject());

        DataTool anonymizeProject = new DataTool("PROJECT -> MAKE ANONYMOUS");
        // The label is only a caption; the handler alone decides which values are actually
        // replaced.
        anonymizeProject.getEntries().add(new DataToolEntry(DataToolEntryType.TEXTLABEL, "REMOVE COMMENT,SECTION,EXPLORER,DATE"));
        anonymizeProject.getEntries().add(new DataToolEntry(DataToolEntryType.APPLY, "ANONYMIZE"));
        anonymizeProject.setOnApplyActionEvent(onDataToolAnonymizeProject());

        DataTool autoCorrectProject = new DataTool("PROJECT -> AUTO-CORRECT INCOHERENT DATA");
        autoCorrectProject.getEntries().add(new DataToolEntry(DataToolEntryType.TEXTLABEL, "CHANGES LENGTH TO AVOID INCOHERENCE"));
        autoCorrectProject.getEntries().add(new DataToolEntry(DataToolEntryType.APPLY, "ADJUST"));
        autoCorrectProject.setOnApplyActionEvent(onDataToolAutoCorrectIncoherenceProject());

        DataTool exchangeColorProject = new DataTool("PROJECT -> REPLACE COLOR");
        exchangeColorProject.getEntries().add(new DataToolEntry(DataToolEntryType.LISTCOLOR, "TARGET COLOR"));
        exchangeColorProject.getEntries().add(new DataToolEntry(DataToolEntryType.COLORCHOOSER, "NEW COLOR"));
        exchangeColorProject.getEntries().add(new DataToolEntry(DataToolEntryType.APPLY, "APPLY"));
        exchangeColorProject.setOnApplyActionEvent(onDataToolExchangeColorProject());

        DataTool mergeSections = new DataTool("SECTION -> MERGE");
        mergeSections.getEntries().add(new DataToolEntry(DataToolEntryType.CHECKLISTSECTIONS, "SECTION TO BE MERGED"));
        mergeSections.getEntries().add(new DataToolEntry(DataToolEntryType.LISTSECTION, "MERGE INTO"));
        mergeSections.getEntries().add(new DataToolEntry(DataToolEntryType.APPLY, "APPLY"));
        mergeSections.setOnApplyActionEvent(onDataToolMergeSections());

        // The order given here, not the order of construction above, is the order in which the
        // names appear in the choice box.
        this.dataTools.addAll(FXCollections.observableArrayList(renameProject, changeGeocodeProject, changeUnitProject, changeAzimuthModeProject,
                anonymizeProject, autoCorrectProject, exchangeColorProject, renameSection, changeColorSection, deleteSection, renameExplorerOfSection, mergeSections,
                deleteStationName, lockStationRange, unlockStationRange, renameExplorer));
        dataTools.forEach(s -> dataToolChoiceBox.getItems().add(s.getName()));

        // The listener is attached after the items are added, and adding items changes no
        // selection, so nothing is built until the user picks a tool.
        dataToolChoiceBox.getSelectionModel().selectedItemProperty().addListener(onDataToolSelectionChanged());
    }

    /**
     * Entry layout: 0 check list of sections, 1 target section combo, 2 apply button.
     */
    private EventHandler<ActionEvent> onDataToolMergeSections() {
        return (ae) -> {
            // Collects the text of every ticked box; these are tagless section names, since the
            // check list was filled from getSectionNoTags.
            List<String> selectedSections = ((ListView<CheckBox>) dataToolVBox.getChildren().get(0)).getItems()
                    .stream().filter(cb -> cb.isSelected())
                    .map(cb -> cb.getText()).collect(Collectors.toList());
            String selectedSectionTarget = ((ComboBox<String>) dataToolVBox.getChildren().get(1)).getSelectionModel().getSelectedItem();

            // Needs at least one ticked section and a chosen target; otherwise nothing changes and
            // no undo step is recorded.
            if (selectedSectionTarget != null && selectedSections != null && !selectedSectionTarget.isEmpty() && !selectedSections.isEmpty()) {
                this.core.mainController.createUndo("Merge Sections");
                // Keeps each record's own tags and swaps only the tagless part. With "A" and "B"
                // ticked and target "C", a record in "A" with tags t becomes "C"+t. Records
                // already in "C" are untouched unless "C" is also ticked, in which case they are
                // rewritten to the same value.
                this.core.mainCaveFile.getSurveyData().stream().filter(s -> selectedSections.contains(s.getSectionNoTags()))
                        .forEach(s -> s.setSection(selectedSectionTarget + s.getSectionTags()));
                ((Button) dataToolVBox.getChildren().get(2)).setText("DONE");
                // Marks the tool as used; the button stays disabled until the controls are rebuilt
                // by reselecting the tool or through onReloadTool.
                dataToolVBox.getChildren().get(2).setDisable(true);
                this.builder.rebuildRedraw();
            }
        };
    }

    /**
     * Entry layout: 0 colour list of Labels, 1 colour picker, 2 apply button.
     */
    private EventHandler<ActionEvent> onDataToolExchangeColorProject() {
        return (ae) -> {
            Label selectedLabel = ((ComboBox<Label>) dataToolVBox.getChildren().get(0)).getSelectionModel().getSelectedItem();
            // The label text is the colour string exactly as stored on the records, because the
            // colour list is built from getColor.
            String selectedColor = selectedLabel != null ? selectedLabel.getText() : null;
            String newColor = ((ColorPicker) dataToolVBox.getChildren().get(1)).getValue().toString();

            if (selectedColor != null && newColor != null && !selectedColor.isEmpty() && !newColor.isEmpty()) {
                this.core.mainController.createUndo("Exchange Color");
                // Matching is exact string equality, so only records whose stored colour text
                // equals the label text change; they receive the picker colour's toString text.
                this.core.mainCaveFile.getSurveyData().stream().filter(s -> s.getColor().equals(selectedColor))
                        .forEach(s -> s.setColor(newColor));
                ((Button) dataToolVBox.getChildren().get(2)).setText("DONE");
                dataToolVBox.getChildren().get(2).setDisable(true);
                this.builder.rebuildRedraw();
            }
        };
    }

    /**
     * Bound from FXML; rebuilds the current tool's controls from fresh project data, which also
     * brings back an enabled apply button after a DONE.
     */
    @FXML
    private void onReloadTool(ActionEvent event) {
        // With no tool name selected there is nothing to rebuild, so the call is skipped.
        if (this.dataToolChoiceBox.getSelectionModel().getSelectedItem() != null) {
            this.updateToolDataFields(
                    this.dataTools.stream().filter(s -> s.getName().equals(this.dataToolChoiceBox.getSelectionModel().getSelectedItem()))
                            .findFirst().get()
            );
        }
    }

    /**
     * Entry layout: 0 caption label, 1 apply button. There are no inputs to check, so every press
     * records an undo step and runs the correction.
     */
    private EventHandler<ActionEvent> onDataToolAutoCorrectIncoherenceProject() {
        return (ae) -> {
            this.core.mainController.createUndo("AutoCorrect");
            this.core.mainCaveFile.correctDataInconsistency();
            ((Button) dataToolVBox.getChildren().get(1)).setText("DONE");
            dataToolVBox.getChildren().get(1).setDisable(true);
            this.builder.rebuildRedraw();

            // Consuming marks the ActionEvent as handled so it does not travel further along the
            // event dispatch chain.
            ae.consume();
        };
    }

    /**
     * Entry layout: 0 caption label, 1 apply button.
     */
    private EventHandler<ActionEvent> onDataToolAnonymizeProject() {
        return (ae) -> {
            this.core.mainController.createUndo("Anonymize");
            this.core.mainCaveFile.getSurveyData().forEach(s -> {
                // Explorer, non-empty comments and section are replaced by the decimal text of
                // their String.hashCode. Equal values therefore still map to equal text, so
                // grouping by section or explorer survives while the original text is gone.
                s.setExplorer(String.valueOf(s.getExplorer().hashCode()));
                // Empty comments stay as they are instead of receiving a hash.
                if (!s.getComment().isEmpty()) {
                    s.setComment(String.valueOf(s.getComment().hashCode()));
                }
                // Every record gets the current day's date in ISO form (yyyy-MM-dd), the format
                // LocalDate.toString produces.
                s.setDate(LocalDate.now().toString());
                // Hashes the whole value from getSection, not the tagless name that the other
                // section tools match on.
                s.setSection(String.valueOf(s.getSection().hashCode()));
            });
            ((Button) dataToolVBox.getChildren().get(1)).setText("DONE");
            dataToolVBox.getChildren().get(1).setDisable(true);
            this.builder.rebuildRedraw();

            ae.consume();
        };
    }

    /**
     * Raw listener cast to ChangeListener<String> because the choice box is untyped; newValue is
     * the chosen tool name.
     */
    private ChangeListener onDataToolSelectionChanged() {
        return (ChangeListener<String>) (observable, oldValue, newValue) -> {
            // findFirst().get() relies on the name being present in dataTools, which holds for
            // names that came from initDataTools.
            this.updateToolDataFields(
                    this.dataTools.stream().filter(s -> s.getName().equals(newValue)).findFirst().get());
        };
    }

    /**
     * Clears every previous control, then appends one control per entry in entry order, so child i
     * always matches entry i. List controls are filled from the survey records as they are at this
     * moment, so they show old values after an edit until the tool is rebuilt.
     */
    private void updateToolDataFields(DataTool dataTool) {
        dataToolVBox.getChildren().clear();
        for (DataToolEntry entry : dataTool.getEntries()) {
            switch (entry.entryType) {
                case LISTSECTION:
                    ComboBox<String> sectionComboBox = new ComboBox<>();
                    // Distinct tagless section names in sorted order, so sections that differ only
                    // by tags appear once.
                    this.core.mainCaveFile.getSurveyData().stream().map(SurveyData::getSectionNoTags).distinct().sorted()
                            .forEach(s -> sectionComboBox.getItems().add(s));
                    sectionComboBox.getStyleClass().add("tooldatafield");
                    dataToolVBox.getChildren().add(sectionComboBox);
                    // The ComboBoxAutoComplete object is not stored; only its construction on
                    // sectionComboBox is used.
                    new ComboBoxAutoComplete<>(sectionComboBox);
                    break;
                case LISTEXPLORER:
                    ComboBox<String> explorerComboBox = new ComboBox<>();
                    // Explorer values are distinct but kept in record order, unlike the sorted
                    // section list, and the station list below has no auto-complete.
                    this.core.mainCaveFile.getSurveyData().stream().map(SurveyData::getExplorer).distinct()
                            .forEach(s -> explorerComboBox.getItems().add(s));
                    explorerComboBox.getStyleClass().add("tooldatafield");
                    dataToolVBox.getChildren().add(explorerComboBox);
                    new ComboBoxAutoComplete<>(explorerComboBox);
                    break;
                case LISTSTATION:
                    // Raw ComboBox holding the station IDs as returned by getID; the range
                    // handlers turn the selection back into an int through String.valueOf and
                    // Integer.parseInt.
                    ComboBox stationComboBox = new ComboBox();
                    this.core.mainCaveFile.getSurveyData().stream().map(SurveyData::getID).distinct()
                            .forEach(s -> stationComboBox.getItems().add(s));
                    stationComboBox.getStyleClass().add("tooldatafield");
                    dataToolVBox.getChildren().add(stationComboBox);
                    break;
                case LISTCOLOR:
                    ComboBox<Label> colorComboBox = new ComboBox<>();
                    // One Label per distinct colour string, with its text set to that string and
                    // its background painted in that colour.
                    this.core.mainCaveFile.getSurveyData().stream().map(SurveyData::getColor).distinct()
                            .forEach(s -> {
                                Label label = new Label();
                                label.setText(s);
                                // Color.valueOf throws IllegalArgumentException for a string it
                                // cannot parse, so every stored colour must be in a form JavaFX
                                // accepts for this tool to open.
                                label.setBackground(new Background(new BackgroundFill(Color.valueOf(s), new CornerRadii(0), Insets.EMPTY)));

                                colorComboBox.getItems().add(label);
                            });
                    colorComboBox.getStyleClass().add("tooldatafield");
                    dataToolVBox.getChildren().add(colorComboBox);
                    break;
                // A ListView of CheckBoxes instead of a combo, so several sections can be ticked
                // for a merge; the braces only scope the local names.
                case CHECKLISTSECTIONS: {
                    ListView<CheckBox> sectionCheckList = new ListView<>();
                    this.core.mainCaveFile.getSurveyData().stream().map(SurveyData::getSectionNoTags).distinct().sorted()
                            .forEach(s -> {
                                CheckBox checkBox = new CheckBox();
                                checkBox.setText(s);
                                // With mnemonic parsing off, an underscore in a section name is
                                // shown as written instead of being taken as a keyboard shortcut
                                // marker.
                                checkBox.setMnemonicParsing(false);
                                sectionCheckList.getItems().add(checkBox);
                            });
                    sectionCheckList.getStyleClass().add("tooldatafield");
                    dataToolVBox.getChildren().add(sectionCheckList);
                }
                break;
                case TEXTFIELD:
                    TextField tf = new TextField();
                    // The entry name is shown only as prompt text, which disappears once the user
                    // types; no separate caption label is added.
                    tf.setPromptText(entry.displayName);
                    tf.getStyleClass().add("tooldatafield");
                    dataToolVBox.getChildren().add(tf);
                    break;
                case APPLY:
                    Button button = new Button();
                    button.setText(entry.displayName);
                    // Only apply buttons receive the tool's handler; every other control is
                    // passive and is read by that handler when the button fires.
                    button.setOnAction(dataTool.getOnApplyActionEvent());
                    button.getStyleClass().add("tooldatafield");
                    dataToolVBox.getChildren().add(button);
                    break;
                case COLORCHOOSER:
                    ColorPicker cp = new ColorPicker();
                    cp.getStyleClass().add("tooldatafield");
                    dataToolVBox.getChildren().add(cp);
                    break;
                case TEXTLABEL:
                    Label lb = new Label();
                    // {UNIT} becomes the unit the project would switch to: the metre symbol when
                    // the current unit contains the feet symbol, otherwise the feet symbol.
                    // {DECOMODE} shows the current mode, "mag" for magnetic azimuths and "geo"
                    // otherwise. Labels with neither placeholder pass through both replace calls
                    // unchanged.
                    lb.setText(entry.displayName.replace("{UNIT}", this.core.mainCaveFile.getUnit().contains(Constant.FEETUNIT.getSymbol())
                            ? Constant.METERUNIT.getSymbol() : Constant.FEETUNIT.getSymbol()).replace("{DECOMODE}", this.core.mainCaveFile.getUseMagneticAzimuth() ? "mag" : "geo"));
                    lb.getStyleClass().add("texttoolbar");
                    dataToolVBox.getChildren().add(lb);
                    break;
            }
        }
    }

    /**
     * Entry layout: 0 section combo, 1 new name field, 2 apply button.
     */
    private EventHandler<ActionEvent> onDataToolRenameSection() {
        return (ae) -> {
            String selectedSection = ((ComboBox<String>) dataToolVBox.getChildren().get(0)).getSelectionModel().getSelectedItem();
            String newName = String.valueOf(((TextField) dataToolVBox.getChildren().get(1)).getText());

            // Both a chosen section and a non-empty new name are required; otherwise the press
            // only consumes the event.
            if (selectedSection != null && newName != null && !selectedSection.isEmpty() && !newName.isEmpty()) {
                this.core.mainController.createUndo("Rename Section");
                // Only the tagless part changes: a record in "A" with tags t becomes newName+t, so
                // renaming "A" to an existing section name folds both into one section.
                this.core.mainCaveFile.getSurveyData().stream().filter(s -> s.getSectionNoTags().equals(selectedSection))
                        .forEach(s -> s.setSection(newName + s.getSectionTags()));

                ((Button) dataToolVBox.getChildren().get(2)).setText("DONE");
                dataToolVBox.getChildren().get(2).setDisable(true);
                this.builder.rebuildRedraw();
            }
            ae.consume();
        };
    }

    /**
     * Entry layout: 0 explorer combo, 1 explorer name field, 2 surveyor name field, 3 apply
     * button.
     */
    private EventHandler<ActionEvent> onDataToolRenameExplorer() {
        return (ae) -> {
            String selectedExplorer = ((ComboBox<String>) dataToolVBox.getChildren().get(0)).getSelectionModel().getSelectedItem();
            String newExplorerName = String.valueOf(((TextField) dataToolVBox.getChildren().get(1)).getText());
            String newSurveyorName = String.valueOf(((TextField) dataToolVBox.getChildren().get(2)).getText());

            // At least one of the two name fields must be non-empty; the other may be left empty
            // to keep its current value.
            if (selectedExplorer != null && newExplorerName != null && newSurveyorName != null
                    && !selectedExplorer.isEmpty() && (!newExplorerName.isEmpty() || !newSurveyorName.isEmpty())) {
                this.core.mainController.createUndo("Rename Explorer");
                // Records are matched on the full explorer value, the same string that filled the
                // explorer list. A blank field, empty or whitespace only, keeps that record's
                // existing XML explorer or surveyor part, and getExplorerSurveyorXML recombines
                // the two. A whitespace-only field passes the check above but is still treated as
                // blank here.
                this.core.mainCaveFile.getSurveyData().stream().filter(s -> s.getExplorer().equals(selectedExplorer))
                        .forEach(s -> s.setExplorer(SurveyData.getExplorerSurveyorXML(newExplorerName.isBlank() ? s.getXMLExplorer() : newExplorerName,
                                newSurveyorName.isBlank() ? s.getXMLSurveyor() : newSurveyorName)));

                ((Button) dataToolVBox.getChildren().get(3)).setText("DONE");
                dataToolVBox.getChildren().get(3).setDisable(true);
                this.builder.rebuildRedraw();
            }
            ae.consume();
        };
    }

    /**
     * Entry layout: 0 section combo, 1 colour picker, 2 apply button.
     */
    private EventHandler<ActionEvent> onDataToolChangeColorSection() {
        return (ae) -> {
            String selectedSection = ((ComboBox<String>) dataToolVBox.getChildren().get(0)).getSelectionModel().getSelectedItem();
            Color newColor = ((ColorPicker) dataToolVBox.getChildren().get(1)).getValue();

            if (selectedSection != null && newColor != null && !selectedSection.isEmpty()) {
                this.core.mainController.createUndo("ChangeColor");
                // Every record of the tagless section gets the colour encoded by
                // Utils.encodeWebColor, whatever its tags.
                this.core.mainCaveFile.getSurveyData().stream().filter(s -> s.getSectionNoTags().equals(selectedSection))
                        .forEach(s -> s.setColor(Utils.encodeWebColor(newColor)));

                ((Button) dataToolVBox.getChildren().get(2)).setText("DONE");
                dataToolVBox.getChildren().get(2).setDisable(true);
                this.builder.rebuildRedraw();
            }

            ae.consume();
        };
    }

    /**
     * Same field layout and input check as the explorer rename, but records are chosen by tagless
     * section, so every explorer in that section gets the new names.
     */
    private EventHandler<ActionEvent> onDataToolRenameExplorerOfSection() {
        return (ae) -> {
            String selectedSection = ((ComboBox<String>) dataToolVBox.getChildren().get(0)).getSelectionModel().getSelectedItem();
            String newExplorerName = String.valueOf(((TextField) dataToolVBox.getChildren().get(1)).getText());
            String newSurveyorName = String.valueOf(((TextField) dataToolVBox.getChildren().get(2)).getText());

            if (selectedSection != null && newExplorerName != null && newSurveyorName != null
                    && !selectedSection.isEmpty() && (!newExplorerName.isEmpty() || !newSurveyorName.isEmpty())) {
                this.core.mainController.createUndo("Rename Explorer of a Section");
                this.core.mainCaveFile.getSurveyData().stream().filter(s -> s.getSectionNoTags().equals(selectedSection))
                        .forEach(s -> {
                            // Per-record copies are needed because a blank field falls back to
                            // that record's own value, which can differ from one record to the
                            // next.
                            String nvExplo = newExplorerName;
                            String nvSurveyor = newSurveyorName;

                            //keep existing values
                            if (newExplorerName.isBlank()) nvExplo = s.getXMLExplorer();
                            if (newSurveyorName.isBlank()) nvSurveyor = s.getXMLSurveyor();

                            s.setExplorer(SurveyData.getExplorerSurveyorXML(nvExplo, nvSurveyor));
                        });

                ((Button) dataToolVBox.getChildren().get(3)).setText("DONE");
                dataToolVBox.getChildren().get(3).setDisable(true);
                this.builder.rebuildRedraw();
            }
            ae.consume();
        };
    }

    /**
     * Entry layout: 0 section combo, 1 apply button.
     */
    private EventHandler<ActionEvent> onDataToolDeleteSection() {
        return (ae) -> {
            String selectedSection = ((ComboBox<String>) dataToolVBox.getChildren().get(0)).getSelectionModel().getSelectedItem();

            if (selectedSection != null && !selectedSection.isEmpty()) {
                this.core.mainController.createUndo("Delete Section");
                // Removes every record whose tagless section equals the selection, whatever its
                // tags, from the list returned by getSurveyData.
                this.core.mainCaveFile.getSurveyData().removeIf(s -> s.getSectionNoTags().equals(selectedSection));

                ((Button) dataToolVBox.getChildren().get(1)).setText("DONE");
                dataToolVBox.getChildren().get(1).setDisable(true);
                this.builder.rebuildRedraw();
            }
            ae.consume();
        };
    }

    /**
     * Entry layout: 0 apply button. There is no input to check, so each press records its own undo
     * step and clears the name of every record.
     */
    private EventHandler<ActionEvent> onDataToolDeleteAllStationName() {
        return (ae) -> {
            this.core.mainController.createUndo("Delete All Station Name");
            this.core.mainCaveFile.getSurveyData().forEach(s -> {
                s.setName("");
            });

            ((Button) dataToolVBox.getChildren().get(0)).setText("DONE");
            dataToolVBox.getChildren().get(0).setDisable(true);
            this.builder.rebuildRedraw();
            ae.consume();
        };
    }

    /**
     * The range is inclusive: choosing 3 then 7 locks IDs 3, 4, 5, 6 and 7. Choosing 7 then 3
     * matches nothing but still records an undo step.
     */
    private EventHandler<ActionEvent> onDataToolLockStationRange() {
        return (ae) -> {
            // Indices 1 and 3 are the station lists, because the FROM and TO labels occupy 0 and
            // 2. If either list has no selection, the handler returns before any undo step and
            // leaves the event unconsumed.
            if (((ComboBox) dataToolVBox.getChildren().get(1)).getSelectionModel().isEmpty() || ((ComboBox) dataToolVBox.getChildren().get(3)).getSelectionModel().isEmpty()) {
                return;
            }
            this.core.mainController.createUndo("Lock Range Station");
            // Both ends are parsed to int, so the comparison below is numeric and station 10 falls
            // between 9 and 11 rather than ordering as text.
            int fromID = Integer.parseInt(String.valueOf(((ComboBox<String>) dataToolVBox.getChildren().get(1)).getSelectionModel().getSelectedItem()));
            int toID = Integer.parseInt(String.valueOf(((ComboBox<String>) dataToolVBox.getChildren().get(3)).getSelectionModel().getSelectedItem()));

            this.core.mainCaveFile.getSurveyData().stream().filter(s -> s.getID() >= fromID && s.getID() <= toID)
                    .forEach(s -> s.setLocked(true));

            ((Button) dataToolVBox.getChildren().get(4)).setText("DONE");
            dataToolVBox.getChildren().get(4).setDisable(true);
            this.builder.rebuildRedraw();
            ae.consume();
        };
    }

    /**
     * Mirrors the lock tool with the same layout, guard and inclusive range, but sets locked to
     * false.
     */
    private EventHandler<ActionEvent> onDataToolUnlockStationRange() {
        return (ae) -> {
            if (((ComboBox) dataToolVBox.getChildren().get(1)).getSelectionModel().isEmpty() || ((ComboBox) dataToolVBox.getChildren().get(3)).getSelectionModel().isEmpty()) {
                return;
            }
            this.core.mainController.createUndo("Unlock Range Station");
            int fromID = Integer.parseInt(String.valueOf(((ComboBox<String>) dataToolVBox.getChildren().get(1)).getSelectionModel().getSelectedItem()));
            int toID = Integer.parseInt(String.valueOf(((ComboBox<String>) dataToolVBox.getChildren().get(3)).getSelectionModel().getSelectedItem()));

            this.core.mainCaveFile.getSurveyData().stream().filter(s -> s.getID() >= fromID && s.getID() <= toID)
                    .forEach(s -> s.setLocked(false));

            ((Button) dataToolVBox.getChildren().get(4)).setText("DONE");
            dataToolVBox.getChildren().get(4).setDisable(true);
            this.builder.rebuildRedraw();
            ae.consume();
        };
    }

    /**
     * Entry layout: 0 name field, 1 apply button.
     */
    private EventHandler<ActionEvent> onDataToolRenameProject() {
        return (ae) -> {
            String newName = String.valueOf(((TextField) dataToolVBox.getChildren().get(0)).getText());

            if (!newName.isEmpty()) {
                this.core.mainController.createUndo("Rename Project");
                this.core.mainCaveFile.setCaveName(newName);

                ((Button) dataToolVBox.getChildren().get(1)).setText("DONE");
                dataToolVBox.getChildren().get(1).setDisable(true);
                // Renaming changes no survey geometry, so only the header is refreshed, with no
                // rebuild.
                this.core.mainController.displayHeader();
            }
            ae.consume();
        };
    }

    /**
     * Entry layout: 0 mode label, 1 apply button. Each press flips the mode, so two presses
     * restore it, and the button stays enabled.
     */
    private EventHandler<ActionEvent> onDataToolChangeAzimuthModeProject() {
        return (ae) -> {
            this.core.mainCaveFile.setUseMagneticAzimuth(!this.core.mainCaveFile.getUseMagneticAzimuth());

            this.core.mainController.displayHeader();
            // Clears the satellite image set cached on core before the redraw.
            this.core.satelliteImageSet = null;
            this.builder.rebuildRedraw();
            ae.consume();
        };
    }

    /**
     * Entry layout: 0 geocode field, 1 apply button; a non-empty text is stored as typed, without
     * parsing.
     */
    private EventHandler<ActionEvent> onDataToolChangeGeocodeProject() {
        return (ae) -> {
            String newGeocode = String.valueOf(((TextField) dataToolVBox.getChildren().get(0)).getText());

            if (!newGeocode.isEmpty()) {
                this.core.mainController.createUndo("Change Geocode Project");
                this.core.mainCaveFile.setGeoCoding(newGeocode);

                ((Button) dataToolVBox.getChildren().get(1)).setText("DONE");
                dataToolVBox.getChildren().get(1).setDisable(true);
                this.core.mainController.displayHeader();
            }
            ae.consume();
        };
    }

    /**
     * Toggles the project between metres and feet and rescales length, depth, depthIn and shape
     * radii on every record. Entry layout: 0 unit label, 1 apply button.
     */
    private EventHandler<ActionEvent> onDataToolChangeUnitProject() {
        return (ae) -> {
            double conversionFactor;

            // The direction comes from the current unit: a unit containing the metre symbol goes
            // to feet, and any other unit goes to metres.
            if (this.core.mainCaveFile.getUnit().contains(Constant.METERUNIT.getSymbol())) {
                //feet
                conversionFactor = Constant.CONVERT_M_FT;
                this.core.mainCaveFile.setUnit(Constant.FEETUNIT.getSymbol());
            } else {
                //meter
                conversionFactor = Constant.CONVERT_FT_M;
                this.core.mainCaveFile.setUnit(Constant.METERUNIT.getSymbol());
            }

            this.core.mainCaveFile.getSurveyData().forEach(s -> {
                // Comparing doubles with == is exact here because conversionFactor was assigned
                // from this very constant above. Values converted to feet are rounded to one
                // decimal, and values converted to metres to two.
                if (conversionFactor == Constant.CONVERT_M_FT) {
                    s.setLength(Utils.roundTo1Decimal(s.getLength() * conversionFactor));
                    s.setDepth(Utils.roundTo1Decimal(s.getDepth() * conversionFactor));
                    s.setDepthIn(Utils.roundTo1Decimal(s.getDepthIn() * conversionFactor));

                    // Each radius of the record's shape is scaled and rounded the same way as its
                    // length.
                    s.getShape().getRadiusCollection().forEach(t -> t.setLength(Utils.roundTo1Decimal(t.getLength() * conversionFactor)));
                } else {
                    s.setLength(Utils.roundTo2Decimal(s.getLength() * conversionFactor));
                    s.setDepth(Utils.roundTo2Decimal(s.getDepth() * conversionFactor));
                    s.setDepthIn(Utils.roundTo2Decimal(s.getDepthIn() * conversionFactor));

                    s.getShape().getRadiusCollection().forEach(t -> t.setLength(Utils.roundTo2Decimal(t.getLength() * conversionFactor)));
                }
            });

            ((Button) dataToolVBox.getChildren().get(1)).setText("DONE");
            dataToolVBox.getChildren().get(1).setDisable(true);
            this.core.mainController.displayHeader();
            // Clears the cached satellite image set as in the azimuth tool before the redraw.
            this.core.satelliteImageSet = null;
            this.builder.rebuildRedraw();

            ae.consume();
        };
    }
}
