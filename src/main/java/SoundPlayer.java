/*
 * Loads MIDI players for bundled resources, plays them by index with a volume and loop count, and
 * tracks whether the audio device is available. The constructor creates, realizes and prefetches
 * one player per entry of soundNames, and loadSoundData or loadSound later replace player 0 from a
 * byte array or a named resource. playerUpdate, registered on each player, switches ready and
 * available, and playSound does nothing while either is false.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
  implements PlayerListener
{
  public boolean ready = false;

  private boolean available = false;

  public InputStream stream = null;
  private Player[] players;
  private VolumeControl[] volumeControls;
  /**
   * Loaded from the jar root; the position in this array is the index passed to playSound and
   * stopPlayer.
   */
  public String[] soundNames = { "background0", "intro", "select" };

  public int soundCount = this.soundNames.length;

  public SoundPlayer()
  {
    initPlayers();

    // Set even when some players failed to load; those slots stay null and playSound skips them.
    this.ready = true;
    this.available = true;
  }

  public final void loadSoundData(byte[] data)
  {
    try {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

      // Both loaders replace player 0 only, so the sound at index 0 is swapped while the others
      // stay loaded. The player it replaces is closed first.
      if (this.players[0] != null) {
        this.players[0].close();
      }
      this.players[0] = Manager.createPlayer(in, "audio/midi");

      if (this.players[0] != null) {
        this.players[0].addPlayerListener(this);
        this.players[0].realize();
        this.players[0].prefetch();
        // A loop count of 1 plays once; playSound sets the count again before each start.
        this.players[0].setLoopCount(1);
      }
      this.volumeControls[0] = ((VolumeControl)this.players[0].getControl("VolumeControl"));
    }
    catch (Exception e) {
      System.out.println("1error" + e.getMessage());
    }
  }

  public final void loadSound(String resourceName)
  {
    try
    {
      this.stream = getClass().getResourceAsStream("/" + resourceName);

      if (this.players[0] != null) {
        this.players[0].close();
      }
      this.players[0] = Manager.createPlayer(this.stream, "audio/midi");

      if (this.players[0] != null) {
        this.players[0].addPlayerListener(this);
        // This player is only realized, not prefetched; playSound starts players in either state.
        this.players[0].realize();
      }
      this.volumeControls[0] = ((VolumeControl)this.players[0].getControl("VolumeControl"));
    }
    catch (Exception e) {
      System.out.println("1error" + e.getMessage());
    }
  }

  private void initPlayers()
  {
    this.players = new Player[this.soundCount];
    this.volumeControls = new VolumeControl[this.soundCount];

    // A resource that fails to load leaves its slot null and the loop moves on; the null
    // getControl call below is caught the same way.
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
      catch (Exception e)
      {
      }

      if (this.players[i] != null) {
        this.players[i].addPlayerListener(this);
      }
      try
      {
        this.volumeControls[i] = ((VolumeControl)this.players[i].getControl("VolumeControl"));
      }
      catch (Exception e)
      {
      }
    }
  }

  private void setVolume(int index, int level) {
    try {
      // The level uses VolumeControl's 0 to 100 scale; a missing control is ignored.
      this.volumeControls[index].setLevel(level);
    }
    catch (Exception e)
    {
    }
  }

  public final void stopPlayer(int index) {
    // Only a started player is stopped, and one failed stop is retried once.
    if ((this.players[index] != null) && (this.players[index].getState() == Player.STARTED))
      try {
        this.players[index].stop();
      }
      catch (Exception e) {
        try {
          this.players[index].stop();
        } catch (Exception ignored) {
        }
      }
  }

  public final void playSound(int index, int volume, int loopCount)
  {
    setVolume(index, volume);
    try
    {
      // The loop count is set before the checks, so it changes even when the sound then does not
      // start; -1 loops without end.
      this.players[index].setLoopCount(loopCount);
      int i = 0;
      for (int j = 0; j < this.soundCount; j++)
      {
        if ((this.players[index] != null) && (this.players[index].getState() == Player.STARTED)) {
          i = 1;
        }
      }
      // Returns without starting when the player is already playing, missing, or the device is
      // unavailable.
      if ((i != 0) || (this.players[index] == null) || (!this.ready) || (!this.available))
      {
        return;
      }
      try {
        // Only a player in PREFETCHED or REALIZED state is started, so an unrealized or closed one
        // is skipped.
        if ((this.players[index].getState() == Player.PREFETCHED) || (this.players[index].getState() == Player.REALIZED))
        {
          this.players[index].start();
        }
      }
      catch (Exception e)
      {
      }
    }
    catch (Exception e)
    {
    }
  }

  public final void playerUpdate(Player player, String event, Object eventData)
  {
    // Compares with the PlayerListener constants by reference; any other event leaves both flags
    // unchanged.
    if (event == DEVICE_UNAVAILABLE) {
      this.ready = false;
      this.available = false;
    } else {
      if (event != DEVICE_AVAILABLE) {
        return;
      }
      this.ready = true;
      this.available = true;
    }
  }
}
