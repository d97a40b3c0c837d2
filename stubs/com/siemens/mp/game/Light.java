package com.siemens.mp.game;

/**
  * Plain stand-in for the Siemens phone's backlight: the emulator has none.
  */
public class Light
{
    public static void setLightOn()
    {
    }
}
