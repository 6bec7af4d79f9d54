package com.garribex.cavelib.SRVImport;

public enum SRVDirection {
    FROM_TO,  // Depuis la station FROM vers la station TO
    TO_FROM;
}
