/*
 * Checks that initialize returns false and leaves useCUDA off when the native CUDA library cannot
 * be loaded.
 */
package com.garribex.cuda;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class CUDASolversTest {

    @Test
    void initializeWithoutNativeLibraryKeepsCudaOff() {
        assertFalse(CUDASolvers.initialize());
        assertFalse(CUDASolvers.useCUDA);
    }
}
