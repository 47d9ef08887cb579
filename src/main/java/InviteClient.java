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
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class InviteClient implements Runnable
{
  public HttpConnection connection = null;
  public Thread activeThread;
  public Thread thread;
  public OutputStream requestStream = null;
  public InputStream responseStream = null;
  public String url = "";
  public String fallbackUrl = "";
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
  public String[][] rows;
  public String[][] result;
  public int[] counters = { 0, 0 };

  public int pendingCount = 0;
  public int totalCount = 0;
  public int checksum = 0;
  public boolean busy = false;
  public boolean failed = false;
  public byte slotCount = 5;

  public byte requestMode = 0;

  public InviteClient(MIDlet paramMIDlet) {
    this.rows = new String[this.slotCount + 2][2];

    this.rows[1][0] = "0";
    this.rows[1][1] = "0";

    for (int i = 0; i < this.slotCount; i++) {
      this.rows[(2 + i)][0] = "-";
      this.rows[(2 + i)][1] = "0";
    }

    try
    {
      this.url = paramMIDlet.getAppProperty("url");
    }
    catch (Exception localException1) {
      this.url = "";
    }

    try
    {
      this.fallbackUrl = paramMIDlet.getAppProperty("url2");
    }
    catch (Exception localException2) {
      this.fallbackUrl = "";
    }

    try
    {
      this.userId = paramMIDlet.getAppProperty("uid");
    }
    catch (Exception localException3) {
      this.userId = "";
    }

    try
    {
      this.appName = paramMIDlet.getAppProperty("MIDlet-Name");

      int j = this.appName.indexOf("Interactive", 0);

      if (j > 0)
        this.appName = (this.appName.substring(0, j) + "I");
    }
    catch (Exception localException4)
    {
      this.appName = "";
    }

    try {
      this.groupId = paramMIDlet.getAppProperty("gid");
    }
    catch (Exception localException5) {
      this.groupId = "";
    }
    try
    {
      this.platform = System.getProperty("microedition.platform");
    }
    catch (Exception localException6)
    {
      this.platform = "";
    }

    RecordStore localRecordStore = null;
    Object localObject1 = null;
    ByteArrayInputStream localByteArrayInputStream1 = null;
    Object localObject2 = null;

    // Load the saved state; when no record can be read, a fresh one is written
    try
    {
      // The store name is groupId plus appName, so each group and app pair keeps its own record;
      // saveState must open the same name.
      localRecordStore = RecordStore.openRecordStore(this.groupId + this.appName, true);
      RecordEnumeration localRecordEnumeration = localRecordStore.enumerateRecords(null, null, true);

      // This reads only the first record; if the store is empty, nextRecordId throws and the catch
      // block writes a fresh record instead.
      byte[] arrayOfByte1 = localRecordStore.getRecord(localRecordEnumeration.nextRecordId());

      localByteArrayInputStream1 = new ByteArrayInputStream(arrayOfByte1);
      localObject1 = new DataInputStream(localByteArrayInputStream1);

      // Field order is fixed: best, last, pending, rows[1][1], the five row pairs, versionCode,
      // checksum. saveState and the fallback writer must use this same order.
      this.counters[0] = ((DataInputStream)localObject1).readInt();
      this.counters[1] = ((DataInputStream)localObject1).readInt();
      this.pendingCount = ((DataInputStream)localObject1).readInt();
      // rows[1][0] shows the last score taken from counters[1], not a stored string.
      this.rows[1][0] = (this.counters[1] + "");
      this.rows[1][1] = ((DataInputStream)localObject1).readUTF();

      for (int i = 0; i < this.slotCount; i++) {
        this.rows[(2 + i)][0] = ((DataInputStream)localObject1).readUTF();
        this.rows[(2 + i)][1] = ((DataInputStream)localObject1).readUTF();
      }

      this.versionCode = ((DataInputStream)localObject1).readUTF();
      this.checksum = ((DataInputStream)localObject1).readInt();

      localRecordStore.closeRecordStore();
    }
    catch (Exception localException7)
    {
      // This writes the default state as the first record, so saveState can later overwrite record
      // id 1.
      try
      {
        localObject2 = new ByteArrayOutputStream();
        localObject1 = new DataOutputStream((OutputStream)localObject2);

        ((DataOutputStream)localObject1).writeInt(this.counters[0]);
        ((DataOutputStream)localObject1).writeInt(this.counters[1]);
        ((DataOutputStream)localObject1).writeInt(this.pendingCount);
        ((DataOutputStream)localObject1).writeUTF(this.rows[1][1]);

        for (int i = 0; i < this.slotCount; i++) {
          ((DataOutputStream)localObject1).writeUTF(this.rows[(2 + i)][0]);
          ((DataOutputStream)localObject1).writeUTF(this.rows[(2 + i)][1]);
        }

        // A new install gets the current time in milliseconds as its versionCode, which is then
        // sent with every list request as "vc".
        this.versionCode = (new Date().getTime() + "");

        System.out.println(this.versionCode);
        ((DataOutputStream)localObject1).writeUTF(this.versionCode);
        ((DataOutputStream)localObject1).writeInt(this.checksum);
        ((DataOutputStream)localObject1).flush();
        ((DataOutputStream)localObject1).close();

        byte[] arrayOfByte2 = ((ByteArrayOutputStream)localObject2).toByteArray();

        // If opening the store failed, localRecordStore is null here and the inner catch silently
        // drops the write.
        localRecordStore.addRecord(arrayOfByte2, 0, arrayOfByte2.length);
      }
      catch (Exception localException8)
      {
      }
    }
    finally
    {
      if (localRecordStore != null)
        try {
          localRecordStore.closeRecordStore();
        }
        catch (Exception localException9)
        {
        }
    }
    // versionCode is read above, so these parameters must be built after the record is loaded or
    // created.
    this.baseParams = ("&uid=" + this.userId + "&gid=" + this.groupId + "&pm=" + this.platform + "&vc=" + this.versionCode);

    this.inviteParams = ("m=Event&c=FInvite&gid=" + this.groupId + "&uid=" + this.userId);
  }

  /**
   * The rows array is taken over by reference, and counters[0] keeps the highest score ever passed
   * in; counters[1] always takes the latest one.
   */
  public final void saveState(int paramInt, String[][] paramArrayOfString)
  {
    this.rows = paramArrayOfString;

    if (paramInt > this.counters[0]) {
      this.counters[0] = paramInt;
    }

    this.counters[1] = paramInt;

    RecordStore localRecordStore = null;
    Object localObject1 = null;
    Object localObject2 = null;

    try
    {
      localRecordStore = RecordStore.openRecordStore(this.groupId + this.appName, true);
      localObject1 = new ByteArrayOutputStream();
      localObject2 = new DataOutputStream((OutputStream)localObject1);

      ((DataOutputStream)localObject2).writeInt(this.counters[0]);
      ((DataOutputStream)localObject2).writeInt(this.counters[1]);
      ((DataOutputStream)localObject2).writeInt(this.pendingCount);
      ((DataOutputStream)localObject2).writeUTF(paramArrayOfString[1][1]);

      for (int i = 0; i < this.slotCount; i++) {
        ((DataOutputStream)localObject2).writeUTF(paramArrayOfString[(2 + i)][0]);
        ((DataOutputStream)localObject2).writeUTF(paramArrayOfString[(2 + i)][1]);
      }

      ((DataOutputStream)localObject2).writeUTF(this.versionCode);

      // The checksum is the last score plus the numeric user id, when there is one
      try
      {
        // If userId is null, equals throws before the null test runs and the catch falls back to
        // the plain score.
        if ((this.userId.equals("")) || (this.userId == null)) {
          this.checksum = this.counters[1];
        }
        else
        {
          // Example: score 120 with uid "4500" stores checksum 4620; isSessionValid later
          // subtracts the uid back out.
          this.checksum = (this.counters[1] + Integer.parseInt(this.userId));
        }
      }
      catch (Exception localException)
      {
        this.checksum = this.counters[1];
      }

      ((DataOutputStream)localObject2).writeInt(this.checksum);

      ((DataOutputStream)localObject2).flush();
      ((DataOutputStream)localObject2).close();

      byte[] arrayOfByte = ((ByteArrayOutputStream)localObject1).toByteArray();

      // Record id 1 is assumed to exist, as created by the constructor; if it does not, the
      // exception is swallowed and nothing is saved.
      localRecordStore.setRecord(1, arrayOfByte, 0, arrayOfByte.length);
    }
    catch (Exception localException1)
    {
    }
    finally
    {
      if (localRecordStore != null)
        try {
          localRecordStore.closeRecordStore();
        }
        catch (Exception localException2)
        {
        }
    }
  }

  private void openConnection()
  {
    try {
      // Mode 1 (list) uses url and every other mode, including invites, uses fallbackUrl.
      this.connection = ((HttpConnection)Connector.open(this.requestMode == 1 ? this.url : this.fallbackUrl));

      this.connection.setRequestMethod("POST");

      this.connection.setRequestProperty("IF-Modified-Since", "20 Nov 2001 16:33:19 GMT");
      this.connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
      this.connection.setRequestProperty("Content-Language", "en-US");
      this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    }
    catch (IOException localIOException) {
      this.errorMessage = "Connection error.\nPlease try again";
      this.failed = true; } catch (Exception localException) {
      this.errorMessage = "Connection error.\nPlease try again";
      this.failed = true;
    }
  }

  /**
   * This blocks the caller, polling every 500 ms, until run clears busy; a call made while busy
   * returns at once with a "please wait" result.
   */
  public final String[][] sendInvite(String paramString1, String paramString2) {
    if (!this.busy) {
      this.busy = true;
      this.requestMode = 2;

      // Both arguments are appended exactly as given, so the caller must supply form-encoded
      // values.
      this.requestParams = (this.inviteParams + "&fhp=" + paramString1 + "&msg=" + paramString2);

      this.result = new String[1][2];

      openConnection();

      this.thread = new Thread(this);
      this.activeThread = this.thread;

      this.thread.start();

      while (this.busy)
        try {
          Thread.currentThread(); Thread.sleep(500L);
        }
        catch (Exception localException1)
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
      // This is valid only when the checksum matches the last score plus the numeric uid and that
      // score is above zero; a non-numeric uid gives false.
      return (this.checksum - Integer.parseInt(this.userId) == this.counters[1]) && (this.counters[1] > 0);
    }
    catch (Exception localException) {
    }
    return false;
  }

  public final String[][] fetchList(int paramInt1, int paramInt2)
  {
    if (this.busy) {
      this.result = new String[1][2];
      this.result[0][0] = "false";
      this.result[0][1] = "Connecting. Please wait...";
    } else {
      this.busy = true;
      this.requestMode = 1;
      // The result needs a status row plus totalCount + 1 data rows, so it has totalCount + 2
      // rows.
      this.totalCount = paramInt2;
      this.requestParams = (this.baseParams + "&sc=" + paramInt1 + "&total=" + paramInt2);
      this.result = new String[paramInt2 + 2][2];

      openConnection();

      this.thread = new Thread(this);
      this.activeThread = this.thread;

      this.thread.start();

      while (this.busy)
        try {
          Thread.currentThread(); Thread.sleep(500L);
        }
        catch (Exception localException1)
        {
        }
    }
    return this.result;
  }

  public final void run() {
    // Whenever this thread is no longer the active one it only cleans up and leaves
    try {
      try {
        this.failed = false;

        // These repeated checks let a newer request replace activeThread, so an older thread stops
        // writing into the shared result.
        if (this.activeThread != this.thread) {
          return;
        }
        try {
          this.requestStream = ((OutputConnection)this.connection).openOutputStream();
          if (this.requestParams != null) {
            this.requestStream.write(this.requestParams.getBytes());

            System.out.println("url :" + (this.requestMode == 1 ? this.url : this.fallbackUrl) + ": params :" + this.requestParams + ":");
          }
        }
        catch (IOException localIOException) {
          // A write failure only records the message; the response code is still read next.
          this.errorMessage = "No connection available. Try again.";
        } finally {
          try {
            if (this.requestStream != null) this.requestStream.close();
          }
          catch (IOException localIOException1) {
          }
          finally {
            this.requestStream = null;
          }
        }

        if (this.activeThread != this.thread) {
          return;
        }
        int i = this.connection.getResponseCode();

        if (this.activeThread != this.thread) {
          return;
        }
        if (i == 200) {
          this.responseStream = ((InputConnection)this.connection).openInputStream();

          if (this.responseStream == null) {
            this.errorMessage = "Server connection error. Please try again.";
            this.failed = true;
          }
          else {
            try
            {
              StringBuffer localStringBuffer = new StringBuffer();
              if (this.activeThread != this.thread) {
                return;
              }
              int j;
              while ((j = this.responseStream.read()) != -1)
              {
                localStringBuffer.append((char)j);
              }
              if (this.activeThread != this.thread) {
                return;
              }
              String str1 = localStringBuffer.toString();
              System.out.println("return :" + str1 + ":");

              if (this.requestMode == 2) {
                // An empty reply makes charAt throw, which is reported as the out-of-memory
                // message.
                if (str1.charAt(0) == '1') {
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
                int k = str1.length();
                // There are (totalCount + 3) * 2 slots; a reply with more '|' separators overruns
                // the array and ends in the catch below.
                this.parsedFields = new String[(this.totalCount + 3) * 2];
                int l = 0;

                for (int i1 = 0; i1 < (this.totalCount + 3) * 2; i1++) {
                  this.parsedFields[i1] = "";
                }

                for (int i1 = 0; i1 < k; i1++) {
                  if (str1.charAt(i1) != '|') {
                    this.parsedFields[l] = (new StringBuffer().append(this.parsedFields[l]).append(str1.charAt(i1))).toString();
                  }
                  else {
                    l++;
                  }
                }

                if (this.activeThread != this.thread) {
                  return;
                }
                // A first field of "0" means the server sent an error, and the second field holds
                // its message.
                if (this.parsedFields[0].equals("0")) {
                  this.failed = true;
                  this.errorMessage = this.parsedFields[1];
                }
              }
              if (this.activeThread != this.thread) {
                return;
              }
            }
            catch (Exception localException1) {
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
      catch (IOException localIOException2) {
        this.errorMessage = "Connection error. Please try again";
        this.failed = true;
      }
      catch (Exception localException2) {
        this.errorMessage = "Connection error. Please try again";
        this.failed = true;
      }
    }
    finally {
      try {
        if (this.connection != null) {
          ((HttpConnection)this.connection).close();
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
      catch (Exception localException5) {
      }
    }

    // On failure only row 0 is filled; for a list, the other rows stay null.
    if (this.failed) {
      this.result[0][0] = "false";
      this.result[0][1] = this.errorMessage;
    }
    // Copy the parsed field pairs into the result rows
    else if (this.requestMode == 1) {
      this.result[0][0] = "true";
      this.result[0][1] = "";
      // Field 0 is the status, so row n+1 takes fields 1+2n and 2+2n; with totalCount 5, rows 1 to
      // 6 read fields 1 to 12.
      for (int j = 0; j < this.totalCount + 1; j++) {
        try {
          this.result[(j + 1)][0] = this.parsedFields[(1 + j * 2)];
          this.result[(j + 1)][1] = this.parsedFields[(2 + j * 2)];
        }
        catch (Exception localException7) {
          this.result[(j + 1)][0] = "-";
          this.result[(j + 1)][1] = "0";
        }
      }
      this.pendingCount = 0;
    }

    // Clearing busy is the last step because the waiting caller returns result as soon as it sees
    // busy false.
    this.busy = false;
  }
}
