/*
 * Computes magnetic declination from the IGRF field model. loadGFCoefficients must run first to
 * fill the static g and h tables from a bundled resource; without it every coefficient reads as
 * 0.0. igrf_Declination checks a static cache, and on a miss igrf12syn interpolates coefficients
 * for the year, converts the position from geodetic to geocentric, sums the spherical-harmonic
 * series into x, y and z components, and caches them. The cache can be loaded from and saved to a
 * semicolon-separated file.
 */
package com.garribex.IGRF;

import com.garribex.types.Constant;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class Declination {

    /**
     * Static tables filled by loadGFCoefficients, one CoeffList per (n, m) row, shared by all
     * instances; within a row, value index k is epoch 1900 + 5k.
     */
    private static final List<CoeffList> gCoeffsAllTime = new ArrayList<>();
    private static final List<CoeffList> hCoeffsAllTime = new ArrayList<>();
    /**
     * Degrees per radian (about 57.2958); dividing degrees by it gives radians.
     */
    private static final double FACT = (180.0 / Math.PI);

    /**
     * Coefficients interpolated for the year of the latest igrf12syn call; each call replaces both
     * lists.
     */
    public List<Coeff> gCoeffLists = new ArrayList<>();
    public List<Coeff> hCoeffLists = new ArrayList<>();


    /**
     * Reads the bundled table into the static g and h lists. It must run before any declination is
     * computed, and each call appends the rows again.
     */
    public static void loadGFCoefficients() {
        List<Coeff> gCoeffs = new ArrayList<>();
        ArrayList<List<String>> ghRows = new ArrayList<>();
        InputStream stream = Declination.class.getResourceAsStream("/coefficients/igrf13coeffs.txt");
        try {
            InputStreamReader resStreamIn = new InputStreamReader(stream);
            BufferedReader reader = new BufferedReader(resStreamIn);
            ArrayList<String> text = new ArrayList<String>();

            String line = reader.readLine();
            while (line != null) {
                text.add(line);
                line = reader.readLine();
            }
            // Only lines starting with "g " or "h " are coefficient rows; splitting on single
            // spaces leaves empty tokens where spaces repeat, so blanks are dropped.
            text.stream().filter(l -> l.startsWith("g ") || l.startsWith("h "))
                        .forEach(l -> {
                             String[] array = l.split(" ");
                             ghRows.add(Arrays.stream(array).filter(e -> !e.isBlank()).collect(Collectors.toList()));
                        });
            resStreamIn.close();

            // each row: type, n, m, then one value per column
            ghRows.stream()
            .forEach(l -> {
                if (l.get(0).equals("g")) {
                    gCoeffsAllTime.add(new CoeffList(CoeffType.g,Integer.valueOf(l.get(1)),Integer.valueOf(l.get(2)), l.stream().skip(3).map(s -> Double.valueOf(s)).collect(Collectors.toList())));
                } else {
                    hCoeffsAllTime.add(new CoeffList(CoeffType.h,Integer.valueOf(l.get(1)),Integer.valueOf(l.get(2)), l.stream().skip(3).map(s -> Double.valueOf(s)).collect(Collectors.toList())));
                }

            });
        } catch (IOException e) {
            // All rows are added only after the reader is closed, so a read error is printed and
            // leaves the tables unchanged.
            e.printStackTrace();
        }
    }

    /**
     * Returns the tabulated g or h value for (n, m) at a table epoch; callers pass multiples of 5.
     */
    private static double getCoeffforYearinTab(CoeffType type, int n, int m, int year) {
        List<CoeffList> coeffLists = type == CoeffType.g ? gCoeffsAllTime : hCoeffsAllTime;

        // Column for the epoch: 2015 gives (2015 - 1900) / 5 = 23.
        int rank = (year - 1900) / 5;
        // The first matching row wins; a pair absent from the table, such as n = 0, yields 0.0.
        Optional<CoeffList> coeffList = coeffLists.stream().filter(c -> c.getM() == m && c.getN() == n).findFirst();
        if (coeffList.isPresent()) {
            return coeffList.get().getValues().get(rank);
        }
        return 0.0;
    }

    /**
     * Builds g or h coefficients for one year by linear interpolation between 5-year epochs, or
     * returns null outside 1900–2030.
     */
    private static List<Coeff> getCoeffsforYear(int year, CoeffType type) {
        // check if year is in range
        if (year > 2030 || year < 1900) {
            return null;
        }
        // calculate lower and upper year range
        int yearLow = Math.min(year - (year % 5), 2020);
        int yearHigh = yearLow + 5;

        ArrayList<Coeff> result = new ArrayList<Coeff>();
        double t, tc;
        int nmx;
        // From 2020 on, each result is value(2020) + t times the 2025 column, with t in whole
        // years: 2023 gives value(2020) + 3 × column 25.
        if (year >= 2020) {
            t = year - 2020.0;
            tc = 1.0;
            nmx = 13;

        } else {

            // Fraction through the 5-year interval: 2013 gives 0.2 × 113 = 22.6, so t = 0.6 and tc
            // = 0.4, i.e. 0.4 × value(2010) + 0.6 × value(2015).
            t = 0.2 * (year - 1900.0);
            int ll = (int) t;
            t = t - ll;

            if (year < 1995) {
                nmx = 10;
            } else {
                nmx = 13;
            }
            tc = 1.0 - t;
        }
        // Triangular order, n = 0..nmx and m = 0..n: 66 entries for nmx 10, 105 for 13. igrf12syn
        // derives its loop bound from this count.
        for (int n = 0; n <= nmx; n++) {
            for (int m = 0; m <= n; m++) {
                result.add(new Coeff(type, n, m,
                        tc * getCoeffforYearinTab(type, n, m, yearLow)
                                + t * getCoeffforYearinTab(type, n, m, yearHigh)));

            }
        }

        return result;
    }

    /**
     * Turns geodetic colatitude (radians) and altitude (km) into geocentric colatitude, the angle
     * d between the two frames and the geocentric radius r in km.
     */
    private static GeoCentric geodetic2geocentric(GeoDetic geoDetic) {
        double ct ;
        double st;
        ct = Math.cos(geoDetic.getColatitude());
        st = Math.sin(geoDetic.getColatitude());

        double a2 = 40680631.6; // equatorial radius squared (km^2)
        double b2 = 40408296.0; // polar radius squared (km^2)
        double one = a2 * st * st;
        double two = b2 * ct * ct;
        double three = one + two;
        double rho = Math.sqrt(three);
        double r = Math.sqrt(geoDetic.getAlt() * (geoDetic.getAlt() + 2.0 * rho)+ (a2 * one + b2 * two) / three);

        double cd = (geoDetic.getAlt() + rho) / r;
        double sd = (a2 - b2) / rho * ct * st / r;

        one = ct;
        // Rotates the colatitude by d; one keeps the old cosine because ct is overwritten first.
        ct = ct * cd - st * sd; /* Store new cos(theta) */
        st = st * cd + one * sd;

        double gccolat = Math.atan2(st, ct);
        double d = Math.atan2(sd, cd);
        return new GeoCentric(gccolat,d,r);

    }

    /**
     * Returns the value of the first entry with this n and m, or 0.0 when none matches; only the
     * fallback's value is read, so its type does not matter.
     */
    public static double getNM(List<Coeff> list, int n, int m) {
        return list.stream().filter(v -> v.getN() == n && v.getM() == m).findFirst()
                .orElse(new Coeff(CoeffType.g, n, m, 0.0)).getValue();
    }


    /**
     * Merges entries from cachedeclination.txt under the app root into the in-memory cache.
     */
    public static void loadCacheDeclinationCorrection() throws IOException {
        File file = new File(Constant.ARIANE_ROOT_DIR + Constant.FILE_SEPARATOR + "cachedeclination.txt");
        // With no cache file, the cache stays as it is.
        if (!file.exists()) {
            return;
            
        }
        FileReader inputStream = new FileReader(file);
        BufferedReader reader = new BufferedReader(inputStream);

        String line = reader.readLine();
        while (line != null) {
            String[] parts = line.split(";");
            // Each line is lat;lon;alt;year;x;y;z;f. Year is parsed as a double and truncated
            // because the writer stores it with Double.toString, e.g. 2020.0. Loaded keys
            // overwrite any entries the map treats as equal.
            cacheDeclinationCorrection.put(new DeclinationCorrection(Double.parseDouble(parts[0]),Double.parseDouble(parts[1]),Double.parseDouble(parts[2]),(int) Double.parseDouble(parts[3])) , new MagComponents(Double.parseDouble(parts[4]),Double.parseDouble(parts[5]),Double.parseDouble(parts[6]),Double.parseDouble(parts[7])));
            line = reader.readLine();
        }
        reader.close();
        inputStream.close();

    }

    public static void saveCacheDeclinationCorrection() throws IOException {
        File file = new File(Constant.ARIANE_ROOT_DIR + Constant.FILE_SEPARATOR + "cachedeclination.txt");
        // FileWriter without append replaces the whole file with the current in-memory cache.
        FileWriter outputStream = new FileWriter(file);
        BufferedWriter writer = new BufferedWriter(outputStream);


        cacheDeclinationCorrection.keySet().stream().forEach( k -> {
            try {
                // Writes the eight-field line that loadCacheDeclinationCorrection parses; a failed
                // write is printed and the remaining entries are still written.
                writer.write(Double.toString(k.lat)+";"+Double.toString(k.lon)+";"+
                Double.toString(k.alt)+";"+Double.toString(k.year)+";"+
                Double.toString(cacheDeclinationCorrection.get(k).getX())+";"+Double.toString(cacheDeclinationCorrection.get(k).getY())+";"+
                Double.toString(cacheDeclinationCorrection.get(k).getZ())+";"+Double.toString(cacheDeclinationCorrection.get(k).getF()));
                writer.newLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        writer.close();
        outputStream.close();   
    }

    public static void resetCache() {
        // Empties only the in-memory cache; the file keeps its contents until the next save.
        cacheDeclinationCorrection.clear();
        
    }

    /**
     * @param date
     * @param itype
     * @param alt
     * @param lat
     * @param elong
     * @return MagComponents
     */
    private MagComponents igrf12syn(int date, int itype, double alt, double lat, double elong) {

        // itype 2 takes alt as the geocentric radius in km; any other value treats lat, elong and
        // alt as geodetic and converts them first.
        double x = 0.0D, y = 0.0D, z = 0.0D, f = 1.0D; 

        // p holds Schmidt quasi-normal values and q their colatitude derivatives, packed so (n, m)
        // sits at index n(n+1)/2 + m: (1, 0) at 1 and (1, 1) at 2.
        double[] p = new double[50000]; 
        double[] q = new double[50000];

        // cl[m-1] and sl[m-1] hold the cosine and sine of m times the longitude.
        double[] cl = new double[130];
        double[] sl = new double[130];

        // Out-of-range years give the zero vector with f = 1, which igrf_Declination turns into
        // atan2(0, 0) = 0 degrees.
        if ((date < 1900.0) || (date > 2025.0)) {
            f = 1.0;
            x = 0.0;
            y = 0.0;
            z = 0.0;
            return new MagComponents(x, y, z, f);
        }
        this.gCoeffLists = getCoeffsforYear(date, CoeffType.g);
        this.hCoeffLists = getCoeffsforYear(date, CoeffType.h);

        // nmx is the entry count minus one, not the degree: 105 entries give 104 and kmx = 105 ×
        // 106 / 2 + 1 = 5566. The loop therefore also visits degrees past the table, where getNM
        // supplies 0.0.
        int nmx = this.gCoeffLists.size() - 1;
        int kmx = Math.floorDiv((nmx + 1) * (nmx + 2), 2) + 1;
        double colat = 90.0 - lat;
        // Used directly as the radius only when itype is 2.
        double r = alt;

        double one = colat / FACT;
        double ct = Math.cos(one);
        double st = Math.sin(one);
        one = elong / FACT;
        cl[0] = Math.cos(one);
        sl[0] = Math.sin(one);

        double cd = 1.0;
        double sd = 0.0;
        int l = 1;
        int m = 1;
        int n = 0;

        if (itype != 2) {
            GeoCentric geoCentric = geodetic2geocentric(new GeoDetic(Math.atan2(st, ct), alt));
            ct = Math.cos(geoCentric.getGccolat());
            st = Math.sin(geoCentric.getGccolat());
            cd = Math.cos(geoCentric.getD());
            sd = Math.sin(geoCentric.getD());
            r = geoCentric.getR();
        }

        //radius of earth.....
        double ratio = 6371.2 / r;
        // rr starts at ratio² and gains a factor of ratio at each new degree, so at degree n it is
        // ratio^(n+2).
        double rr = ratio * ratio;

        /*
         * computation of Schmidt quasi-normal coefficients p and x(=q)
         */
        p[0] = 1.0;
        p[2] = st;
        q[0] = 0.0;
        q[2] = ct;
        int fn = n;
        int gn = n - 1;

        // Each k is one (n, m) in packed order, starting at (1, 0) because n starts at 0 with m =
        // 1; when m passes n, the degree advances and m resets to 0.
        for (int k = 2; k < kmx; k++) { 
            if (n < m) {

                m = 0;
                n = n + 1;
                rr = rr * ratio;
                fn = n; 
                gn = n - 1;
            } 
            int fm = m; 
            // Off-diagonal terms recur from (n-1, m) at index i - 1 and (n-2, m) at j - 1; for n =
            // 1, two is 0, so the (n-2) term drops out.
            if (m != n) { 
                int gmm = m * m;
                one = Math.sqrt(fn * fn - gmm); 
                double two = Math.sqrt(gn * gn - gmm) / one;
                double three = (fn + gn) / one; 
                int i = k - n; 
                int j = i - n + 1; 

                p[k - 1] = three * ct * p[i - 1] - two * p[j - 1];
                q[k - 1] = three * (ct * q[i - 1] - st * p[i - 1]) - two * q[j - 1];
            } else if (k != 3) { 
                one = Math.sqrt(1.0d - 0.5 / fm);
                int j = k - n - 1;

                p[k - 1] = one * st * p[j - 1];
                q[k - 1] = one * (st * q[j - 1] + ct * p[j - 1]);
                cl[m - 1] = cl[m - 2] * cl[0] - sl[m - 2] * sl[0];
                sl[m - 1] = sl[m - 2] * cl[0] + cl[m - 2] * sl[0];
            }
            // one is g(n, m) times the radius power; x takes q terms and z takes -(n+1)p terms.
            one = getNM(this.gCoeffLists, n, m) * rr;

            if (m == 0) {
                x = x + one * q[k - 1];
                z = z - (fn + 1.0D) * one * p[k - 1];
                l = l + 1;
            } else {
                double two = getNM(this.hCoeffLists, n, m) * rr;
                double three = one * cl[m - 1] + two * sl[m - 1];
                x = x + three * q[k - 1];
                z = z - (fn + 1.0D) * three * p[k - 1];
                // At a pole st is 0, so the y term uses q × ct instead of m × p / st to avoid
                // dividing by zero.
                if (st == 0.0) {
                    y = y + (one * sl[m - 1] - two * cl[m - 1]) * q[k - 1] * ct;
                } else {
                    y = y + (one * sl[m - 1] - two * cl[m - 1]) * fm * p[k - 1] / st;
                }
                l = l + 2;
            }
            m = m + 1;
        }

        // Rotates x and z back from the geocentric frame by angle d; with itype 2, cd = 1 and sd =
        // 0 leave them unchanged.
        one = x;
        x = x * cd + z * sd;
        z = z * cd - one * sd;
        f = Math.sqrt(x * x + y * y + z * z);
        return new MagComponents(x, y, z, f);
    }

    /**
     * Shared across instances and keyed by lat, lon, alt and year. It stores full components so
     * the file can round-trip them.
     */
    private static HashMap<DeclinationCorrection, MagComponents> cacheDeclinationCorrection= new HashMap<>();
    
    /**
     * Returns atan2(y, x) × FACT in degrees, e.g. y = x gives 45. It always passes itype 1, so
     * inputs are geodetic; a cache hit skips igrf12syn.
     */
    public double igrf_Declination(double lat, double lon, double alt, int year) {
        DeclinationCorrection key = new DeclinationCorrection(lat, lon, alt, year);
        if (cacheDeclinationCorrection.containsKey(key)) {
            MagComponents value = cacheDeclinationCorrection.get(key);
            return  (FACT * Math.atan2(value.getY(), value.getX()));
        }
        MagComponents result= igrf12syn(year, 1, alt, lat, lon);
        cacheDeclinationCorrection.put(key, result);
        return (FACT * Math.atan2(result.getY(), result.getX()));
    }


}
