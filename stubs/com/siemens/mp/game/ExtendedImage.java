package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
  * Stand-in for the Siemens phone's ExtendedImage (no registry serves that
  * API): 1-bit pixels written into a mutable Image.
  */
public class ExtendedImage
{
    Image image;

    public ExtendedImage(Image image)
    {
        this.image=image;
    }

    /** writes width x height pixels, one bit each, rows top down, high bit leftmost, set = black */
    public void setPixels(byte[] pixels,int x,int y,int width,int height)
    {
        draw(image.getGraphics(),pixels,0,null,0,x,y,width,height);
    }

    public Image getImage()
    {
        return image;
    }

    /**
      * draws 1-bit pixels; where a mask is given, only the pixels whose
      * mask bit is set.
      */
    static void draw(Graphics g,byte[] pixels,int offset,byte[] mask,int maskOffset,int x,int y,int width,int height)
    {
        int rowBytes=width/8;
        for (int j=0;j<height;j++)
            for (int i=0;i<width;i++)
            {
                int bit=0x80>>(i&7);
                if (mask!=null && (mask[maskOffset+j*rowBytes+(i>>3)]&bit)==0)
                    continue;
                g.setColor((pixels[offset+j*rowBytes+(i>>3)]&bit)!=0?0x000000:0xffffff);
                g.fillRect(x+i,y+j,1,1);
            }
    }
}
