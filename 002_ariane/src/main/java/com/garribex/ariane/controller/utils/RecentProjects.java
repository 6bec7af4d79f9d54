/*
 * Holds the recent-project list as a JAXB root element, marshalled as a ClassRecentProjects
 * element whose RecentProjects wrapper contains one RecentProject element per list entry.
 */
package com.garribex.ariane.controller.utils;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ClassRecentProjects")
public final class RecentProjects {
    
    @XmlElementWrapper(name = "RecentProjects")
    @XmlElement(name = "RecentProject")
    
    public final ArrayList<RecentProject> listProjects = new ArrayList();
    
    public RecentProjects() {
        // No-arg constructor required by JAXB
    }
    
}
