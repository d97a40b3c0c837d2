/*
 * Loads classpath resources into byte arrays, either whole or into a buffer of fixed size, and
 * also provides a seeded multiply-add number generator and a line reader for text resources. The
 * resource loaders print failures to standard output instead of throwing them. Callers therefore
 * get null from readResource, or a buffer only partly filled from the sized readers.
 */
package app.license;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
  * Resource loading and pseudo-random helpers.
  */
public class ByteLoader
{
    static long seed = 579817023;
    
    /**
     * Reads one byte at a time until end of stream. Any exception, including a missing resource,
     * is printed and turns into a null result.
     */
    public static byte[] readResource(Object parent,String name)
    {
        InputStream is=parent.getClass().getResourceAsStream(name);
        ByteArrayOutputStream bs=new ByteArrayOutputStream();
        try
        {
            int i=0;
            do
            {
                i=is.read();
                if (i!=-1) bs.write(i);
            }
            while (i!=-1);
            is.close();
            bs.close();
            return bs.toByteArray();
        }
        catch (Exception e)
        {
            System.out.println("loadRAW ("+name+"):"+e);
            return null;
        }
    }

    /**
     * Bytes beyond the end of the resource stay zero, so a resource shorter than size comes back
     * padded with zeros.
     */
    public static byte[] readResourceSized(Object parent,String name,int size)
    {
            byte[] buf=new byte[size];
            readResourceInto(parent,name,buf);
            return buf;
    }

    public static void readResourceInto(Object parent,String name,byte[] buf)
    {
            InputStream is=parent.getClass().getResourceAsStream(name);
            try
        {
                int n=0;
                int c;
                // Loops because read may return fewer bytes than asked for, and stops when the
                // buffer is full or read returns 0 or -1.
                while (n<buf.length && (c=is.read(buf,n,buf.length-n))>0)
                        n+=c;
                is.close();
        }
        catch (Exception e)
        {
            System.out.println("loadRAW ("+name+"):"+e);
        }
    }
    
    public static int nextRandom(int max)
    {
        // Advances the shared static seed, so every caller draws from one sequence.
        seed = ((seed * 1091289595) + 2542161) & 0xffffFFFF;
        // Takes 16 bits of the seed (0 to 65535) and scales them into 0..max-1; for example, 32768
        // with max 10 gives 32768*10/65536 = 5.
        return (int) (((seed >> 16) & 0xffff) * ((long) max) / 0x10000);
    }
    
        /** reads a line up to CR or end of stream, skipping LF */
        public static String readLine(InputStreamReader r)
        throws IOException
        {
                // A CR ends the line and LF is dropped, so CRLF text splits cleanly; an empty
                // result means either end of stream or a blank line, and callers cannot tell
                // which.
                StringBuffer sb=new StringBuffer();
                int c=r.read();
                while (c!=-1 && c!='\r')
                {
                        if (c!='\n')
                                sb.append((char) c);
                        c=r.read();
                }
                return sb.toString();
        }        
    
}
