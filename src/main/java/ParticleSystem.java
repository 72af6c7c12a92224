/*
 * Keeps a pool of up to 250 particles in parallel arrays, where posX of -1979 marks a free slot.
 * burst spawns ten particles with random velocities. addParticle claims a free slot, searching
 * from the highest index down. paintAll both advances each live particle one step and draws it,
 * either as a sprite frame or as a filled colored square. life counts down once per paint, and a
 * particle is freed on the paint after it reaches zero.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class ParticleSystem {
	int[] posX = new int[250];
	int[] posY = new int[250];
	int[] velX = new int[250];
	int[] velY = new int[250];
	int[] accX = new int[250];
	int[] accY = new int[250];
	int[] color = new int[250];
	int[] size = new int[250];
	int[] life = new int[250];
	int[] frame = new int[250];
	int spawnCount = 0;
	int floorY;
	Sprite[] sprites = new Sprite[250];

	/**
	 * Only posX is reset to the free marker; the other arrays keep stale values until addParticle
	 * overwrites them.
	 */
	final void clear() {
		IntArrays.clear(posX);
		Sprite[] s = sprites;
		int i;
		if (s != null) {
			for(i = 0; i < s.length; i++) {
				s[i] = null;
			}
		}

		MathUtil.resetRandom();
	}

	/**
	 * life is not set here, so the caller must set it; otherwise a reused slot keeps its old life,
	 * which is at most zero, and is freed on the next paint.
	 */
	final int addParticle(int x, int y, int vx, int vy, int ax, int ay,
		int size, int color, int frame) {
		for(int i = this.posX.length - 1; i >= 0; --i) {
			if (this.posX[i] == -1979) {
				this.sprites[i] = null;
				this.frame[i] = frame;
				this.posX[i] = x;
				this.posY[i] = y;
				this.velX[i] = vx;
				this.velY[i] = vy;
				this.accX[i] = ax;
				this.accY[i] = ay;
				this.size[i] = size;
				this.color[i] = color;
				return i;
			}
		}

		return -1;
	}

	final void paintAll(Graphics g) {
		int arraySize = this.posX.length;

		for(int i = arraySize - 1; i >= 0; --i) {
			if (this.posX[i] != -1979) {
				if (this.life[i] <= 0) {
					this.posX[i] = -1979;
				} else {
					--this.life[i];
					// Velocity is in tenths of a pixel per step, so vx 15 moves 1 pixel. Position
					// is updated before velocity, so acceleration first shows on the following
					// step.
					this.posX[i] = this.posX[i] + this.velX[i] / 10;
					this.posY[i] = this.posY[i] + this.velY[i] / 10;
					this.velX[i] = this.velX[i] + this.accX[i];
					this.velY[i] = this.velY[i] + this.accY[i];
					int half = this.size[i] / 2;
					int x = this.posX[i];
					int y = this.posY[i];
					if (this.sprites[i] != null) {
						if (this.sprites[i] == GameAssets.bubbleSprite) {
							// The frame follows the remaining life: life 9 out of 14 scaled to 3
							// gives frame 1.
							this.frame[i] = GameLayout.proportion(this.life[i], 14, 3);
						}

						if (this.sprites[i] == GameAssets.pointerSprite) {
							this.frame[i] = GameLayout.proportion(this.life[i], 14, 4);
						}

						this.sprites[i].setPosition(x + half, y + half);
						if (BubbleGameCanvas.profile.levelIndex == 29 && this.sprites[i] != GameAssets.bubbleSprite) {
							this.frame[i] = 8;
						}

						if (BubbleGameCanvas.profile.arcadeMode && BubbleGameCanvas.profile.arcadeVariant == 2 && this.sprites[i] != GameAssets.bubbleSprite) {
							this.frame[i] = 8;
						}

						// Frames 17 and above are drawn as frame 8.
						this.sprites[i].setFrame(this.frame[i] >= 17 ? 8 : this.frame[i]);
						this.sprites[i].paint(g);
					} else {
						g.setColor(this.color[i]);
						g.fillRect(x - half, y - half, this.size[i], this.size[i]);
					}
				}
			}
		}

	}

	final void burst(int x, int y, Sprite s) {
		for(int i = 9; i >= 0; --i) {
			// Velocities are multiples of 5. Each acceleration has the same sign as its velocity,
			// so speed grows; a zero velocity gets an acceleration of -1.
			int vx = MathUtil.randomOffset(4) * 5;
			int vy = MathUtil.randomOffset(4) * 5;
			int pos;
			// Stops spawning as soon as the pool is full, so a burst may add fewer than ten
			// particles.
			if ((pos = this.addParticle(x, y, vx, vy, vx <= 0 ? -1 : 1, vy <= 0 ? -1 : 1, 2 + MathUtil.random(4), 0, 0)) == -1) {
				return;
			}

			if (s != null) {
				this.sprites[pos] = s;
				this.frame[pos] = MathUtil.random(this.sprites[pos].getRawFrameCount());
			}
			this.life[pos] = 10;
		}

	}
}
