/*
 * Tracks one shooter: its held keys, aim angle, the loaded bubble with its motion in 1/16-pixel
 * fixed point, and a score. reset sets the start positions and horizontal limits from the current
 * arena in BubbleGameCanvas.profile. launch puts a bubble of the given color at the launch point
 * with zero velocity. paint drives a small state machine as well as drawing: in state 1 it counts
 * through a firing animation, then sets the velocity from the aim angle and returns to state 0.
 * Finally it draws the bubble, with overlays chosen by the range of the color value.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

final class Player2 {
	boolean leftHeld;
	boolean rightHeld;
	boolean fireHeld;
	int originX;
	int originY;
	int angle;
	int state;
	int stateTimer;
	int guideDots;
	int timeLimit;
	int bounces;
	int centerX;
	int rowY;
	int fixedX;
	int posX;
	int fixedY;
	int posY;
	int launchAngle;
	int phase;
	int velX;
	int velY;
	int bubbleColor;
	int score;
	int leftLimit;
	int rightLimit;
	boolean dropping = false;
	private int shotCount = 0;
	private int bounceCount = 0;
	private int popCount = 0;

	final void reset() {
		Log.log("Player.reset() - in");
		this.originX = 115;
		this.originY = 280;
		this.centerX = GameLayout.screenWidth >> 1;
		this.rowY = this.originY + 5;
		this.state = 0;
		this.stateTimer = 0;
		this.angle = 90;
		this.guideDots = 8;
		this.bubbleColor = -1979;
		this.score = 0;
		this.shotCount = 0;
		this.bounceCount = 0;
		this.popCount = 0;
		// The limits keep the whole pearl inside the arena, leaving half a pearl width at each
		// edge.
		this.leftLimit = BubbleGameCanvas.profile.arena.leftEdge + GameAssets.pearlWidth / 2;
		this.rightLimit = BubbleGameCanvas.profile.arena.rightEdge - GameAssets.pearlWidth / 2;
		this.timeLimit = 3000;
		Log.log("Player.reset() - out");
	}

	final void launch(int colorId) {
		this.posX = this.centerX;
		// The fixed coordinates hold position times 16, so posX 120 becomes 1920.
		this.fixedX = this.posX << 4;
		this.posY = this.rowY;
		this.fixedY = this.posY << 4;
		this.velX = 0;
		this.velY = 0;
		this.phase = 0;
		this.bubbleColor = colorId;
	}

	final void addScore(int delta) {
		this.score += delta;
		// The score never goes below zero. Any change also flags the HUD for redraw.
		if (this.score < 0) {
			this.score = 0;
		}

		BubbleGameCanvas.profile.redrawHud = true;
	}

	/**
	 * True after launch and until the firing animation in paint sets a velocity.
	 */
	final boolean isIdle() {
		return this.velX == 0 && this.velY == 0;
	}

	final void clearHeld() {
		this.leftHeld = this.rightHeld = this.fireHeld = false;
		BubbleGameCanvas.clearKeys();
	}

	final int getShotCount() {
		return this.shotCount;
	}

	final void resetShotCount() {
		this.shotCount = 0;
	}

	final void paint(Graphics g) {
		// Clips from the top of the board so the bubble is not drawn above it.
		g.setClip(0, BubbleGameCanvas.profile.arena.boardY, GameLayout.screenWidth, GameLayout.screenHeight);
		int launchY = this.rowY;
		int halfWidth = GameAssets.pearlWidth / 2;
		int firingY = launchY - halfWidth;
		if (this.state == 1) {
			// The timer is split into buckets of three ticks: ticks 6 to 8 and 12 to 14 draw the
			// bubble 1 pixel lower, and ticks 9 to 11 draw it 4 pixels lower.
			switch(this.stateTimer / 3) {
			case 2:
			case 4:
				++firingY;
				break;
			case 3:
				firingY += 4;
			}
		}

		// In state 1 the timer counts up to 14, and the next call fires the shot; in any other
		// state it only cycles through 0 to 9.
		int maxTicks = this.state == 1 ? 14 : 9;
		if (this.stateTimer < maxTicks) {
			++this.stateTimer;
		} else {
			if (this.state == 1) {
				this.shotCount += 1;
				this.bounceCount += 1;
				this.popCount += 1;
				this.state = 0;
				this.posY = this.rowY;
				this.fixedY = this.posY << 4;
				this.phase = 2;
				this.launchAngle = this.angle;
				// Both components are negated and scaled to 2/5 of the MathUtil value, with
				// integer division truncating toward zero; phase 2 and the saved launchAngle
				// record the shot.
				this.velX = -(2 * MathUtil.cos(this.launchAngle) / 5);
				this.velY = -(2 * MathUtil.sin(this.launchAngle) / 5);
			}

			this.stateTimer = 0;
		}

		if (this.bubbleColor != -1979) {
			int half = GameAssets.pearlWidth / 2;
			int drawY = this.posY - half;
			if (this.state == 1) {
				drawY = firingY;
			}

			// The values 901 and 902 take their own drawing routines; any other value is used as a
			// frame of the pearl sprite.
			int frame = PerlBoard.toPerlType(this.bubbleColor);
			// The hundreds range of the color adds an overlay: 600 to 699 adds the point sprite,
			// 700 to 799 adds pearl frame 14, and 800 to 899 adds pearl frame 12.
			boolean bomb = this.bubbleColor >= 600 && this.bubbleColor < 700;
			boolean striped = this.bubbleColor >= 700 && this.bubbleColor < 800;
			boolean marked = this.bubbleColor >= 800 && this.bubbleColor < 900;
			Sprite s = GameAssets.pearlSprite;
			if (frame == 901) {
				PerlBoard.drawLightningPerl(g, this.posX - half, drawY);
			} else if (frame == 902) {
				PerlBoard.drawFrozenPerl(g, this.posX - half, drawY);
			} else {
				s.setFrame(frame);
				s.setPosition(this.posX - half, drawY);
				s.paint(g);
				if (bomb) {
					Sprite overlay;
					(overlay = GameAssets.pointSprite).setPosition(this.posX - half, drawY);
					overlay.setFrame(0);
					overlay.paint(g);
				}

				if (striped) {
					// The same pearl sprite is painted again at the same position, and it stays on
					// the overlay frame afterwards.
					s.setFrame(14);
					s.paint(g);
				}

				if (marked) {
					s.setFrame(12);
					s.paint(g);
				}

			}
		}
	}
}
