/*
 * Creates the program's root folder if it is absent, then hands the arguments to Ariane.
 */
package com.garribex.ariane;

import com.garribex.types.Constant;

import java.io.File;

public final class Launcher {

    public static void main(String[] args) {
        new File(Constant.ARIANE_ROOT_DIR).mkdirs();
        Ariane.launcher(args);
    }
}
