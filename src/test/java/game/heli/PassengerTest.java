/*
 * Flies both passengers of level 1 by placing the helicopter over each pad in turn, and checks
 * pickup, delivery, payment and the level's end. passengerState goes from waiting (1) through
 * aboard (3) to delivered (4), and queueIndex selects the next passenger.
 */
package game.heli;

import static game.heli.FlightTest.put;
import static game.heli.FlightTest.startFlight;
import static game.heli.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The passengers of level 1, "2,1,40" then "1,2,40", carried to "LEVEL COMPLETE". */
public class PassengerTest
{
    @After
    public void tearDown()
    {
        shutdown();
    }

    @Test
    public void bothPassengersAreCarriedAndPaidThenTheLevelIsComplete()
    {
        HelicopterGame g = startFlight();
        // The first passenger appears on pad 2 at x 240, and the arrow sprite shows where he
        // waits.
        waitFor("the first passenger on pad 2", () -> g.passengerState == 1 && g.passengerX == 240);
        waitFor("the arrow pointing at him", () -> g.arrow.getVisible());

        put(g, 250, 66);
        waitFor("him aboard", () -> g.passengerState == 3);
        int score = g.score;
        put(g, 30, 86);
        waitFor("him off at pad 1", () -> g.passengerState == 4);
        // The fare is passengerTimer divided by 10, with a floor of 10: a timer of 250 pays 25,
        // and one of 40 pays 10.
        int reward = Math.max(g.passengerTimer, 100) / 10;
        assertTrue(reward >= 10);
        assertEquals(score + reward, g.score);

        // The second passenger waits on pad 1, where the helicopter already stands, so he boards
        // without a new landing.
        waitFor("the second passenger", () -> g.queueIndex == 1 && g.passengerState == 3);
        put(g, 250, 66);
        waitFor("LEVEL COMPLETE", () -> "LEVEL COMPLETE".equals(g.message));
        assertEquals(2, g.level);
    }
}
