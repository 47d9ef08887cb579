/*
 * Drives whole features of the game end to end: each test restarts the MIDlet through Phone, which
 * gives it a new class loader and an empty record store. It then steps through screens with
 * simulated key presses and checks the game's private fields by reflection. Screen ids are polled
 * through Phone.waitScreen, so each step waits for the previous screen's slide to end before
 * pressing on. A local HTTP server on port 80, started once before all tests, answers the ranking,
 * invite and shop requests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job, each through the MIDlet as the host runs it, pressed as a player presses. */
public class GameJobsTest {

    /** Key codes of the lane columns 0 to 4. */
    static final int[] LANE_KEYS = {'1', '4', '5', '6', '3'};

    /**
     * Runs once before every test in the class. Phone.startServer launches the server process only
     * on its first call, then blocks until port 80 accepts a connection, failing after 20 seconds.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        Phone.startServer();
    }

    @Test
    public void startGoesFromSoundPromptThroughTitleToMenu() throws Exception {
        Phone phone = Phone.start();
        assertEquals(10, phone.screen());
        // toMenu answers the prompt with the left soft key, which switches sound on, then presses
        // '5' to go past title screen 11 to menu 12; the ready flag checked below reflects that
        // sound choice.
        phone.toMenu();
        assertEquals("Play", ((String[]) Phone.get(phone.canvas, "menuItems"))[0]);
        assertTrue((Boolean) Phone.get(Phone.get(phone.canvas, "soundPlayer"), "ready"));
    }

    @Test
    public void playScoresHitsCountsMissesAndSavesTheResult() throws Exception {
        Phone phone = Phone.start().toMenu();
        Object canvas = phone.canvas;
        // Opens settings screen 89. A right press raises difficulty to 3, and the game then
        // applies that difficulty's preset, mode 5, as GameRulesTest checks through updateMode.
        phone.pressTo(Phone.LEFT_SOFT, 89);
        phone.press(Phone.RIGHT);
        assertEquals(3, Phone.get(canvas, "difficulty"));
        assertEquals(5, Phone.get(canvas, "gameMode"));
        // Each DOWN moves to the next settings row before LEFT or RIGHT changes it: first the mode
        // row, then speed, then three rows further down the song row.
        phone.press(Phone.DOWN, Phone.LEFT);
        assertEquals(4, Phone.get(canvas, "gameMode"));
        phone.press(Phone.DOWN, Phone.RIGHT);
        // The difficulty 3 preset left speed at 4, so one right press gives 5.
        assertEquals(5, Phone.get(canvas, "speedLevel"));
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.RIGHT);
        assertEquals(1, Phone.get(canvas, "songIndex"));
        phone.pressTo(Phone.LEFT_SOFT, 90);
        assertEquals(8, Phone.get(canvas, "laneCount"));
        int target = (Integer) Phone.get(canvas, "noteTarget");
        assertEquals(90, target);

        // Hits notes of columns 0, 2 and 4 one tick before they reach the hit window; the rest pass.
        long[] releaseAt = new long[5];
        // Four minutes of wall-clock time bound the loop, so a song that never sets songFinished
        // fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 240000;
        while (!(Boolean) Phone.get(canvas, "songFinished")) {
            assertTrue("the song did not end", System.currentTimeMillis() < end);
            // noteY and laneIds are read fresh on every pass as parallel arrays indexed by lane
            // slot. laneIds maps a slot to its column 0 to 4, which picks the key from LANE_KEYS.
            int[] noteY = (int[]) Phone.get(canvas, "noteY");
            int[] laneIds = (int[]) Phone.get(canvas, "laneIds");
            long now = System.currentTimeMillis();
            for (int lane = 0; lane < noteY.length; lane++) {
                int column = laneIds[lane];
                // A note qualifies when its y lies in the 12-pixel band 268 to 279 and its
                // column's key is not already held; for example, a note at y 270 in column 2
                // presses '5'. Columns 1 and 3 are never pressed, so their notes end as misses,
                // which the later misses > 0 check relies on.
                if (column % 2 == 0 && noteY[lane] >= 268 && noteY[lane] < 280 && releaseAt[column] == 0) {
                    Phone.call(canvas, "keyPressed", LANE_KEYS[column]);
                    // The key stays down for 250 ms; while releaseAt is non-zero, a second note in
                    // the same column is not pressed.
                    releaseAt[column] = now + 250;
                }
            }
            // Releases run after presses, so a key pressed in this pass is not released in the
            // same pass; each release clears the slot and lets that column press again.
            for (int column = 0; column < 5; column++) {
                if (releaseAt[column] != 0 && now >= releaseAt[column]) {
                    Phone.call(canvas, "keyReleased", LANE_KEYS[column]);
                    releaseAt[column] = 0;
                }
            }
            Thread.sleep(3);
        }
        int hits = (Integer) Phone.get(canvas, "hitCount");
        int misses = (Integer) Phone.get(canvas, "missCount");
        int score = (Integer) Phone.get(canvas, "score");
        assertTrue(hits > 0 && misses > 0 && score > 0);
        // Each note ends as either a hit or a miss, so together the two counts reach at least the
        // round's note target.
        assertTrue(hits + misses >= target);

        // Both waits let the results screen reach the point where it takes keys; a press before
        // that would not lead to menu 12.
        Phone.waitFor("the grade on the results", () -> (Integer) Phone.get(canvas, "resultPhase") > 40);
        Phone.waitFor("the results' key delay", () -> (Integer) Phone.get(canvas, "frameCounter") > 40);
        phone.pressTo(Phone.LEFT_SOFT, 12);
        // scores holds the best score, then the last one. Each start begins with an empty record
        // store, so a single finished round makes both equal to its score.
        int[] scores = (int[]) Phone.get(Phone.get(canvas, "scoreClient"), "scores");
        assertArrayEquals(new int[] {score, score}, scores);
    }

    @Test
    public void pauseMenuResumesAndReturnsToMenuAfterConfirming() throws Exception {
        Phone phone = Phone.start().toMenu().toPlay();
        Object canvas = phone.canvas;

        // Left soft pauses play and right soft resumes it; paused is a byte flag, hence the byte
        // comparisons.
        phone.press(Phone.LEFT_SOFT);
        assertEquals((byte) 1, Phone.get(canvas, "paused"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals((byte) 0, Phone.get(canvas, "paused"));

        phone.press(Phone.LEFT_SOFT);
        // Menu keys are pressed only after the pause cover has closed, with fadeOffset at least
        // 120. DOWN then SELECT picks the second entry, which asks for confirmation by setting
        // pendingAction to 1.
        Phone.waitFor("the closed pause cover", () -> (Integer) Phone.get(canvas, "fadeOffset") >= 120);
        phone.press(Phone.DOWN, Phone.SELECT);
        assertEquals(1, Phone.get(canvas, "pendingAction"));
        // Right soft declines the confirmation, clearing pendingAction and leaving the game on
        // play screen 90.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.get(canvas, "pendingAction"));
        assertEquals(90, phone.screen());
        // Selecting the same entry again and confirming with left soft leaves play for menu 12.
        phone.press(Phone.SELECT, Phone.LEFT_SOFT);
        phone.waitScreen(12);
    }

    @Test
    public void tournamentStartsTenLanesOfTwoHundredNotes() throws Exception {
        Phone phone = Phone.start().toMenu();
        // DOWN moves the menu cursor to the second entry, whose left soft opens screen 60; left
        // soft there starts a tournament round.
        phone.press(Phone.DOWN, Phone.LEFT_SOFT);
        phone.waitScreen(60);
        phone.pressTo(Phone.LEFT_SOFT, 90);
        assertTrue((Boolean) Phone.get(phone.canvas, "tournamentMode"));
        assertEquals(10, Phone.get(phone.canvas, "laneCount"));
        assertEquals(200, Phone.get(phone.canvas, "noteTarget"));
    }

    @Test
    public void highScoreKeepsBestAndLastScoreInTheRecordStore() throws Exception {
        Phone phone = Phone.start().toMenu();
        Object client = Phone.get(phone.canvas, "scoreClient");
        Object rows = Phone.get(phone.canvas, "scoreRows");
        // Saving 300 and then 120 directly through the score client makes 300 the best score and
        // 120 the last.
        Phone.call(client, "saveState", 300, rows);
        Phone.call(client, "saveState", 120, rows);

        phone.press(Phone.DOWN, Phone.DOWN, Phone.LEFT_SOFT);
        phone.waitScreen(50);
        assertArrayEquals(new int[] {300, 120}, (int[]) Phone.get(client, "scores"));
        // A freshly built client reads the record store itself, so matching scores there prove the
        // pair was written out and not only held in memory.
        Object reloaded = phone.newInviteClient();
        assertArrayEquals(new int[] {300, 120}, (int[]) Phone.get(reloaded, "scores"));
        phone.pressTo(Phone.RIGHT_SOFT, 12);
    }

    @Test
    public void rankingUploadShowsTheServersRowsOrTheConnectionError() throws Exception {
        Phone phone = Phone.start().toMenu();
        Object canvas = phone.canvas;
        Object client = Phone.get(canvas, "scoreClient");
        // As the end of a game does: the score waits for upload and is saved.
        Phone.set(client, "pendingScore", 987654);
        Phone.call(client, "saveState", 987654, Phone.get(canvas, "scoreRows"));

        // Setting the cursor reaches menu entry 4, which opens ranking screen 51; left soft there
        // uploads the pending score.
        phone.openMenuEntry(4);
        phone.waitScreen(51);
        phone.press(Phone.LEFT_SOFT);
        // The waiting is done once row 1 holds the sent score from the server's reply. The server
        // counts the rank as one plus the number of bests above the sent score, and none is
        // higher, so the rank is 1. Rows from 2 on hold pairs of name and best score, where the
        // name is built from user id 1001.
        Phone.waitFor("the uploaded ranking", () -> phone.screen() == 51
            && "987654".equals(((String[][]) Phone.get(canvas, "scoreRows"))[1][0]));
        String[][] rows = (String[][]) Phone.get(canvas, "scoreRows");
        assertFalse((Boolean) Phone.get(canvas, "showError"));
        assertEquals("1", rows[1][1]);
        assertArrayEquals(new String[] {"Player 1001", "987654"}, rows[2]);

        // Port 1 is expected to refuse the connection, so the game shows a message beginning
        // "Connection error" and stays on screen 51.
        Phone.set(client, "url", "http://localhost:1/ranking");
        phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the connection error", () -> (Boolean) Phone.get(canvas, "showError"));
        phone.waitScreen(51);
        assertTrue(((String) Phone.get(canvas, "errorMessage")).startsWith("Connection error"));

        // A reply other than 200 OK is an error too, not the rows of the last upload.
        phone.press(Phone.LEFT_SOFT);
        // The server has no handler for /none, so the JDK's HttpServer answers 404, which the game
        // reports with its server error message.
        Phone.set(client, "url", "http://localhost/none");
        phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the server error", () -> "Server connection error. Please try again."
            .equals(Phone.get(canvas, "errorMessage")));
        assertTrue((Boolean) Phone.get(canvas, "showError"));
    }

    @Test
    public void musicShopDownloadsSavesAndStoragePlaysTheSong() throws Exception {
        Phone phone = Phone.start().toMenu();
        Object canvas = phone.canvas;
        // SongStore's fields are static, so they are read from the class as loaded by the MIDlet's
        // class loader.
        Class<?> store = phone.gameClass("SongStore");
        // The shop's address is the JAD's: here the stand-in's, with its port spelt out.
        ((Manifest) Phone.get(MIDletBridge.getMicroEmulator(), "jad")).getMainAttributes()
            .putValue("shop", "http://localhost:80/musicRev/");
        // Menu entry 2 opens shop screen 83; by then the list has been fetched from the shop
        // address with list.xml appended.
        phone.openMenuEntry(2);
        phone.waitScreen(83);
        assertEquals("http://localhost:80/musicRev/list.xml", Phone.get(store, "currentUrl"));
        String[] names = (String[]) Phone.get(store, "songNames");
        assertEquals("Track01", names[0]);
        assertEquals("Track10", names[9]);

        // DOWN then SELECT picks the second song, Track02, and asks before downloading; left soft
        // confirms, and once the download ends, listMode 1 shows the save slots.
        phone.press(Phone.DOWN, Phone.SELECT);
        assertTrue((Boolean) Phone.get(canvas, "downloadPending"));
        phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the save slots", () -> (Integer) Phone.get(canvas, "listMode") == 1);
        // DOWN then SELECT stores the song in slot index 1, so titles and songData at index 1 must
        // match the served file byte for byte.
        phone.press(Phone.DOWN, Phone.SELECT);
        assertEquals("Track02", ((String[]) Phone.get(store, "titles"))[1]);
        byte[] song = Files.readAllBytes(Paths.get("stubs/musicRev/song/Track02.mid"));
        assertArrayEquals(song, ((byte[][]) Phone.get(store, "songData"))[1]);

        phone.pressTo(Phone.RIGHT_SOFT, 12);
        // Menu entry 5 opens storage screen 84. players is the live array, so reading its first
        // element again after selecting slot 1 sees the new player built for the saved song.
        phone.openMenuEntry(5);
        phone.waitScreen(84);
        Object[] players = (Object[]) Phone.get(Phone.get(canvas, "soundPlayer"), "players");
        Object before = players[0];
        phone.press(Phone.DOWN, Phone.SELECT);
        assertNotNull(players[0]);
        assertNotSame(before, players[0]);

        // Play after browsing the shop to a later song starts one of its own three songs.
        phone.pressTo(Phone.RIGHT_SOFT, 12);
        phone.openMenuEntry(2);
        phone.waitScreen(83);
        // Five DOWNs browse to a later shop song without downloading it.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        phone.pressTo(Phone.RIGHT_SOFT, 12);
        // openMenuEntry left the cursor on the shop entry; putting it back on Play lets toPlay
        // start a round.
        Phone.set(canvas, "menuCursor", (byte) 0);
        phone.toPlay();
        assertEquals(0, Phone.get(canvas, "songIndex"));
    }

    @Test
    public void inviteFormNeedsAPhoneNumberThenSends() throws Exception {
        Phone phone = Phone.start().toMenu();
        Object midlet = phone.midlet;
        // Menu entry 8 replaces the canvas on the display with the invite form.
        phone.openMenuEntry(8);
        Displayable form = (Displayable) Phone.get(midlet, "form");
        Phone.waitFor("the invite form", () -> Display.getDisplay(phone.midlet).getCurrent() == form);
        Command ok = (Command) Phone.get(midlet, "okCommand");

        ((TextField) Phone.get(midlet, "phoneField")).setString("");
        // commandAction is called as the host would call it on OK. With an empty phone number, the
        // form stays current and the canvas stays on menu 12.
        Phone.call(midlet, "commandAction", ok, form);
        assertSame(form, Display.getDisplay(phone.midlet).getCurrent());
        assertEquals(12, phone.screen());

        ((TextField) Phone.get(midlet, "phoneField")).setString("5551234");
        ((TextField) Phone.get(midlet, "messageField")).setString("Come and play");
        // With a number filled in, the server's invite handler replies 1 for a non-blank fhp
        // field, and the game moves to screen 81 with its success message.
        Phone.call(midlet, "commandAction", ok, form);
        phone.waitScreen(81);
        assertEquals("Successfully Sent", Phone.get(phone.canvas, "errorMessage"));
        assertFalse((Boolean) Phone.get(phone.canvas, "showError"));
    }

    @Test
    public void optionsSwitchSoundVolumeAndVibration() throws Exception {
        Phone phone = Phone.start().toMenu();
        Object canvas = phone.canvas;
        Object sound = Phone.get(canvas, "soundPlayer");
        // Four DOWNs and then left soft open options screen 70, whose first row is sound.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.LEFT_SOFT);
        phone.waitScreen(70);

        // SELECT switches sound off, which also sets the music volume to 0.
        phone.press(Phone.SELECT);
        assertFalse((Boolean) Phone.get(sound, "ready"));
        assertEquals(0, Phone.get(canvas, "musicVolume"));
        // A right press switches sound back on; four more end at volume 4, and a left press lowers
        // it to 3.
        phone.press(Phone.RIGHT);
        assertTrue((Boolean) Phone.get(sound, "ready"));
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(4, Phone.get(canvas, "musicVolume"));
        phone.press(Phone.LEFT);
        assertEquals(3, Phone.get(canvas, "musicVolume"));

        // DOWN moves to the vibration row, where each SELECT flips vibrationEnabled, from on to
        // off and back.
        phone.press(Phone.DOWN, Phone.SELECT);
        assertFalse((Boolean) Phone.get(canvas, "vibrationEnabled"));
        phone.press(Phone.SELECT);
        assertTrue((Boolean) Phone.get(canvas, "vibrationEnabled"));
        phone.pressTo(Phone.RIGHT_SOFT, 12);
    }

    @Test
    public void helpScrollsItsPagesAndAboutShows() throws Exception {
        Phone phone = Phone.start().toMenu();
        Object canvas = phone.canvas;
        phone.press(Phone.UP, Phone.UP, Phone.LEFT_SOFT);
        phone.waitScreen(42);
        assertEquals("Developed by:", ((String[]) Phone.get(canvas, "helpLines"))[3]);
        phone.pressTo(Phone.RIGHT_SOFT, 12);

        // From the menu, the same keys now open screen 41, the paged help.
        phone.press(Phone.UP, Phone.UP, Phone.LEFT_SOFT);
        phone.waitScreen(41);
        assertEquals(2, Phone.get(canvas, "pageCount"));
        // Each DOWN scrolls by a page of 220 pixels, and scrollY stops at -220 on the last of the
        // two pages; UP returns it to 0.
        phone.press(Phone.DOWN);
        assertEquals(-220, Phone.get(canvas, "scrollY"));
        phone.press(Phone.DOWN);
        assertEquals(-220, Phone.get(canvas, "scrollY"));
        phone.press(Phone.UP);
        assertEquals(0, Phone.get(canvas, "scrollY"));
    }

    @Test
    public void exitAsksThenShowsAboutAndEndsTheMidlet() throws Exception {
        Phone phone = Phone.start().toMenu();
        // UP and then left soft raise the exit confirmation; right soft dismisses it without
        // leaving.
        phone.press(Phone.UP, Phone.LEFT_SOFT);
        assertTrue((Boolean) Phone.get(phone.canvas, "confirmDialog"));
        phone.press(Phone.RIGHT_SOFT);
        assertFalse((Boolean) Phone.get(phone.canvas, "confirmDialog"));
        // Left soft reopens the dialog and a second left soft confirms it, showing screen 20
        // before the host ends the MIDlet, so the current MIDlet is no longer this one.
        phone.press(Phone.LEFT_SOFT, Phone.LEFT_SOFT);
        phone.waitScreen(20);
        Phone.waitFor("the MIDlet's end", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
    }
}
