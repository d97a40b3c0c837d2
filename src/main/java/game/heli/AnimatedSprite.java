package game.heli;

import com.siemens.mp.game.Sprite;

public class AnimatedSprite {
	static final int FRAME_COUNT = 3;
	static final int FLOOR_Y = 62;
	public Sprite sprite;
	public int posX, posY;
	public int velX, velY;
	public int frame;

	public void init(int p_posX, int p_posY, int p_velX, int p_velY) {
		posX = p_posX;
		posY = p_posY;
		velX = p_velX;
		velY = p_velY;
		sprite.setVisible(true);
		frame = 0;
		sprite.setFrame(frame);
	}

	public AnimatedSprite(Sprite s) {
		sprite = s;
		// Stays hidden until init shows it and resets the frame.
		sprite.setVisible(false);
		frame = 0;
	}

	// Applies gravity to the vertical speed, moves, and cycles the animation frame.
	public void advance() {
		// Speed grows before the move, so a sprite dropped with velY 0 falls 1, then 2, then 3
		// pixels.
		++velY;
		posX += velX;
		posY += velY;
		++frame;
		if (frame == FRAME_COUNT) {
			frame = 0;
		}
		sprite.setFrame(frame);
	}

	// Positions the sprite with the given offset; hides it once it falls below the floor.
	public void draw(int dx, int dy) {
		sprite.setPosition(posX + dx, posY + dy);
		// Once hidden here, only init makes it visible again.
		if ((posY + dy) > FLOOR_Y) {
			sprite.setVisible(false);
		}
	}

}
