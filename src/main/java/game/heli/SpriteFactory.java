package game.heli;

import game.GameApp;
import game.GameScreen;

public class SpriteFactory extends GameApp {

    public SpriteFactory() {
        prefix = "AF";
    }

    @Override
    public GameScreen createSprite() {
        // Each call builds a new HelicopterGame bound to this app.
        return new HelicopterGame(this);
    }
}
