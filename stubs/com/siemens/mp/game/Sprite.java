package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;

/**
  * Stand-in for the Siemens phone's Sprite (no registry serves that API):
  * numFrames frames of width x height 1-bit pixels and a 1-bit mask, frames
  * one after another, with a frame, a position and visibility.
  */
public class Sprite
{
    byte[] pixels,mask;
    int offset,maskOffset,width,height,numFrames;
    int frame,x,y;
    boolean visible=true;

    public Sprite(byte[] pixels,int offset,int width,int height,byte[] mask,int maskOffset,int numFrames)
    {
        this.pixels=pixels;
        this.offset=offset;
        this.width=width;
        this.height=height;
        this.mask=mask;
        this.maskOffset=maskOffset;
        this.numFrames=numFrames;
    }

    public void setFrame(int frame)
    {
        this.frame=frame;
    }

    public void setPosition(int x,int y)
    {
        this.x=x;
        this.y=y;
    }

    public void setVisible(boolean visible)
    {
        this.visible=visible;
    }

    public boolean getVisible()
    {
        return visible;
    }

    void paint(Graphics g,int dx,int dy)
    {
        int size=frame*width*height/8;
        ExtendedImage.draw(g,pixels,offset+size,mask,maskOffset+size,x+dx,y+dy,width,height);
    }
}
