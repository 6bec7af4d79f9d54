package com.garribex.cavelib.api;

import java.util.List;

/**
 * A survey as plugins see it.
 */
public interface CaveSurveyInterface {

    double getFirstStartAbsoluteElevation();

    List<SurveyDataInterface> getSurveyDataInterface();
}
