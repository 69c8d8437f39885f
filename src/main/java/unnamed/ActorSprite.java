/*
 * Runs the per-frame behaviour, event handling and painting for entities held by the engine's
 * Entity base, switching on each entity's type. Type 231 only paints a shadow ellipse. Type 20 is
 * a tile trigger: onEvent arms it once the world is alerted, and updateActor fires a game event
 * and then deals contact damage. Type 113 is either a chasing projectile (action 9) or a standing
 * hazard (action 8). Damage goes to the static GameUnit.budget, and game.enemies shows a floating
 * number. updateActor ends with refreshCell on every path.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import engine.core.Entity;
import engine.world.Camera;

public class ActorSprite extends engine.core.Entity {
	GameCanvas game;
	Random random;
	public int targetIndex = 0;
	public int ai_state = 0;
	public int counterA = 0;
    public int fireTimer = 0;
    boolean leftPressed = false;
    boolean attackReady = false;
    int actionState = 0;
    public int moveSpeed = 12;
    boolean alive = false;
    int hitFrames = 0;
    byte facingDir = 0;
    public int lastX;
    boolean rightPressed = false;
    public boolean visible = false;
    boolean active = true;
    byte animFrame;
    int jumpTicks = 0;
    int cooldown = 0;
    int damageTaken = 0;
    int spawnDelay = 0;
    int currentIndex = 0;
    boolean aiEnabled = true;
    public int score = 0;
    boolean paused = false;
    // The boss barrage: spawnTick counts its frames; autoSpawn is set once it is over, and the
    // loop then returns the boss to its cycle.
    boolean autoSpawn = false;
    int spawnTick = 0;

	public ActorSprite(GameCanvas gameCanvas) {
		super(true);
		this.game = gameCanvas;
		this.random = new Random();
	}

	public void paint(Graphics g, int index) {
		switch (getType(index)) {
		case 231:
			// The clip is reset to the whole screen so that a clip left by earlier drawing cannot
			// cut the shadow off.
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.setColor(41, 39, 48);
			// A 20x16 ellipse is centred on the world shadow point in screen space; for example,
			// shadowX 100 with camera X 40 gives a left edge of 50.
			g.fillArc(game.world.shadowX - 10 - Camera.getX(), game.world.shadowY - 8
					- Camera.getY(), 20, 16, 0, 360);
			break;
		}
	}

	public void onEvent(int index) {
		super.onEvent(index);
		switch (getType(index)) {
		// Action 0 waits until the world is alerted and then moves to action 1. Reaching action 2
		// or 3 marks the entity done in this callback.
		case 20:
			if (game.world.alerted) {
				if (getAction(index) == 0) {
					setAction(index, 1, 0);
				}
			}

			if (getAction(index) == 3)
				setDone(index, true);
			if (getAction(index) == 2) {
				setDone(index, true);
			}
			break;
		case 113:
			if (getAction(index) == 9) {
				// When action 9 ends with attackReady set, both the local and the world attack
				// timers restart from zero.
				if (attackReady == true) {
					fireTimer = 0;
					game.world.attackTimer = 0;
				}
			}
			break;
		}
	}

	public void updateActor(int index) {
		/* Compute offset */
		int targetX = game.unit.getX(targetIndex);
		int targetY = game.unit.getY(targetIndex);
		int dx = (getX(index) - targetX) / 10;
		int dy = (getY(index) - targetY) / 10;
		/* Detect states */
		if (aiEnabled) {
			switch (getType(index)) {
			case 20:
				currentIndex = index;
				/* Target near the tile: trigger */
				if (getAction(index) == 1) {
					// The entity's 1x1 point is tested against a 50x50 box centred on its tile's
					// corner; tile (3,2) gives x 23..73 and y 7..57.
					if (Collision.intersects(getX(index), getY(index), 1, 1, getTileX(index)*16 - 25, getTileY(index)*16 - 25, 50, 50)) {
						game.eventId = 5;
						game.startEvent(1);
						// Moving to action 3 makes the trigger fire only once, and from then on
						// this entity deals contact damage.
						setAction(index, 3, 0);
					}
				}
				/* Contact damage */
				if (getAction(index) == 3) {
					if (Collision.intersects(getX(index) + getHitOffsetX(index), getY(index) + getHitOffsetY(index), getHitW(index),
							getHitH(index), game.unit.getX(targetIndex) + game.unit.getOffsetX
							(targetIndex), game.unit.getY(targetIndex) + game.unit.getOffsetY
							(targetIndex), game.unit.getW(targetIndex), game.unit.getH
							(targetIndex))) {
						// Damage is subtracted on every frame the boxes overlap; no cooldown is
						// kept here.
						GameUnit.budget -= game.world.contactDamage;
						// The floating text appears at unit 0's position. The last argument,
						// abs(nextInt() % 2), is 0 or 1.
						game.enemies.addFloatText(game.world.contactDamage, game.unit.getX(0),
								game.unit.getY(0), Math.abs(random.nextInt() % 2));
					}
				}
				break;
			case 113:
				int aimX = game.unit.getX(targetIndex);
				// The aim point is lowered by half of the target's Y offset.
				int aimY = game.unit.getY(targetIndex) + game.unit.getOffsetY
						(targetIndex) / 2;
				int gapX = Math.abs(getX(index) - aimX);
				int gapY = Math.abs(getY(index) - aimY);
				/* Chase target */
				if (getAction(index) == 9) {
					// Only the axis with the larger gap moves, 6 units per frame. With gapX 30 and
					// gapY 10 the step is horizontal; equal gaps give no step.
					if (gapX > gapY) {
						if (getX(index) > aimX)
							move(index, (byte) -6, (byte) 0);
						else if (getX(index) < aimX)
							move(index, (byte) 6, (byte) 0);
					} else if (gapX < gapY) {
						if (getY(index) > aimY)
							move(index, (byte) 0, (byte) -6);
						else if (getY(index) < aimY)
							move(index, (byte) 0, (byte) 6);
					}

					if (Collision.intersects(getX(index) + getHitOffsetX(index),
							getY(index) + getHitOffsetY(index), getHitW(index), getHitH(index),
							game.unit.getX(targetIndex) + game.unit.getOffsetX
							(targetIndex), game.unit.getY(targetIndex) + game.unit.getOffsetY
							(targetIndex), game.unit.getW(targetIndex), game.unit.getH
							(targetIndex))) {
						GameUnit.budget -= game.world.projectileDamage;
						game.enemies.addFloatText(game.world.projectileDamage, game.unit.getX(0),
								game.unit.getY(0), Math.abs(random.nextInt() % 2));
						setDone(index, true);
					}
					
					// When the target's own hitbox touches the projectile's body, the projectile
					// is removed without damage, and the break skips the partner check.
					if (Collision.intersects(game.unit.getX(targetIndex) +
							game.unit.getHitOffsetX(targetIndex), game.unit.getY(targetIndex)
									+ game.unit.getHitOffsetY(targetIndex),
							game.unit.getHitW(targetIndex), game.unit.getHitH
							(targetIndex), getX(index) + getOffsetX(index),
							getY(index) + getOffsetY(index), getW(index), getH(index))) {
						setDone(index, true);
						break;
					}
					
					// The partner unit's hitbox can also remove the projectile.
					if (Collision.intersects(game.unit.getX(game.unit.partnerIndex) +
							game.unit.getHitOffsetX(game.unit.partnerIndex), game.unit.getY(game.unit.partnerIndex)
									+ game.unit.getHitOffsetY(game.unit.partnerIndex), game.unit.getHitW(
											game.unit.partnerIndex), game.unit.getHitH(game.unit.partnerIndex),
											getX(index) + getOffsetX(index), getY(index) +
											getOffsetY(index), getW(index), getH(index))) {
						setDone(index, true);
					}
				}
				/* Hazard */
				else if (getAction(index) == 8) {
					// After clearHazards the entity is marked done, but the damage check below
					// still runs in this frame.
					if (game.world.clearHazards == true) {
						setDone(index, true);
					}

					/* Hurt player */
					if (Collision.intersects(getX(index) + getHitOffsetX(index),
							getY(index) + getHitOffsetY(index), getHitW(index), getHitH(index),
							game.unit.getX(targetIndex) + game.unit.getOffsetX
							(targetIndex), game.unit.getY(targetIndex) + game.unit.getOffsetY
							(targetIndex), game.unit.getW(targetIndex), game.unit.getH
							(targetIndex))) {
						game.enemies.addFloatText(game.world.hazardDamage, game.unit.getX(0),
								game.unit.getY(0), Math.abs(random.nextInt() % 2));
						// A hazard stays in place and keeps draining the budget on every
						// overlapping frame.
						GameUnit.budget -= game.world.hazardDamage;
					}
				}
				break;
			}

		}
		/* Apply actions */
		refreshCell(index);
	}

	public void removeIfColumnChanged(int index) {
		// The entity is retired once its tile column differs from the column that
		// world.getColumn(0) returns.
		if (getTileX(index) != game.world.getColumn(0)) {
			setDone(index, true);
		}
	}
}
