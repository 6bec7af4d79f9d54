package com.garribex.cavelib.aggregator;

import com.garribex.cavelib.CaveFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonException;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonWriter;

public class Aggregation {

    private ArrayList<AggregationMember> aggregationMembers = new ArrayList<>();
    private ArrayList<AggregatedClosure> closures = new ArrayList<>();
    private String name;
    private String unit;
    private String rootFolder;
    private File file;



    // Map and reverse map to keep the link between the local stationID and the source project.
    private Map<Integer,StationIDLink> mergeMap = new HashMap<>();
    private Map<String,Integer> mergeReverseMap = new HashMap<>();

    /**
     * Return the AggregationMemberType enum corresponding to an extension.
     * @param name the file name (extention is extracted)
     * @return the AggregationMemberType
     */
    public static AggregationMemberType getTypeFromExtension(String name) {
        String extension = name.substring(name.lastIndexOf(".")+1).toUpperCase();
        return AggregationMemberType.valueOf(extension);
    }


    //Getters/Setters
    public ArrayList<AggregationMember> getAggregationMembers() {
        return aggregationMembers;
    }
    public void setAggregationMembers(ArrayList<AggregationMember> aggregationMembers) {
        this.aggregationMembers = aggregationMembers;
    }
    public String getUnit() {
        return unit;
    }
    public void setUnit(String unit) {
        this.unit = unit;
    }
    public String getName() {
        return name;
    }
    private void setName(String name) {
        this.name = name;
    }
    public String getRootFolder() {
        return rootFolder;
    }
    private void setRootFolder(String rootFolder) {
        this.rootFolder = rootFolder;
    }
    public File getFile() {
        return file;
    }
    private void setFile(File file) {
        this.file = file;
    }

    /**
     * Save the aggregation to a file (.agr)
     * This is a json file.
     * @throws JsonException if the file cannot be written
     */
    public void save(){

        JsonArrayBuilder membersArrayBuilder = Json.createArrayBuilder();
        for (AggregationMember member : aggregationMembers) {
            JsonObjectBuilder memberObject = Json.createObjectBuilder()
                    .add("name", member.getName())
                    .add("type", member.getType().toString());
            membersArrayBuilder.add(memberObject.build());
        }

        JsonArrayBuilder closuresArrayBuilder = Json.createArrayBuilder();
        for (AggregatedClosure closure : closures) {
            JsonObjectBuilder linkObject = Json.createObjectBuilder()
                    .add("fromID", closure.fromID)
                    .add("fromMember", closure.fromMember)
                    .add("toID", closure.toID)
                    .add("toMember", closure.toMember);
            closuresArrayBuilder.add(linkObject.build());
        }



        JsonObject aggregationObject = Json.createObjectBuilder()
                .add("name", name)
                .add("unit", unit)
                .add("members", membersArrayBuilder.build())
                .add("closures", closuresArrayBuilder.build())
                .build();

        try ( FileWriter fileWriter = new FileWriter(getFile());
              JsonWriter writer = Json.createWriter(fileWriter)) {
            writer.writeObject(aggregationObject);
        } catch (IOException e) {
            throw new JsonException(e.getMessage(), e);
        }
    }

    /**
     * Load a .agr file
     * @param file the .agr file to load
     * @throws JsonException if the file cannot be read
     */
    public void load(File file){
        reset();
        //Set root folder
        setFile(file);
        setRootFolder(file.getParentFile().getPath());
        //Load the Json
        try (JsonReader reader = Json.createReader(new FileReader(getFile()))) {
            JsonObject aggregationObject = reader.readObject();
            setName(aggregationObject.getString("name"));
            setUnit(aggregationObject.getString("unit"));
            JsonArray memberArray = aggregationObject.getJsonArray("members");
            if (memberArray != null) {
                for (int i=0;i<memberArray.size();i++) {
                    JsonObject memberObject = memberArray.getJsonObject(i);
                    getAggregationMembers().add(new AggregationMember(memberObject.getString("name"), AggregationMemberType.valueOf(memberObject.getString("type"))));
                }
            }
            JsonArray closureArray = aggregationObject.getJsonArray("closures");
            if (closureArray != null) {
                for (int i=0;i<closureArray.size();i++) {
                    JsonObject closureObject = closureArray.getJsonObject(i);
                    addClosure(closureObject.getString("fromMember"),closureObject.getInt("fromID"),closureObject.getString("toMember"),closureObject.getInt("toID"));
                }
            }

        } catch (FileNotFoundException e) {
            throw new JsonException(e.getMessage(), e);
        }
    }

    //Table of link between stations and sources
    // ID_AGG : (ProjectName,ID_SRC)
    /******************************************************************************
     *
     * Link between stations identifiers and source
     *
     ******************************************************************************/
    public StationIDLink getStationSourceIDLink(int stationID){
        return mergeMap.getOrDefault(stationID, new StationIDLink());
    }

    /**
     * Get the source project name for a station.
     * @param stationID The station ID
     * @return the source project name
     */
    public String getStationSourceProject(int stationID){
        return mergeMap.getOrDefault(stationID, new StationIDLink()).projectName;
    }

    /**
     * Get the source station ID from the aggregated ID
     * @param stationAggId the aggregated station ID
     * @return the source station ID
     */
    public int getStationSourceID(int stationAggId){
        return mergeMap.getOrDefault(stationAggId, new StationIDLink()).ID;
    }

    /**
     * Get the station aggregated ID from the source station
     * @param sourceId the source station ID
     * @param fileName the source Project name
     * @return the aggregated ID
     */
    public int getStationAGGIDFromSource(int sourceId, String fileName){
        return mergeReverseMap.get(sourceId+fileName);
    }

    /**
     * Add en station link
     * @param member the source project name
     * @param IDSRC the source station ID
     * @param IDAGG the aggregated ID
     */
    public void addLink(String member,int IDSRC,int IDAGG){
        mergeMap.put(IDAGG,new StationIDLink(IDSRC,member));
        mergeReverseMap.put(IDSRC+member,IDAGG);

    }

    //List of closures to add in the aggregation
    private class AggregatedClosure {
        int fromID;
        String fromMember;
        int toID;
        String toMember;

        AggregatedClosure(int fromID,String fromMember, int toID, String toMember){
            this.fromID=fromID;
            this.fromMember=fromMember;
            this.toID=toID;
            this.toMember=toMember;
        }

        public String getFromMember() {
            return fromMember;
        }

        public void setFromMember(String fromMember) {
            this.fromMember = fromMember;
        }

        public int getToID() {
            return toID;
        }

        public void setToID(int toID) {
            this.toID = toID;
        }

        public String getToMember() {
            return toMember;
        }

        public void setToMember(String toMember) {
            this.toMember = toMember;
        }

        public int getFromID() {
            return fromID;
        }

        public void setFromID(int fromID) {
            this.fromID = fromID;
        }
    }

    private void addClosure(String memberFrom,int fromID, String memberTo, int toID){
        closures.add(new AggregatedClosure(fromID,memberFrom,toID,memberTo));
    }
    private void reset(){
        mergeMap.clear();
        mergeReverseMap.clear();
        closures.clear();
        aggregationMembers.clear();
    }
    public void buildNew(File file){
       reset();
        setFile(file);
        setRootFolder(file.getParentFile().getPath());
        setName(file.getName().replace(".agr",""));
    }

    /**
     * Add the closure with two absolute ID (in the aggregation)
     * @param idFirstInteraction the aggregated ID of the first station
     * @param idSecondInteraction the aggregated ID of the second station
     */
    public void addClosure(int idFirstInteraction,int idSecondInteraction){
        StationIDLink firstStation = mergeMap.get(idFirstInteraction);
        StationIDLink secondStation = mergeMap.get(idSecondInteraction);
        addClosure(firstStation.projectName, firstStation.ID,secondStation.projectName,secondStation.ID);
    }

    public void addClosures(CaveFile caveFile){
        closures.forEach(closure -> {
            Integer fromAbsID = mergeReverseMap.get(closure.fromID + closure.fromMember);
            Integer toAbsID = mergeReverseMap.get(closure.toID + closure.toMember);
            if (fromAbsID != null && toAbsID != null) {
                caveFile.addClosing(fromAbsID,toAbsID);
            }
        });
    }
    public ArrayList<String> getClosuresDescriptionList(){
        ArrayList<String> list = new ArrayList<>();
        closures.forEach(closure -> {
            list.add(closure.fromMember + " ("+closure.fromID + ") ->" + closure.toMember + " ("+ closure.toID+") ");
        });
        return list;

    }
    public void removeClosure(int i){
        closures.remove(i);
    }

    public void resetErrors() {
        aggregationMembers.forEach(member -> {
          member.setError(false);
          member.setErrorMessage("");
        });
    }
}
