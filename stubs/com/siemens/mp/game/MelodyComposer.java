package com.siemens.mp.game;

/**
  * Stand-in for the Siemens phone's MelodyComposer (no registry serves that
  * API): collects notes and a tempo into a Melody, up to a fixed length.
  */
public class MelodyComposer
{
    int[] notes=new int[maxLength()],lengths=new int[maxLength()];
    int count,bpm;

    public static int maxLength()
    {
        return 64;
    }

    public void appendNote(int note,int length)
    {
        notes[count]=note;
        lengths[count]=length;
        count++;
    }

    public void setBPM(int bpm)
    {
        this.bpm=bpm;
    }

    public void resetMelody()
    {
        count=0;
    }

    public Melody getMelody()
    {
        int[] n=new int[count],l=new int[count];
        System.arraycopy(notes,0,n,0,count);
        System.arraycopy(lengths,0,l,0,count);
        return new Melody(n,l,bpm);
    }
}
