package com.siemens.mp.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
  * Stand-in for the Siemens phone's GraphicObjectManager (no registry
  * serves that API): draws its visible sprites in the order added.
  */
public class GraphicObjectManager
{
    Vector objects=new Vector();

    public void addObject(Sprite sprite)
    {
        objects.addElement(sprite);
    }

    public void paint(Image image,int x,int y)
    {
        Graphics g=image.getGraphics();
        for (int i=0;i<objects.size();i++)
        {
            Sprite s=(Sprite) objects.elementAt(i);
            if (s.getVisible())
                s.paint(g,x,y);
        }
    }
}
