/*
 * Static timing, memory and counter helpers that print to standard output. startTimer fixes the
 * base that every printed Time= value counts from; named clocks kept in maps report milliseconds
 * since their previous read and since their start, while accumulation clocks sum only the spans
 * between an in call and the following out call. Memory readings compare free heap after a forced
 * gc with the baseline set by initMemory. All state is static and shared by every caller.
 */
package com.garribex.types.tools;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class Profiling {
    /**
     * Public so other code can increment it directly; displayCounter only reads it.
     */
    public static final AtomicInteger counter = new AtomicInteger(0);
    private static final HashMap<String, Long> clockStartMap = new HashMap<>(20);
    private static final HashMap<String, Long> clockLastCallMap = new HashMap<>(20);
    private static final HashMap<String, Long> accumulationClockMap = new HashMap<>(20);
    private static long starttime;
    private static long lasttime;
    private static long memstart;
    private static boolean started = false;

    // Routine you can call at the start of a part of code
    public static void startTimer(){
        // Later calls do nothing until endTimer clears the flag, so the base stays at the first
        // start.
        if (started) return;
        started = true;
        starttime = System.nanoTime();
        lasttime = starttime;
        System.out.print("Timer Started\n");
    }
    // than can get the total time for running this portion of code
    public static void endTimer(){
        long endtime = System.nanoTime();
        started = false;
        System.out.printf("Time= %d \n", (endtime-starttime)/1000000);
    }

    // or you can get the time elapsed since the last next() call
    public static void next(String message){
        long nowtime = System.nanoTime();
        System.out.printf("Time= %6d Time  <%30s>= %6d \n", (nowtime-starttime)/1000000, message, (nowtime-lasttime)/1000000);
        // Read again after printing so the time spent printing is left out of the next interval.
        lasttime = System.nanoTime();
    }

    public static void initMemory(){
        Runtime r = Runtime.getRuntime();
        System.out.printf("Initial free memory before gc: %.0f\n", (double)r.freeMemory()/(1024*1024));
        r.gc();
        // Free memory after a gc becomes the baseline that usedMemory compares against.
        memstart = r.freeMemory();
        System.out.printf("Initial free memory after gc: %.0f\n", (double)memstart/(1024*1024));
    }

    public static void usedMemory(){
        Runtime r = Runtime.getRuntime();
        r.gc();
        long memend = r.freeMemory();
        // Dividing by the double 1024*1024. keeps the fraction of a MiB.
        System.out.printf("Used memory : %.2f\n", (memend-memstart)/(1024*1024.));
    }

    public static void startClock(String name){
        // Restarting a name overwrites its start and lap times.
        clockStartMap.put(name, System.nanoTime());
        clockLastCallMap.put(name,System.nanoTime());
        // If startTimer never ran, starttime is 0 and the first figure is raw nanoTime in
        // milliseconds.
        System.out.printf("Time= %6d Clock <%30s> @%30s= %6d (Run=%6d) %s\n",(System.nanoTime()-starttime)/1000000, name,"started",0,0, Thread.currentThread().getName());
    }

    public static void getClock(String name){
        if (!clockStartMap.containsKey(name)) return;
        long nowTime =  System.nanoTime();
        // Lap is ms since this clock's previous read or start, Run is ms since its start; the lap
        // mark then moves to now.
        System.out.printf("Time= %6d Time  <%30s> @%30s= %6d (Run=%6d) %s\n",(nowTime-starttime)/1000000, name,"",(nowTime-clockLastCallMap.get(name))/1000000,(nowTime-clockStartMap.get(name))/1000000,Thread.currentThread().getName());
        clockLastCallMap.put(name,nowTime);
    }

    public static void getClock(String name, String flag){
        if (!clockStartMap.containsKey(name)) return;
        long nowTime =  System.nanoTime();
        System.out.printf("Time= %6d Time  <%30s> @%30s= %6d (Run=%6d) %s\n",(System.nanoTime()-starttime)/1000000, name, flag,((nowTime-clockLastCallMap.get(name))/1000000),(System.nanoTime()-clockStartMap.get(name))/1000000,Thread.currentThread ().getName());
        clockLastCallMap.put(name,nowTime);
    }

    public static void startAccumulationClock(String name){
        clockStartMap.put(name, System.nanoTime());
        clockLastCallMap.put(name,System.nanoTime());
        // Clears the previous total; the first in or out call creates the new one.
        accumulationClockMap.remove(name);
        System.out.printf("Time= %6d Clock <%30s> @%30s= %6d (Run=%6d) %s\n",(System.nanoTime()-starttime)/1000000, name,"started",0,0, Thread.currentThread().getName());
    }

    public static void accumulationInClock(String name){
        if (!clockStartMap.containsKey(name)) return;
        // The first call after a start only creates a zero total and leaves the lap mark at the
        // start time.
        if (!accumulationClockMap.containsKey(name)) {
            accumulationClockMap.put(name, 0L);
            return;
        }
        long nowTime =  System.nanoTime();
        clockLastCallMap.put(name,nowTime);
    }

    public static void accumulationOutClock(String name){
        if (!clockStartMap.containsKey(name)) return;
        if (!accumulationClockMap.containsKey(name)) {
            accumulationClockMap.put(name, 0L);
            return;
        }
        long nowTime =  System.nanoTime();
        // Adds the nanoseconds since the last mark, e.g. in at 5 ms and out at 8 ms adds 3 ms,
        // then marks now.
        accumulationClockMap.put(name,accumulationClockMap.get(name)+(nowTime-clockLastCallMap.get(name)));
        clockLastCallMap.put(name,nowTime);
    }

    public static void readAccumulationClock(String name, String flag){
        if (!clockStartMap.containsKey(name)) return;
        // Nothing prints until an in or out call has created the total.
        if (!accumulationClockMap.containsKey(name)) return;
        System.out.printf("Time= %6d Time  <%30s> @%30s= %6d (Run=%6d) %s\n",(System.nanoTime()-starttime)/1000000, name,flag,accumulationClockMap.get(name)/1000000,(System.nanoTime()-clockStartMap.get(name))/1000000,Thread.currentThread().getName());
    }

    public static void displayCounter(String flag){
        System.out.printf("Counter = %6d  <%30s>\n",counter.get(),flag);
    }
}
