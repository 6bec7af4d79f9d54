package com.garribex.cavelib.SRVImport;

public enum SRVShotType {
    USES_DEPTH,
    USES_DIFF_DEPTH,
    USES_INC // Gestion de l'inclinaison
}
