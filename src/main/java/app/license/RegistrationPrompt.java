/*
 * Keeps a fixed-size table of name/value pairs ordered from the highest value down, and asks the
 * user for a name in a text box. handleSubmit records the value and waits in showAndWait.
 * commandAction maps the OK, help or cancel command to a result code. pushEntry then inserts the
 * entry, and the owner saves everything. writeState and readState serialize the table in the same
 * field order for the owner's record store, while the owner supplies strings, trial counting,
 * messages and persistence.
 */
package app.license;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
  * This class implements a name/score-pair array
  * which sorts new entries at the correct position and
  * can prompt the user for his name.
  */
public class RegistrationPrompt implements CommandListener
{
   /**
    * Both arrays are sized from this when they are allocated, so a change takes effect only at the
    * next reset.
    */
   public static int maxEntries = 5;
   ResourceSource owner;
   Display display;
   String input;
   
   public String[] names = new String[maxEntries];
   public int[] values = new int[maxEntries];
   public int score;
   /**
    * size counts the valid entries at the front of the arrays; sequence is only saved and restored
    * here.
    */
   public int size, sequence = 0, highest = 0;
   /**
    * Cleared when a new highest value arrives, and set again after a successful help-command
    * submission.
    */
   public boolean fresh = true;
   public long timestamp;

   private Command helpCommand = null;
   private Command okCommand = null;
   private Command cancelCommand = null;
   private TextBox inputBox;
   /**
    * 0 while waiting, 1 for help, 2 for OK and 3 for cancel; commandAction sets it and showAndWait
    * polls it.
    */
   private int result = 0;

   public RegistrationPrompt(ResourceSource owner)
   {
      this.owner = owner;
      display = Display.getDisplay(owner);

      input = "";
      // Holds up to 12 characters; anything beyond letters, digits and umlauts is removed later by
      // filterAlphanumeric.
      inputBox = new TextBox(owner.getResourceString(18),input,12,TextField.EMAILADDR);

      // The help command exists only when the owner reports an extra command, and it leads to the
      // trial check in handleSubmit.
      if (owner.hasExtraCommand())
      {
         helpCommand = new Command(owner.getResourceString(20),
            Command.SCREEN, 1);
         inputBox.addCommand(helpCommand);
      }

      okCommand = new Command(owner.getResourceString(21),
         Command.SCREEN, 1);

      cancelCommand = new Command(owner.getResourceString(22),
         Command.BACK, 1);

      inputBox.addCommand(okCommand);
      inputBox.addCommand(cancelCommand);
      inputBox.setCommandListener(this);

      reset();
   }

   public void reset()
   {
      names = new String[maxEntries];
      values = new int[maxEntries];
      size = 0;
      // The timestamp is saved in whole seconds, so a reload loses anything below a second.
      timestamp = System.currentTimeMillis();
      score = 0;
   }

   /**
    * Records a new highest value; returns true if the value was higher
    * than the previous one.
    */
   final boolean updateHighest(int value)
   {
      // Only a strictly greater value counts; an equal value leaves highest and fresh unchanged.
      if (value > highest)
      {
         highest = value;
         fresh = false;
         return true;
      }

      return false;
   }

   protected boolean showAndWait(Alert alert)
   {
      result = 0;
      // Prefills the box with the name accepted last time.
      inputBox.setString(input!=null?input:"");
      if (alert != null)
         display.setCurrent(alert, inputBox);
      else
         display.setCurrent(inputBox);

      // wait for user input
      try
      {
         do
         {
            // Polls every 250 ms, blocking the caller's thread until a command arrives.
            Thread.sleep(250);
         } while (result == 0);
      }
      catch (Exception t)
      {
         return false;
      }

      // OK and help both count as accepted; cancel and an interrupted wait give false.
      return result < 3;
   }

   public void commandAction(Command c, Displayable s)
   {
      if (c == helpCommand || c == okCommand)
      {
         // filter out all but alphanumeric characters
         input = filterAlphanumeric(inputBox.getString());
         // A name with fewer than three kept characters shows an info alert and leaves result at
         // 0, so the wait goes on.
         if (input.length() < 3)
            display.setCurrent(new Alert("Info",owner.getResourceString(23),null,null));
         else if (c == okCommand)
            result = 2;
         else
            result = 1;
      }
      else if (c == cancelCommand)
         result = 3;
   }

   private String filterAlphanumeric(String s)
   {
      String ret = "";
      for (int i = 0; i < s.length(); i++)
      {
         char ch = s.charAt(i);
         // Keeps ASCII letters and digits plus lowercase ä, ö and ü; for example, "a.b-c1" becomes
         // "abc1".
         if ((ch>='0' && ch<='9') || (ch>='A' && ch<='Z') || (ch>='a' && ch<='z') || ch=='\u00e4' || ch=='\u00f6' || ch=='\u00fc')
            ret += ch;
      }
      return ret;
   }

   /**
    * Records a value, prompts for a name, stores the entry and saves
    * the state.
    */
   public final boolean handleSubmit(int value)
   {
      updateHighest(value);

      // When the owner is valid the user must accept the prompt; cancelling returns false before
      // anything is stored.
      if (owner.isValid() && !showAndWait(null))
         return false;

      // Discards any leftover error so the check below sees only messages raised during this
      // submission.
      owner.takeError();

      // The entry is stored even when the check below rejects it; the name is whatever
      // commandAction last accepted.
      pushEntry(value, input);

      boolean ret = true;
      // Only the help path (result 1) goes through the trial and permission check.
      if (owner.hasExtraCommand() && result==1)
      {
         // Returns before saveState, so the inserted entry stays only in memory.
         if (!owner.consumeTrial())
            return false;

         ret = owner.isAllowed(value);
         String s = owner.takeError();
         if (s == null)
         {
            if (ret)
            {
               // On success fresh is set again and the trial used is given back.
               fresh = true;
               owner.refundTrial();
            }
            else
            {
               s = owner.getResourceString(24);
            }
         }

         if (s != null)
            owner.showMessage(s);
      }

      // Every path that gets here writes the table and owner state to the store.
      owner.saveState();
      return ret;
   }

   public boolean pushEntry(int value, String name)
   {
      // eval new position
      int index = 0;
      while (index < size && value <= values[index]) index++;

      // A full table drops a value that beats no entry.
      if (index == maxEntries) return false;

      // increase size, shift entries
      if (size < maxEntries) size++;

      for (int j = size - 1; j>index; j--)
      {
         names[j] = names[j - 1];
         values[j] = values[j - 1];
      }

      values[index] = value;
      names[index] = name;

      return true;
   }

   /**
    * The field order must match readState exactly; the timestamp is written as seconds in an int.
    */
   public void writeState(DataOutputStream b) throws IOException
   {
      b.writeInt((int) (timestamp / 1000));
      b.writeInt(score);
      b.writeInt(size);
      b.writeInt(highest);
      b.writeInt(sequence);

      for (int i = 0; i < size; i++)
      {
         b.writeUTF(names[i]);
         b.writeInt(values[i]);
      }
   }

   /**
    * Trusts the stored size; a size above maxEntries throws while filling the arrays, and the
    * owner's loader treats that as a broken store and resets.
    */
   public void readState(DataInputStream b) throws Exception
   {
      timestamp = (long) b.readInt() * 1000;
      score = b.readInt();
      size = b.readInt();
      highest = b.readInt();
      sequence = b.readInt();
      for (int i = 0; i < size; i++)
      {
         names[i] = b.readUTF();
         values[i] = b.readInt();
      }
   }

}
