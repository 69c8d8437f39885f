package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import engine.core.Entity;
import engine.core.Offsets;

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

	public ActorSprite(GameCanvas gameCanvas) {
		super(true);
		this.game = gameCanvas;
		this.random = new Random();
	}

	public void paint(Graphics g, int t) {
		switch (getKind(t)) {
		case 231:
			// The clip is reset to the full screen so the shadow is not cut by an earlier,
			// narrower clip.
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.setColor(41, 39, 48);
			g.fillArc(game.world.shadowX - 10 - Offsets.getOffsetX(), game.world.shadowY - 8
					- Offsets.getOffsetY(), 20, 16, 0, 360);
			break;
		}
	}

	public void onInput(int t) {
		super.onInput(t);
		switch (getKind(t)) {
		case 20:
			if (game.world.alerted) {
				// A dormant actor arms its trigger only once the world is alerted.
				if (getState(t) == 0) {
					setState(t, 1, 0);
				}
			}

			if (getState(t) == 3)
				setDead(t, true);
			if (getState(t) == 2) {
				setDead(t, true);
			}
			break;
		case 113:
			if (getState(t) == 9) {
				if (attackReady == true) {
					fireTimer = 0;
					game.world.attackTimer = 0;
				}
			}
			break;
		}
	}

	public void updateActor(int t) {
		/* Compute offset */
		int x = game.player.getX(targetIndex);
		int y = game.player.getY(targetIndex);
		int lx = (getX(t) - x) / 10;
		int ly = (getY(t) - y) / 10;
		/* Detect states */
		if (aiEnabled) {
			switch (getKind(t)) {
			case 20:
				currentIndex = t;
				/* Target near the tile: trigger */
				if (getState(t) == 1) {
					// The trigger area is a 50x50 box centred on the tile's top-left pixel, tested
					// against the actor's single point. For tile (3,2) it spans x 23..73 and y
					// 7..57.
					if (Collision.intersects(getX(t), getY(t), 1, 1, getTileX(t)*16 - 25, getTileY(t)*16 - 25, 50, 50)) {
						game.eventId = 5;
						game.startEvent(1);
						// Moving to state 3 fires the event only once and enables contact damage
						// below.
						setState(t, 3, 0);
					}
				}
				/* Contact damage */
				if (getState(t) == 3) {
					if (Collision.intersects(getX(t) + getBoxX(t), getY(t) + getBoxY(t), getBoxWidth(t),
							getBoxHeight(t), game.player.getX(targetIndex) + game.player.getHitX
							(targetIndex), game.player.getY(targetIndex) + game.player.getHitY
							(targetIndex), game.player.getHitWidth(targetIndex), game.player.getHitHeight
							(targetIndex))) {
						// Damage is taken on every update while the boxes overlap, with no
						// cooldown here.
						GameUnit.budget -= game.world.contactDamage;
						game.world.showDamage(game.world.contactDamage, game.player.getX(0),
								game.player.getY(0), Math.abs(random.nextInt() % 2));
					}
				}
				break;
			case 113:
				int ex = game.player.getX(targetIndex);
				int ey = game.player.getY(targetIndex) + game.player.getHitY
						(targetIndex) / 2;
				int xx = Math.abs(getX(t) - ex);
				int yy = Math.abs(getY(t) - ey);
				/* Chase target */
				if (getState(t) == 9) {
					// Steps 6 units along the axis with the larger gap, one axis per update. When
					// both gaps are equal it does not move.
					if (xx > yy) {
						if (getX(t) > ex)
							move(t, (byte) -6, (byte) 0);
						else if (getX(t) < ex)
							move(t, (byte) 6, (byte) 0);
					} else if (xx < yy) {
						if (getY(t) > ey)
							move(t, (byte) 0, (byte) -6);
						else if (getY(t) < ey)
							move(t, (byte) 0, (byte) 6);
					}

					if (Collision.intersects(getX(t) + getBoxX(t),
							getY(t) + getBoxY(t), getBoxWidth(t), getBoxHeight(t),
							game.player.getX(targetIndex) + game.player.getHitX
							(targetIndex), game.player.getY(targetIndex) + game.player.getHitY
							(targetIndex), game.player.getHitWidth(targetIndex), game.player.getHitHeight
							(targetIndex))) {
						GameUnit.budget -= game.world.projectileDamage;
						game.world.showDamage(game.world.projectileDamage, game.player.getX(0),
								game.player.getY(0), Math.abs(random.nextInt() % 2));
						// Hitting the player both deals damage and removes the projectile.
						setDead(t, true);
					}
					
					if (Collision.intersects(game.player.getX(targetIndex) +
							game.player.getBoxX(targetIndex), game.player.getY(targetIndex)
									+ game.player.getBoxY(targetIndex),
							game.player.getBoxWidth(targetIndex), game.player.getBoxHeight
							(targetIndex), getX(t) + getHitX(t),
							getY(t) + getHitY(t), getHitWidth(t), getHitHeight(t))) {
						setDead(t, true);
						// The projectile is already dead, so the break skips the partner test.
						break;
					}
					
					if (Collision.intersects(game.partner.getX(game.partner.activeIndex) +
							game.partner.getBoxX(game.partner.activeIndex), game.partner.getY(game.partner.activeIndex)
									+ game.partner.getBoxY(game.partner.activeIndex), game.partner.getBoxWidth(
											game.partner.activeIndex), game.partner.getBoxHeight(game.partner.activeIndex),
											getX(t) + getHitX(t), getY(t) +
											getHitY(t), getHitWidth(t), getHitHeight(t))) {
						setDead(t, true);
					}
				}
				/* Hazard */
				else if (getState(t) == 8) {
					// Clearing does not stop the rest of this update, so the hazard can still deal
					// damage this tick.
					if (game.world.clearHazards == true) {
						setDead(t, true);
					}

					/* Hurt player */
					if (Collision.intersects(getX(t) + getBoxX(t),
							getY(t) + getBoxY(t), getBoxWidth(t), getBoxHeight(t),
							game.player.getX(targetIndex) + game.player.getHitX
							(targetIndex), game.player.getY(targetIndex) + game.player.getHitY
							(targetIndex), game.player.getHitWidth(targetIndex), game.player.getHitHeight
							(targetIndex))) {
						game.world.showDamage(game.world.hazardDamage, game.player.getX(0),
								game.player.getY(0), Math.abs(random.nextInt() % 2));
						GameUnit.budget -= game.world.hazardDamage;
					}
				}
				break;
			}

		}
		/* Apply actions */
		updateFrame(t);
	}

	public void syncFacing(int t) {
		// The entity is removed as soon as its tile column differs from the world's column 0.
		if (getTileX(t) != game.world.getColumn(0)) {
			setDead(t, true);
		}
	}
}
