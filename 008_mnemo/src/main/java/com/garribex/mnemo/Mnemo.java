/*
 * Downloads the raw memory image of a Mnemo survey device over a serial port, or loads one from a
 * text dump, and parses it into sections of shots. initMnemo picks the port and sets the device
 * generation, readMnemoData sends the matching start command and collects bytes, and both it and
 * loadMnemoDMP fill the shared static byte buffer before calling the parser. The parser walks that
 * buffer with a cursor, using the file version byte of each section to decide which fields and
 * check markers each record holds. saveTransferBuffer writes the same buffer back out in the
 * format loadMnemoDMP reads.
 */
package com.garribex.mnemo;

import com.fazecast.jSerialComm.SerialPort;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Mnemo {

    /**
     * Raw bytes of the last download or loaded dump; every read, load, parse and save goes through
     * this one static list.
     */
    private static final CopyOnWriteArrayList<Byte> transferBuffer = new CopyOnWriteArrayList<>();
    /**
     * Set only by initMnemo; readMnemoData uses it directly, so initMnemo must have returned true
     * first.
     */
    private static SerialPort comPort;
    /**
     * Starts as v1, so a dump loaded before any initMnemo call is parsed with the v1 trimming
     * rule.
     */
    private static MNType mnemoType = MNType.v1;

    /**
     * Reads a dump of signed decimal bytes separated by ';' and appends the parsed sections to
     * sectionsList.
     */
    public static void loadMnemoDMP(ArrayList<Section> sectionsList, File DMPFile) {
        try (BufferedReader reader = new BufferedReader(new FileReader(DMPFile.getPath()))) {
        	StringBuilder sb = new StringBuilder();
        	String line;
        	while ((line = reader.readLine()) != null) {
        	       // Lines are joined with no separator, so a byte value split across two lines
        	       // would merge into one token.
        	       sb.append(line);
        	}
            // Java's split drops trailing empty tokens, so the final ';' written by
            // saveTransferBuffer yields no extra entry.
            final String[] tokens = sb.toString().split(";");
            transferBuffer.clear();
            for (String token : tokens) {
                // Tokens must fit -128..127; anything else throws and ends the load with the
                // buffer only partly filled.
                transferBuffer.add(Byte.parseByte(token));

            }
            analyzeMnemoBuffer(sectionsList);

        } catch (Exception e) {
            // On any failure the sections list gets nothing new from this call, since parsing runs
            // only after every token is read.
            Logger.getLogger(Mnemo.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    /**
     * Opens the port, asks the device for its data, gathers bytes until the line stays silent,
     * then parses them into sectionsList.
     */
    public static void readMnemoData(ArrayList<Section> sectionsList, int baudRate) throws InterruptedException {
        int counterWait = 0;
        comPort.openPort();
        comPort.setBaudRate(baudRate);
        // v1 receives a single 'C' byte, a pause, then five bytes of the current date and time; an
        // undefined type sends nothing but still listens.
        if (mnemoType == MNType.v1) {
            byte[] startCode = new byte[6];
            startCode[0] = 67; // C
            comPort.writeBytes(startCode, 1);
            Thread.sleep(100);
            LocalDateTime date = LocalDateTime.now();
            // Two-digit year, e.g. 2024 % 1000 gives 24; only the first five array slots are
            // written out.
            startCode[0] = (byte) (date.getYear() % 1000);
            startCode[1] = (byte) date.getMonthValue();
            startCode[2] = (byte) date.getDayOfMonth();
            startCode[3] = (byte) date.getHour();
            startCode[4] = (byte) date.getMinute();
            comPort.writeBytes(startCode, 5);
        } else if (mnemoType == MNType.v2) {
        	// v2 takes a newline-terminated text command instead of a binary date.
        	byte[] startCode = { 'g', 'e', 't', 'd', 'a', 't', 'a', '\n' };
            comPort.writeBytes(startCode, startCode.length);
            Thread.sleep(100);
        }

        transferBuffer.clear();

        // counterWait counts 20 ms polls with no data; it is reset to 0 whenever bytes arrive, so
        // the loop runs until the line is quiet for about 100 × 20 ms = 2 s.
        while (counterWait == 0) {
            while (comPort.bytesAvailable() <= 0) {
                Thread.sleep(20);
                if (++counterWait == 100) {
                    break;
                }
            }
            if (counterWait == 100) {
                break;
            } else {
                counterWait = 0;
            }
            // Sized from a second bytesAvailable call, so bytes arriving between the two calls are
            // picked up on the next pass.
            final byte[] readBuffer = new byte[comPort.bytesAvailable()];
            comPort.readBytes(readBuffer, readBuffer.length);
            
            for (byte received : readBuffer) {
            	transferBuffer.add(received);
            }                       
        }
        // The port is closed before parsing, so a parsing exception leaves it closed.
        comPort.closePort();

        analyzeMnemoBuffer(sectionsList);
    }

    /**
     * Parses transferBuffer into sections; each one is a header (version, date, three-character
     * name, direction) followed by shot records up to an EOC record.
     */
    private static void analyzeMnemoBuffer(ArrayList<Section> sectionsList){
        final int FILEVERSION_VALA = 'D';
        final int FILEVERSION_VALB = 'Y';
        final int FILEVERSION_VALC = 'e';
        final int SHOTSTART_VALA = '9';
        final int SHOTSTART_VALB = 'C';
        final int SHOTSTART_VALC = 'M';
        final int SHOTEND_VALA = '_';
        final int SHOTEND_VALB = 25;
        final int SHOTEND_VALC = 35;
        int fileVersion;
        int cursor = 0;
        int currentMemory = transferBuffer.size();
        if(mnemoType==MNType.v2){
            // v2 data ends with a trailing marker of "MN2Over".length() = 7 bytes, which is kept
            // out of the parse range.
            currentMemory-="MN2Over".length();
        }
        
        // Stops when fewer than three bytes remain; a scan below that runs past the end throws
        // IndexOutOfBoundsException, which propagates to the caller.
        while (cursor < currentMemory - 2) {
            final Section section = new Section();
            // *******************************************************************
            // READ HEADER SECTION
            // *******************************************************************
            // READ FILE VERSION
            fileVersion = 0;
            int checkbyteA = 0;
            int checkbyteB = 0;
            int checkbyteC = 0;
            // Skips bytes until one is 2, 3, 4 or 5, which becomes the version for this section
            // and all of its shots.
            while (fileVersion != 2 && fileVersion != 3 && fileVersion != 4 && fileVersion != 5) {
                fileVersion = readByteFromEEProm(cursor);
                cursor++;
            }
            if (fileVersion >= 5) {
                checkbyteA = readByteFromEEProm(cursor++);
                checkbyteB = readByteFromEEProm(cursor++);
                checkbyteC = readByteFromEEProm(cursor++);

                if (checkbyteA != FILEVERSION_VALA || checkbyteB != FILEVERSION_VALB || checkbyteC != FILEVERSION_VALC) {
                    // A bad marker ends the whole parse; sections already added stay, the current
                    // one is dropped.
                    return;
                }
            }
            // READ DATE SECTION
            int year = 0;
            // Skips bytes until one is 16 to the current two-digit year; e.g. 24 becomes
            // 2024.
            while (year < 16 || year > LocalDateTime.now().getYear() % 100) {
                year = readByteFromEEProm(cursor);
                cursor++;
            }
            // MNEMO DATE BASE FROM 2000
            year += 2000;
            final int month = readByteFromEEProm(cursor);
            cursor++;
            final int day = readByteFromEEProm(cursor);
            cursor++;
            final int hour = readByteFromEEProm(cursor);
            cursor++;
            final int minute = readByteFromEEProm(cursor);
            cursor++;
            LocalDateTime dateSection;
            try {
                dateSection = LocalDateTime.of(year, month, day, hour, minute);
            } catch (Exception e) {
                // An impossible date such as month 13 falls back to the current time instead of
                // failing the section.
                dateSection = LocalDateTime.now();
            }
            section.setDateSurey(dateSection);
            final StringBuilder stbuilder = new StringBuilder();
            char lecture = (char) readByteFromEEProm(cursor++);
            stbuilder.append(lecture);
            lecture = (char) readByteFromEEProm(cursor++);
            stbuilder.append(lecture);
            lecture = (char) readByteFromEEProm(cursor++);
            stbuilder.append(lecture);
            section.setName(stbuilder.toString());
            final int uneDirection = readByteFromEEProm(cursor++);
            // 0 maps to SURVEY_IN and 1 to SURVEY_OUT; any other value leaves the outer loop, so
            // no further sections are read.
            if (uneDirection == 0 || uneDirection == 1) {
                section.setDirection(SurveyDirection.values()[uneDirection]);
            } else {
                break;
            }
            Shot shot;
            // *******************************************************************
            // READ SHOTS SECTION
            // *******************************************************************
            do {
                // READ SHOT START SEPARATOR
                if (fileVersion >= 5) {
                    checkbyteA = readByteFromEEProm(cursor++);
                    checkbyteB = readByteFromEEProm(cursor++);
                    checkbyteC = readByteFromEEProm(cursor++);

                    if (checkbyteA != SHOTSTART_VALA || checkbyteB != SHOTSTART_VALB || checkbyteC != SHOTSTART_VALC) {
                        return;
                    }
                }
                shot = new Shot();

                byte typeShot;
                try {
                    // Running off the end of the buffer ends this section's shots but still keeps
                    // the section.
                    typeShot = readByteFromEEProm(cursor++);
                } catch (Exception e) {
                    break;
                }
                // Valid types 0..3 map to CSA, CSB, STD, EOC by ordinal; anything else ends the
                // shot list as above.
                if (typeShot > 3 || typeShot < 0) {
                    break;
                }
                shot.setTypeShot(TypeShot.values()[typeShot]);
                // Each two-byte field is a signed big-endian value; the order of reads fixes the
                // record layout, so inserting or moving one shifts every later field.
                shot.setHeadingIn(readIntFromEEProm(cursor));
                cursor += 2;
                shot.setHeadingOut(readIntFromEEProm(cursor));
                cursor += 2;
                // Scaled by 1/100, e.g. bytes 0x04 0xD2 give 1234, stored as 12.34.
                shot.setLength(Math.round((double) readIntFromEEProm(cursor)) / 100.0);
                cursor += 2;
                shot.setDepthIn(Math.round((double) readIntFromEEProm(cursor)) / 100.0);
                cursor += 2;
                shot.setDepthOut(Math.round((double) readIntFromEEProm(cursor)) / 100.0);
                cursor += 2;
                shot.setPitchIn(readIntFromEEProm(cursor));
                cursor += 2;
                shot.setPitchOut(readIntFromEEProm(cursor));
                cursor += 2;
                // Side distances exist only from version 4; older records leave them at 0.0.
                if (fileVersion >= 4) {
                    shot.setLeft(Math.round((double) readIntFromEEProm(cursor)) / 100.0);
                    cursor += 2;
                    shot.setRight(Math.round((double) readIntFromEEProm(cursor)) / 100.0);
                    cursor += 2;
                    shot.setUp(Math.round((double) readIntFromEEProm(cursor)) / 100.0);
                    cursor += 2;
                    shot.setDown(Math.round((double) readIntFromEEProm(cursor)) / 100.0);
                    cursor += 2;
                }
                // Version 3 and up carry a temperature and a shot time of hour, minute and second
                // bytes.
                if (fileVersion >= 3) {
                    shot.setTemperature(readIntFromEEProm(cursor));
                    cursor += 2;
                    shot.setHr(readByteFromEEProm(cursor++));
                    shot.setMin(readByteFromEEProm(cursor++));
                    shot.setSec(readByteFromEEProm(cursor++));
                } else {
                    shot.setTemperature(0);
                    shot.setHr(0);
                    shot.setMin(0);
                    shot.setSec(0);
                }
                shot.setMarkerIndex(readByteFromEEProm(cursor++));
                if (fileVersion >= 5) {
                    // READ SHOT END SEPARATOR
                    checkbyteA = readByteFromEEProm(cursor++);
                    checkbyteB = readByteFromEEProm(cursor++);
                    checkbyteC = readByteFromEEProm(cursor++);
                    if (checkbyteA != SHOTEND_VALA || checkbyteB != SHOTEND_VALB || checkbyteC != SHOTEND_VALC) {
                        return;
                    }
                }
                // The EOC record is read in full to advance the cursor but is never stored as a
                // shot.
                if (shot.getTypeShot() != TypeShot.EOC) {
                    section.getShots().add(shot);
                }
            } while (shot.getTypeShot() != TypeShot.EOC);
            sectionsList.add(section);
        }
    }

    /**
     * Combines the byte at adresse and the next one as a big-endian signed short, e.g. 0xFF 0xFF
     * gives -1.
     */
    private static int readIntFromEEProm(int adresse) {
        ByteBuffer dbuf = ByteBuffer.allocate(2);
        dbuf.put(transferBuffer.get(adresse));
        dbuf.put(transferBuffer.get(adresse + 1));
        return dbuf.getShort(0);
    }

    private static byte readByteFromEEProm(int adresse) {
        return transferBuffer.get(adresse);
    }

    /**
     * Finds the device port: a matching port description marks v2 and wins; otherwise the first
     * port whose name matches one of the v1 patterns is used.
     */
    public static boolean initMnemo() {
        mnemoType = MNType.undefined;
        if (SerialPort.getCommPorts().length == 0) {
            // With no ports, comPort keeps whatever it held before while mnemoType stays
            // undefined.
            return false;
        }
        SerialPort[] commPorts = SerialPort.getCommPorts();
        comPort = Arrays.stream(commPorts)
        		.filter(s -> s.getPortDescription().contains("Nano RP2040 Connect"))
        		.findFirst()
        		.orElse(null);
        if (comPort != null) {
        	mnemoType = MNType.v2; // Arduino Nano
        }
        else {
            comPort = Arrays.stream(commPorts)
            		.filter(s -> s.getDescriptivePortName().contains("USB Serial Port") || 
            				s.getDescriptivePortName().contains("MNemo") || 
            				s.getDescriptivePortName().contains("MCP2221") || 
            				s.getSystemPortName().contains("tty.usbmodem"))
            		.findFirst()
            		.orElse(null);
            if (comPort != null) {
            	mnemoType = MNType.v1;
            }
        }
        // True only when a port was matched; mnemoType is then v1 or v2.
        return (comPort != null);
    }

    /**
     * Writes each buffered byte as signed decimal followed by ';', e.g. -56;3;, which loadMnemoDMP
     * reads back.
     */
    public static void saveTransferBuffer(File selectedFile) {
        try (FileWriter fw = new FileWriter(selectedFile.getPath())) {
            transferBuffer.stream().forEach((s) -> {
                try {
                    fw.write(s.toString() + ";");
                } catch (IOException ex) {
                    // A failed write is logged and the loop continues with the next byte.
                    Logger.getLogger(Mnemo.class.getName()).log(Level.SEVERE, null, ex);
                }
            });
            fw.flush();
            fw.close();
        } catch (Exception e) {
        	System.out.println(e.getMessage());
        }
    }

}
