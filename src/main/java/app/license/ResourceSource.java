/*
 * Abstract MIDlet base that loads a string table for the device locale, keeps feature flags and a
 * key/value map, and persists them with the prompt's table as one scrambled record. The
 * constructor picks the locale and reads the matching string resource, falling back to the default
 * table. startApp loads the record once and restores the trial counter. Each saveState call
 * rewrites the whole store. tryUnlock and consumeTrial pass unlocks through the parent's
 * checkLicense, and initScreens shows an error form when the license, firmware or save check
 * fails.
 */
package app.license;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class ResourceSource 
        extends LicensedMidlet 
        implements Runnable, javax.microedition.lcdui.CommandListener {
    
    private final int ready=1;
    
    public final int stateIdle=0;
    public final int stateActive=1;
    public final int stateBlocked=2;
    public final int stateNone=0;
    private final String storeName;
    /**
     * Must equal flags.length: the loops use flagCount, while loadState and saveState read and
     * write the whole array.
     */
    public int flagCount=10;
    public byte[] flags ={0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public boolean enabled=true;
    public boolean sessionActive=true;
    public boolean saveNeeded=true;
    /**
     * Set when saveState fails; initScreens then shows a message.
     */
    boolean saveFailed=false;
    private String storeKey="";
    private int localeIndex=0;
    public Command menuCommand;

    /** read/write data for scoreboard */
    Hashtable d=new Hashtable();
    
    /** string table */
    Hashtable s=new Hashtable();
    
    public final String aboutText="\u00a9 2002\nExample Games GmbH\n\nwww.games.example\n\nVersion: ";
    public Display display;

    Alert messageAlert;
    /**
     * Trial counter kept in the map under "hs"; zero makes consumeTrial ask for an unlock.
     */
    int remainingTrials;
    
    public abstract boolean hasLicense();

    public ResourceSource() 
    {
        storeName="DataHS2002";
        localeIndex=0;

        d=new Hashtable();
        s=new Hashtable();
        // Key that xorScramble cycles through; a record written with a different key does not
        // decode to the same bytes.
        storeKey="STORE_KEY_PLACEHOLDER";

        // pick the string table for the device locale
        String locs=System.getProperty("microedition.locale").toLowerCase();
        if (locs.startsWith("de"))
            localeIndex=1;
        else if (locs.startsWith("pl"))
            localeIndex=2;
        
        // Loops at most twice: first the locale table, then table 0; if table 0 also fails, the
        // MIDlet is destroyed.
        boolean fail=true;
        while (fail)
        {
            try
            {
                InputStreamReader r=new InputStreamReader(
                this.getClass().getResourceAsStream("/StringResources"+localeIndex+".ini"));
                String ln;
                do
                {
                    // An empty line ends the table, so a blank line cannot appear inside it.
                    ln=ByteLoader.readLine(r);
                    if (ln.length()>0)
                    {
                        // put into string table
                        Integer idx=new Integer(ln.substring(0,4));
                        s.put(idx,ln.substring(5).replace('\\','\r'));
                    }
                }
                while (ln.length()>0);
                r.close();
                fail=false;
            }
            catch (Exception e2)
            {
                // fall back to the default string table, give up if that fails too
                if (localeIndex!=0)
                    localeIndex=0;
                else
                {
                    notifyDestroyed();
                    fail=false;
                }
            }
        }
    }

    public void startApp() {        
        // check validity etc.
        if (super.prompt==null) 
        {
            loadState();

            // retrieve highscore count and determine feature-locks
            String s=getValue("hs");
            // A missing "hs" value leaves the counter at 0, and a malformed one sets it to 0.
            if (s!=null)
        {
            try {
                remainingTrials=Integer.parseInt(s);
            }
            catch (NumberFormatException nfe) {
                remainingTrials=0;
            }
        }
    }
        }
    

    public boolean isSlotSet(int pos)
    {
        // Positions past flagCount read as unset instead of throwing.
        if (pos>=flagCount)
            return false;
        
        return flags[pos]==1;
    }
    
    /** attempt to unlock a feature, saving the state on success. */
    public boolean tryUnlock(int feature)
    {
        if (feature>=flagCount)
        {
            return false;
        }
        // Both values come from the current second; if the clock ticks between the two calls, the
        // repeated comparison gets a second chance to match.
        if (currentSeed()!=this.sessionSeed())
            if (currentSeed()!=this.sessionSeed())
                return false;

        if (checkLicense(feature))
        {
            // Flag 0 is set only in memory; saving it is left to the caller, such as
            // consumeTrial's flushed storeValue.
            flags[feature]=1;
            if (feature>0)
                saveState();
            return true;
        }
        return false;
    }


    /**
     * With flush false the value lives only in memory until the next saveState.
     */
    public void storeValue(String name,String value, boolean flush)
    {
        d.put(name,value);
        if (flush) saveState();
    }
    
    public String getValue(String name)
    {
        return (String) d.get(name);
    }
    
        private final void loadState()
        {
                int errorOccurred=1;
                RecordStore r=null;
                // Creates the prompt before reading, so prompt is non-null even when the store is
                // empty or broken.
                super.prompt=new RegistrationPrompt(this);
                try
                {
                        r=RecordStore.openRecordStore(storeName,true);
                        RecordEnumeration re=r.enumerateRecords(null,null,false);
                        // An empty store leaves errorOccurred at 1, so a first run resets and
                        // saves at once.
                        if (re.numRecords()>0)
                        {
                                byte[] b=re.nextRecord();
                                xorScramble(b);
                                DataInputStream s=new DataInputStream(
                                new ByteArrayInputStream(b));
                                // The first two bytes hold the length that saveState patched in; a
                                // mismatch marks the record as unusable.
                                if (s.readShort()!=b.length)
                                {
                                    System.out.println("invalid record store!");
                                    throw new IOException();
                                }
                                String un=s.readUTF(),rk=s.readUTF();
                                // A stored non-empty name or key that differs from the current
                                // field rejects the record; while the fields are null, any
                                // non-empty stored value fails.
                                if (
                                        (un.length()>0 && !un.equals(userName))
                                    ||
                                        (rk.length()>0 && !rk.equals(userKey))
                                )
                                    throw new IOException();

                                String oid=s.readUTF();
                                String rid=System.getProperty("com.siemens.IMEI");
                                // Only a record saved under a different IMEI counts as an error;
                                // with no IMEI property, any stored id is accepted.
                                errorOccurred=(
                                    rid!=null && !oid.equals(rid)
                                )?1:0;
                                
                                // readFully reads exactly flags.length bytes, so the array size
                                // must match what saveState wrote.
                                s.readFully(flags);

                                // registration-prompt can restore itself
                                prompt.readState(s);
                                prompt.fresh=s.readBoolean();
                                prompt.input=s.readUTF();
                                
                                // read in scoreboard data
                                int len=0;
                                // Name/value pairs run until an empty name, which is the
                                // terminator saveState writes.
                                do
                                {
                                    String name=s.readUTF();
                                    len=name.length();
                                    if (len>0)
                                    {
                                        String value=s.readUTF();
                                        d.put(name,value);
                                    }
                                }
                                while (len>0);
                                
                        }
                        r.closeRecordStore();
                }
                catch (Exception e)
                {
                        try { if (r!=null) r.closeRecordStore(); } catch (RecordStoreException e2) { }
                        errorOccurred=1;
                }
                // The reset clears the table and flags but not the key/value map, then writes a
                // fresh record.
                if (errorOccurred==1)
                    {
                prompt.reset();
                int i=0;
                for (i=0;i<flagCount;i++)
                flags[i]=0;
                saveState();
                    }
        }
        
        /**
          * save state to the record store.
          */
    public void saveState()
    {
        RecordStore r=null;
        try
        {
            // Deleting and recreating the store leaves exactly one record, the one loadState reads
            // first.
            try { RecordStore.deleteRecordStore(storeName); } catch (Exception e) { }
            r=RecordStore.openRecordStore(storeName,true);

            ByteArrayOutputStream bs=new ByteArrayOutputStream();
            DataOutputStream s=new DataOutputStream(bs);
            // Placeholder for the length, patched once the final size is known.
            s.writeShort(0);
            // Null fields are written as empty strings, which loadState accepts against any
            // current value.
            s.writeUTF(userName!=null?userName:"");
            s.writeUTF(userKey!=null?userKey:"");

            String nn=System.getProperty("com.siemens.IMEI");
            s.writeUTF(nn!=null?nn:"");

            s.write(flags);

            // registration-prompt can of course save itself
            prompt.writeState(s);
            s.writeBoolean(prompt.fresh);
            s.writeUTF(prompt.input);

            // write scoreboard data
            if (!d.isEmpty())
            {
                // Each name is followed by its value; an empty name would end the list early on
                // reading.
                for (Enumeration n=d.keys(),e=d.elements();n.hasMoreElements();)
                {
                    s.writeUTF((String) n.nextElement());
                    s.writeUTF((String) e.nextElement());
                }
            }
            s.writeUTF("");
            
            byte[] b=bs.toByteArray();
            // Stores the length big-endian in the first two bytes before scrambling; for example,
            // 300 bytes gives 0x01, 0x2C.
            b[0]=(byte) (b.length>>8);
            b[1]=(byte) (b.length&0xff);
            xorScramble(b);
            
            r.addRecord(b,0,b.length);

            r.closeRecordStore();
        }
        catch (Exception e)
        {
            try { if (r!=null) r.closeRecordStore(); } catch (RecordStoreException e2) { }
            saveFailed=true;
        }
    }
    
        private final void xorScramble(byte[] b)
        {
        // XORs each byte with the key byte at i mod key length and with the low 8 bits of i;
        // running it twice restores the data, so one call both encodes and decodes.
        byte[] hskey=storeKey.getBytes();
        for (int i=0;i<b.length;i++)
        b[i]^=hskey[i%hskey.length]^i;
        }

        
    boolean consumeTrial()
    {
        // At zero, unlocking feature 0 refills ten trials and saves them at once; if that fails,
        // the submission is refused.
        if (remainingTrials==0)
        {
            if (!tryUnlock(0)) return false;
            remainingTrials=10;
            storeValue("hs",""+remainingTrials,true);
        }
        return true;
    }
    
    void refundTrial()
    {
        // Not flushed here; the saveState at the end of handleSubmit writes it.
        remainingTrials--;
        storeValue("hs",""+remainingTrials,false);
    }
    
        
    
    public final RegistrationPrompt getPrompt()
    {
        return super.prompt;
    }
    
    public final void setLocaleIndex(int locale)
    {
        // Applied only while the current index is 0 or 1, so once Polish is chosen it stays.
        if (localeIndex<=1) localeIndex=locale;
    }
    
    public final int getLocaleIndex()
    {
        return localeIndex;
    }

    public final void setUserName(String name)
    {
        userName=name;
    }

    public final boolean isValid()
    {
        return true;
    }
    
    
    /** show message */
    public void showMessage(String what)
    {
        // messageAlert is created in initScreens, which must run before any message is shown.
        messageAlert.setString(what);
        Display.getDisplay(this).setCurrent(messageAlert);
    }
    
        
        public abstract void run();

    public String getVersion() { return "1.0"; }


        /** compared with currentSeed() by tryUnlock; a hashCode() that changes every second lost the MIDlet in the host's lookups */
        public int sessionSeed() {
                return (int)(System.currentTimeMillis()/1000) ^ 0x49660823;
        }

        /**
         * Returns null for ids missing from the loaded table.
         */
        public String getResourceString(int keyword)
        {
        // lookup string in hashtable
        return (String) s.get(new Integer(keyword));
        }

    public boolean initScreens() {
        // initialize
        display = Display.getDisplay(this);
        
        messageAlert = new Alert(getResourceString(25),"",null,null);
        // The message stays up for 60 seconds unless dismissed.
        messageAlert.setTimeout(60000);

        String msg=null;
        // Checks run in order: license, firmware, save failure; only the first problem found is
        // shown.
        if (!hasLicense())
        {
            msg=getResourceString(15)+" "
                +getResourceString(17);
        }
        else if (!checkFirmware())
        {
            msg = takeError();
            // checkFirmware normally leaves a message, and the generic text covers the case where
            // it does not.
            if (msg==null)
                msg=getResourceString(16)+" "+getResourceString(17);
        }
        else if (saveFailed)
        {
            msg=getResourceString(26);
        }

        // main menu command
        menuCommand = new Command(getResourceString(9),
            Command.OK,10);

        // On any problem the error form carries the menu command, and false tells the caller not
        // to go on.
        if (msg!=null)
        {
            Form fm=new Form(getResourceString(14));
            fm.append(msg);
            fm.setCommandListener(this);
            fm.addCommand(menuCommand);
            display.setCurrent((Displayable)fm);
            return false;
            }
        return true;
    }
}
