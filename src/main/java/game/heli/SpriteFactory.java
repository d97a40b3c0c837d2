/*
 * Configures the game app with the prefix "AF" and supplies a HelicopterGame screen built around
 * this app.
 */
package game.heli;

import game.heli.core.engine.screen.GameApp;
import game.heli.core.engine.screen.GameScreen;

public class SpriteFactory extends GameApp {

    public SpriteFactory() {
        prefix = "AF";
    }

    @Override
    public GameScreen createScreen() {
        return new HelicopterGame(this);
    }
}
