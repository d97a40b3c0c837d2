/*
 * Plays games to their end in the emulator and checks what follows: the name prompt and its input
 * rule, the score table kept in the record store across starts, the table's order and size limit,
 * and the licence check when level two is reached. timeUp shortens the clock inside a pause, so a
 * game ends within seconds. waitForTextBox and inTable then read the resulting screen and table.
 */
package game.heli;

import static game.heli.FlightTest.between;
import static game.heli.FlightTest.startFlight;
import static game.heli.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;

import app.license.RegistrationPrompt;
import game.heli.core.engine.screen.GameApp;

/** The licence gate, the name prompt into the table, the saved state. */
public class GameEndTest
{
    @After
    public void tearDown()
    {
        shutdown();
    }

    /** runs the clock out and dismisses "TIME IS UP"; returns the name prompt */
    static TextBox timeUp(HelicopterGame g)
    {
        // With 500 ms left the game ends almost at once; after the 5 key dismisses TIME IS UP, the
        // name prompt follows.
        between(g, () -> g.timeLimit = 500);
        waitFor("TIME IS UP", () -> g.gameOver);
        tap('5');
        return waitForTextBox("Your name");
    }

    static TextBox waitForTextBox(String title)
    {
        // Both the type and the title are checked, because the unlock prompt is a TextBox too.
        waitFor(title, () -> current() instanceof TextBox && title.equals(current().getTitle()));
        return (TextBox) current();
    }

    static boolean inTable(RegistrationPrompt table, String name, int value)
    {
        // Only the first size slots hold entries, so the array slots after them are never read.
        for (int i = 0; i < table.size; i++)
            if (name.equals(table.names[i]) && table.values[i] == value)
                return true;
        return false;
    }

    @Test
    public void theNamePromptWantsThreeLettersOrDigitsThenTheScoreIsSavedAndTheMidletEnds()
    {
        HelicopterGame g = startFlight();
        GameApp app = (GameApp) context.getMIDlet();
        TextBox name = timeUp(g);
        // "a-b" holds only two letters or digits, one short of the three the prompt requires.
        name.setString("a-b");
        command("OK");
        waitFor("the Info alert", () -> current() instanceof Alert && "Info".equals(current().getTitle()));
        assertEquals("Please enter at least three letters or digits.", ((Alert) current()).getString());
        dismiss();
        waitForTextBox("Your name").setString("Ace Pilot!");
        command("OK");
        waitFor("the MIDlet to end", () -> ended(app));
        // Characters other than letters and digits are dropped, so "Ace Pilot!" is stored as
        // "AcePilot" with the untouched starting score of 100.
        assertTrue(inTable(app.getPrompt(), "AcePilot", 100));
        assertFalse("no game thread runs on", g.running);
    }

    @Test
    public void theNextStartReadsTheSavedTableBack()
    {
        HelicopterGame g = startFlight();
        GameApp first = (GameApp) context.getMIDlet();
        timeUp(g).setString("Second");
        command("OK");
        waitFor("the MIDlet to end", () -> ended(first));

        // The record store stays on disk within the test JVM, so the new MIDlet instance reads the
        // table the first one saved.
        bootGame();
        GameApp app = (GameApp) context.getMIDlet();
        assertTrue(app != first);
        assertTrue(inTable(app.getPrompt(), "Second", 100));
    }

    @Test
    public void theTableKeepsTheFiveBestInOrder()
    {
        bootGame();
        RegistrationPrompt table = ((GameApp) context.getMIDlet()).getPrompt();
        // reset empties the table, so the five pushes that follow fill it exactly.
        table.reset();
        table.pushEntry(50, "e");
        table.pushEntry(70, "a");
        table.pushEntry(60, "c");
        // Equal values keep the order they arrived in: "a", pushed before "b", stays ahead of it.
        table.pushEntry(70, "b");
        table.pushEntry(10, "f");
        assertEquals(5, table.size);
        assertFalse("a full table takes no lower value", table.pushEntry(5, "g"));
        // 80 goes in at the top, and the lowest entry, "f" with 10, drops off, so the size stays
        // at 5.
        assertTrue(table.pushEntry(80, "top"));
        assertEquals(5, table.size);
        String[] names = {"top", "a", "b", "c", "e"};
        int[] values = {80, 70, 70, 60, 50};
        for (int i = 0; i < 5; i++)
        {
            assertEquals(names[i], table.names[i]);
            assertEquals(values[i], table.values[i]);
        }
    }

    @Test
    public void levelTwoAsksForTheUnlockNumberAndAWrongOneEndsTheGameWithoutAnEntry()
    {
        HelicopterGame g = startFlight();
        GameApp app = (GameApp) context.getMIDlet();
        tap('0');
        waitFor("the registration code", () -> current() instanceof Alert && "Registration".equals(current().getTitle()));
        // The expected code is AF plus the hash of the IMEI string in hex, zero padded to 8 digits
        // and upper cased: a hash of 0x1a2b gives AF00001A2B.
        String imei = Integer.toHexString(System.getProperty("com.siemens.IMEI").hashCode());
        while (imei.length() < 8)
            imei = "0" + imei;
        assertTrue(((Alert) current()).getString().contains(("AF" + imei).toUpperCase()));
        dismiss();
        // A wrong number is refused, and the game then goes to the name prompt.
        waitForTextBox("Unlock number").setString("1234567890");
        command("OK");
        waitForTextBox("Your name");
        command("Cancel");
        waitFor("the MIDlet to end", () -> ended(app));
        // A refused number leaves slot 6 unset, and Cancel on the name prompt writes no table
        // entry.
        assertFalse(app.isSlotSet(6));
        assertEquals(0, app.getPrompt().size);
        assertFalse("no game thread runs on", g.running);
    }
}
