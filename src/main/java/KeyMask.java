/*
 * Tracks held keys as bits of one static int: pressKey sets and releaseKey clears the bit for a
 * key code, while isPressed and clearBit work on a bit position directly. The other keys map as -1
 * to bit 11, -2 to 12, -3 to 13, -4 to 14, -5 to 15, -6 to 16, -7 to 17, pound to 19 and star to
 * 20.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyMask
{
  public static int keyState;

  public static int getKeyState() {
    return keyState;
  }

  // Digit keys use bits 1 to 10; other keys have fixed bits
  public static void pressKey(int keyCode) {
    if ((keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9)) {
      // KEY_NUM0 is 48, so 48 - 47 gives bit 1 and KEY_NUM9 (57) gives bit 10.
      keyState |= 1 << keyCode - 47;
    } else if (keyCode == Canvas.KEY_STAR)
      keyState |= 1048576;
    else if (keyCode == Canvas.KEY_POUND)
      keyState |= 524288;
    else if (keyCode == -6)
      keyState |= 65536;
    else if (keyCode == -7)
      keyState |= 131072;
    else if (keyCode == -5)
      keyState |= 32768;
    else if (keyCode == -3)
      keyState |= 8192;
    else if (keyCode == -4)
      keyState |= 16384;
    else if (keyCode == -1)
      keyState |= 2048;
    else if (keyCode == -2)
      keyState |= 4096;
  }

  public static void releaseKey(int keyCode)
  {
    // Uses the same mapping as pressKey; each negative constant below is the complement of the
    // mask pressKey sets, for example -2049 is ~2048.
    if ((keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9)) {
      keyState &= ~(1 << keyCode - 47);
    }
    else if (keyCode == Canvas.KEY_STAR)
      keyState &= -1048577;
    else if (keyCode == Canvas.KEY_POUND)
      keyState &= -524289;
    else if (keyCode == -6)
      keyState &= -65537;
    else if (keyCode == -7)
      keyState &= -131073;
    else if (keyCode == -5)
      keyState &= -32769;
    else if (keyCode == -3)
      keyState &= -8193;
    else if (keyCode == -4)
      keyState &= -16385;
    else if (keyCode == -1)
      keyState &= -2049;
    else if (keyCode == -2)
      keyState &= -4097;
  }

  public static boolean isPressed(int bit)
  {
    if ((keyState & 1 << bit) > 0) {
      return true;
    }
    return false;
  }

  /**
   * Clears a bit without a release event, so a held key reads as up until it is pressed again.
   */
  public static void clearBit(int bit)
  {
    keyState &= ~(1 << bit);
  }
}
