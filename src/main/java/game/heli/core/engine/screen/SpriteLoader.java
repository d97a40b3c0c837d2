package game.heli.core.engine.screen;

import app.license.ByteLoader;

import com.siemens.mp.game.ExtendedImage;

import javax.microedition.lcdui.Image;

/**
  * Loads 1-bit image resources.
  */
public class SpriteLoader
{
    /**
      * reads a resource of width x height pixels, one bit each (rows top
      * down, high bit leftmost, a set bit black) into an Image.
      */
    public static Image loadImage(Object parent,String name,int width,int height)
    {
        ExtendedImage img=new ExtendedImage(Image.createImage(width,height));
        img.setPixels(ByteLoader.readResourceSized(parent,name,width*height/8),0,0,width,height);
        return img.getImage();
    }
}
