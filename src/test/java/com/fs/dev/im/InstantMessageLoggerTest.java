/*
 * Checks where InstantMessageLogger writes and what it keeps: string entries become lines in the
 * INSTANT_LOG_PATH directory, and Throwables add no line. The file name comes from
 * INSTANT_LOG_FILE when that property is set, else from the name passed to getInstance.
 */
package com.fs.dev.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstantMessageLoggerTest{
    @TempDir
    Path dir;

    /**
     * System properties are JVM-wide, so both are cleared after every test to keep one test's
     * paths out of the next.
     */
    @AfterEach
    void clear(){
        System.clearProperty("INSTANT_LOG_PATH");
        System.clearProperty("INSTANT_LOG_FILE");
    }

    @Test
    void linesGoToLogPathPlusLogFileAndThrowablesDoNot() throws Exception{
        // The path is joined directly to the file name, so the trailing separator is supplied
        // here.
        System.setProperty("INSTANT_LOG_PATH",dir+"/");
        System.setProperty("INSTANT_LOG_FILE","chat.log");
        // INSTANT_LOG_FILE is set, so the name given here is expected to be overridden and
        // chat.log written instead.
        InstantMessageLogger logger=InstantMessageLogger.getInstance("ignored.log");
        logger.log("first");
        logger.log(new Exception("not logged"));
        logger.log("second");
        List<String> lines=Files.readAllLines(dir.resolve("chat.log"));
        // Two lines, not three, proves the Exception entry wrote nothing.
        assertEquals(2,lines.size());
        // Each line is a bracketed number followed directly by the message text, with no space.
        assertTrue(lines.get(0).matches("\\[\\d+\\]first"),lines.get(0));
        assertTrue(lines.get(1).endsWith("]second"));
    }

    @Test
    void withoutLogFileTheLoggersOwnNameIsUsed() throws Exception{
        System.setProperty("INSTANT_LOG_PATH",dir+"/");
        InstantMessageLogger.getInstance("own.log").log("entry");
        assertTrue(Files.readString(dir.resolve("own.log")).contains("]entry"));
    }
}
