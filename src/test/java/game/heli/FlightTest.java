/*
 * Drives the game in the emulator with real key presses and checks flight, landing and refuelling,
 * crashes and lives, the countdown, pausing when the screen is hidden, and the sound calls. Each
 * test begins with startFlight, which boots the MIDlet and dismisses the opening banner. put and
 * between change the game's fields only while it is paused, so the game loop never sees a
 * half-made change. tearDown ends the MIDlet after every test, so the next boot starts a new
 * instance.
 */
package game.heli;

import static game.heli.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

/** Flying, landing, crashing, the clock, the pause and the sound. */
public class FlightTest
{
    HelicopterGame g;

    @After
    public void tearDown()
    {
        // Destroys the MIDlet even after a failed assertion, so no game thread from this test runs
        // on into the next boot.
        shutdown();
    }

    /** boots the game and dismisses "LEVEL 1" */
    static HelicopterGame startFlight()
    {
        HelicopterGame g = bootGame();
        // The game opens paused on the level banner, shown as message type 1; the 5 key clears it,
        // and the next wait checks that the helicopter stands on its start pad.
        waitFor("LEVEL 1", () -> g.messageType == 1);
        tap('5');
        waitFor("the helicopter on pad 1", () -> !g.paused && g.landed);
        return g;
    }

    /** puts the helicopter at rest at x, y (pixels), as a pilot would have flown it there */
    static void put(HelicopterGame g, int x, int y)
    {
        between(g, () -> {
            g.velX = 0;
            g.velY = 0;
            g.landed = false;
            // Positions are fixed point with 5 fraction bits, so pixel 200 is stored as 200 << 5 =
            // 6400; velocities are zeroed and landed is cleared so that the next tick starts a
            // free fall from that point.
            g.posX = x << 5;
            g.posY = y << 5;
        });
    }

    /** changes the game between two ticks: the loop leaves its state alone while paused */
    static void between(HelicopterGame g, Runnable change)
    {
        g.paused = true;
        // 200 ms is taken to be longer than a tick, so a tick already under way finishes before
        // the change is made.
        sleep(200);
        change.run();
        g.paused = false;
    }

    @Test
    public void keysClimbSpendFuelTurnAndTheViewFollows()
    {
        g = startFlight();
        press('2');
        // tileY starts at 92 on pad 1 (see StartTest), so a value below 80 means at least 12
        // pixels of climb.
        waitFor("the climb", () -> g.tileY < 80);
        release('2');
        // The refuel test fills the tank up to 30, so any thrust shows as fuel below 30.
        assertTrue("up spends fuel", g.fuel < 30);
        int v = g.velY;
        // With no key held, velY must grow by at least 4 over later ticks, which only the level's
        // gravity can cause.
        waitFor("gravity from the level file", () -> g.velY >= v + 4);

        press('6');
        // Digit keys and the Canvas arrow codes both steer: 6 turns right, and the key mapped to
        // LEFT turns left.
        waitFor("the turn to the right", () -> g.stateIndex == HelicopterGame.HELI_STATE_RIGHT);
        release('6');
        press(g.getKeyCode(Canvas.LEFT));
        waitFor("the arrow key's turn to the left", () -> g.stateIndex == HelicopterGame.HELI_STATE_LEFT);
        release(g.getKeyCode(Canvas.LEFT));
        press('9');
        // The diagonal key 9 is expected to set the action key to 6 and the move key to 5 at the
        // same time.
        waitFor("down and right", () -> g.actionKey == 6 && g.moveKey == 5);
        release('9');

        put(g, 200, 40);
        // The view keeps the helicopter at screen offset 39, 31: at tileX 200, scrollX must be 39
        // - 200 = -161.
        waitFor("the view to follow", () -> g.tileX >= 200 && g.scrollX == 39 - g.tileX && g.scrollY == 31 - g.tileY);
        put(g, 300, 40);
        waitFor("the view to stop at the level's right edge", () -> g.tileX >= 300);
        // At the edge the scroll clamps to the screen width minus the level width, 101 - 320 =
        // -219, instead of 39 - tileX.
        assertEquals(101 - 320, g.scrollX);
    }

    @Test
    public void settlingOnAPadStopsAndRefuelsAtADollarAUnit()
    {
        g = startFlight();
        // Pixel 250, 66 lies above pad 2, so the drop from there ends in a landing on it.
        put(g, 250, 66);
        g.fuel = 10;
        int score = g.score;
        waitFor("the landing on pad 2", () -> g.landed);
        assertEquals(80 - 8, g.tileY);
        assertEquals(0, g.velY);
        // Refuelling fills 10 up to 30 at one score point per unit, so 20 units cost 20 points.
        assertEquals(30, g.fuel);
        assertEquals(score - 20, g.score);

        // what the score can't pay stays unfilled
        put(g, 250, 66);
        g.fuel = 10;
        g.score = 5;
        waitFor("the second landing", () -> g.landed);
        // With only 5 points the fill stops after 5 units: fuel becomes 10 + 5 = 15 and the score
        // 5 - 5 = 0.
        assertEquals(0, g.score);
        assertEquals(15, g.fuel);
    }

    @Test
    public void terrainAndLeavingTheLevelCrashAndTheLastLifeEndsTheGame()
    {
        g = startFlight();
        // Pixel 150, 62 lies inside the hill, so the next tick collides and drains all health.
        put(g, 150, 62);
        waitFor("CRASH into the hill", () -> "CRASH".equals(g.message));
        assertEquals(0, g.health);
        assertEquals(4, g.lives);
        tap('5');
        // After the crash the 5 key restarts the level, with health back at 60 and the helicopter
        // at its start position.
        waitFor("the level's restart", () -> g.health == 60 && "LEVEL 1".equals(g.message));
        assertEquals(g.startX, g.posX);
        tap('5');
        waitFor("the flight", () -> !g.paused);

        // the helicopter's 16 columns reach past the level's right edge
        put(g, 310, 40);
        waitFor("damage at the right edge", () -> g.health < 60);
        // A hit above row 60 shows that the damage comes from the edge and not from terrain
        // beneath.
        assertTrue("hit in the air, not on the ground below", g.tileY < 60);
        waitFor("CRASH at the right edge", () -> "CRASH".equals(g.message));
        assertEquals(3, g.lives);
        tap('5');
        waitFor("the level's restart", () -> "LEVEL 1".equals(g.message));
        tap('5');
        waitFor("the flight", () -> !g.paused);

        g.lives = 1;
        put(g, 100, -10);
        waitFor("CRASH above the level", () -> "CRASH".equals(g.message));
        assertEquals(0, g.lives);
        // a call while "CRASH" shows keeps it: the key after it ends the game
        Display display = Display.getDisplay(context.getMIDlet());
        display.setCurrent(new Form("Call"));
        waitFor("the call", () -> current() instanceof Form);
        display.setCurrent(g);
        waitFor("the game screen", () -> current() == g);
        assertEquals("CRASH", g.message);
        tap('5');
        waitFor("the game's end", () -> g.gameOver);
    }

    @Test
    public void theClockRunsOutToTimeIsUp()
    {
        g = startFlight();
        // Cutting the remaining time to 1500 ms inside a pause makes it run out within seconds
        // rather than after a full level.
        between(g, () -> g.timeLimit = 1500);
        waitFor("TIME IS UP", () -> "TIME IS UP".equals(g.message));
        assertTrue(g.gameOver);
        // Running out of time ends the game with timeLeft at 0 and takes no life.
        assertEquals(0, g.timeLeft);
        assertEquals(4, g.lives);
    }

    @Test
    public void hidingTheScreenPausesAndStopsTheClockAndAKeyResumes()
    {
        g = startFlight();
        Display display = Display.getDisplay(context.getMIDlet());
        display.setCurrent(new Form("Call"));
        // Showing a Form hides the canvas, which must pause the game with the PAUSE message.
        waitFor("PAUSE", () -> "PAUSE".equals(g.message) && g.paused);
        long left = g.timeLimit;
        sleep(500);
        // timeLimit counts down only in flight, so half a second of pause must leave it unchanged.
        assertEquals(left, g.timeLimit);
        display.setCurrent(g);
        waitFor("the game screen", () -> current() == g);
        tap('5');
        waitFor("the flight again", () -> !g.paused && g.messageType == 0);
        waitFor("the clock", () -> g.timeLimit < left);
    }

    @Test
    public void aMissingSoundDeviceNeverStopsTheGame()
    {
        g = startFlight();
        // These calls reach the sound code directly; any exception they let through would fail the
        // test.
        g.playTone(30, 50);
        g.playSfx(20);
        g.playMelody(g.levelUpMelody);
        put(g, 100, 20);
        // each tick plays the engine tone on the host's tone player
        waitFor("ticks", () -> g.tileY > 25);
        assertTrue(g.running);
        assertFalse(g.messageType == 99);
    }
}
