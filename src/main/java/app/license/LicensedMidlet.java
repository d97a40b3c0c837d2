/*
 * Base MIDlet that puts numbered features behind an unlock dialog tied to the device's IMEI
 * property. checkLicense builds a request code from the user key, the IMEI hash and a letter
 * supplied by the subclass, and shows it in an alert ahead of a numeric text box. It then polls a
 * shared result field until commandAction sets it from the OK or Back command. The entered number
 * is checked against the IMEI hash. checkFirmware hands an error message to callers through a
 * pending field that takeError reads and clears.
 */
package app.license;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public abstract class LicensedMidlet 
        extends MIDlet 
        implements javax.microedition.lcdui.CommandListener 
{
    private int seed = 0;
    
    
    /**
     * 0 while the dialog is open, 1 after OK and 2 after Back; commandAction writes it and
     * checkLicense polls it.
     */
    private int dialogResult = 0;
    public String userName = null;
    public String userKey = null;

    private String pendingError = null;

    public RegistrationPrompt prompt;
    
    public final boolean checkFirmware()
    {
        // A missing IMEI property is treated as firmware that is too old.
        if (System.getProperty("com.siemens.IMEI") == null)
        {
            pendingError = "Your firmware is too old! ( <50 )";
            return false;
        }
        return true;
    }

    private String computeChecksum(String s)
    {
        int h = 0;
        for (int i = 0; i < s.length(); i++)
            h ^= s.charAt(i);
        // Folds the XOR of all characters into one hex digit: the high nibble of the low byte XOR
        // the low nibble; for example, 0x5A gives 5^0xA = 0xF, so "F" is appended.
        h = (h & 0xff) >> 4 ^ (h & 0x0f);
        return Integer.toHexString(h).toUpperCase();
    }

    public boolean checkLicense(int feature)
    {
        // Only features 1 and 6 show the dialog; any other number passes at once.
        if (feature==1 || feature==6)
        {
            boolean ret=true;
            Display d=Display.getDisplay(this);
            Displayable em=d.getCurrent();
            try
            {
                String f = Integer.toHexString(
                        System.getProperty("com.siemens.IMEI").hashCode());
                String sz="";
                // Left-pads the hex hash with zeros to eight digits so the request code has a
                // fixed layout.
                for (int i = f.length(); i < 8; i++) sz += "0";
                // The request code is the user key, the padded hash and one letter from 'A' plus
                // the subclass offset, all uppercased, followed by the checksum digit.
                String sk = (userKey + sz + f + (char) (65 + nextLetterOffset())).toUpperCase();
                sk = sk + computeChecksum(sk);
                Command ok=new Command(getResourceString(37),
                    Command.OK,1);
                Command cancel=new Command(getResourceString(22),
                    Command.BACK,2);
                Alert al = new Alert(getResourceString(33),
                    getResourceString(34)+sk
                    +getResourceString(35),
                    null,null);
                // The numeric box allows ten characters, which matches the length check applied
                // after OK.
                TextBox tt=new TextBox(getResourceString(36), "",10,TextField.NUMERIC);
                tt.addCommand(ok);
                tt.addCommand(cancel);
                tt.setCommandListener(this);
                dialogResult=0;
                // The alert showing the request code comes first, and the text box follows once
                // the alert is dismissed.
                d.setCurrent(al,tt);

                // wait for license-user input
                try {
                    // Blocks the calling thread until commandAction sets dialogResult, so it must
                    // not run on the thread that delivers command events, or the OK press could
                    // never arrive.
                    do { Thread.currentThread().sleep(250); }
                    while (dialogResult==0);
                } catch (Exception t) { return false; }

                if (dialogResult==1)
                {
                    sk = tt.getString();
                    sz = "";
                    if (sk.length() != 10) return false;
                    // Interleaves digits taken from both ends; for example, input 0123456789
                    // becomes 0918273645.
                    for (int i = 0; i < 5; i++)
                        sz += (sk.substring(i,i+1)+sk.substring(9-i,10-i));
                    // parseLong throws on bad input, and the outer catch turns that into a failed
                    // check.
                    long ll = Long.parseLong(sz);
                    int k = (int) (ll & 0xffffffff) ^
                            (-100408068 + (byte) userKey.charAt(0) * (byte) userKey.charAt(1));
                    k += 257438;
                    if (k == System.getProperty("com.siemens.IMEI").hashCode())
                    {
                        al=new Alert(getResourceString(33),
                                     getResourceString(38),
                                     null,null);
                        // On success the confirmation alert returns to the screen that was current
                        // before the dialog.
                        d.setCurrent(al,em);
                    }
                    else
                        ret = false;
                }
                else
                    ret = false;
            }
            catch (Exception e)
            {
                ret = false;
            }

            // Every failure path, including Back and exceptions, restores the screen that was
            // shown before the dialog.
            if (!ret)
                Display.getDisplay(this).setCurrent(em);

            return ret;
        }
        return true;
    }

    public int currentSeed()
    {
        // Seconds since the epoch XORed with a constant, so the value stays the same for a whole
        // second.
        return (int)(System.currentTimeMillis()/1000) ^ 0x49660823;
    }

    public boolean hasExtraCommand() { return false; }

    public final boolean isAllowed(int feature)
    {
        return true;
    }

        public abstract int nextLetterOffset();
        public abstract String getResourceString(int id);
        /**
         * Other command types leave dialogResult at 0, so the polling loop keeps waiting.
         */
        public void commandAction(Command command, Displayable displayable)
        {
                if (command.getCommandType()==Command.OK)
                    dialogResult=1;
                else if (command.getCommandType()==Command.BACK)
                    dialogResult=2;
        }

    /**
     * Clears the message as it returns it, so each message is reported once.
     */
    public String takeError()
    {
        String ret = pendingError;
        pendingError = null;
        return ret;
    }
        
    
    /** returns the locale index (0 default, 1 German, 2 Polish) */
    public abstract int getLocaleIndex();
}
