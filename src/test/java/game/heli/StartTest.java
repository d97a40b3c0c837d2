/*
 * Boots the MIDlet in the emulator and checks the start screen, the string table for each locale,
 * and the refused start when the phone reports no IMEI. tearDown ends each test's MIDlet. The
 * locale and IMEI tests restore the system property they change in a finally block, so later tests
 * see the emulator's usual values.
 */
package game.heli;

import static game.heli.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;

import game.heli.core.engine.screen.GameApp;

/** The start, and the refused start. */
public class StartTest
{
    @After
    public void tearDown()
    {
        shutdown();
    }

    @Test
    public void startsAtLevelOneAndAKeyStartsTheFlight()
    {
        HelicopterGame g = bootGame();
        GameApp app = (GameApp) context.getMIDlet();
        waitFor("LEVEL 1", () -> "LEVEL 1".equals(g.message) && g.messageType == 1);
        assertTrue(g.paused);
        // The canvas is full screen, so it fills the 101 x 80 device the emulator is started with.
        assertEquals(101, g.getWidth());
        assertEquals(80, g.getHeight());
        // Resource string 22 is the Cancel label, and the locale test checks the same index.
        assertEquals("Cancel", app.getResourceString(22));
        // Slot 0 is already set, so hasLicense passes without asking for an unlock.
        assertTrue("the base store is licensed", app.isSlotSet(0));
        tap('5');
        waitFor("the flight", () -> !g.paused && g.messageType == 0);
        // the level file puts the helicopter on pad 1
        waitFor("standing on pad 1", () -> g.landed && g.tileX == 30 && g.tileY == 92);
    }

    @Test
    public void germanAndPolishHaveTablesOfTheirOwnAndOtherLocalesFallBackToEnglish()
    {
        String[][] cases = {{"de", "Abbrechen"}, {"pl", "Anuluj"}, {"fr", "Cancel"}};
        String locale = System.getProperty("microedition.locale");
        try
        {
            for (String[] c : cases)
            {
                // The locale is read at boot, so each case boots a new MIDlet and shuts it down
                // before the next; "fr" has no table of its own and gets English.
                System.setProperty("microedition.locale", c[0]);
                bootGame();
                assertEquals(c[1], ((GameApp) context.getMIDlet()).getResourceString(22));
                shutdown();
            }
        }
        finally
        {
            System.setProperty("microedition.locale", locale);
        }
    }

    @Test
    public void aPhoneWithoutTheImeiShowsTheFirmwareErrorAndItsCommandEndsTheMidlet()
    {
        // With the IMEI property cleared, the start stops at the Error form instead of reaching
        // the game.
        String imei = System.clearProperty("com.siemens.IMEI");
        try
        {
            GameApp app = boot();
            waitFor("the error form", () -> current() instanceof Form);
            Form form = (Form) current();
            assertEquals("Error", form.getTitle());
            assertEquals("Your firmware is too old! ( <50 )", ((StringItem) form.get(0)).getText());
            // The form's command goes through GameApp.commandAction, which ends the MIDlet.
            command("Exit");
            waitFor("the MIDlet to end", () -> ended(app));
        }
        finally
        {
            System.setProperty("com.siemens.IMEI", imei);
        }
    }
}
