/*
 * Keeps up to five songs and their titles in one record of the "songList" record store, and
 * fetches song names and MIDI data over HTTP. loadSongList must run first: it creates the titles
 * and songData arrays that saveSong updates and re-serializes, and it clears songNames.
 * fetchSongList fills songNames from a '|'-separated response and remembers the URL. downloadSong
 * uses that URL to build each song's address, and its bytes can then go to saveSong. Both network
 * methods share the static connection and inputStream.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SongStore {

    public static int maxSongs = 5;
    public static int lastByte;
    public static DataInputStream inputStream = null;
    /**
     * Ten name slots filled by fetchSongList and indexed by downloadSong; loadSongList clears them
     * to empty strings.
     */
    public static String[] songNames = new String[10];
    public static String responseText = "";
    public static StringBuffer responseBuffer = new StringBuffer();
    public static String currentUrl = "";
    public static HttpConnection connection;
    public static byte[][] songData;
    public static String[] titles;
    /**
     * Read from, and written back as, the record's leading int.
     */
    public static int storedTotal;

    /**
     * Record layout: an int total, maxSongs UTF titles, then per song an int length followed by
     * that many bytes of the song.
     */
    public static void loadSongList() {
        storedTotal = 0;

        songData = new byte[maxSongs][];
        // Five defaults, matching maxSongs; if a read fails partway, the titles read so far are
        // kept.
        titles = new String[]{"EMPTY", "EMPTY", "EMPTY", "EMPTY", "EMPTY"};

        RecordStore rs = null;
        RecordEnumeration re = null;

        for (int j = 0; j < 10; j++) {
            songNames[j] = "";
        }

        try {
            rs = RecordStore.openRecordStore("songList", true);

            re = rs.enumerateRecords(null, null, true);

            byte[] data;
            ByteArrayInputStream bais;
            DataInputStream dis;

            // Only the first enumerated record is read. On a new, empty store nextRecordId throws,
            // which sends control to the catch that writes a default record.
            data = rs.getRecord(re.nextRecordId());
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);

            storedTotal = dis.readInt();
            for (int i = 0; i < maxSongs; i++) {
                titles[i] = dis.readUTF();
            }
            for (int i = 0; i < maxSongs; i++) {
                int size;
                // A zero length leaves that slot null, and saveSong writes it back as zero.
                if ((size = dis.readInt()) > 0) {
                    songData[i] = new byte[size];
                    dis.readFully(songData[i]);
                }
            }

            rs.closeRecordStore();
        } catch (Exception e) {

            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);

                dos.writeInt(storedTotal);
                for (int i = 0; i < maxSongs; i++) {
                    dos.writeUTF(titles[i]);
                }
                for (int i = 0; i < maxSongs; i++) {
                    dos.writeInt(0);
                }

                dos.flush();
                dos.close();

                byte b[] = baos.toByteArray();
                // Holds the total, the current titles and five zero lengths; as the first record
                // of a new store it gets id 1, the id saveSong overwrites.
                rs.addRecord(b, 0, b.length);
            } catch (Exception ex) {
            }
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    public static void saveSong(byte[] song, int slot, String name) {
        int i = 0;

        // slot must lie in 0 to maxSongs-1, and loadSongList must have created the arrays; both
        // are used before the try, so failures here reach the caller.
        songData[slot] = song;
        titles[slot] = name;

        RecordStore rs = null;

        int size = 0;

        try {
            rs = RecordStore.openRecordStore("songList", true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeInt(storedTotal);
            for (i = 0; i < maxSongs; i++) {
                dos.writeUTF(titles[i]);
            }
            for (i = 0; i < maxSongs; i++) {
                size = 0;
                if (songData[i] != null) {
                    size = songData[i].length;
                }
                dos.writeInt(size);
                if (size > 0) {
                    dos.write(songData[i]);
                }
            }

            dos.flush();
            dos.close();

            byte b[] = baos.toByteArray();
            // Every save rewrites the whole list into record 1, so one save costs the size of all
            // stored songs.
            rs.setRecord(1, b, 0, b.length);

        } catch (Exception e) {
            System.out.println("errorStore: " + e.getMessage());
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    public static void fetchSongList(String url) {
        currentUrl = url;

        try {
            connection = (HttpConnection) Connector.open(currentUrl);

            connection.setRequestMethod(HttpConnection.POST);
            // The POST sends no body; the response is read to its end.
            connection.setRequestProperty("If-Modified-Since", "29 Oct 1999 19:43:31 GMT");
            connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
            connection.setRequestProperty("Content-Language", "en-US");

            inputStream = connection.openDataInputStream();

            responseBuffer.setLength(0);
            while ((lastByte = inputStream.read()) != -1) {
                // Each byte becomes one char, with no multi-byte decoding.
                responseBuffer.append((char) lastByte);
            }

            responseText = responseBuffer.toString();

            int j = 0;
            int h = 0;
            for (h = 0; h < 10; h++) {
                int pos;
                // Names are the text before each '|', at most ten. Text after the last '|' is
                // dropped, and slots past the last name keep their old value, so "a|b|c" gives "a"
                // and "b".
                if ((pos = responseText.indexOf("|", j)) > 0) {
                    songNames[h] = responseText.substring(j, pos);
                    j = pos + 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                connection.close();
                inputStream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns null on any failure; the name comes from songNames, so fetchSongList must have
     * filled that slot. Songs lie in the song folder beside the list.
     */
    public static byte[] downloadSong(int song) {
        byte[] recordData = null;

        try {
            // The list URL is cut after its last '/' and "song/<name>.mid" is appended, so a list
            // at dir/list fetches dir/song/name.mid.
            connection = (HttpConnection) Connector.open(currentUrl.substring(0, currentUrl.lastIndexOf('/') + 1) + "song/" + songNames[song] + ".mid");
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("If-Modified-Since", "29 Oct 1999 19:43:31 GMT");
            connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
            connection.setRequestProperty("Content-Language", "en-US");

            inputStream = connection.openDataInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // The body is copied in 1024-byte chunks until the end of the stream.
            while ((n = inputStream.read(buffer)) != -1) {
                baos.write(buffer, 0, n);
            }
            recordData = baos.toByteArray();

        } catch (Exception e) {
            System.out.println("error dl:" + e.getMessage());
            return null;
        } finally {
            try {
                connection.close();
                inputStream.close();
            } catch (Exception e) {
            }
        }

        return recordData;
    }
}
