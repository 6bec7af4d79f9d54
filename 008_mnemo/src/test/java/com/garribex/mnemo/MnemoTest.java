/*
 * Tests the Mnemo reader in three ways: it parses semicolon-separated dump files of format
 * versions 5 and 2 into Sections, it rejects malformed dumps, and it runs a full serial download
 * from a shell script that plays the device on a pseudo-terminal. The download path sets Mnemo's
 * private static comPort and mnemoType through reflection, because that state is static and
 * shared. For the same reason the test resets mnemoType when it finishes, so later tests do not
 * see the changed value.
 */
package com.garribex.mnemo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fazecast.jSerialComm.SerialPort;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MnemoTest {

    /**
     * A header line, then two shot records, the second holding zeros; the test below expects one
     * shot from this dump.
     */
    private static final String V5 = "5;68;89;101;24;3;15;10;30;65;66;67;0;\n"
            + "57;67;77;2;0;90;0;91;4;-46;1;-12;2;-18;-1;-5;0;5;0;100;0;-56;0;50;0;25;0;-41;10;31;5;1;95;25;35;\n"
            + "57;67;77;3;0;0;0;0;0;0;0;0;0;0;0;0;0;0;0;0;0;0;0;0;0;0;0;0;0;0;0;0;95;25;35;\n";
    /**
     * The version 2 dump is a single line with no line breaks.
     */
    private static final String V2 = "2;24;3;15;10;30;88;89;90;1;2;0;90;0;91;4;-46;1;-12;2;-18;0;0;0;0;1;3;0;0;0;0;0;0;0;0;0;0;0;0;0;0;0;";

    @TempDir
    Path dir;

    /**
     * Each call writes the dump to the same temporary file and parses it into a new list.
     */
    private ArrayList<Section> load(String dump) throws Exception {
        ArrayList<Section> sections = new ArrayList<>();
        Mnemo.loadMnemoDMP(sections, Files.writeString(dir.resolve("d.dmp"), dump).toFile());
        return sections;
    }

    @Test
    void loadsV5AndV2Dumps() throws Exception {
        Section v5 = load(V5).get(0);
        assertEquals("ABC", v5.getName());
        assertEquals(LocalDateTime.of(2024, 3, 15, 10, 30), v5.getDateSurey());
        assertEquals(SurveyDirection.SURVEY_IN, v5.getDirection());
        assertEquals(1, v5.getShots().size());
        Shot s = v5.getShots().get(0);
        assertEquals(TypeShot.STD, s.getTypeShot());
        // All shot fields are joined into one string so that a single assertion compares them all.
        assertEquals("12.34 90 91 5.0 7.5 -5 5 1.0 2.0 0.5 0.25 215 10:31:5 1",
                s.getLength() + " " + s.getHeadingIn() + " " + s.getHeadingOut() + " " + s.getDepthIn() + " " + s.getDepthOut()
                + " " + s.getPitchIn() + " " + s.getPitchOut() + " " + s.getLeft() + " " + s.getRight() + " " + s.getUp()
                + " " + s.getDown() + " " + s.getTemperature() + " " + s.getHr() + ":" + s.getMin() + ":" + s.getSec() + " " + s.getMarkerIndex());

        ArrayList<Section> v2 = load(V2);
        assertEquals(1, v2.size());
        assertEquals("XYZ", v2.get(0).getName());
        assertEquals(SurveyDirection.SURVEY_OUT, v2.get(0).getDirection());
        Shot t = v2.get(0).getShots().get(0);
        // This version 2 shot carries a left value of 0.0 and a temperature of 0.
        assertEquals("12.34 5.0 7.5 0.0 0", t.getLength() + " " + t.getDepthIn() + " " + t.getDepthOut() + " " + t.getLeft() + " " + t.getTemperature());
    }

    /**
     * A malformed dump either fails the whole load or ends the parse while keeping the earlier
     * complete sections, and an impossible date is replaced by the current time.
     */
    @Test
    void badInputKeepsOnlyWholeSections() throws Exception {
        // a byte out of range fails the whole load
        assertEquals(0, load(V2 + "200;").size());
        // a broken v5 marker ends the parse, the section before it stays
        assertEquals(1, load(V2 + "5;68;89;100;24;3;15;10;30;65;66;67;0;").size());
        // an impossible date falls back to now
        assertEquals(LocalDateTime.now().getYear(), load(V2.replace("2;24;3;", "2;24;13;")).get(0).getDateSurey().getYear());
    }

    @Test
    void downloadsFromDeviceStandIn() throws Exception {
        // a survey made this year, as the device stores it
        String image = V2.replace("2;24;", "2;" + LocalDateTime.now().getYear() % 100 + ";");
        // The finally block puts mnemoType back to v1 even if a download fails.
        try {
            for (MNType type : new MNType[] {MNType.v2, MNType.v1}) {
                String sent = download(image, type);
                // For v2 the saved buffer holds the image plus extra trailing bytes, while for v1
                // it holds the image unchanged.
                assertTrue(sent.equals(type == MNType.v2 ? image + "77;78;50;79;118;101;114;" : image), sent);
            }
        } finally {
            setStatic("mnemoType", MNType.v1);
        }
    }

    /**
     * Turns the semicolon-separated image into raw bytes, starts the device script on a new
     * pseudo-terminal path, downloads through Mnemo, and returns the saved transfer buffer as
     * text.
     */
    private String download(String image, MNType type) throws Exception {
        Path raw = dir.resolve("image.bin");
        String[] tokens = image.split(";");
        byte[] bytes = new byte[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            // Byte.parseByte accepts -128 to 127, so negative tokens such as -46 fit directly.
            bytes[i] = Byte.parseByte(tokens[i]);
        }
        Files.write(raw, bytes);
        // Each type gets its own port path.
        Path port = dir.resolve("ttyMNEMO" + type);
        // The script takes the port path, the raw image file and the type name; inheritIO sends
        // its output to the test console.
        Process device = new ProcessBuilder("sh", "../stubs/mnemo/mnemo-device.sh", port.toString(), raw.toString(), type.name())
                .inheritIO().start();
        try {
            // Polls for at most 100 × 20 ms, about 2 s, until the script has created the port;
            // after that the test goes on whether the port exists or not.
            for (int i = 0; i < 100 && !Files.exists(port); i++) {
                Thread.sleep(20);
            }
            // initMnemo only lists real serial ports, so the pseudo-terminal is set directly
            setStatic("comPort", SerialPort.getCommPort(port.toString()));
            setStatic("mnemoType", type);
            ArrayList<Section> sections = new ArrayList<>();
            // Reads at 9600 baud from the port set above.
            Mnemo.readMnemoData(sections, 9600);
            assertEquals(1, sections.size());
            assertEquals(LocalDateTime.now().getYear(), sections.get(0).getDateSurey().getYear());
            assertEquals("XYZ", sections.get(0).getName());
            Path saved = dir.resolve("saved.dmp");
            // Writes the bytes received during the download to a file, which is read back as a
            // string for the caller's comparison.
            Mnemo.saveTransferBuffer(saved.toFile());
            return Files.readString(saved);
        } finally {
            // Child processes of the shell are destroyed first, since destroying the shell alone
            // may leave them running and holding the port; waitFor then blocks until the shell has
            // exited.
            device.descendants().forEach(ProcessHandle::destroy);
            device.destroy();
            device.waitFor();
        }
    }

    /**
     * Sets a private static field of Mnemo; the null target is the one used for static fields.
     */
    private static void setStatic(String name, Object value) throws Exception {
        Field f = Mnemo.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
