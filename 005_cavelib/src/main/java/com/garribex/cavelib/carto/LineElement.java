package com.garribex.cavelib.carto;

/**
 * Spline element consisting only of two linear splineGrips.
 *
 */
public class LineElement extends SplineElement implements Intersectable {
//----------------------------------------------------- Constructors

    /**
     * Sets two linear splineSegments with default {@link SplineGrip}
     */
    public LineElement() {
        getSplineGrips().add(new SplineGrip());
        getSplineGrips().add(new SplineGrip());
        type = ElementType.LINE;
        style = new Style();
    }

    /**
     * Sets two linear splineSegments copied from the spline grips of element
     */
    public LineElement(LineElement element) {
        getSplineGrips().clear();
        getSplineGrips().add(0, new SplineGrip(element.getSplineGrips().get(0)));
        getSplineGrips().add(1, new SplineGrip(element.getSplineGrips().get(1)));
        // Fore design simplicity, tangents are not active
        getSplineGrips().get(0).setActiveTangent(false);
        getSplineGrips().get(1).setActiveTangent(false);
        type = ElementType.LINE;
        this.setStyle(element.getStyle());
        this.setLayer(element.getLayer());
        this.setID(element.getID());
    }

    public void setEnd(Point end) {
        getSplineGrips().remove(1);
        getSplineGrips().add(1, new SplineGrip(end, this));
        // Fore design simplicity, tangets are not active
        getSplineGrips().get(1).setActiveTangent(false);
    }

    public void setStart(Point start) {
        getSplineGrips().remove(0);
        getSplineGrips().add(0, new SplineGrip(start, this));
        // Fore design simplicity, tangets are not active
        getSplineGrips().get(0).setActiveTangent(false);
    }

}
