/*
 * Draws samples as mean plus deviation times a standard Gaussian from a seeded Random, so one seed
 * always replays the same sequence.
 */
package com.garribex.types.tools;

import java.util.Random;

public class NormalDistribution {
    private final Random generator;
    private double mean;
    private double deviation;

    public NormalDistribution(long seed, double mean, double deviation){
        this.generator = new Random(seed);
        this.mean = mean;
        this.deviation = deviation;
    }

    public double sample(){
        return mean + generator.nextGaussian() * deviation;
    }
}
