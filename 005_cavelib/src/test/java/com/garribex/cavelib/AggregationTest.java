/*
 * Tests merging saved TML projects into a host CaveFile through Aggregation. The tests cover unit
 * conversion to the host's unit, sequential renumbering of IDs, and the links from aggregated IDs
 * back to member IDs. They also cover closures between members, saved to and reloaded from a .agr
 * file. member builds a two-station project in metres or feet with LoopClosureTest's helpers.
 * merge feeds it to mergeTMLFile with keep-ID set to false.
 */
package com.garribex.cavelib;

import static com.garribex.cavelib.LoopClosureTest.shot;
import static com.garribex.cavelib.LoopClosureTest.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garribex.cavelib.aggregator.Aggregation;
import com.garribex.cavelib.aggregator.AggregationMember;
import com.garribex.cavelib.aggregator.AggregationMemberType;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.TypeShot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AggregationTest {

    @TempDir
    File dir;

    /** A saved project: an entrance and one shot (10 m east, 6 m down in m; 32.8 ft south, 19.7 ft down in ft). */
    static byte[] member(String unit) {
        CaveFile c = LoopClosureTest.cave(unit);
        boolean m = unit.equals("m");
        // The metric member shoots east and the feet member shoots south, with the same length and
        // depth after conversion.
        shot(c, start(c, -87, 20, ""), m ? 90 : 180, m ? 10 : 32.8, m ? 6 : 19.7);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        c.saveTMLFile(out, false, false, null);
        return out.toByteArray();
    }

    /**
     * The last argument false renumbers merged IDs; keepIdMergeLinksTheRealIds passes true
     * instead.
     */
    static void merge(CaveFile host, byte[] member, Aggregation agg, String name) throws Exception {
        host.mergeTMLFile(new ByteArrayInputStream(member), agg, name, false);
    }

    @Test
    void mergeProjectsSaveAndReloadTheAggregation() throws Exception {
        File agr = new File(dir, "trip.agr");
        Aggregation agg = new Aggregation();
        agg.buildNew(agr);
        agg.getAggregationMembers().add(new AggregationMember("a.tml", Aggregation.getTypeFromExtension("a.tml")));
        agg.getAggregationMembers().add(new AggregationMember("b.tml", Aggregation.getTypeFromExtension("b.tml")));
        CaveFile host = new CaveFile();
        merge(host, member("m"), agg, "a.tml");
        merge(host, member("ft"), agg, "b.tml");

        // The host takes the unit of the first merged member, metres.
        assertEquals("m", host.getUnit());
        // Member a fills IDs 0 and 1, so b's entrance becomes 2 and its shot 3. The exact 10.0 and
        // 6.0 show that converted values are rounded, since 32.8 ft × 0.3048 is 9.997 m.
        SurveyData b1 = host.getSurveyData().get(3); // b's shot, converted to metres
        assertEquals(List.of(3, 2, 10.0, 6.0), List.of(b1.getID(), b1.getFromID(), b1.getLength(), b1.getDepth()));
        assertEquals("b.tml", agg.getStationSourceProject(3));
        assertEquals(1, agg.getStationSourceID(3));
        // b's station 0 is aggregated ID 2; the reverse lookup takes a member ID and a member
        // name.
        assertEquals(2, agg.getStationAGGIDFromSource(0, "b.tml"));

        agg.addClosure(1, 2); // a's E1 is b's entrance
        agg.setUnit(host.getUnit());
        agg.save();

        Aggregation back = new Aggregation();
        back.load(agr);
        // The name comes from the file name trip.agr without its extension.
        assertEquals(List.of("trip", "m"), List.of(back.getName(), back.getUnit()));
        assertEquals(List.of("a.tml", "b.tml"), back.getAggregationMembers().stream().map(AggregationMember::getName).collect(Collectors.toList()));
        assertEquals(AggregationMemberType.TML, back.getAggregationMembers().get(1).getType());
        // The description gives each end as member name and member ID: aggregated 1 is a's 1,
        // aggregated 2 is b's 0.
        assertEquals(List.of("a.tml (1) ->b.tml (0) "), back.getClosuresDescriptionList());
        CaveFile again = new CaveFile();
        merge(again, member("m"), back, "a.tml");
        merge(again, member("ft"), back, "b.tml");
        // Closures are added only after both members are merged. A closure shot is appended at
        // index 4, from 1 to 2.
        back.addClosures(again);
        SurveyData closure = again.getSurveyData().get(4);
        assertEquals(List.of(TypeShot.CLOSURE.name(), 1, 2), List.of(closure.getType(), closure.getFromID(), closure.getClosureToID()));
        again.buildDisplayData(false);
        assertEquals(1, again.getClosureList().size());
    }

    @Test
    void unitConversionIdRenumberingAndClosuresOfMissingMembers() throws Exception {
        // a metric member merged into a feet project: 10 m -> 32.8 ft, 6 m -> 19.7 ft, 1 m wall -> 3.3 ft
        CaveFile ft = new CaveFile();
        // With a null aggregation and name, the merge still converts and renumbers but records no
        // links.
        merge(ft, member("ft"), null, null);
        merge(ft, member("m"), null, null);
        SurveyData a1 = ft.getSurveyData().get(3);
        assertEquals(List.of("ft", 32.8, 19.7, 3.3), List.of(ft.getUnit(), a1.getLength(), a1.getDepth(), a1.getLeft()));

        // a member with gaps in its IDs and an inner closure (IDs 0, 4 and closure 9 from 4 to 0)
        CaveFile gaps = LoopClosureTest.cave("m");
        shot(gaps, start(gaps, -87, 20, ""), 90, 10, 0);
        gaps.addClosing(1, 0);
        // The IDs are changed before saving, giving stations 0 and 4 and closure 9 from 4 back to
        // 0.
        gaps.getSurveyData().get(1).setID(4);
        gaps.getSurveyData().get(2).setID(9);
        gaps.getSurveyData().get(2).setFromID(4);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        gaps.saveTMLFile(out, false, false, null);
        Aggregation agg = new Aggregation();
        CaveFile host = new CaveFile();
        merge(host, member("m"), agg, "a.tml");
        merge(host, out.toByteArray(), agg, "g.tml");
        // Merged IDs follow a's 0 and 1 in order: 0 becomes 2, 4 becomes 3, 9 becomes 4. The
        // closure target 0 becomes 2.
        SurveyData g4 = host.getSurveyData().get(3);
        SurveyData g9 = host.getSurveyData().get(4);
        assertEquals(List.of(3, 2), List.of(g4.getID(), g4.getFromID()));
        assertEquals(List.of(4, 3, 2, TypeShot.CLOSURE.name()), List.of(g9.getID(), g9.getFromID(), g9.getClosureToID(), g9.getType()));
        assertEquals(3, agg.getStationAGGIDFromSource(4, "g.tml"));

        // a hand-written .agr whose closure names a member that is not merged: no closure is added
        File agr = new File(dir, "x.agr");
        // The closure's target member b.tml is not among the listed members.
        Files.writeString(agr.toPath(), "{\"name\":\"x\",\"unit\":\"m\",\"members\":[{\"name\":\"a.tml\",\"type\":\"TMLU\"}],"
                + "\"closures\":[{\"fromID\":1,\"fromMember\":\"a.tml\",\"toID\":0,\"toMember\":\"b.tml\"}]}");
        Aggregation loaded = new Aggregation();
        loaded.load(agr);
        CaveFile one = new CaveFile();
        merge(one, member("m"), loaded, "a.tml");
        loaded.addClosures(one);
        // Only a's two stations are present, so no closure shot was appended.
        assertEquals(2, one.getSurveyData().size());
        loaded.removeClosure(0);
        assertTrue(loaded.getClosuresDescriptionList().isEmpty());
        // The type comes from the text after the last dot only.
        assertEquals(AggregationMemberType.MP4, Aggregation.getTypeFromExtension("dive.v2.mp4"));
    }

    @Test
    void keepIdMergeLinksTheRealIds() throws Exception {
        Aggregation agg = new Aggregation();
        CaveFile host = new CaveFile();
        host.mergeTMLFile(new ByteArrayInputStream(member("m")), agg, "a.tml", true);
        assertEquals(0, host.getSurveyData().get(0).getID());
        // With keep-ID on, station 0 stays 0, and the link maps member ID 1 to the host's real ID.
        assertEquals(host.getSurveyData().get(1).getID(), agg.getStationAGGIDFromSource(1, "a.tml"));
    }
}
