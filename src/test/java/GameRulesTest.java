/*
 * Checks the individual rules the feature tests depend on: key bit mapping, grading, difficulty
 * bands and presets, the score record's byte layout and checksum, song storage, song list parsing,
 * glyph widths and text loading. Most tests start the MIDlet through Phone, then set fields or
 * call private methods by reflection to put the game in an exact state. KeyMask and FontRenderer
 * are called directly as static helpers. One test runs its own HTTP server on a free port so it
 * controls each response.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.InetSocketAddress;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The rules the jobs rest on. */
public class GameRulesTest {

    @Test
    public void keyMaskMapsKeyCodesToBits() {
        // Digit keys '0' to '9', codes 48 to 57, map to bit code minus 47, so '0' is bit 1 and '9'
        // is bit 10. keyState is static and shared, so each case clears it first.
        for (int code = '0'; code <= '9'; code++) {
            KeyMask.keyState = 0;
            KeyMask.pressKey(code);
            assertEquals(1 << (code - 47), KeyMask.keyState);
            KeyMask.releaseKey(code);
            assertEquals(0, KeyMask.keyState);
        }
        // Each pair is a key code and its bit: the navigation and soft keys -1 to -7 take bits 11
        // to 17, '#' (35) takes bit 19 and '*' (42) takes bit 20.
        int[][] fixed = {{-1, 11}, {-2, 12}, {-3, 13}, {-4, 14}, {-5, 15}, {-6, 16}, {-7, 17}, {35, 19}, {42, 20}};
        for (int[] key : fixed) {
            KeyMask.keyState = 0;
            KeyMask.pressKey(key[0]);
            assertEquals(1 << key[1], KeyMask.keyState);
            assertTrue(KeyMask.isPressed(key[1]));
            KeyMask.releaseKey(key[0]);
            assertFalse(KeyMask.isPressed(key[1]));
        }
        KeyMask.keyState = 0;
        // Code 65 has no bit, so pressing it leaves the mask at 0.
        KeyMask.pressKey(65);
        assertEquals(0, KeyMask.keyState);
        // '1' sets bit 2 and '3' sets bit 4; clearing bit 2 leaves only 1 << 4, which is 16.
        KeyMask.pressKey('1');
        KeyMask.pressKey('3');
        KeyMask.clearBit(2);
        assertEquals(1 << 4, KeyMask.keyState);
    }

    @Test
    public void gradeComesFromMaxComboThenScore() throws Exception {
        Phone phone = Phone.start().toMenu().toPlay();
        Object canvas = phone.canvas;
        // Max combo decides the grade first: above 100 gives S, 100 gives A, 75 B and 35 C. At low
        // combos the score decides: combo 20 gives C only above 2000 points, combo 11 gives D even
        // at 500, and combo 10 gives D only above 500 points, else E.
        Object[][] cases = {{101, 0, "S"}, {100, 0, "A"}, {75, 0, "B"}, {35, 0, "C"}, {20, 2001, "C"},
            {20, 2000, "D"}, {11, 500, "D"}, {10, 501, "D"}, {10, 500, "E"}, {0, 0, "E"}};
        for (Object[] c : cases) {
            // Ends a fresh round at once: every note resolved, with this max combo and score.
            Phone.set(canvas, "fadingOut", true);
            Phone.set(canvas, "songEndTimer", 0);
            Phone.call(canvas, "resetGame");
            Phone.set(canvas, "score", c[1]);
            Phone.set(canvas, "maxCombo", c[0]);
            // Setting both the hit and resolved counts to the target marks every note as played,
            // so the game's own loop ends the song and sets rankGrade; songEndTimer rising above 0
            // signals that.
            int target = (Integer) Phone.get(canvas, "noteTarget");
            Phone.set(canvas, "hitCount", target);
            Phone.set(canvas, "resolvedCount", target);
            Phone.waitFor("the song's end", () -> (Integer) Phone.get(canvas, "songEndTimer") > 0);
            assertEquals("max combo " + c[0] + ", score " + c[1], c[2], Phone.get(canvas, "rankGrade"));
        }
        assertEquals(1, Phone.get(canvas, "maxCombo"));
    }

    @Test
    public void difficultyBandsModePlusSpeedAndSetsPresetsBack() throws Exception {
        Phone phone = Phone.start().toMenu();
        Object canvas = phone.canvas;
        phone.pressTo(Phone.LEFT_SOFT, 89);
        // Each row is mode, speed and expected difficulty. For example, mode 2 with speed 2 gives
        // 1 but speed 3 gives 2, and mode 4 with speed 4 gives 3.
        int[][] bands = {{2, 2, 1}, {2, 3, 2}, {4, 3, 2}, {4, 4, 3}, {5, 5, 3}};
        for (int[] band : bands) {
            Phone.set(canvas, "gameMode", band[0]);
            Phone.set(canvas, "speedLevel", band[1]);
            Phone.call(canvas, "updateDifficulty");
            assertEquals(band[2], Phone.get(canvas, "difficulty"));
        }
        // Each row is a difficulty, followed by the mode and speed updateMode sets for it: 1 gives
        // 1 and 2, 2 gives 3 and 3, and 3 gives 5 and 4.
        int[][] presets = {{1, 1, 2}, {2, 3, 3}, {3, 5, 4}};
        for (int[] preset : presets) {
            Phone.set(canvas, "difficulty", preset[0]);
            Phone.call(canvas, "updateMode");
            assertEquals(preset[1], Phone.get(canvas, "gameMode"));
            assertEquals(preset[2], Phone.get(canvas, "speedLevel"));
        }
        // Left and right wrap around: difficulty 1 goes to 3, mode 5 to 1.
        Phone.set(canvas, "difficulty", 1);
        // LEFT on the difficulty row wraps 1 to 3 and applies that preset, mode 5 and speed 4.
        phone.press(Phone.LEFT);
        assertEquals(3, Phone.get(canvas, "difficulty"));
        assertEquals(5, Phone.get(canvas, "gameMode"));
        // On the mode row, RIGHT wraps 5 to 1, and mode 1 with speed 4 recomputes difficulty as 2.
        phone.press(Phone.DOWN, Phone.RIGHT);
        assertEquals(1, Phone.get(canvas, "gameMode"));
        assertEquals(2, Phone.get(canvas, "difficulty"));
    }

    @Test
    public void scoreRecordKeepsItsLayoutChecksumAndSession() throws Exception {
        Phone phone = Phone.start().toMenu();
        Object client = Phone.get(phone.canvas, "scoreClient");
        Object rows = Phone.get(phone.canvas, "scoreRows");
        // A fresh start has no saved record, so no session is valid until a nonzero score is
        // saved.
        assertFalse((Boolean) Phone.call(client, "isSessionValid"));
        Phone.call(client, "saveState", 120, rows);
        assertTrue((Boolean) Phone.call(client, "isSessionValid"));

        // Record 1 is read field by field in the order saveState writes it; available returning 0
        // at the end proves no field follows the checksum.
        RecordStore store = RecordStore.openRecordStore("7Rhythm Lanes", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        assertEquals(120, in.readInt());
        assertEquals(120, in.readInt());
        assertEquals(0, in.readInt());
        assertEquals("0", in.readUTF());
        for (int i = 0; i < 5; i++) {
            assertEquals("-", in.readUTF());
            assertEquals("0", in.readUTF());
        }
        String versionCode = in.readUTF();
        assertEquals(Phone.get(client, "versionCode"), versionCode);
        // The checksum is the last score plus the numeric user id, 1001 here: 120 + 1001 = 1121.
        assertEquals(120 + 1001, in.readInt());
        assertEquals(0, in.available());
        store.closeRecordStore();

        // A lower score stays the last one, not the best; a score of 0 uploads nothing.
        Phone.call(client, "saveState", 0, rows);
        assertArrayEquals(new int[] {120, 0}, (int[]) Phone.get(client, "scores"));
        assertFalse((Boolean) Phone.call(client, "isSessionValid"));

        // A record whose checksum does not match its last score is no valid session.
        Phone.call(client, "saveState", 50, rows);
        store = RecordStore.openRecordStore("7Rhythm Lanes", false);
        byte[] record = store.getRecord(1);
        // Incrementing the final byte changes the checksum's low byte, so the checksum no longer
        // equals 50 + 1001.
        record[record.length - 1]++;
        store.setRecord(1, record, 0, record.length);
        store.closeRecordStore();
        // A new client reloads the scores and version code as stored but rejects the session
        // because the checksum disagrees.
        Object reloaded = phone.newInviteClient();
        assertArrayEquals(new int[] {120, 50}, (int[]) Phone.get(reloaded, "scores"));
        assertEquals(versionCode, Phone.get(reloaded, "versionCode"));
        assertFalse((Boolean) Phone.call(reloaded, "isSessionValid"));

        // Without a numeric user id the checksum is the plain score, and nothing may be uploaded.
        Phone.set(client, "userId", "abc");
        Phone.call(client, "saveState", 50, rows);
        assertEquals(50, Phone.get(client, "checksum"));
        assertFalse((Boolean) Phone.call(client, "isSessionValid"));
        Phone.set(client, "userId", "");
        assertFalse((Boolean) Phone.call(client, "isSessionValid"));
    }

    @Test
    public void savedSongComesBackWholeFromTheRecordStore() throws Exception {
        Phone phone = Phone.start().toMenu();
        Class<?> store = phone.gameClass("SongStore");
        // Every byte value, and more than the 64 KB that one UTF string can hold.
        byte[] song = new byte[70000];
        for (int i = 0; i < song.length; i++) {
            song[i] = (byte) i;
        }
        // saveSong writes slot 2 and loadSongList rereads all slots from the store; among the five
        // slots, untouched ones show the title "EMPTY" and null data.
        Phone.call(store, "saveSong", song, 2, "Mix");
        Phone.call(store, "loadSongList");
        assertArrayEquals(song, ((byte[][]) Phone.get(store, "songData"))[2]);
        assertNull(((byte[][]) Phone.get(store, "songData"))[0]);
        assertArrayEquals(new String[] {"EMPTY", "EMPTY", "Mix", "EMPTY", "EMPTY"}, (String[]) Phone.get(store, "titles"));
    }

    @Test
    public void eachSongListFetchParsesItsOwnResponse() throws Exception {
        Phone phone = Phone.start();
        Class<?> store = phone.gameClass("SongStore");
        String[] lists = {"A1|A2|", "B1|B2|"};
        // fetches is a one-element array so the handler lambda can count requests; the first fetch
        // gets list A and the second gets list B.
        int[] fetches = {0};
        // Binding to port 0 lets the system choose a free port, which is read back to build the
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.xml", exchange -> {
            byte[] body = lists[fetches[0]++].getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/list.xml";
            Phone.call(store, "fetchSongList", url);
            Phone.call(store, "fetchSongList", url);
            String[] names = (String[]) Phone.get(store, "songNames");
            // Names from the second response replace the first, so a later fetch does not keep the
            // earlier list.
            assertEquals("B1", names[0]);
            assertEquals("B2", names[1]);
        } finally {
            // stop(0) shuts the server down at once, even when an assertion has failed.
            server.stop(0);
        }
    }

    @Test
    public void measureWidthSumsGlyphWidthsPerSize() {
        // Widths are per glyph and per size. At size 1, W is 12, both 'i' and 'I' are 4 and '!' is
        // 4, so "Wi!" and "WI!" both measure 20.
        assertEquals(12 + 4 + 4, FontRenderer.measureWidth("Wi!", 1));
        assertEquals(12 + 4 + 4, FontRenderer.measureWidth("WI!", 1));
        // Sizes 2 and 3 widen each glyph: W is 14 and 17, i is 6 and 6, and ! is 5 and 7. 'k' is
        // 8, 10 and 12 across sizes 1 to 3, and an empty string measures 0.
        assertEquals(14 + 6 + 5, FontRenderer.measureWidth("Wi!", 2));
        assertEquals(17 + 6 + 7, FontRenderer.measureWidth("Wi!", 3));
        assertEquals(8 + 10 + 12, FontRenderer.measureWidth("k", 1) + FontRenderer.measureWidth("k", 2)
            + FontRenderer.measureWidth("k", 3));
        assertEquals(0, FontRenderer.measureWidth("", 1));
    }

    @Test
    public void loadLinesSplitsCrlfDecodesEscapesAndKeepsTheFinalNewline() throws Exception {
        Phone phone = Phone.start();
        Class<?> canvas = phone.gameClass("GameCanvas");
        // loadLines is static on GameCanvas and reads a classpath resource. lines.txt yields an
        // empty line kept as an empty string and ends with a null entry, which is how its final
        // newline shows up.
        String[] lines = (String[]) Phone.call(canvas, "loadLines", "/lines.txt");
        assertArrayEquals(new String[] {"one", "two AB", "", "last", null}, lines);
        // Entries of myText.txt are looked up by fixed index, so inserting a line there would
        // shift entries such as 1 and 34.
        String[] strings = (String[]) Phone.call(canvas, "loadLines", "/myText.txt");
        assertEquals("Back", strings[1]);
        assertTrue(strings[34].endsWith("..."));
    }
}
