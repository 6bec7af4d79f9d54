/*
 * A JAXB-mapped note with a message, ID, type and originating action, attachable to two station
 * indices, a section name and a DensityGraph. The no-arg constructor sets both station attachments
 * to -1 and creates an empty graph. The copy constructor copies every field.
 */
package com.garribex.cavelib.component;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Annotation")
public final class Annotation {

    private String message;
    private int ID;
    private TypeAnnotation type;
    private String fromAction;
    private int attachStationA, attachStationB;
    private String attachSection;
    private DensityGraph attachedDensityGraph;

    public Annotation() {
        // Both station attachments start at -1 until a setter assigns them.
        attachStationB = -1;
        attachStationA = -1;
        attachedDensityGraph = new DensityGraph();
    }
    
    public Annotation(Annotation annotation) {
        message = annotation.getMessage();
        ID = annotation.ID;
        type = annotation.type;
        fromAction = annotation.fromAction;
        attachStationA =  annotation.attachStationA;
        attachStationB = annotation.attachStationB;
        attachSection = annotation.attachSection;
        // The copy shares the same DensityGraph object, so cell changes made through either
        // annotation show in both.
        attachedDensityGraph = annotation.attachedDensityGraph;
    }

    /**
     * With nillable true, JAXB writes a null graph as a nil element instead of omitting it.
     */
    @XmlElement(name = "attachedDensityGraph", nillable = true)
    public DensityGraph getAttachedDensityGraph() {
        return attachedDensityGraph;
    }

    public void setAttachedDensityGraph(DensityGraph attachment) {
        attachedDensityGraph = attachment;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getID() {
        return ID;
    }
    
    public void setID(int ID) {
        this.ID = ID;
    }
    
    public TypeAnnotation getType() {
        return type;
    }
    
    public void setType(TypeAnnotation type) {
        this.type = type;
    }
    
    public String getFromAction() {
        return fromAction;
    }
    
    public void setFromAction(String fromAction) {
        this.fromAction = fromAction;
    }
    
    public int getAttachStationA() {
        return attachStationA;
    }
    
    public void setAttachStationA(int attachStationA) {
        this.attachStationA = attachStationA;
    }
        
    public int getAttachStationB() {
        return attachStationB;
    }
    
    public void setAttachStationB(int attachStationB) {
        this.attachStationB = attachStationB;
    }
    
    public String getAttachSection() {
        return attachSection;
    }
    
    public void setAttachSection(String attachSection) {
        this.attachSection = attachSection;
    }
}
