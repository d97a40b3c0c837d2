package com.siemens.mp.game;

/**
  * Stand-in for the Siemens phone's Melody: the notes and tempo a
  * MelodyComposer collected. Playing it is the phone's melody device,
  * which the emulator lacks: play() is a plain stand-in.
  */
public class Melody
{
    int[] notes,lengths;
    int bpm;

    Melody(int[] notes,int[] lengths,int bpm)
    {
        this.notes=notes;
        this.lengths=lengths;
        this.bpm=bpm;
    }

    public void play()
    {
    }
}
