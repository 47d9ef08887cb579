import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Each player index matches the soundNames entry it was loaded from; listener events switch
 * playback off or on for all sounds.
 */
public final class SoundPlayer
  implements PlayerListener
{
  public boolean ready = false;

  private boolean available = false;

  public InputStream stream = null;
  private Player[] players;
  private VolumeControl[] volumeControls;
  public String[] soundNames = { "background0", "intro", "select" };

  public int soundCount = this.soundNames.length;

  public SoundPlayer()
  {
    initPlayers();

    this.ready = true;
    this.available = true;
  }

  public final void loadSoundData(byte[] paramArrayOfByte)
  {
    try {
      ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(paramArrayOfByte);
      DataInputStream localDataInputStream = new DataInputStream(localByteArrayInputStream);

      // Both loaders replace player 0 only, so the sound at index 0 is swapped while the others
      // stay loaded. The player it replaces is closed first.
      if (this.players[0] != null) {
        this.players[0].close();
      }
      this.players[0] = Manager.createPlayer(localDataInputStream, "audio/midi");

      if (this.players[0] != null) {
        this.players[0].addPlayerListener(this);
        this.players[0].realize();
        this.players[0].prefetch();
        this.players[0].setLoopCount(1);
      }
      this.volumeControls[0] = ((VolumeControl)((Controllable)this.players[0]).getControl("VolumeControl"));
    }
    catch (Exception localException) {
      System.out.println("1error" + localException.getMessage());
    }
  }

  public final void loadSound(String paramString)
  {
    try
    {
      this.stream = getClass().getResourceAsStream("/" + paramString);

      if (this.players[0] != null) {
        this.players[0].close();
      }
      this.players[0] = Manager.createPlayer(this.stream, "audio/midi");

      if (this.players[0] != null) {
        this.players[0].addPlayerListener(this);
        this.players[0].realize();
      }
      // Unlike loadSoundData, this does not prefetch or set a loop count, so the player is left
      // realized.
      this.volumeControls[0] = ((VolumeControl)((Controllable)this.players[0]).getControl("VolumeControl"));
    }
    catch (Exception localException) {
      System.out.println("1error" + localException.getMessage());
    }
  }

  private void initPlayers()
  {
    this.players = new Player[this.soundCount];
    this.volumeControls = new VolumeControl[this.soundCount];

    for (int i = 0; i < this.soundCount; i++) {
      try {
        this.stream = getClass().getResourceAsStream("/" + this.soundNames[i]);

        this.players[i] = Manager.createPlayer(this.stream, "audio/midi");

        if (this.players[i] != null) {
          this.players[i].realize();
          this.players[i].prefetch();
          this.players[i].setLoopCount(1);
        }
      }
      catch (Exception localException1)
      {
      }

      // A sound that failed to load leaves a null slot; playSound checks for this, and setVolume
      // and stopPlayer throw on an empty slot.
      if (this.players[i] != null) {
        this.players[i].addPlayerListener(this);
      }
      try
      {
        this.volumeControls[i] = ((VolumeControl)((Controllable)this.players[i]).getControl("VolumeControl"));
      }
      catch (Exception localException2)
      {
      }
    }
  }

  private void setVolume(int paramInt1, int paramInt2) {
    try {
      this.volumeControls[paramInt1].setLevel(paramInt2);
    }
    catch (Exception localException)
    {
    }
  }

  // 400 is Player.STARTED
  public final void stopPlayer(int paramInt) {
    if ((this.players[paramInt] != null) && (this.players[paramInt].getState() == 400))
      try {
        this.players[paramInt].stop();
      }
      catch (Exception localException1) {
        try {
          this.players[paramInt].stop();
        } catch (Exception localException2) {
        }
      }
  }

  public final void playSound(int paramInt1, int paramInt2, int paramInt3)
  {
    setVolume(paramInt1, paramInt2);
    try
    {
      // A null player throws here, and the outer catch turns it into a silent no-op.
      this.players[paramInt1].setLoopCount(paramInt3);
      int i = 0;
      for (int j = 0; j < this.soundCount; j++)
      {
        if ((this.players[paramInt1] != null) && (this.players[paramInt1].getState() == 400)) {
          i = 1;
        }
      }
      // A sound that is already playing is not restarted, and nothing plays while the device is
      // unavailable.
      if ((i != 0) || (this.players[paramInt1] == null) || (!this.ready) || (!this.available))
      {
        return;
      }
      try {
        // 300 is Player.PREFETCHED, 200 is Player.REALIZED
        if ((this.players[paramInt1].getState() == 300) || (this.players[paramInt1].getState() == 200))
        {
          this.players[paramInt1].start();
        }
      }
      catch (Exception localException2)
      {
      }
    }
    catch (Exception localException1)
    {
    }
  }

  public final void playerUpdate(Player paramPlayer, String paramString, Object paramObject)
  {
    // These compare by reference, which works only because the player passes the PlayerListener
    // constant strings.
    if (paramString == "deviceUnavailable") {
      this.ready = false;
      this.available = false;
    } else {
      if (paramString != "deviceAvailable") {
        return;
      }
      this.ready = true;
      this.available = true;
    }
  }
}
