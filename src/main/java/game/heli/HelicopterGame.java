/*
 * Runs a side-scrolling helicopter game in which the player flies a passenger from a pickup pad to
 * a target pad against a level timer. A game thread ticks about every 150 ms: it turns the move
 * and thrust keys recorded by keyPressed into fixed-point velocity, moves and scrolls, tests
 * landing pads and pixel overlap against the level's raw bitmap, and advances the passenger.
 * loadAssets must run before the thread starts, because it builds the sprites, collision masks and
 * melodies and then calls startLevel, which reads the level text file. showMessage pauses play,
 * and the next fresh key press in keyPressed acts on the message by its type. render draws
 * everything into an off-screen buffer, and paint copies that buffer to the screen.
 */
package game.heli;

import app.license.ByteLoader;
import app.license.ResourceSource;
import game.heli.core.engine.screen.GameApp;
import game.heli.core.engine.screen.GameScreen;
import game.heli.core.engine.screen.LoadListener;
import game.heli.core.engine.screen.SpriteLoader;

import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.GraphicObjectManager;
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;
import com.siemens.mp.game.Sprite;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HelicopterGame extends GameScreen implements Runnable
{

    public void pauseGame()
    {
        // A message that is already showing has paused the game and stays, so its key still acts.
        if(!paused)
        {
            paused = true;
            showMessage("PAUSE", 1);
        }
    }

    public void hideNotify()
    {
        pauseGame();
    }

    Font titleFont;
    /**
     * Set by showMessage and startLevel. While set, the run loop skips all physics but still
     * renders, and the level timer does not count down.
     */
    boolean paused;
    boolean running;
    boolean firstLoad;
    boolean hideFrame;
    boolean gameOver;
    int loadProgress;
    Thread gameThread;
    Image frameBuffer;
    int reserved;
    int level;
    int timeLeft;
    Random random;
    long lastTick;
    long frameStart;
    /**
     * Milliseconds left on the level timer, loaded from the level file and reduced by the wall
     * time between ticks that are not paused.
     */
    long timeLimit;
    /**
     * moveKey and actionKey hold MIDP game actions: 2 for left, 5 for right, 1 for up, 6 for down,
     * or 0 when no key is held.
     */
    int moveKey;
    int lastKey;
    int actionKey;
    int counter;
    boolean soundPending;
    /**
     * Screen pixel at which the helicopter is held while the level scrolls under it, until the
     * scroll reaches a level edge.
     */
    static final int HELI_HOME_X = 39;
    static final int HELI_HOME_Y = 31;
    static final int DEBRIS_COUNT = 5;
    static final int MAX_FUEL = 30;
    static final int START_LIVES = 5;
    static final int ANCHOR_TOP_LEFT = 20;
    static final int STATE_FLY = 0;
    static final int STATE_UP = 2;
    static final int STATE_LEVEL = 1;
    static final int STATE_DROP = 3;
    static final int STATE_DOWN = 4;
    /**
     * OFFSETS_X, SKID_RIGHTS and SKID_LEFTS are indexed by stateIndex, which only takes the values
     * 0, 2 or 4. They give the door position used by the passenger and the skid span used by
     * findPad for each facing.
     */
    static final int OFFSETS_X[] = {
        1, 0, 6, 0, 6
    };
    static final int SKID_RIGHTS[] = {
        8, 0, 13, 0, 10
    };
    static final int SKID_LEFTS[] = {
        2, 0, 7, 0, 5
    };
    /**
     * ARROW_X and ARROW_Y are indexed by the direction from updateArrowPointer: 0 is the bottom
     * edge, 1 the right edge, 2 the top edge and 3 the left edge.
     */
    static final int ARROW_X[] = {
        46, 93, 46, 0
    };
    static final int ARROW_Y[] = {
        62, 31, 0, 31
    };
    Image levelImage;
    ExtendedImage levelExtImage;
    Sprite heli;
    Sprite man;
    Sprite explosion;
    Sprite arrow;
    Image animFrames[];
    /**
     * One bit per level pixel, rowBytes bytes per row. The same bytes feed the level image in
     * loadLevel and the overlap test in collisionScore.
     */
    byte rawLevelBytes[];
    /**
     * Sixteen-bit row masks, eight rows each, for the left-facing, right-facing and turning
     * helicopter.
     */
    int heliMasksLeft[];
    int heliMasksRight[];
    int heliMasksTurn[];
    int scrollY;
    /**
     * scrollX and scrollY are the level's offset on screen and are zero or negative. tileX and
     * tileY are the helicopter's pixel position in the level. posX and posY hold that same
     * position with 5 fractional bits.
     */
    int scrollX;
    int tileX;
    int tileY;
    int posX;
    int posY;
    GraphicObjectManager objects;
    int score;
    int health;
    int explodeStep;
    int fuel;
    int lives;
    /**
     * Landing pads of the current level, in file order. Each holds an id, the pixel row it lies
     * on, a left and right edge, and its own array index.
     */
    Settings pads[];
    int rowBytes;
    int arrowCooldown;
    int lastLevel;
    boolean landed;
    boolean soundEnabled;
    /**
     * Tick countdown set after a melody plays. While it is above zero, the per-tick engine tone is
     * held back.
     */
    int mute;
    Vector passengerQueue;
    int velX;
    int velY;
    int accelX;
    int accelY;
    /**
     * Top pixel row of the 10-pixel status strip at the bottom of the screen. It is also the lower
     * limit of the play area.
     */
    int hudY;
    int animFrame;
    /**
     * Helicopter facing, one of the HELI_STATE values. animFrame, 0 or 1, is added to it to pick
     * the sprite frame.
     */
    int stateIndex;
    int queueIndex;
    int passengerState;
    int passengerX;
    int passengerY;
    int pickupPad;
    int targetPad;
    int passengerTimer;
    String message;
    /**
     * Kinds of message: 1 is pause or level start, 3 is crash or time up, 4 is lives left, 10 is
     * level complete, 11 is game complete and 99 is an error. keyPressed and render branch on
     * these values.
     */
    int messageType;
    static final int HELI_STATE_LEFT = 0;
    static final int HELI_STATE_RIGHT = 2;
    static final int HELI_STATE_TURN = 4;
    AnimatedSprite debris[];
    boolean crashed;
    boolean restartLevel;
    boolean exitRequested;
    /**
     * Read as a threshold: the engine tone plays only at 0, and the melodies and landing tone play
     * below 2.
     */
    int soundLevel;
    Melody crashMelody;
    Melody boardMelody;
    Melody arrivalMelody;
    Melody levelUpMelody;
    Image gameOverImage;
    int msgY;
    int levelWidth;
    int levelHeight;
    int currentLevel;
    int startX;
    int startY;
    byte heliData[];
    byte explodeData[];
    byte explodeMask[];
    byte debrisData[];
    byte manData[];
    byte arrowData[];
    byte arrowMask[];

    public HelicopterGame(GameApp midletApp)
    {
        super(midletApp);
        paused = false;
        gameOver = false;
        health = 60;
        arrowCooldown = 0;
        lastLevel = 17;
        landed = false;
        soundEnabled = true;
        mute = 0;
        message = "";
        messageType = 0;
        currentLevel = -1;
        titleFont = Font.getFont(32, 1, 8);
        firstLoad = true;
        hideFrame = false;
        counter = 0;
        // Allocated once and reused by every level's bitmap load and collision test.
        rawLevelBytes = new byte[5000];
        soundPending = false;
        // Top of the message box, placed so the box sits around the vertical centre of the screen.
        msgY = getHeight() / 2 - 8;
    }

    public int nextRandom(int start, int mod)
    {
        // Deterministic sequence from a shared counter. With start 3 and mod 10, the first call
        // gives (3 + 1) * 17 % 10 = 8 and the second gives (3 + 2) * 17 % 10 = 5.
        counter++;
        return (start + counter) * 17 % mod;
    }

    public synchronized void start()
    {
        running = true;
        gameThread = new Thread(this);
        gameThread.start();
    }

    public synchronized void stop()
    {
        // Clearing running ends the run loop after its current pass. The 500 ms sleep is longer
        // than one tick's at most 150 ms of sleep, which gives that pass time to finish before the
        // thread reference is dropped.
        running = false;
        try
        {
            Thread.sleep(500L);
        }
        catch(Exception e) { }
        gameThread = null;
        System.gc();
    }

    public void pause(int progress)
    {
        // Called from loadLevel while a level loads. It stores the progress value, requests a
        // repaint and then sleeps 50 ms so the repaint can happen before loading goes on.
        loadProgress = progress;
        repaint();
        try
        {
            Thread.sleep(50L);
        }
        catch(Exception e) { }
    }

    public void run()
    {
        while(running)
        {
            try
            {
                // The exit check comes first in each pass, so a key press on the game-over screen
                // ends the app on the next tick.
                if(exitRequested)
                {
                    super.app.exit();
                    exitRequested = false;
                    return;
                }
                if(restartLevel)
                {
                    // restartLevel is set by keyPressed or updatePassenger. startLevel reloads the
                    // file only when the level number changed, and it always ends paused behind a
                    // "LEVEL n" message.
                    startLevel(level);
                }
                if(!gameOver && !paused)
                {
                    // soundPending is set by hits and explosion frames in the previous tick, and
                    // the sound for it plays here at the start of the next one.
                    if(soundPending)
                    {
                        if(soundEnabled)
                        {
                            playSfx(20);
                        }
                        soundPending = false;
                    }
                    // Keys and the timeout act only while the helicopter still has health. Drift,
                    // movement and the explosion below still run after a crash.
                    if(health > 0)
                    {
                        if(2 == moveKey)
                        {
                            velX -= 8;
                            // The turn check comes before the right-facing check, so turning from
                            // right to left takes two ticks, RIGHT to TURN and then TURN to LEFT.
                            // In the opposite order, both would fire in one tick.
                            if(stateIndex == HELI_STATE_TURN)
                            {
                                stateIndex = HELI_STATE_LEFT;
                            }
                            if(stateIndex == HELI_STATE_RIGHT)
                            {
                                stateIndex = HELI_STATE_TURN;
                            }
                        }
                        else
                        if(5 == moveKey)
                        {
                            velX += 8;
                            if(stateIndex == HELI_STATE_TURN)
                            {
                                stateIndex = HELI_STATE_RIGHT;
                            }
                            if(stateIndex == HELI_STATE_LEFT)
                            {
                                stateIndex = HELI_STATE_TURN;
                            }
                        }
                        // Each upward push spends one unit of fuel.
                        if(1 == actionKey && fuel > 0)
                        {
                            velY -= 16;
                            fuel--;
                        }
                        else
                        if(6 == actionKey)
                        {
                            velY += 8;
                        }
                        // Shows whole seconds: a timeLimit of 90500 gives 90.
                        timeLeft = (int)timeLimit / 1000;
                        if(timeLeft <= 0 && !gameOver)
                        {
                            timeLeft = 0;
                            gameOver = true;
                            lives--;
                            showMessage("TIME IS UP", 3);
                        }
                    }
                    // accelX and accelY come from the level file and act as a constant drift added
                    // every tick whatever keys are held. Vertical drift stops while the helicopter
                    // rests on a pad.
                    velX += accelX;
                    if(!landed)
                    {
                        velY += accelY;
                    }
                    // positions are fixed point with 5 fractional bits
                    posX += velX;
                    posY += velY;
                    // The shift drops the 5 fractional bits: a posX of 1280 is pixel 40, and a
                    // velX step of 8 is a quarter pixel per tick.
                    tileX = posX >> 5;
                    tileY = posY >> 5;
                    // Scrolling keeps the helicopter at the home point until a level edge is
                    // reached. With tileX 20, scrollX would be 19, which clamps to 0, so the
                    // helicopter is drawn at x 20.
                    scrollX = HELI_HOME_X - tileX;
                    scrollY = HELI_HOME_Y - tileY;
                    if(scrollX > 0)
                    {
                        scrollX = 0;
                    }
                    else
                    if(scrollX < -(levelWidth - getWidth()))
                    {
                        scrollX = -levelWidth + getWidth();
                    }
                    if(scrollY > 0)
                    {
                        scrollY = 0;
                    }
                    else
                    if(scrollY < -(levelHeight - hudY))
                    {
                        scrollY = -levelHeight + hudY;
                    }
                    // Flips between 0 and 1 each tick to animate the rotor and the passenger.
                    animFrame = 1 - animFrame;
                    heli.setPosition(tileX + scrollX, tileY + scrollY);
                    heli.setFrame(animFrame + stateIndex);
                    int landedPad = findPad();
                    if(landedPad > -1)
                    {
                        velY = 0;
                        velX = 0;
                        // Resting on a pad clears both velocities and drops the fractional part of
                        // posY, so the helicopter stays on the pad's row.
                        posY = tileY << 5;
                        // The landing tone plays only on the first tick of a touchdown, because
                        // landed is already true on later ticks.
                        if(!landed && soundLevel < 2)
                        {
                            playTone(30, 50);
                        }
                        landed = true;
                        // Landing costs one score point per missing fuel unit. Once fuel is full,
                        // later landed ticks cost nothing. If score drops below zero, the
                        // shortfall comes back out of fuel: score 5 and fuel 10 give score 0 and
                        // fuel 15.
                        score -= MAX_FUEL - fuel;
                        fuel = MAX_FUEL;
                        if(score < 0)
                        {
                            fuel -= Math.abs(score);
                            score = 0;
                        }
                    }
                    else
                    {
                        landed = false;
                    }
                    if(mute > 0)
                    {
                        mute--;
                    }
                    int impact = 0;
                    // Passenger updates and damage apply only while health is above zero, so nothing is
                    // hit once the explosion starts.
                    if(health > 0)
                    {
                        updatePassenger(landedPad);
                        impact = collisionScore();
                        if(soundLevel == 0 && mute == 0)
                        {
                            playTone(50, 20);
                        }
                    }
                    // The man sprite is kept in level coordinates and shifted by the scroll each
                    // tick, including after a crash.
                    man.setPosition(passengerX + scrollX,
                                    passengerY + scrollY);
                    // Hit points come from collisionScore and come off a starting health of 60.
                    // For example, two overlapping pixels in the top mask row cost 10. Reaching
                    // zero starts the explosion.
                    if(impact > 0 && health > 0)
                    {
                        soundPending = true;
                        health -= impact;
                        if(health <= 0)
                        {
                            health = 0;
                            explodeStep = 0;
                            explosion.setVisible(true);
                        }
                    }
                    if(health == 0 && explodeStep < 8)
                    {
                        // The explosion runs 8 ticks and cycles its 4 frames twice. At step 3 the
                        // helicopter is hidden and the debris is thrown.
                        explosion.setFrame(3 & explodeStep);
                        explodeStep++;
                        soundPending = true;
                        if(explodeStep == 3)
                        {
                            if(soundLevel < 2)
                            {
                                playMelody(crashMelody);
                                mute = 20;
                            }
                            heli.setVisible(false);
                            for(int i = 0; i < DEBRIS_COUNT; i++)
                            {
                                // The shift keeps the value between -2^30 and 2^30 - 1, where
                                // Math.abs never returns a negative. The debris then gets a
                                // horizontal speed from -2 to 2 and an upward speed from 0 to 7.
                                int flyX = Math.abs(random.nextInt() >> 1);
                                int flyY = Math.abs(random.nextInt() >> 1);
                                debris[i].init(tileX + 4, tileY, (flyX % 5) - 2, -(flyY % 8));
                            }

                            crashed = true;
                        }
                        if(explodeStep == 8)
                        {
                            explosion.setVisible(false);
                        }
                        explosion.setPosition(tileX + scrollX, tileY + scrollY);
                    }
                    if(crashed)
                    {
                        // While debris flies, vertical velocity is cleared every tick so the
                        // hidden helicopter does not keep falling.
                        velY = 0;
                        boolean dirty = false;
                        for(int i = 0; i < DEBRIS_COUNT; i++)
                        {
                            debris[i].advance();
                            debris[i].draw(scrollX, scrollY);
                            dirty |= debris[i].sprite.getVisible();
                        }

                        // When every debris piece has gone invisible, a life is lost and the CRASH
                        // message waits for a key. keyPressed then either restarts the level or
                        // ends the game.
                        if(!dirty)
                        {
                            crashed = false;
                            explodeStep = 0;
                            lives--;
                            showMessage("CRASH", 3);
                        }
                    }
                }
                // The frame is drawn on every pass, paused or not, so messages stay on screen.
                render();
                long ms = System.currentTimeMillis();
                long delta = 0L;
                // On the first pass lastTick is 0 and no time is charged. After that, the timer
                // loses the wall time since the previous frameStart. frameStart is updated even
                // while paused, so a pause is never charged later.
                if(lastTick != 0L)
                {
                    delta = ms - lastTick;
                    if(!paused)
                    {
                        timeLimit -= ms - frameStart;
                    }
                }
                frameStart = ms;
                // delta is the time this pass spent since waking. Clamping it to 115 keeps the
                // sleep at least 35 ms, and otherwise the pass lasts about 150 ms in all: a 40 ms
                // pass then sleeps 110 ms.
                if(delta > 120L)
                {
                    delta = 115L;
                }
                Thread.sleep(150L - delta);
                lastTick = System.currentTimeMillis();
            }
            catch(Exception ex)
            {
                // An error shows a type 99 message and ends the loop. For type 99, render leaves
                // the buffer as it is and only repaints.
                showMessage(ex.toString(), 99);
                System.out.println((new StringBuffer("error in gamethread: ")).append(ex).toString());
                running = false;
            }
        }
    }

    void showMessage(String msg, int m)
    {
        message = msg;
        messageType = m;
        // Every message pauses play until keyPressed handles it. A type 99 message is rendered at
        // once because the loop stops right after it.
        paused = true;
        if(m == 99)
        {
            render();
        }
    }

    // counts level pixels overlapped by the helicopter mask; the top row weighs five times
    int collisionScore()
    {
        // Any of the eight mask rows outside the level, or the three bytes read per row running
        // past the row's end, counts as a hit of 50, close to the starting health of 60.
        if(tileY < 0 || tileX < 0 || tileY + 8 > levelHeight || tileX + 16 >= levelWidth)
        {
            // The test reads three bitmap bytes per mask row, one 24-pixel window starting at the
            // byte that holds tileX.
            return 50;
        }
        int tileOffset = rowBytes * tileY + (tileX >> 3);
        // The shift lines the 16-bit mask up with the window. With tileX & 7 equal to 0, the mask
        // shifts by 8 and covers the first two bytes. With tileX & 7 equal to 3, it shifts by 5
        // and starts at pixel 3 of the first byte.
        int rotate = 8 - (tileX & 7);
        int blocks = 0;
        int lm[];
        if(stateIndex == HELI_STATE_RIGHT)
        {
            lm = heliMasksRight;
        }
        else
        if(stateIndex == HELI_STATE_TURN)
        {
            lm = heliMasksTurn;
        }
        else
        {
            lm = heliMasksLeft;
        }
        int j = 0;
        while(j < lm.length)
        {
            int b0 = rawLevelBytes[tileOffset] & 0xff;
            int b1 = rawLevelBytes[tileOffset + 1] & 0xff;
            int b2 = rawLevelBytes[tileOffset + 2] & 0xff;
            // The first byte lands in the highest bits, so bit positions match screen order from
            // left to right.
            int l = b2 | b1 << 8 | b0 << 16;
            int m = lm[j] << rotate;
            m &= l;
            // A shifted 16-bit mask fits in 24 bits, so any overlap makes m positive.
            if(m > 0)
            {
                if(j == 0)
                {
                    blocks += 5 * countBits(m);
                } else
                {
                    blocks += countBits(m);
                }
            }
            tileOffset += rowBytes;
            j++;
        }
        return blocks;
    }

    int countBits(int n)
    {
        int result = 0;
        // Walks all 32 bits, so the loop always ends. The values passed from collisionScore stay
        // below 2^24.
        for(int bit = 0; bit < 32; bit++)
        {
            result += n & 1;
            n >>= 1;
        }

        return result;
    }

    int findPad()
    {
        // Horizontal speed above 64, which is 2 pixels per tick, never counts as a landing, so the
        // helicopter skims across a pad.
        if(Math.abs(velX) > 64)
        {
            return -1;
        }
        // Matches the first pad, in array order, whose row equals the helicopter's bottom row
        // (tileY plus the eight mask rows). Its right must also be at least tileX + SKID_RIGHTS, and
        // its left at most tileX + SKID_LEFTS, for the current state.
        int skidRight = tileX + SKID_RIGHTS[stateIndex];
        int skidLeft = tileX + SKID_LEFTS[stateIndex];
        // The eight mask rows give the helicopter's height, so its bottom edge is tileY + 8.
        int heliBottom = tileY + heliMasksLeft.length;
        for(int i = 0; i < pads.length; i++)
        {
            if(pads[i].row != heliBottom || skidRight > pads[i].right || skidLeft < pads[i].left)
            {
                continue;
            }
            return i;
        }

        return -1;
    }

    Settings findPadById(int padId)
    {
        int i = 0;
        do
        {
            // padId must exist in pads; the loop has no other exit.
            if(pads[i].id == padId)
            {
                break;
            }
            i++;
        } while(true);
        return pads[i];
    }

    void updatePassenger(int landedPad)
    {
        // Passenger states: 0 reads the next queue line, 1 waits at the pickup pad, 2 walks to the
        // landed helicopter, 3 is carried to the target, 4 walks off at the target. The blocks run
        // in the order 0, 1, 2, 4, 3, so 1 to 2 and 2 to 3 act in the same call, while 3 to 4 and
        // 4 to 0 wait for the next tick.
        if(passengerState == 0)
        {
            passengerState = 1;
            // Queue lines read "pickupId,targetId,seconds", and the ids are matched against the
            // id field. pickupPad and targetPad hold array indices taken from index. For
            // "3,1,20" the timer starts at 200.
            String entry = (String)passengerQueue.elementAt(queueIndex);
            int sep = entry.indexOf(44);
            int padId = Integer.parseInt(entry.substring(0, sep));
            Settings from = findPadById(padId);
            pickupPad = from.index;
            int pos = sep + 1;
            sep = entry.indexOf(44, pos);
            padId = Integer.parseInt(entry.substring(pos, sep));
            Settings to = findPadById(padId);
            targetPad = to.index;
            Settings pad = pads[pickupPad];
            passengerX = pad.left;
            // 6 is the man sprite's height, standing him on the pad's row.
            passengerY = pad.row - 6;
            man.setVisible(true);
            passengerTimer = Integer.parseInt(entry.substring(sep + 1)) * 10;
        }
        if(passengerState == 1)
        {
            updateArrowPointer();
            // The timer drops by 2 per tick while the passenger waits and by 1 per tick while
            // being carried, so waiting cuts the final reward faster.
            passengerTimer -= 2;
            man.setFrame(animFrame);
            if(landed && landedPad == pickupPad)
            {
                passengerState = 2;
            }
        }
        if(passengerState == 2)
        {
            man.setFrame(animFrame + 2);
            if(!landed)
            {
                // Lifting off before the passenger boards sends him back to waiting and costs 100
                // timer units, which is 10 reward points.
                passengerState = 1;
                passengerTimer -= 100;
            }
            else
            if(tileX + OFFSETS_X[stateIndex] > passengerX)
            {
                // The passenger walks one pixel per tick toward the door position for the current
                // facing. He boards once he reaches it exactly.
                passengerX++;
            }
            else
            if(tileX + OFFSETS_X[stateIndex] < passengerX)
            {
                passengerX--;
            }
            else
            {
                passengerState = 3;
                if(soundLevel < 2)
                {
                    playMelody(boardMelody);
                    mute = 10;
                }
                // After boarding, the man sprite is moved to the target pad and stays there while
                // being carried, so updateArrowPointer points the arrow at the destination.
                passengerX = pads[targetPad].left;
                passengerY = pads[targetPad].row - 6;
            }
        }
        if(passengerState == 4)
        {
            man.setFrame(2 + animFrame);
            // At the target, the passenger walks right until 6 pixels from the pad's right edge.
            // Then the next queue line is taken up on the following tick.
            if(passengerX < pads[targetPad].right - 6)
            {
                passengerX++;
            }
            else
            {
                passengerState = 0;
                queueIndex++;
                // When the queue is used up, the last level ends the game with a 5000 bonus and
                // message type 11. Any other level moves on to the next level and restarts.
                if(queueIndex == passengerQueue.size())
                {
                    if(level == lastLevel)
                    {
                        showMessage("GAME COMPLETE", 11);
                        score += 5000;
                    }
                    else
                    {
                        showMessage("LEVEL COMPLETE", 10);
                        level++;
                        restartLevel = true;
                        queueIndex = 0;
                    }
                    playMelody(levelUpMelody);
                    mute = 30;
                }
                man.setVisible(false);
            }
        }
        if(passengerState == 3)
        {
            updateArrowPointer();
            man.setFrame(4 + animFrame);
            passengerTimer--;
            if(landed && landedPad == targetPad)
            {
                passengerState = 4;
                if(soundLevel < 2)
                {
                    playMelody(arrivalMelody);
                    mute = 10;
                }
                passengerX = tileX + OFFSETS_X[stateIndex];
                passengerY = tileY + 2;
                // The reward is a tenth of the timer with a floor of 10: a timer of 350 pays 35,
                // and a timer of -40 pays 10.
                if(passengerTimer < 100)
                {
                    passengerTimer = 100;
                }
                score += passengerTimer / 10;
            }
        }
    }

    void updateArrowPointer()
    {
        // The arrow is updated only every 10th call. Between updates it keeps its last position
        // and visibility.
        arrowCooldown--;
        if(arrowCooldown > 0)
        {
            return;
        }
        arrowCooldown = 10;
        // The passenger counts as off screen outside 93 pixels across or below hudY minus its 6-pixel
        // height.
        if(passengerX + scrollX < 0 || passengerX + scrollX > 93 || passengerY + scrollY < 0 || passengerY + scrollY > hudY - 6)
        {
            // Scaling the horizontal distance by 3/5 favours up and down arrows. For relX 50 and
            // relY -40, the scaled 30 is less than 40, so dir 2 puts the arrow on the top edge.
            int relX = (passengerX - tileX) * 3 / 5;
            int relY = passengerY - tileY;
            int dir = 0;
            arrow.setVisible(true);
            if(Math.abs(relX) > Math.abs(relY))
            {
                if(relX > 0)
                {
                    dir = 1;
                } else
                {
                    dir = 3;
                }
            }
            else
            if(relY > 0)
            {
                dir = 0;
            } else
            {
                dir = 2;
            }
            arrow.setPosition(ARROW_X[dir], ARROW_Y[dir]);
            arrow.setFrame(dir);
        }
        else
        {
            arrow.setVisible(false);
        }
    }

    public void loadAssets(LoadListener lisnr)
    {
        // Sprites, masks and melodies are built on the first call only. Every call resets the
        // score, lives and level and then starts level 1.
        if(firstLoad)
        {
            firstLoad = false;
            try
            {
                // The seed is the clock in milliseconds modulo 1,000,000.
                random = new Random((int)(System.currentTimeMillis() % 0xf4240L));
                frameBuffer = super.app.createBuffer(this);
                // hideFrame stops paint from copying the buffer while it is only partly built.
                hideFrame = true;
                objects = new GraphicObjectManager();
                lisnr.setProgress(5);
                MelodyComposer composer = new MelodyComposer();
                // The crash melody is random notes filling the composer's maximum length.
                for(int i = 0; i < MelodyComposer.maxLength(); i++)
                {
                    int rand = Math.abs(random.nextInt() % 50);
                    composer.appendNote(rand, 13);
                }

                composer.setBPM(2048);
                crashMelody = composer.getMelody();
                composer.resetMelody();
                composer.appendNote(24, 2);
                composer.appendNote(28, 2);
                composer.appendNote(31, 2);
                composer.appendNote(38, 2);
                composer.appendNote(31, 2);
                composer.appendNote(38, 1);
                boardMelody = composer.getMelody();
                // levelUpMelody reuses the boarding notes at a different tempo.
                composer.setBPM(400);
                levelUpMelody = composer.getMelody();
                composer.resetMelody();
                composer.setBPM(1024);
                composer.appendNote(24, 2);
                composer.appendNote(28, 2);
                composer.appendNote(31, 2);
                composer.appendNote(38, 2);
                composer.appendNote(43, 2);
                composer.appendNote(48, 1);
                arrivalMelody = composer.getMelody();
                hudY = getHeight() - 10;
                lisnr.setProgress(15);
                gameOverImage = SpriteLoader.loadImage(super.app, "/img/gameover.raw", 104, getHeight());
                heliData = ByteLoader.readResourceSized(super.app, "/img/heli.raw", 96);
                heliMasksLeft = new int[8];
                // heli.raw holds 6 frames of 16 by 8 pixels at 2 bytes per row, so 16 bytes per
                // frame and 96 in all. The masks come from frames 0, 2 and 4, at byte offsets 0,
                // 32 and 64, which are the first frame of each facing.
                int offset = 0;
                for(int i = 0; i < heliMasksLeft.length; i++)
                {
                    int hi = heliData[i * 2 + 0] & 0xFF;
                    int lo = heliData[i * 2 + 1] & 0xFF;
                    heliMasksLeft[i] = hi << 8 | lo;
                }

                heliMasksRight = new int[8];
                offset = heliMasksLeft.length * 4;
                for(int i = 0; i < heliMasksRight.length; i++)
                {
                    int hi = heliData[offset + i * 2] & 0xFF;
                    int lo = heliData[offset + i * 2 + 1] & 0xFF;
                    heliMasksRight[i] = hi << 8 | lo;
                }

                heliMasksTurn = new int[8];
                int offsetDown = heliMasksLeft.length * 8;
                for(int i = 0; i < heliMasksTurn.length; i++)
                {
                    int hi2 = heliData[offsetDown + i * 2] & 0xFF;
                    int lo2 = heliData[offsetDown + i * 2 + 1] & 0xFF;
                    heliMasksTurn[i] = hi2 << 8 | lo2;
                }

                // The same bytes serve as pixels and mask for the 6-frame 16 by 8 helicopter. The
                // other sprites follow the same sizing: the man is 8 by 6 with 6 frames in 36
                // bytes, the explosion 16 by 8 with 4 frames in 64 bytes, and the arrow and debris
                // 8 by 8 with 4 and 3 frames.
                heli = new Sprite(heliData, 0, 16, 8, heliData, 0, 6);
                objects.addObject(heli);
                heli.setVisible(true);
                lisnr.setProgress(35);
                manData = ByteLoader.readResourceSized(super.app, "/img/man.raw", 36);
                man = new Sprite(manData, 0, 8, 6, manData, 0, 6);
                man.setFrame(0);
                man.setVisible(false);
                objects.addObject(man);
                lisnr.setProgress(50);
                explodeData = ByteLoader.readResourceSized(super.app, "/img/explo.raw", 64);
                explodeMask = ByteLoader.readResourceSized(super.app, "/img/explo_mask.raw", 64);
                explosion = new Sprite(explodeData, 0, 16, 8, explodeMask, 0, 4);
                explosion.setFrame(0);
                explosion.setVisible(false);
                objects.addObject(explosion);
                lisnr.setProgress(55);
                arrowData = ByteLoader.readResourceSized(super.app, "/img/arrow.raw", 32);
                arrowMask = ByteLoader.readResourceSized(super.app, "/img/arrow_mask.raw", 32);
                arrow = new Sprite(arrowData, 0, 8, 8, arrowMask, 0, 4);
                arrow.setFrame(0);
                arrow.setVisible(false);
                objects.addObject(arrow);
                lisnr.setProgress(60);
                debrisData = ByteLoader.readResourceSized(super.app, "/img/exploTile.raw", 24);
                debris = new AnimatedSprite[DEBRIS_COUNT];
                for(int i = 0; i < DEBRIS_COUNT; i++)
                {
                    Sprite s = new Sprite(debrisData, 0, 8, 8, debrisData, 0, 3);
                    debris[i] = new AnimatedSprite(s);
                    objects.addObject(debris[i].sprite);
                }

                System.gc();
            }
            catch(Exception exception)
            {
                System.out.println((new StringBuffer("Laden ging nich:")).append(exception).toString());
            }
            // The queue is created after the try block, so it exists even when loading the images
            // fails.
            passengerQueue = new Vector();
            repaint();
        }
        hideFrame = true;
        resetGame();
        lisnr.setProgress(75);
        startLevel(level);
        lisnr.setProgress(99);
        hideFrame = false;
        // resetGame must come before startLevel, because startLevel loads the level held in level,
        // which resetGame sets to 1.
        Light.setLightOn();
    }

    public void loadLevel(int lvl)
    {
        try
        {
            scrollY = scrollX = 0;
            int store = 0;
            // Levels above 1 need slot 6 and levels above 5 need slot 7. If that slot is neither
            // already set nor unlocked, the app is asked to exit.
            if(lvl > 1)
            {
                store = 6;
            }
            if(lvl > 5)
            {
                store = 7;
            }
            if(!((ResourceSource)super.app).isSlotSet(store) && !((ResourceSource)super.app).tryUnlock(store))
            {
                super.app.exit();
            }
            // The level file holds, one per line: time in seconds, width, height, bitmap resource
            // path, start x, start y, horizontal and vertical drift. Pad lines up to a "--" line
            // follow, then passenger lines up to an empty line or the end of the file.
            InputStreamReader rd = new InputStreamReader(super.app.getClass().getResourceAsStream((new StringBuffer("/data/level")).append(lvl).append(".txt").toString()));
            timeLimit = Integer.parseInt(readLine(rd)) * 1000;
            levelWidth = Integer.parseInt(readLine(rd));
            levelHeight = Integer.parseInt(readLine(rd));
            String file = readLine(rd);
            ByteLoader.readResourceInto(super.app, file, rawLevelBytes);
            pause(85);
            // The image is at least 160 wide, with a height of 40000 / w. A width of 320 gives
            // 125.
            int w = Math.max(levelWidth, 160);
            int h = 40000 / w;
            System.out.println((new StringBuffer("w=")).append(w).append(",h=").append(h).toString());
            // The previous level's images are released and collected before the new one is
            // allocated.
            levelExtImage = null;
            levelImage = null;
            System.gc();
            levelImage = Image.createImage(w, h);
            levelExtImage = new ExtendedImage(levelImage);
            levelExtImage.setPixels(rawLevelBytes, 0, 0, levelWidth, levelHeight);
            levelImage = levelExtImage.getImage();
            // Row stride in bytes for collisionScore: a width of 320 gives 40 bytes per row.
            rowBytes = levelWidth / 8;
            pause(95);
            // Start coordinates are given in pixels and shifted into the 5-bit fixed-point form.
            // startLevel reuses them when the same level restarts.
            posX = Integer.parseInt(readLine(rd)) << 5;
            posY = Integer.parseInt(readLine(rd)) << 5;
            startX = posX;
            startY = posY;
            accelX = Integer.parseInt(readLine(rd));
            accelY = Integer.parseInt(readLine(rd));
            Vector padLines = new Vector();
            // The pad list must end with a "--" line; at end of stream readLine keeps returning
            // an empty string and this loop has no other exit.
            do
            {
                String line = readLine(rd);
                if(!line.equals("--"))
                {
                    padLines.addElement(line);
                } else
                {
                    pads = new Settings[padLines.size()];
                    for(int i = 0; i < padLines.size(); i++)
                    {
                        String padLine = (String)padLines.elementAt(i);
                        pads[i] = new Settings();
                        int sep = padLine.indexOf(44);
                        // Pad lines read "id,row,left,right"; index keeps the array index
                        // used by updatePassenger.
                        pads[i].id = Integer.parseInt(padLine.substring(0, sep));
                        int pos = sep + 1;
                        sep = padLine.indexOf(44, pos);
                        pads[i].row = Integer.parseInt(padLine.substring(pos, sep));
                        pos = sep + 1;
                        sep = padLine.indexOf(44, pos);
                        pads[i].left = Integer.parseInt(padLine.substring(pos, sep));
                        pads[i].right = Integer.parseInt(padLine.substring(sep + 1));
                        pads[i].index = i;
                    }

                    // Queue lines are stored as raw text and parsed one at a time by
                    // updatePassenger.
                    passengerQueue.removeAllElements();
                    do
                    {
                        line = readLine(rd);
                        if(line.length() > 0)
                        {
                            passengerQueue.addElement(line);
                        } else
                        {
                            rd.close();
                            return;
                        }
                    } while(true);
                }
            } while(true);
        }
        catch(Exception ex)
        {
            // Any parse or read error shows a type 99 message instead of starting the level.
            showMessage(ex.toString(), 99);
        }
    }

    public void resetGame()
    {
        // Score starts at 100 because landings are paid from the score in fuel.
        level = 1;
        score = 100;
        lives = START_LIVES;
    }

    public void startLevel(int lvl)
    {
        restartLevel = false;
        // The stored start is applied before any load. When the level changes, loadLevel sets posX
        // and posY again from the new file.
        posX = startX;
        posY = startY;
        if(lvl != currentLevel)
        {
            loadLevel(lvl);
        }
        currentLevel = lvl;
        fuel = MAX_FUEL;
        velX = 0;
        velY = 0;
        stateIndex = HELI_STATE_RIGHT;
        paused = false;
        gameOver = false;
        queueIndex = 0;
        health = 60;
        passengerState = 0;
        paused = true;
        stateIndex = HELI_STATE_LEFT;
        heli.setVisible(true);
        explodeStep = 0;
        for(int i = 0; i < DEBRIS_COUNT; i++)
        {
            debris[i].sprite.setVisible(false);
        }

        crashed = false;
        explosion.setVisible(false);
        // Parks the helicopter off screen until the first tick after the message places it.
        heli.setPosition(-100, -100);
        heli.setVisible(true);
        // A type 1 message keeps the level paused until a key is pressed.
        showMessage("LEVEL ".concat(String.valueOf(lvl)), 1);
        mute = 0;
    }

    public void render()
    {
        try
        {
            Graphics clip = frameBuffer.getGraphics();
            if(gameOver)
            {
                // Once the game is over, only the game-over picture is drawn.
                clip.drawImage(gameOverImage, 0, 0, 20);
            }
            else
            if(messageType != 99)
            {
                clip.setFont(titleFont);
                // The clip limits the level image and sprites to the area above the status strip.
                // The clip is then widened to draw the strip itself.
                clip.setClip(0, 0, getWidth(), hudY);
                clip.drawImage(levelImage, scrollX, scrollY, 20);
                objects.paint(frameBuffer, 0, 0);
                clip.setClip(0, 0, 101, 80);
                clip.setColor(255, 255, 255);
                clip.fillRect(0, hudY, 101, 10);
                clip.setColor(0, 0, 0);
                // health starts at 60, so this bar is at most 30 pixels, the same as a full fuel
                // bar.
                clip.fillRect(37, hudY + 6, health >> 1, 3);
                clip.fillRect(37, hudY + 1, fuel, 3);
                // Shows the timer as minutes and two-digit seconds: 75 becomes "1:15" and 5
                // becomes "0:05".
                int toon = timeLeft % 60;
                String sec = "";
                if(toon < 10)
                {
                    sec = "0";
                }
                // The anchors are the standard MIDP values: 0x10 | 8 is top right, 20 is top left,
                // and 1 | 0x40 centres the text on its baseline.
                clip.drawString((new StringBuffer("")).append(timeLeft / 60).append(":").append(sec).append(toon).toString(), getWidth() - 8, hudY, 0x10 | 8);
                clip.drawString("$".concat(String.valueOf(score)), 0, hudY, 20);
                if(messageType > 0)
                {
                    clip.setColor(255, 255, 255);
                    clip.fillRect(10, msgY, 81, 15);
                    clip.setColor(0, 0, 0);
                    clip.drawRect(10, msgY, 81, 15);
                    clip.drawString(message, 50, getHeight() / 2 + 4, 1 | 0x40);
                }
            }
            repaint();
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer("draw() : ")).append(exception).toString());
        }
    }

    public void endGame()
    {
        // The run loop then skips the physics and render shows the game-over picture. The next
        // fresh key press requests exit.
        gameOver = true;
    }

    public void keyPressed(int keyCode)
    {
        if(!gameOver)
        {
            super.keyPressed(keyCode);
        }
        try
        {
            // lastKey is 0 only after a release, so a held key handles a message once instead of
            // on every repeat.
            if(lastKey == 0)
            {
                if(gameOver)
                {
                    exitRequested = true;
                }
                paused = false;
                if(messageType == 11)
                {
                    // Completing the game pays 1000 for each remaining life before the game-over
                    // screen.
                    score += lives * 1000;
                    endGame();
                }
                else
                {
                    if(messageType == 1)
                    {
                        messageType = 0;
                    }
                    if(messageType == 3)
                    {
                        if(lives == 0)
                        {
                            endGame();
                        }
                        else
                        {
                            // After a crash or a timeout with lives left, the lives message is
                            // drawn at once and the level restarts on the next tick. startLevel
                            // then replaces it with "LEVEL n".
                            showMessage((new StringBuffer("")).append(lives).append(" LIVES LEFT").toString(), 4);
                            render();
                            restartLevel = true;
                        }
                    }
                }
            }
            lastKey = keyCode;
            // Key codes 48 to 57 are the phone digits 0 to 9. 0 skips to the next level, 1, 3, 7
            // and 9 combine a thrust with a side move, and 4, 6, 2 and 8 press one direction.
            if(lastKey == 48)
            {
                showMessage("LEVEL CHEATED", 10);
                level++;
                if(soundLevel < 2)
                {
                    playMelody(levelUpMelody);
                    mute = 30;
                }
                restartLevel = true;
                queueIndex = 0;
            }
            else
            if(lastKey == 49)
            {
                actionKey = 1;
                moveKey = 2;
            }
            else
            if(lastKey == 51)
            {
                actionKey = 1;
                moveKey = 5;
            }
            else
            if(lastKey == 55)
            {
                actionKey = 6;
                moveKey = 2;
            }
            else
            if(lastKey == 57)
            {
                actionKey = 6;
                moveKey = 5;
            }
            else
            if(lastKey == 52)
            {
                moveKey = 2;
            }
            else
            if(lastKey == 54)
            {
                moveKey = 5;
            }
            else
            if(lastKey == 50)
            {
                actionKey = 1;
            }
            else
            if(lastKey == 56)
            {
                actionKey = 6;
            }
            else
            if(lastKey == getKeyCode(1) || lastKey == getKeyCode(6))
            {
                actionKey = getGameAction(lastKey);
            }
            else
            if(lastKey == getKeyCode(5) || lastKey == getKeyCode(2))
            {
                moveKey = getGameAction(lastKey);
            }
        }
        catch(Exception exc) { }
    }

    public void keyReleased(int keyCode)
    {
        // Any release clears both axes and re-arms message handling in keyPressed.
        actionKey = 0;
        moveKey = 0;
        lastKey = 0;
    }

    public void paint(Graphics graphics)
    {
        // Nothing is drawn until loadAssets has created the buffer. While hideFrame is set, the
        // screen keeps its previous content.
        if(frameBuffer == null)
        {
            return;
        }
        if(!hideFrame)
        {
            graphics.drawImage(frameBuffer, 0, 0, 20);
        }
    }

    public String readLine(InputStreamReader rd)
    throws IOException
    {
        StringBuffer sb = new StringBuffer();
        int c = rd.read();
        // A carriage return ends a line, and line feeds are dropped wherever they appear, so CRLF
        // endings work. At the end of the stream, repeated calls return empty strings.
        while(c != -1 && c != 13) 
        {
            if(c != 10)
            {
                sb.append((char)c);
            }
            c = rd.read();
        }
        return sb.toString();
    }

    public int getScore()
    {
        return score;
    }

}
