package com.garribex.mnemo;

/**
 * Direction of a section, chosen by header byte 0 or 1.
 */
public enum SurveyDirection {
    SURVEY_IN,SURVEY_OUT
}
