/*
 * Keeps a player's saved scores and a small score table in a record store, and sends form-encoded
 * POST requests to one of two configured URLs. The constructor reads application properties and
 * the platform name, loads the saved record or writes a fresh one, and builds the fixed query
 * strings used later. fetchList and sendInvite set requestMode and requestParams, open the
 * connection, start a thread that runs run, then poll every 500 ms until run clears busy. run
 * writes the request, reads the reply and fills result, which the waiting caller returns.
 * saveState rewrites record 1 in the same field order the constructor reads, and isSessionValid
 * checks the stored checksum against the user id and last score.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class InviteClient implements Runnable
{
  public HttpConnection connection = null;
  /**
   * run leaves early whenever this field differs from thread; both are set to the same new thread
   * just before each start.
   */
  public Thread activeThread;
  public Thread thread;
  public OutputStream requestStream = null;
  public InputStream responseStream = null;
  public String url = "";
  public String inviteUrl = "";
  public String userId = "";
  public String groupId = "";
  public String versionCode = "";
  public String platform = "";
  public String appName = "";
  public String requestParams = "";
  public String baseParams = "";
  public String inviteParams = "";
  public String errorMessage = "";
  public String[] parsedFields;
  /**
   * Row 1 holds the last score and one stored string, and rows 2 to slotCount+1 hold slotCount
   * pairs; row 0 is never read or written by this class.
   */
  public String[][] rows;
  /**
   * Row 0 holds "true" or "false" and a message; after a list fetch, rows 1 to totalCount+1 hold
   * the reply's field pairs.
   */
  public String[][] result;
  /**
   * Index 0 is the best score seen and index 1 the latest one.
   */
  public int[] scores = { 0, 0 };

  /**
   * Stored in the record and reset to 0 only after a successful list fetch.
   */
  public int pendingScore = 0;
  public int totalCount = 0;
  /**
   * Last score plus the numeric user id, written by saveState and checked by isSessionValid.
   */
  public int checksum = 0;
  /**
   * Set by fetchList or sendInvite and cleared only at the end of run; a call made while it is set
   * returns a "please wait" result without sending anything.
   */
  public boolean busy = false;
  public boolean failed = false;
  public byte slotCount = 5;

  /**
   * 1 means a list fetch and 2 an invite; it picks the URL in openConnection and the reply parsing
   * in run.
   */
  public byte requestMode = 0;

  public InviteClient(MIDlet midlet) {
    // With slotCount 5 this is 7 rows of two strings.
    this.rows = new String[this.slotCount + 2][2];

    this.rows[1][0] = "0";
    this.rows[1][1] = "0";

    for (int i = 0; i < this.slotCount; i++) {
      this.rows[(2 + i)][0] = "-";
      this.rows[(2 + i)][1] = "0";
    }

    try
    {
      this.url = midlet.getAppProperty("url");
    }
    catch (Exception e) {
      this.url = "";
    }

    try
    {
      this.inviteUrl = midlet.getAppProperty("url2");
    }
    catch (Exception e) {
      this.inviteUrl = "";
    }

    try
    {
      this.userId = midlet.getAppProperty("uid");
    }
    catch (Exception e) {
      this.userId = "";
    }

    try
    {
      this.appName = midlet.getAppProperty("MIDlet-Name");

      // For a name like "Quiz Interactive", j is 5 and the name becomes "Quiz I"; a match at index
      // 0 is left alone because j must be above 0.
      int j = this.appName.indexOf("Interactive", 0);

      if (j > 0)
        this.appName = (this.appName.substring(0, j) + "I");
    }
    catch (Exception e)
    {
      this.appName = "";
    }

    try {
      this.groupId = midlet.getAppProperty("gid");
    }
    catch (Exception e) {
      this.groupId = "";
    }
    try
    {
      this.platform = System.getProperty("microedition.platform");
    }
    catch (Exception e)
    {
      this.platform = "";
    }

    RecordStore store = null;

    // Load the saved state; when no record can be read, a fresh one is written
    try
    {
      // The store name joins groupId and appName, so each pair keeps its own store; passing true
      // creates it when missing.
      store = RecordStore.openRecordStore(this.groupId + this.appName, true);
      RecordEnumeration records = store.enumerateRecords(null, null, true);

      // Only the first enumerated record is read; an empty store throws here, which sends control
      // to the catch that writes defaults.
      byte[] record = store.getRecord(records.nextRecordId());

      DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));

      this.scores[0] = in.readInt();
      this.scores[1] = in.readInt();
      this.pendingScore = in.readInt();
      // rows[1][0] shows the last score taken from scores[1], not a stored string.
      this.rows[1][0] = (this.scores[1] + "");
      this.rows[1][1] = in.readUTF();

      for (int i = 0; i < this.slotCount; i++) {
        this.rows[(2 + i)][0] = in.readUTF();
        this.rows[(2 + i)][1] = in.readUTF();
      }

      // Reading versionCode back keeps the same value in baseParams across starts.
      this.versionCode = in.readUTF();
      this.checksum = in.readInt();

      store.closeRecordStore();
    }
    catch (Exception e)
    {
      try
      {
        // The defaults are written in the same field order the try block reads, so the next start
        // can load them.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        out.writeInt(this.scores[0]);
        out.writeInt(this.scores[1]);
        out.writeInt(this.pendingScore);
        out.writeUTF(this.rows[1][1]);

        for (int i = 0; i < this.slotCount; i++) {
          out.writeUTF(this.rows[(2 + i)][0]);
          out.writeUTF(this.rows[(2 + i)][1]);
        }

        // Milliseconds since the epoch, created once, when the first record is written.
        this.versionCode = (new Date().getTime() + "");

        System.out.println(this.versionCode);
        out.writeUTF(this.versionCode);
        out.writeInt(this.checksum);
        out.flush();
        out.close();

        byte[] record = bytes.toByteArray();

        // If opening the store failed, store is null here and the inner catch silently
        // drops the write.
        store.addRecord(record, 0, record.length);
      }
      catch (Exception ignored)
      {
      }
    }
    finally
    {
      if (store != null)
        try {
          store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }
    // fetchList appends sc and total to this; versionCode is settled by now, whether loaded or
    // newly made.
    this.baseParams = ("&uid=" + this.userId + "&gid=" + this.groupId + "&pm=" + this.platform + "&vc=" + this.versionCode);

    // sendInvite appends fhp and msg to this.
    this.inviteParams = ("m=Event&c=FInvite&gid=" + this.groupId + "&uid=" + this.userId);
  }

  /**
   * The rows array is taken over by reference, and scores[0] keeps the highest score ever passed
   * in; scores[1] always takes the latest one.
   */
  public final void saveState(int score, String[][] rows)
  {
    this.rows = rows;

    if (score > this.scores[0]) {
      this.scores[0] = score;
    }

    this.scores[1] = score;

    RecordStore store = null;

    try
    {
      store = RecordStore.openRecordStore(this.groupId + this.appName, true);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      out.writeInt(this.scores[0]);
      out.writeInt(this.scores[1]);
      out.writeInt(this.pendingScore);
      out.writeUTF(rows[1][1]);

      for (int i = 0; i < this.slotCount; i++) {
        out.writeUTF(rows[(2 + i)][0]);
        out.writeUTF(rows[(2 + i)][1]);
      }

      out.writeUTF(this.versionCode);

      // The checksum is the last score plus the numeric user id, when there is one
      try
      {
        // An empty user id makes the checksum just the last score.
        if ((this.userId.equals("")) || (this.userId == null)) {
          this.checksum = this.scores[1];
        }
        else
        {
          // For userId "1000" and a last score of 250, checksum is 1250; a non-numeric id throws
          // and the catch falls back to the score alone.
          this.checksum = (this.scores[1] + Integer.parseInt(this.userId));
        }
      }
      catch (Exception e)
      {
        this.checksum = this.scores[1];
      }

      out.writeInt(this.checksum);

      out.flush();
      out.close();

      byte[] record = bytes.toByteArray();

      // Overwrites record id 1, the record the constructor adds to an empty store; any failure
      // here is swallowed and nothing is saved.
      store.setRecord(1, record, 0, record.length);
    }
    catch (Exception e)
    {
    }
    finally
    {
      if (store != null)
        try {
          store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }
  }

  /**
   * run resets failed when it starts, so when this fails the message reported comes from run's own
   * error handling.
   */
  private void openConnection()
  {
    try {
      // Mode 1 (list) uses url and every other mode, including invites, uses inviteUrl.
      this.connection = ((HttpConnection)Connector.open(this.requestMode == 1 ? this.url : this.inviteUrl));

      this.connection.setRequestMethod("POST");

      this.connection.setRequestProperty("IF-Modified-Since", "20 Nov 2001 16:33:19 GMT");
      this.connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
      this.connection.setRequestProperty("Content-Language", "en-US");
      this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    }
    catch (IOException e) {
      this.errorMessage = "Connection error.\nPlease try again";
      this.failed = true; } catch (Exception e) {
      this.errorMessage = "Connection error.\nPlease try again";
      this.failed = true;
    }
  }

  /**
   * Blocks the caller until run finishes and returns a one-row result of status and message.
   */
  public final String[][] sendInvite(String phoneNumber, String message) {
    if (!this.busy) {
      this.busy = true;
      this.requestMode = 2;

      // The phone number and message are appended exactly as given.
      this.requestParams = (this.inviteParams + "&fhp=" + phoneNumber + "&msg=" + message);

      this.result = new String[1][2];

      openConnection();

      this.thread = new Thread(this);
      this.activeThread = this.thread;

      this.thread.start();

      while (this.busy)
        try {
          Thread.sleep(500L);
        }
        catch (Exception e)
        {
        }
    }
    else {
      this.result = new String[1][2];
      this.result[0][0] = "false";
      this.result[0][1] = "Connecting. Please wait...";
    }
    return this.result;
  }

  public final boolean isSessionValid()
  {
    try
    {
      if ((this.userId.equals("")) || (this.userId == null)) {
        return false;
      }
      // With checksum 1250, userId "1000" and a last score of 250, 1250 - 1000 equals 250, so this
      // is true; a last score of 0 or below is always false.
      return (this.checksum - Integer.parseInt(this.userId) == this.scores[1]) && (this.scores[1] > 0);
    }
    catch (Exception e) {
    }
    return false;
  }

  public final String[][] fetchList(int score, int total)
  {
    if (this.busy) {
      this.result = new String[1][2];
      this.result[0][0] = "false";
      this.result[0][1] = "Connecting. Please wait...";
    } else {
      this.busy = true;
      this.requestMode = 1;
      this.totalCount = total;
      this.requestParams = (this.baseParams + "&sc=" + score + "&total=" + total);
      // Row 0 is the status and rows 1 to total+1 take entries; total 5 gives 7 rows.
      this.result = new String[total + 2][2];

      openConnection();

      this.thread = new Thread(this);
      this.activeThread = this.thread;

      this.thread.start();

      while (this.busy)
        try {
          Thread.sleep(500L);
        }
        catch (Exception e)
        {
        }
    }
    return this.result;
  }

  public final void run() {
    // Whenever this thread is no longer the active one it only cleans up and leaves
    try {
      try {
        // Cleared first so a failure left by an earlier request does not carry over.
        this.failed = false;

        if (this.activeThread != this.thread) {
          return;
        }
        try {
          this.requestStream = this.connection.openOutputStream();
          if (this.requestParams != null) {
            this.requestStream.write(this.requestParams.getBytes());

            System.out.println("url :" + (this.requestMode == 1 ? this.url : this.inviteUrl) + ": params :" + this.requestParams + ":");
          }
        }
        catch (IOException e) {
          // A failed write only sets the message; failed stays false and the code still asks for
          // the response code.
          this.errorMessage = "No connection available. Try again.";
        } finally {
          try {
            if (this.requestStream != null) this.requestStream.close();
          }
          catch (IOException e) {
          }
          finally {
            this.requestStream = null;
          }
        }

        if (this.activeThread != this.thread) {
          return;
        }
        // This is where the request is actually sent and the reply status awaited.
        int responseCode = this.connection.getResponseCode();

        if (this.activeThread != this.thread) {
          return;
        }
        if (responseCode == HttpConnection.HTTP_OK) {
          this.responseStream = this.connection.openInputStream();

          if (this.responseStream == null) {
            this.errorMessage = "Server connection error. Please try again.";
            this.failed = true;
          }
          else {
            try
            {
              StringBuffer buffer = new StringBuffer();
              if (this.activeThread != this.thread) {
                return;
              }
              int c;
              while ((c = this.responseStream.read()) != -1)
              {
                // Each byte becomes one char with no charset decoding.
                buffer.append((char)c);
              }
              if (this.activeThread != this.thread) {
                return;
              }
              String reply = buffer.toString();
              System.out.println("return :" + reply + ":");

              if (this.requestMode == 2) {
                // An empty reply makes charAt throw, which lands in the catch below with the
                // out-of-memory message.
                if (reply.charAt(0) == '1') {
                  this.result[0][0] = "true";
                  this.result[0][1] = "Successfully Sent";
                }
                else {
                  this.result[0][0] = "false";
                  this.result[0][1] = "Invite Failed";
                }
              }
              else if (this.requestMode == 1) {
                // The reply is a list of fields separated by '|'
                int length = reply.length();
                // Two slots for each of totalCount+3 pairs; totalCount 5 gives 16. A reply with
                // more separators than that throws and is reported as failed by the catch below.
                this.parsedFields = new String[(this.totalCount + 3) * 2];
                int field = 0;

                for (int i = 0; i < (this.totalCount + 3) * 2; i++) {
                  this.parsedFields[i] = "";
                }

                for (int i = 0; i < length; i++) {
                  if (reply.charAt(i) != '|') {
                    this.parsedFields[field] = this.parsedFields[field] + reply.charAt(i);
                  }
                  else {
                    field++;
                  }
                }

                if (this.activeThread != this.thread) {
                  return;
                }
                // A first field of "0" marks a server-side refusal, with the message in field 1.
                if (this.parsedFields[0].equals("0")) {
                  this.failed = true;
                  this.errorMessage = this.parsedFields[1];
                }
              }
              if (this.activeThread != this.thread) {
                return;
              }
            }
            catch (Exception e) {
              this.errorMessage = "Out of memory. Close the application and try again.";
              this.failed = true;
            }
          }
        }
        else {
          this.errorMessage = "Server connection error. Please try again.";
          this.failed = true;
        }
      }
      catch (IOException e) {
        this.errorMessage = "Connection error. Please try again";
        this.failed = true;
      }
      catch (Exception e) {
        this.errorMessage = "Connection error. Please try again";
        this.failed = true;
      }
    }
    finally {
      try {
        if (this.connection != null) {
          this.connection.close();
          this.connection = null;
        }

        if (this.responseStream != null) {
          this.responseStream.close();
          this.responseStream = null;
        }
        if (this.requestStream != null) {
          this.requestStream.close();
          this.requestStream = null;
        }
      }
      catch (Exception e) {
      }
    }

    // Early returns above skip this block and the busy reset below; only the finally cleanup runs
    // for them.
    if (this.failed) {
      this.result[0][0] = "false";
      this.result[0][1] = this.errorMessage;
    }
    // Copy the parsed field pairs into the result rows
    else if (this.requestMode == 1) {
      this.result[0][0] = "true";
      this.result[0][1] = "";
      // Row j+1 takes fields 1+2j and 2+2j; with totalCount 5, rows 1 to 6 take fields 1 to 12,
      // and fields the reply never reached stay empty strings.
      for (int j = 0; j < this.totalCount + 1; j++) {
        try {
          this.result[(j + 1)][0] = this.parsedFields[(1 + j * 2)];
          this.result[(j + 1)][1] = this.parsedFields[(2 + j * 2)];
        }
        catch (Exception e) {
          this.result[(j + 1)][0] = "-";
          this.result[(j + 1)][1] = "0";
        }
      }
      this.pendingScore = 0;
    }

    // Cleared last so the polling caller sees a complete result.
    this.busy = false;
  }
}
