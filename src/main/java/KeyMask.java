public final class KeyMask
{
  public static int keyState;

  public static int getKeyState() {
    return keyState;
  }

  // Digit keys use bits 1 to 10; other keys have fixed bits
  public static void pressKey(int paramInt) {
    // Key codes 48 to 57 ('0' to '9') map to bits 1 to 10; for example '5' (53) sets bit 6, value
    // 64.
    if ((paramInt >= 48) && (paramInt <= 57)) {
      keyState |= 1 << paramInt - 47;
    } else if (paramInt == 42)
      keyState |= 1048576;
    else if (paramInt == 35)
      keyState |= 524288;
    else if (paramInt == -6)
      keyState |= 65536;
    else if (paramInt == -7)
      keyState |= 131072;
    else if (paramInt == -5)
      keyState |= 32768;
    else if (paramInt == -3)
      keyState |= 8192;
    else if (paramInt == -4)
      keyState |= 16384;
    else if (paramInt == -1)
      keyState |= 2048;
    else if (paramInt == -2)
      keyState |= 4096;
  }

  public static void releaseKey(int paramInt)
  {
    if ((paramInt >= 48) && (paramInt <= 57)) {
      keyState &= (1 << paramInt - 47 ^ 0xFFFFFFFF);
    }
    else if (paramInt == 42)
      keyState &= -1048577;
    else if (paramInt == 35)
      keyState &= -524289;
    else if (paramInt == -6)
      keyState &= -65537;
    else if (paramInt == -7)
      keyState &= -131073;
    else if (paramInt == -5)
      keyState &= -32769;
    else if (paramInt == -3)
      keyState &= -8193;
    else if (paramInt == -4)
      keyState &= -16385;
    else if (paramInt == -1)
      keyState &= -2049;
    else if (paramInt == -2)
      keyState &= -4097;
  }

  public static boolean isPressed(int paramInt)
  {
    // The argument is a bit number, not a key code; 11 to 20 test the fixed bits set in pressKey.
    if ((keyState & 1 << paramInt) > 0) {
      return true;
    }
    return false;
  }

  public static void clearBit(int paramInt)
  {
    keyState &= (1 << paramInt ^ 0xFFFFFFFF);
  }
}
