/*
 * Models one actor in the world and draws it from the Engine's shared tables. Kind 0 gets
 * player-only handling: capturing, dropping through the floor, and dying after a long fall. Other
 * kinds patrol under a small AI state machine. updateAI sets direction and input steps.
 * updateFrame runs applyGravity and then applyPhysics, which turns those steps into pixel moves.
 * render settles a finished capture, draws the shadow, body parts, effect bubble, carried item and
 * charge bar, and then advances the animation frame. A capture links the player to its target
 * through targetIndex and the target's isHeld flag until render releases both.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Creature {
	/**
	 * Current animation number. Row animState of statTable holds each kind's start offset for it,
	 * and row animState+1 holds its frame count.
	 */
	short animState;
	byte idleState;
	byte runState;
	byte attackState;
	byte moveMode;
	byte animSpeed;
	byte gravityOffset;
	/**
	 * Counts consecutive updateAI calls in which the player has fallen faster than the limit for
	 * its tile size; more than 12 kills it.
	 */
	byte fallTicks;
	/**
	 * Counts calls in which the creature moved less than stepSize; isStuck and the aiMode 0 walk
	 * use it to give up on a patrol target.
	 */
	short stuckFrames;
	private byte cycleCount;
	private byte cycleLimit;
	private byte pauseCount;
	private byte pauseLimit;
	private byte difficulty;
	/**
	 * Capture meter. attackTarget adds to it, render drains one per call, and reaching maxCharge
	 * by the time the attack animation ends counts as a successful capture.
	 */
	private short chargeTime;
	private short maxCharge;
	private boolean locked;
	boolean stunned;
	/**
	 * 0 waits and turns around, 1 walks to patrolX and picks new targets, 2 waits out an alarm
	 * until nextActionTime. nextMode and resumeMode hold modes to switch to later, with -1 meaning
	 * none.
	 */
	byte aiMode;
	byte nextMode;
	byte resumeMode;
	boolean wanderEnabled;
	boolean attacking;
	boolean hasAlarm;
	long idleDelay;
	long alertDelay;
	private Engine world;
	short turnCounter;
	byte heightOffset;
	Image effectImage;
	short frameIndex;
	boolean alive;
	byte frameTick;
	private byte frameDelay;
	private short[][] statTable;
	byte shakeX;
	byte shakeDir;
	byte pendingDelay;
	/**
	 * Slot in world.creatures of the creature this one is holding, or -1 when it holds none.
	 */
	short targetIndex;
	byte row;
	byte effectType;
	/**
	 * While 100 or more, applyPhysics skips this creature entirely, and nothing in this class
	 * lowers the value. Values from 1 to 99 count down one per call and keep the creature still.
	 */
	short spawnDelay = 0;
	byte index;
	byte attackPower;
	/**
	 * X position the creature walks toward in aiMode 0 and 1; slideLeft and slideRight also stop a
	 * non-player kind when it reaches this position.
	 */
	short patrolX;
	short lastPosX;
	short lastPosY;
	boolean isHeld;
	boolean isFlying;
	private short baseVelocity;
	private byte speedPenalty;
	long nextActionTime;
	long effectEndTime;
	private byte alarmDelay;
	byte variant;
	public byte kind;
	byte itemId;
	byte width;
	public short posX;
	/**
	 * Horizontal input steps gathered since the last physics step. Each step is worth currentSpeed
	 * pixels in slideLeft or slideRight, which then reset it to 0.
	 */
	short velocityX;
	public boolean facingRight;
	short height;
	short currentSpeed;
	public short posY;
	/**
	 * Vertical speed in steps per gravity call. A value of 1 means standing, negative values rise,
	 * and applyGravity adds 2 per airborne call.
	 */
	public short verticalSpeed;
	private short stepSize;
	private short climbLimit;
	boolean needsRedraw;

	/**
	 * Reads width, height offset, speed and drop limit from this kind's column of statTable. For
	 * kinds 3 and 4 it rolls the variant, the attackPower that render passes to isPartShown as a
	 * look, and the idle animation, all from spawnType. The engine's stat table must already be
	 * loaded, because it is read through world.
	 */
	public Creature(int row, int spawnType, short posX, short posY, short kind, byte index, Engine world) {
		this.runState = 9;
		this.attackState = 23;
		this.itemId = -1;
		this.effectType = -1;
		this.shakeX = 0;
		this.shakeDir = 3;
		this.attacking = false;
		this.hasAlarm = false;
		this.fallTicks = 0;
		this.needsRedraw = false;
		this.turnCounter = 0;
		this.animSpeed = 0;
		this.targetIndex = -1;
		this.stunned = false;
		this.pendingDelay = 0;
		this.alarmDelay = 0;
		this.pauseCount = 0;
		this.pauseLimit = 0;
		this.cycleCount = 0;
		this.cycleLimit = 0;
		this.baseVelocity = 0;
		this.speedPenalty = 0;
		this.difficulty = 1;
		this.resumeMode = -1;
		this.wanderEnabled = true;
		this.aiMode = 1;
		this.nextMode = -1;
		this.alertDelay = 10L;
		this.idleDelay = 30L;
		this.moveMode = 0;
		this.nextActionTime = 0L;
		this.lastPosX = 0;
		this.lastPosY = 0;
		this.patrolX = 0;
		this.stuckFrames = 0;
		this.row = -1;
		this.idleState = -1;
		this.variant = -1;
		this.attackPower = -1;
		this.isFlying = true;
		this.row = (byte) row;
		this.index = index;
		this.isHeld = false;
		this.facingRight = false;
		this.alive = true;
		this.frameTick = 0;
		this.frameDelay = 0;
		this.world = world;
		this.statTable = this.world.creatureStats;
		this.kind = (byte) kind;
		if (this.kind != 0) {
			this.gravityOffset = 0;
		}

		this.animSpeed = 4;
		if (this.kind == 1) {
			this.animSpeed = 1;
		}

		if (this.kind == 2) {
			this.animSpeed = 2;
		}

		// Each kind's data sits in column kind+1; render reads column 0 as per-animation draw
		// offsets.
		this.currentSpeed = this.statTable[3][this.kind + 1];
		this.baseVelocity = this.currentSpeed;
		this.climbLimit = this.statTable[4][this.kind + 1];
		this.currentSpeed = this.world.scaleSpeed(this.currentSpeed);
		this.stepSize = this.world.scaleSpeed(this.stepSize);
		this.width = (byte) this.statTable[1][this.kind + 1];
		this.heightOffset = (byte) this.statTable[2][this.kind + 1];
		this.stepSize = 1;
		this.verticalSpeed = 1;
		this.velocityX = 0;
		this.frameIndex = 0;
		this.chargeTime = 1;
		// The capture target grows with the level: level 0 needs a charge of 60 and level 3 needs
		// 93.
		this.maxCharge = (short) (60 + this.world.level * 11);
		this.posX = posX;
		this.height = (short) this.world.tileSize;
		// posY marks the feet: the spawn y plus one tile height.
		this.posY = (short) (posY + this.height);
		this.animState = 7;
		this.locked = false;
		if (this.height == 22) {
			this.gravityOffset = -7;
		} else {
			this.gravityOffset = -9;
		}

		if (this.index == 0) {
			// For the player (index 0), facingRight becomes true in the left half, facing the middle.
			if (this.posX < this.world.worldWidth >> 1) {
				this.facingRight = true;
			} else {
				this.facingRight = false;
			}
		}

		this.idleState = 7;
		this.wanderEnabled = false;
		if (this.kind == 4 || this.kind == 3) {
			this.aiMode = 1;
			if (this.kind == 4) {
				this.aiMode = 0;
			}

			if (!this.world.variantsLocked) {
				this.variant = (byte) this.world.random(4);
			}

			this.attackPower = 1;
			// Example: spawnType 10 gives 4 plus world.random(7), and spawnType 11 gives 11 plus
			// world.random(7). Types 12 to 14 are overwritten with 17 just below.
			if (spawnType == 2 || spawnType == 4 || spawnType == 6 || spawnType == 9) {
				this.attackPower = (byte) (1 + this.world.random(10));
			} else if (spawnType <= 9) {
				this.attackPower = (byte) (11 + this.world.random(6));
			} else if (spawnType == 10) {
				this.attackPower = (byte) (4 + this.world.random(7));
			} else if (spawnType == 11) {
				this.attackPower = (byte) (11 + this.world.random(7));
			}

			// Spawn types 12 to 14 override the rolled look and variant and record this index in
			// specialCreature.
			if (spawnType <= 14 && spawnType >= 12) {
				this.world.specialCreature = index;
				this.attackPower = 17;
				this.variant = 0;
			}

			// Picks the starting idle animation; spawnType 2 or 3 chooses 17 or 15 on a
			// world.random(1000) roll against 500.
			if (spawnType == 2 || spawnType == 3) {
				this.idleState = (byte) (this.world.random(1000) < 500 ? 17 : 15);
			}

			if (spawnType == 4 || spawnType == 5 || spawnType == 12) {
				this.idleState = 11;
			}

			if (spawnType == 8 || spawnType == 9) {
				this.idleState = 13;
			}

			if (this.idleState == 14 && this.attackPower != 17 && spawnType < 7) {
				this.attackPower = (byte) (7 + this.world.random(4));
			}
		}

		// Spawn types 21 to 25 give the creature a carried item, which render draws above it and a
		// successful capture clears.
		if (spawnType >= 21 && spawnType <= 25) {
			this.itemId = (byte) (this.world.random(6) + 1);
			this.aiMode = 1;
		}

		if (spawnType == 22) {
			this.idleState = 17;
			this.aiMode = 0;
		}

		// updateFlying marks kinds 3 and 4 as flying; render then skips drawing them while they
		// are held.
		this.animState = this.idleState;
		this.updateFlying();
		// Kind 8 on levels up to 2 and kind 6 on level 4 start with a delay of 100, which keeps
		// them frozen in applyPhysics.
		if (this.world.level <= 2 && this.kind == 8) {
			this.spawnDelay = 100;
		}

		if (this.world.level == 4 && this.kind == 6) {
			this.spawnDelay = 100;
		}

	}

	// Tells whether body part slot "part" is drawn for the given look of a creature of the given kind.
	public static final boolean isPartShown(int part, int look, byte kind) {
		// render checks only part numbers 8 to 15 here, so slot runs from 7 to 14.
		int slot = part - 1;
		checkKind3: {
			// For kind 3, looks 12 to 17 show slot 14 and then fall through to looks 5 to 10. For
			// example, look 12 shows slots 14, 7 and 10, while look 13 shows slots 14, 8 and 9.
			// Looks 4 and 11 leave the switch and reach the slot 7 and 9 test below. Every other
			// path breaks out and returns false, because kind 3 never matches kind 4.
			if (kind == 3) {
				switch (look) {
					case 1:
						return false;
					case 2:
						if (slot == 10) {
							return true;
						}
						break checkKind3;
					case 3:
						if (slot == 11) {
							return true;
						}
						break checkKind3;
					case 4:
						break;
					case 12:
						if (slot == 14) {
							return true;
						}
					case 5:
						if (slot != 7 && slot != 10) {
							break checkKind3;
						}
						return true;
					case 13:
						if (slot == 14) {
							return true;
						}
					case 6:
						if (slot != 8 && slot != 9) {
							break checkKind3;
						}
						return true;
					case 14:
						if (slot == 14) {
							return true;
						}
					case 7:
						if (slot != 8 && slot != 10) {
							break checkKind3;
						}
						return true;
					case 15:
						if (slot == 14) {
							return true;
						}
					case 8:
						if (slot == 11) {
							return true;
						}
						break checkKind3;
					case 16:
						if (slot == 14) {
							return true;
						}
					case 9:
						if (slot == 12) {
							return true;
						}
						break checkKind3;
					case 17:
						if (slot == 14) {
							return true;
						}
					case 10:
						if (slot == 13) {
							return true;
						}
						break checkKind3;
					case 11:
						if (slot == 14) {
							return true;
						}
						break;
					default:
						break checkKind3;
				}
				// Looks 4 and 11 share slots 7 and 9; look 11 also showed slot 14 above.
				if (slot == 7 || slot == 9) {
					return true;
				}
			}
		}

		// Each kind 4 look shows one or two slots with no fall-through. For example, look 9 shows
		// slots 12 and 10, and look 20 shows only slot 10.
		if (kind == 4) {
			switch (look) {
				case 1:
					return false;
				case 2:
					if (slot == 8) {
						return true;
					}
					break;
				case 3:
					if (slot == 9) {
						return true;
					}
					break;
				case 4:
					if (slot == 13) {
						return true;
					}
					break;
				case 5:
					if (slot == 7) {
						return true;
					}
					break;
				case 6:
					if (slot == 12) {
						return true;
					}
					break;
				case 7:
					if (slot != 7 && slot != 10) {
						break;
					}
					return true;
				case 8:
					if (slot != 7 && slot != 11) {
						break;
					}
					return true;
				case 9:
					if (slot != 12 && slot != 10) {
						break;
					}
					return true;
				case 10:
					if (slot != 12 && slot != 11) {
						break;
					}
					return true;
				case 11:
					if (slot != 8 && slot != 10) {
						break;
					}
					return true;
				case 12:
					if (slot != 9 && slot != 10) {
						break;
					}
					return true;
				case 13:
					if (slot != 13 && slot != 10) {
						break;
					}
					return true;
				case 14:
					if (slot != 8 && slot != 11) {
						break;
					}
					return true;
				case 15:
					if (slot != 9 && slot != 11) {
						break;
					}
					return true;
				case 16:
					if (slot != 13 && slot != 11) {
						break;
					}
					return true;
				case 17:
					if (slot == 14) {
						return true;
					}
					break;
				case 20:
					if (slot == 10) {
						return true;
					}
					break;
				default:
					break;
			}
		}

		return false;
	}

	/**
	 * Repeats the target search of attackTarget without touching this creature's fields. It
	 * returns true when an attack now would hit a target or interact with the spot. It needs the
	 * game running (gameState 1), unlocked input, an unfrozen world, and a free, living player
	 * standing where isSafeAt reports false.
	 */
	final boolean canAttack() {
		if (!this.world.inputLocked && this.world.gameState == 1 && !this.world.frozen) {
			if (!this.isHeld && this.alive) {
				if (this.kind == 0 && !this.world.isSafeAt(this.posX, (short) (this.posY + (this.world.tileHeight >> 1)),
						0, this.row)) {
					short slot;
					// A search result of 0 or below moves on to the next lookup: the held target,
					// then an exact hit, then a radius, then the wider findTargetAt call.
					if ((slot = this.targetIndex) <= 0) {
						slot = this.world.findTargetAt(this.posX, this.row, true);
					}

					if (slot <= 0) {
						// The radius is one and a half heights: a height of 22 gives 33.
						slot = this.world.findTargetInRange(this.posX, this.posY, (short) (byte) ((this.height >> 1) * 3),
								this.row, true, false);
					}

					if (slot <= 0) {
						slot = this.world.findTargetAt(this.posX, this.row, false);
					}

					if (slot <= 0 && this.world.interactAt(this.posX, true)) {
						return true;
					}

					if (slot >= 0 && this.world.captureCooldown <= 0 && slot >= 0 && Engine.isActionReady()) {
						return true;
					}
				}

				return false;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Only the player can drop, and only when drops are enabled, no popup is open, and it is free,
	 * alive and not stunned.
	 */
	final boolean canDropDown() {
		if (!this.world.inputLocked && Engine.dropEnabled && this.world.gameState == 1) {
			if (this.kind <= 0 && this.world.activePopup == null && !this.world.dropBlocked && !this.isHeld && this.alive
					&& !this.stunned) {
				// Needs a nonzero tile just under the feet. tryDrop is then called with its last
				// argument true, where jumpDown makes the same call with false.
				return this.world.tileAt(this.posX, this.posY + 1, this.kind, this.row) != 0
						&& this.world.tryDrop(this.posX, this.row, this.index, true);
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Moves the player down one pixel at a time, up to climbLimit pixels, while the points under
	 * the left edge, centre and right edge of its feet are all passable. applyGravity calls it in
	 * place of falling while pendingDelay is above 0, and stunned is cleared once that delay
	 * reaches 0.
	 */
	public final void climb() {
		if (!this.isHeld && this.alive) {
			if (this.pendingDelay == 0) {
				this.stunned = false;
			}

			if (this.kind != 0) {
				return;
			} else if (this.animState == 7) {
				return;
			} else {
				for (byte step = 0; step < this.climbLimit; step++) {
					if (!this.world.isPassable((short) (this.posX - (this.width >> 1)), (short) (this.posY + 1),
							this.kind, this.row)
							|| !this.world.isPassable(this.posX, (short) (this.posY + 1), this.kind, this.row)
							|| !this.world.isPassable((short) (this.posX + (this.width >> 1)),
									(short) (this.posY + 1), this.kind, this.row)) {
						return;
					}
					this.posY++;
				}
			}
		}
	}

	/**
	 * Starts a capture or pumps the charge of the current one. The attackState it picks decides
	 * which attack animation plays and which captureVariant range render adds to the frame.
	 */
	public final void attackTarget() {
		if (this.world.frozen) {
			return;
		}
		if (!this.isHeld && this.alive) {
			if (!this.locked && this.kind == 0 && !this.world.isSafeAt(this.posX,
					(short) (this.posY + (this.world.tileHeight >> 1)), 0, this.row)) {
				this.world.redrawNeeded = true;
				short slot;
				// Each lookup also sets the attack animation: 19 for the exact findTargetAt hits
				// and 23 for the radius search.
				if ((slot = this.targetIndex) <= 0) {
					slot = this.world.findTargetAt(this.posX, this.row, true);
					this.attackState = 19;
				}

				if (slot <= 0) {
					slot = this.world.findTargetInRange(this.posX, this.posY, (short) (byte) ((this.height >> 1) * 3),
							this.row, false, false);
					this.attackState = 23;
				}

				if (slot <= 0) {
					slot = this.world.findTargetAt(this.posX, this.row, false);
					this.attackState = 19;
				}

				// Kind 3 or 4 targets carrying item 5 are always taken with animation 23.
				if (slot >= 0 && this.attackState == 19
						&& (this.world.creatures[slot].kind == 3 || this.world.creatures[slot].kind == 4)
						&& this.world.creatures[slot].itemId == 5) {
					this.attackState = 23;
				}

				if (slot <= 0 && this.world.interactAt(this.posX, false)) {
					return;
				}

				// Nothing is captured while captureCooldown, which render sets to 9 after each
				// release, is still above 0.
				if (slot >= 0 && this.world.captureCooldown <= 0) {
					Creature target = this.world.creatures[slot];
					if (slot >= 0 && Engine.isActionReady()) {
						boolean wasHeld = target.isHeld;
						// A new capture happens only when the target is free and the player is not
						// already in the attack animation.
						if (!target.isHeld && this.animState != this.attackState) {
							if (this.world.gameMode == 1) {
								this.world.addScore(10);
							} else {
								this.world.addScore(5);
							}

							this.world.bonusEarned = false;
							this.world.captureVariant = 0;
							if (this.attackState != 23) {
								this.world.captureVariant = 0;
							} else if (target.kind == 4) {
								this.world.captureVariant = (byte) (2 + this.world.random(4));
							} else {
								this.world.captureVariant = (byte) this.world.random(6);
							}

							if (target.variant == 2 && (this.world.captureVariant == 2 || this.world.captureVariant == 4)) {
								this.world.captureVariant++;
							}

							this.world.captureState = 2;
							this.targetIndex = slot;
							target.isHeld = true;
							this.frameIndex = 0;
							this.attacking = true;
							this.animState = this.attackState;
							this.frameTick = 0;
							this.world.redrawNeeded = true;
							this.world.stats[0]++;
							this.world.captureCount++;
							this.world.statusChanged = true;
							this.world.statusTime = this.world.currentTime;
							// The first press takes a resting charge of 1 up to 4; later presses
							// add 5. render drains 1 per call, so the player must press faster
							// than once per five renders to fill the meter.
							if (this.chargeTime < 2) {
								this.chargeTime += 3;
							} else {
								this.chargeTime += 5;
							}

							this.world.pointsLocked = false;
							this.world.score = (short) (this.world.score + 6);
							this.world.pendingScore = (short) (this.world.pendingScore + 6);
							// Both creatures snap to the midpoint: x 100 and 120 meet at 110. A
							// target in animation 15 or 17 keeps its x, and the player moves to
							// it.
							short meetX = (short) (this.posX + target.posX >> 1);
							if (target.animState == 15 || target.animState == 17) {
								meetX = target.posX;
							}

							this.posX = meetX;
							target.posX = meetX;
							// A target carrying item 6 raises event 35 on a nextRandom roll below
							// 220, or otherwise event 34 for the companion if there is one.
							if (this.world.creatures[this.targetIndex].itemId == 6) {
								if (this.world.nextRandom() < 220) {
									this.world.triggerEvent(0, 35);
									return;
								}

								if (this.world.companionIndex >= 0) {
									this.world.triggerEvent(this.world.companionIndex, 34);
								}
							}

							return;
						}

						// Repeat presses on a target that was already held only pump the charge
						// and the score.
						if (target.isHeld && wasHeld) {
							this.world.statusChanged = true;
							this.world.statusTime = this.world.currentTime;
							this.chargeTime += 5;
							this.world.score = (short) (this.world.score + 6);
							this.world.pendingScore = (short) (this.world.pendingScore + 6);
							this.world.redrawNeeded = true;
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Only records intent: each call lowers velocityX by one, which the next slideLeft turns into
	 * currentSpeed pixels, and faces left.
	 */
	public final void moveLeft() {
		if (this.isHeld) {
			return;
		}
		if (this.alive && !this.stunned) {
			this.velocityX--;
			if (this.facingRight) {
				this.facingRight = false;
			}
		}
	}

	/**
	 * Mirror of moveLeft that also ignores input while the world is frozen.
	 */
	public final void moveRight() {
		if (this.world.frozen) {
			return;
		}
		if (this.isHeld) {
			return;
		}
		if (this.alive && !this.stunned) {
			this.velocityX++;
			if (!this.facingRight) {
				this.facingRight = true;
			}
		}
	}

	/**
	 * Player-only drop: with a nonzero tile under the feet, it asks tryDrop to perform the drop
	 * (last argument false).
	 */
	public final void jumpDown() {
		if (this.isHeld) {
			return;
		}
		if (this.alive && !this.stunned) {
			if (this.kind > 0) {
				return;
			}
			if (this.world.tileAt(this.posX, this.posY + 1, this.kind, this.row) != 0) {
				this.world.tryDrop(this.posX, this.row, this.index, false);
			}
		}
	}

	/**
	 * Swaps between idle and run animations. A standing creature with no input in the run
	 * animation goes back to idle. A grounded creature with input starts the run animation at
	 * frame 0. The player is switched only while world.playerAnimLock is negative.
	 */
	private void updateMotionState() {
		if (this.alive) {
			if (this.velocityX == 0 && this.verticalSpeed == 1 && this.animState == this.runState
					&& (this.kind != 0 || this.world.playerAnimLock < 0)) {
				this.animState = this.idleState;
			}

			if (!this.locked && (this.verticalSpeed == 1 || this.verticalSpeed == 0) && this.velocityX != 0) {
				if (this.velocityX == 0 && (this.kind != 0 || this.world.playerAnimLock < 0)) {
					this.frameIndex = 0;
					this.animState = this.idleState;
					this.frameTick = 0;
				} else if (this.animState != this.runState && (this.kind != 0 || this.world.playerAnimLock < 0)) {
					this.frameIndex = 0;
					this.animState = this.runState;
					this.frameTick = 0;
				}
			}

		}
	}

	/**
	 * Returns true once more than limit consecutive calls moved less than stepSize, and resets the
	 * count when it does. With limit 3, four still calls raise the count to 4, and the fifth call
	 * returns true.
	 */
	private boolean isStuck(short limit) {
		if (this.stuckFrames > limit) {
			this.stuckFrames = 0;
			return true;
		} else {
			if (Math.abs(this.posX - this.lastPosX) + Math.abs(this.posY - this.lastPosY) < this.stepSize) {
				this.stuckFrames++;
			} else {
				this.stuckFrames = 0;
			}
			this.lastPosX = this.posX;
			this.lastPosY = this.posY;
			return false;
		}
	}

	/**
	 * Draws one frame and advances the animation. When the player's attack animation has ended, it
	 * first settles the capture, so this must run each tick for captures to finish.
	 */
	public final void render(Graphics g) {
		if (this.isHeld && this.isFlying) {
			return;
		}
		if (this.frameIndex < 0) {
			this.frameIndex = 0;
		}

		// For the player, the attack animation ends as soon as the charge reaches maxCharge; the
		// code below then settles the capture.
		if (this.index == 0 && this.animState != 21) {
			if (this.chargeTime >= this.maxCharge && (this.kind != 0 || this.world.playerAnimLock < 0)) {
				this.frameIndex = 0;
				this.animState = this.idleState;
			}

			if (this.attacking && this.animState != this.attackState && this.targetIndex != -1) {
				if (this.world.gameMode != 1 && this.chargeTime < this.maxCharge) {
					this.world.addScore(-15);
				}

				if (this.world.captureState == 2) {
					this.world.captureState = 1;
				}

				// Success clears the target's item and the pending score, shows effect 7 on the
				// target and effect 1 on the player, and turns a target idling in animation 13
				// back to animation 7.
				this.world.captureSucceeded = this.chargeTime >= this.maxCharge;
				this.world.bonusEarned = false;
				if (this.chargeTime >= this.maxCharge) {
					if (this.world.creatures[this.targetIndex].itemId != -1) {
						this.world.bonusEarned = true;
					}

					this.world.pendingScore = 0;
					this.world.creatures[this.targetIndex].setEffectDefault(7);
					this.setEffectDefault(1);
					if (this.world.creatures[this.targetIndex].idleState == 13) {
						this.world.creatures[this.targetIndex].idleState = 7;
						this.world.creatures[this.targetIndex].animState = 7;
						this.world.creatures[this.targetIndex].frameIndex = 0;
						this.world.creatures[this.targetIndex].frameTick = 0;
					}

					this.world.creatures[this.targetIndex].itemId = -1;
					this.world.pendingItem = -1;
					if (this.attackState != 23 || this.world.creatures[this.targetIndex].itemId != -1) {
						this.world.streak = 0;
					}

					// A captured target in the wanted list is removed by moving the last entry
					// into its place, and wantedFound grows by one up to wantedTotal.
					if (this.world.wantedFound >= 0 && this.world.wantedFound < this.world.wantedTotal
							&& (this.row == this.world.wantedRowA || this.row == this.world.wantedRowB)) {
						for (int wanted = 0; wanted < this.world.wantedCount; wanted++) {
							if (this.world.wantedList[wanted] == this.targetIndex) {
								if (this.world.wantedCount > 1) {
									this.world.wantedList[wanted] = this.world.wantedList[this.world.wantedCount - 1];
								}

								this.world.wantedCount--;
								if (this.world.wantedFound < this.world.wantedTotal) {
									this.world.wantedFound++;
								}

								// the second event is only queued when the first one is not
								if (this.world.queueEvent(this.targetIndex, 57, 500)
										|| this.world.queueEvent(0, 58, 500)) {
								}
								break;
							}
						}
					}
				} else {
					// Failure takes back the points added during the capture unless pointsLocked
					// is set.
					if (!this.world.pointsLocked) {
						this.world.score -= this.world.pendingScore;
					}

					this.world.pendingScore = 0;
					// A near miss is a charge of at least three quarters of maxCharge: with
					// maxCharge 82 that is 62 or more, which picks effects 11 and 3 instead of 10
					// and 9.
					if (this.chargeTime >= this.maxCharge - (this.maxCharge >> 2)) {
						this.setEffectDefault(11);
						this.world.creatures[this.targetIndex].setEffectDefault(3);
					} else {
						this.setEffectDefault(10);
						this.world.creatures[this.targetIndex].setEffectDefault(9);
					}
				}

				// Whatever the result, the target is freed, the charge resets to 1, and a 9-tick
				// captureCooldown blocks the next capture.
				this.world.lastCapturedIndex = this.world.creatures[this.targetIndex].index;
				this.world.captureCooldown = 9;
				this.world.creatures[this.targetIndex].isHeld = false;
				this.chargeTime = 1;
				this.attacking = false;
				this.world.creatures[this.targetIndex].updateFlying();
				this.targetIndex = -1;
				this.world.statusChanged = true;
				this.world.statusTime = this.world.currentTime;
			}
		}

		short[][] frames = this.world.spriteFrames;
		short[][] parts = this.world.animationParts;
		Image[] images = this.world.spriteImages;
		Image[] flippedImages = this.world.flippedImages;
		if (this.needsRedraw) {
			this.needsRedraw = false;
		}

		// Clamps frameIndex to the last frame of the current animation, in case the animation
		// changed to a shorter one.
		if (this.frameIndex >= this.statTable[this.animState + 1][this.kind + 1]) {
			this.frameIndex = (short) (this.statTable[this.animState + 1][this.kind + 1] - 1);
			if (this.frameIndex < 0) {
				this.frameIndex = 0;
			}
		}

		// The frame is the kind's base plus the animation's start plus frameIndex. In the player's
		// attack animation it also adds two frames per captureVariant. Example: base 40, start 12,
		// frameIndex 2 and captureVariant 3 give frame 60.
		int frame = this.statTable[0][this.kind + 1] + this.statTable[this.animState][this.kind + 1]
				+ this.frameIndex
				+ (this.kind == 0 && this.animState == this.attackState ? this.world.captureVariant * 2 : 0);
		// The kind 4 creature at highlightIndex uses frames two further on in animations 11 and
		// 25.
		if (this.kind == 4 && (this.animState == 11 || this.animState == 25) && this.index == this.world.highlightIndex) {
			frame += 2;
		}

		// Frames beyond the part table are not drawn, but the charge bar and animation timing
		// below still run.
		if (frame < parts[0].length) {
			int offsetY = 0;
			int offsetX = 0;
			if (this.kind == 4 || this.kind == 7 && this.animState == 17) {
				offsetY = 0 + this.statTable[this.animState + 1][0];
				offsetX = 0 + this.statTable[this.animState][0];
			}

			if (this.kind == 0) {
				offsetY -= this.world.bobOffset;
			}

			// Creatures on the wanted list get effect 2 whenever no other effect is showing.
			if (this.effectImage == null && this.world.wantedCount > 0) {
				for (int wanted = 0; wanted < this.world.wantedCount; wanted++) {
					if (this.world.wantedList[wanted] == this.index) {
						this.setEffectDefault(2);
						break;
					}
				}
			}

			// The bubble sways sideways: shakeX moves by shakeDir (3 at start) each frame and
			// reverses direction once it reaches the creature's width.
			if (this.effectImage != null && this.effectType >= 0) {
				if (Math.abs(this.shakeX) < this.width) {
					this.shakeX -= this.shakeDir;
				} else {
					this.shakeDir = (byte) (-this.shakeDir);
					this.shakeX -= this.shakeDir;
				}

				g.setClip(0, 0, this.world.screenWidth, this.world.screenHeight);
				this.world.drawImage(g,
						this.posX + offsetX - this.world.cameraX - (this.effectImage.getWidth() >> 1)
								- Math.abs(this.shakeX >> 1),
						this.posY + offsetY - this.heightOffset - this.world.cameraY - this.effectImage.getHeight()
								+ (-(this.width >> 1) + Math.abs(this.shakeX) >> 1),
						this.effectImage);
				// Expired effects drop their image here; the next render with no image then clears
				// effectType.
				if (this.effectEndTime < this.world.currentTime) {
					this.effectImage = null;
				}
			} else {
				this.effectType = -1;
			}

			// The carried item is drawn a quarter width right of centre, above the head, centred
			// vertically on its sprite height.
			if (this.itemId > 0) {
				short itemSprite = Engine.itemSprite(this.itemId);
				this.world.drawSprite(g, itemSprite, this.posX + (this.width >> 2) - this.world.cameraX + offsetX,
						this.posY - this.heightOffset - this.world.cameraY + offsetY + this.world.itemOffsetY
								- (this.world.tileData[3][itemSprite] >> 1),
						this.world.tileData, this.world.itemImages, 0);
			}

			// The player is drawn sinkOffset lower; posY is restored after the parts are drawn so
			// physics never sees the shift.
			if (this.kind == 0 && this.world.sinkOffset > 0) {
				this.posY += this.world.sinkOffset;
			}

			int partNumber = 0;
			// Large 40-pixel tiles need these extra body shifts for non-player kinds in animations
			// 15, 17 and 27 and for the player standing or running.
			int bodyOffsetY = this.world.tileSize == 40 && this.kind != 0
					&& (this.animState == 27 || this.animState == 15 || this.animState == 17) ? 15 : 0;
			int bodyOffsetX = this.world.tileSize == 40 && this.kind != 0
					&& (this.animState == 27 || this.animState == 15 || this.animState == 17) ? -12 : 0;
			if (this.kind == 0 && (this.animState == 7 || this.animState == 9)) {
				bodyOffsetY = this.world.tileSize == 40 ? -10 : -4;
			}

			// each part takes three rows: x offset, y offset and sprite number
			for (int part = 0; part < 57; part += 3) {
				partNumber++;
				// Sprite 210 is skipped unless showAllParts is set.
				if (parts[part + 2][frame] != 210 || this.world.showAllParts) {
					// An all-zero part ends the list, except for creatures with an attackPower or
					// a target, which just skip it and keep drawing.
					if (parts[part + 0][frame] == 0 && parts[part + 1][frame] == 0 && parts[part + 2][frame] == 0) {
						if (this.attackPower == -1 && this.targetIndex == -1) {
							break;
						}
					} else {
						// Sprite numbers 4, 11 and 12 are remapped for the variant of the held
						// creature, or this creature's own variant when it holds none. The value
						// is then made zero-based: raw 11 with variant 2 becomes 7 and draws
						// sprite 6.
						int sprite = parts[part + 2][frame] - 1;
						if (++sprite == 12 || sprite == 11 || sprite == 4) {
							sprite = mapAnimFrame(sprite,
									this.targetIndex <= -1 ? this.variant : this.world.creatures[this.targetIndex].variant);
						}

						sprite--;
						// The shadow goes under the first part. The player's shadow uses five
						// eighths of its width: width 16 gives 10, and three quarters of that
						// gives a 7 by 3 ellipse.
						if (part == 0) {
							g.setClip(0, 0, this.world.screenWidth, this.world.screenHeight);
							g.setColor(1782580);
							int shadowWidth = this.width
									- (this.kind == 0 ? (this.width >> 2) + (this.width >> 3) : 0);
							int shadowSize = shadowWidth * 3 >> 2;
							g.fillRoundRect(this.posX - this.world.cameraX + offsetX - (shadowSize >> 1) - bodyOffsetX,
									this.posY - this.world.cameraY + offsetY - (shadowSize >> 2) - bodyOffsetY,
									shadowSize, shadowSize >> 1, shadowSize, shadowSize);
						}

						// Parts 8 to 15 are optional; isPartShown decides them from the look and
						// kind of the held creature, or of this creature when it holds none.
						if (partNumber < 8 || partNumber > 15 || isPartShown(partNumber,
								this.targetIndex <= -1 ? this.attackPower
										: this.world.creatures[this.targetIndex].attackPower,
								this.targetIndex <= -1 ? this.kind : this.world.creatures[this.targetIndex].kind)) {
							// Facing right mirrors each part's x offset and shifts it by the
							// sprite's entry in frames row 2 before drawing the flipped image.
							if (!this.facingRight) {
								int drawX = this.posX - this.world.cameraX + offsetX + parts[part + 0][frame]
										- bodyOffsetX;
								int drawY = this.posY - this.world.cameraY + offsetY - parts[part + 1][frame]
										- bodyOffsetY;
								this.world.drawSprite(g, sprite, drawX, drawY, frames, images, 0);
							} else {
								int drawX = this.posX - this.world.cameraX + offsetX - parts[part + 0][frame]
										- frames[2][sprite] - bodyOffsetX;
								int drawY = this.posY - this.world.cameraY + offsetY - parts[part + 1][frame]
										- bodyOffsetY;
								this.world.drawSpriteFlipped(g, sprite, drawX, drawY, frames, flippedImages, 1);
							}
						}
					}
				}
			}

			if (this.kind == 0 && this.world.sinkOffset > 0) {
				this.posY -= this.world.sinkOffset;
			}
		}

		// Drains the capture charge one per call, but not while a popup is open.
		if (this.chargeTime > 1 && this.world.activePopup == null) {
			this.chargeTime--;
		}

		if (this.targetIndex >= 0 || this.chargeTime > 1) {
			this.world.drawChargeBar(g, this.statTable[2][this.kind + 1], this.posX, this.posY,
					(short) Math.min(this.chargeTime, this.maxCharge), this.maxCharge);
		}

		if (!this.alive) {
			return;
		}

		// Idle and animation 25 wait animSpeed extra calls per frame, and the attack animation
		// waits one. Example: a kind 0 idle frame lasts five calls, while a kind 1 idle frame
		// lasts two.
		byte extraDelay = 0;
		if (this.animState == this.idleState || this.animState == 25) {
			extraDelay = this.animSpeed;
		} else if (this.animState == this.attackState) {
			extraDelay = 1;
		}

		if (this.frameTick < this.frameDelay + extraDelay) {
			this.frameTick++;
			return;
		}

		// When an animation wraps, the falling animation 13 holds its last frame while the point
		// half a tile below is still passable.
		if (this.frameIndex + 1 < this.statTable[this.animState + 1][this.kind + 1]) {
			this.frameIndex++;
		} else {
			this.frameIndex = 0;
			if (this.animState == 13) {
				if (this.world.isPassable(this.posX, (short) (this.posY + (this.world.tileHeight >> 1)), this.kind,
						this.row)) {
					this.frameIndex = (short) (this.statTable[this.animState + 1][this.kind + 1] - 1);
				} else {
					this.frameIndex = 0;
				}
			} else {
				this.frameIndex = 0;
			}
		}

		// When the dying animation 21 ends, the creature freezes on its last frame and becomes not
		// alive, unless world.keepAlive is set.
		if (this.frameIndex == 0) {
			if (this.animState == 21 && !this.world.keepAlive) {
				this.frameIndex = (short) (this.statTable[this.animState + 1][this.kind + 1] - 1);
				this.alive = false;
				return;
			}

			// Any other finished animation except 15, 17 and the attack returns to idle and
			// releases locked. The attack animation is left running so the capture code above can
			// settle it.
			if (this.animState != this.attackState) {
				if (this.animState != 15 && this.animState != 17 && (this.kind != 0 || this.world.playerAnimLock < 0)) {
					this.animState = this.idleState;
				}

				this.locked = false;
			}
		}

		this.frameTick = 0;
	}

	/**
	 * Moves the creature left one pixel per step, currentSpeed times the input steps in all, for
	 * example speed 2 and velocityX -1 make 2 steps, and then clears the leftward input.
	 */
	private void slideLeft() {
		if (this.world.frozen) {
			return;
		}
		for (int step = 0; step < -this.currentSpeed * this.velocityX; step++) {
			boolean free;
			if (this.kind == 0) {
				free = this.world.isPassable((short) (this.posX - (this.width >> 1) - 1),
						(short) (this.posY - (this.height == 22 ? 0 : 1)), this.kind, this.row);
			} else {
				// Non-player kinds also need a nonzero tile half a tile below the next column, so
				// they do not walk off ledges.
				free = this.world.isPassable((short) (this.posX - (this.width >> 1) - 1),
						(short) (this.posY - (this.height - 2)), this.kind, this.row)
						&& this.world.tileAt(this.posX - (this.width >> 1) - 1,
								(short) (this.posY + (this.world.tileSize >> 1)), this.kind, this.row) > 0;
			}

			if (this.posX >= 0 && free) {
				// A non-player kind stops once it reaches its patrol target.
				if (this.kind != 0 && this.posX <= this.patrolX) {
					break;
				}

				this.facingRight = false;
				this.posX--;
			}

			if (this.kind == 0 && free && this.posX < this.world.worldWidth - this.world.edgeMargin + this.world.edgeOffset
					&& this.facingRight) {
				this.facingRight = !this.facingRight;
			}
		}

		if (this.velocityX < 0) {
			this.velocityX = 0;
		}

	}

	/**
	 * Horizontal half of updateFrame. It does nothing during a spawn delay, while held, or while
	 * dying (animation 21); otherwise it updates the walk animation and moves left or right by
	 * velocityX.
	 */
	public final void applyPhysics() {
		if (this.world.frozen) {
			this.velocityX = 0;
			return;
		}

		// Values of 100 or more block movement without counting down; only smaller delays count
		// toward 0.
		if (this.spawnDelay > 0) {
			if (this.spawnDelay >= 100) {
				return;
			} else {
				this.spawnDelay--;
				this.velocityX = 0;
				return;
			}
		}

		if (!this.isHeld && this.animState != 21) {
			// Player input during animation 17 sets a vibration time of 10.
			if (this.kind == 0 && this.animState == 17 && this.velocityX != 0) {
				this.world.vibrateTime = 10L;
			}

			this.updateMotionState();
			if (this.velocityX < 0) {
				this.slideLeft();
			} else if (this.velocityX > 0) {
				this.slideRight();
			}

		} else {
			return;
		}
	}

	/**
	 * Mirror of slideLeft: it checks just past the right edge, stops before worldWidth or, for
	 * non-player kinds, at patrolX, and clears rightward input.
	 */
	private void slideRight() {
		for (int step = 0; step < this.currentSpeed * this.velocityX; step++) {
			boolean free;
			if (this.kind == 0) {
				free = this.world.isPassable((short) (this.posX + (this.width >> 1) + 1),
						(short) (this.posY - (this.height == 22 ? 0 : 1)), this.kind, this.row);
			} else {
				free = this.world.isPassable((short) (this.posX + (this.width >> 1) + 1),
						(short) (this.posY - (this.height - 2)), this.kind, this.row)
						&& this.world.tileAt(this.posX + (this.width >> 1) + 1,
								(short) (this.posY + (this.world.tileSize >> 1)), this.kind, this.row) > 0;
			}

			if (this.posX + 1 < this.world.worldWidth && free) {
				if (this.kind != 0 && this.posX >= this.patrolX) {
					break;
				}

				this.facingRight = true;
				this.posX++;
			}

			if (this.kind == 0 && this.posX > this.world.edgeMargin - this.world.edgeOffset && free && !this.facingRight) {
				this.facingRight = !this.facingRight;
			}
		}

		if (this.velocityX > 0) {
			this.velocityX = 0;
		}

	}

	// Walks from x in half-tile steps in the facing direction of creature "slot" until the way is blocked.
	private short findWallX(short x, short y, byte slot) {
		// The step is half a tile, positive when creature slot faces right. It returns the last
		// passable x, or the first x outside the world.
		byte step = (byte) ((this.world.tileSize >> 1) * (this.world.creatures[slot].facingRight ? 1 : -1));
		// Example: with tileSize 22 the step is 11. Starting at 100 facing left, with 89 passable
		// and 78 blocked, it returns 89.
		while (x > 0 && x < this.world.worldWidth) {
			x += step;
			if (!this.world.isPassable(x, y, slot, this.row)) {
				return (short) (x - step);
			}
		}
		return x;
	}

	// Maps a generic sprite number to the one used by the given creature variant.
	public static final int mapAnimFrame(int sprite, byte variant) {
		if (variant < 0) {
			return sprite;
		}
		// Variants 1 to 3 map sprite 4 to the variant number, 11 to 3 plus twice the variant, and
		// 12 to 4 plus twice the variant. Variant 2 therefore gives 2, 7 and 8. Other variants and
		// other sprites pass through unchanged.
		switch (variant) {
			case 1:
				if (sprite == 4) {
					return 1;
				}
				if (sprite == 11) {
					return 5;
				}
				if (sprite == 12) {
					return 6;
				}
				break;
			case 2:
				if (sprite == 4) {
					return 2;
				}
				if (sprite == 11) {
					return 7;
				}
				if (sprite == 12) {
					return 8;
				}
				break;
			case 3:
				if (sprite == 4) {
					return 3;
				}
				if (sprite == 11) {
					return 9;
				}
				if (sprite == 12) {
					return 10;
				}
				break;
			default:
				break;
		}
		return sprite;
	}

	private final void updateFlying() {
		if (this.kind != 3 && this.kind != 4) {
			this.isFlying = false;
		} else {
			this.isFlying = true;
		}

	}

	/**
	 * Shows emote image number effect above the creature until currentTime passes the end time. A
	 * duration of 0 or less picks the default for that effect.
	 */
	public final void setEffect(int effect, int duration) {
		// Counts the player's effect 5 in stats[1], but only when no other effect is showing.
		if (this.kind == 0 && effect == 5 && this.effectImage == null) {
			this.world.stats[1]++;
		}

		if (this.kind == 6 && effect == 7) {
			effect = 10;
		}

		// A dying creature takes only effect 8, and nothing replaces an effect 8 until render
		// clears its type.
		if (this.animState == 21 && effect != 8 || this.effectType == 8) {
			return;
		}

		// Effect 4 is kept when effect 9 arrives.
		if (this.effectType == 4 && effect == 9) {
			effect = 4;
		}

		if (this.effectImage != null && this.effectType != effect) {
			this.effectImage = null;
			this.shakeX = 0;
		}

		if (this.effectImage == null) {
			// An effect number with no image leaves the image null, because the exception is
			// dropped; render then clears effectType.
			try {
				this.effectType = (byte) effect;
				this.effectImage = this.world.emoteImages[effect - 1];
			} catch (Exception e) {
			}
		}

		// Default lengths in currentTime units: 10000, effect 5 at 1500 for the player and 7500
		// for others, 9 at 7000, 8 at 3000, 6 at 2000.
		int showTime = 10000;
		if (effect == 5) {
			showTime = 1500;
		}

		if (effect == 5 && this.kind != 0) {
			showTime = 7500;
		}

		if (effect == 9) {
			showTime = 7000;
		}

		if (effect == 8) {
			showTime = 3000;
		}

		if (effect == 6) {
			showTime = 2000;
		}

		if (duration > 0) {
			showTime = duration;
		}

		this.effectEndTime = this.world.currentTime + showTime;
	}

	public final void setEffectDefault(int effect) {
		this.setEffect(effect, -1);
	}

	/**
	 * Vertical half of updateFrame. It is skipped while paused or held, and for the player while
	 * playerHold is set. During pendingDelay it runs climb instead.
	 */
	public final void applyGravity() {
		if (this.world.gravityPaused) {
			return;
		}
		if (this.isHeld || this.world.playerHold != 0 && this.kind == 0) {
			return;
		}

		if (this.pendingDelay > 0) {
			this.climb();
			this.pendingDelay--;
			return;
		}

		short step = this.stepSize;
		// targetY is where this call's speed would carry the feet.
		int targetY = step * this.verticalSpeed + this.posY;
		boolean down = false;
		if (this.verticalSpeed > 0) {
			down = true;
		}

		if (this.kind == 0) {
			if (this.verticalSpeed > 1) {
				this.world.playerFalling = true;
			} else {
				this.world.playerFalling = false;
			}
		}

		boolean keepFalling = true;
		int y = this.posY;
		// Walks from posY toward targetY one step at a time. Moving up, it stops at the first
		// blocked point above the head; moving down, at the first point below that is blocked or
		// holds a nonzero tile. Either stop resets the speed to 1 for standing.
		while (y <= targetY && down || y >= targetY && !down) {
			if (this.verticalSpeed < 0 && !this.world.isPassable(this.posX,
					(short) (this.posY - this.heightOffset - step), this.kind, this.row)) {
				this.verticalSpeed = 1;
				keepFalling = false;
				break;
			}

			boolean noTile = this.world.tileAt(this.posX, (short) (this.posY + step), this.kind, this.row) == 0;
			if (this.verticalSpeed > 0
					&& (!this.world.isPassable(this.posX, (short) (this.posY + step), this.kind, this.row)
							|| !noTile)) {
				this.verticalSpeed = 1;
				keepFalling = false;
				break;
			}

			// Any speed of 2 or more switches to the falling animation 13, starting on its last
			// frame, unless the creature is locked or in animation 17.
			if (!this.locked && this.animState != 13 && this.animState != 17
					&& Math.abs(this.verticalSpeed) >= 2) {
				this.animState = 13;
				this.frameIndex = (short) (this.statTable[this.animState + 1][this.kind + 1] - 1);
			}

			// floorY is a hard bottom limit.
			if (y >= this.world.floorY) {
				break;
			}

			// posY follows y one step behind, so it stays at the last point that passed the
			// checks.
			this.posY = (short) y;
			if (down) {
				y += step;
			} else {
				y -= step;
			}
		}

		// Only an unblocked call speeds up, adding 2: a fall goes 1, 3, 5 and on to a cap of 21. A
		// standing creature hits ground on its first step, so it stays at 1.
		if (keepFalling && this.verticalSpeed < 20) {
			this.verticalSpeed += 2;
		}
	}

	/**
	 * Per-tick decisions. The player only updates the clear-width probe and fall tracking. Other
	 * kinds run the aiMode machine, which issues moveLeft and moveRight calls for the next
	 * applyPhysics.
	 */
	public final void updateAI() {
		if (this.world.cutscene && this.index == this.world.cutsceneIndex) {
			return;
		}
		if (this.world.frozen) {
			return;
		}
		if (this.isHeld) {
			return;
		}
		// The probe range is 7 tiles, or 9 when the tile height is 26.
		int range = 7;
		if (this.height == 26) {
			range = 9;
		}
		if (this.kind == 0) {
			if (this.world.clearWidth > 0) {
				// Tile coordinates come from 16.16 fixed-point scales. The player's own tile uses
				// its head point unless it is standing or running, and it is clamped to the map of
				// its row.
				int tileX = this.posX * this.world.tileScaleX >> 16;
				int tileY;
				if (this.animState != 7 && this.animState != this.runState) {
					tileY = (this.posY + this.world.mapOffsetY - this.heightOffset) * this.world.tileScaleY >> 16;
				} else {
					tileY = (this.posY + this.world.mapOffsetY) * this.world.tileScaleY >> 16;
				}
				if (tileY >= this.world.mapRows[this.row]) {
					tileY = this.world.mapRows[this.row] - 1;
				}

				if (tileX >= this.world.mapColumns[this.row]) {
					tileX = this.world.mapColumns[this.row] - 1;
				}

				if (tileY < 0) {
					tileY = 0;
				}

				if (tileX < 0) {
					tileX = 0;
				}

				this.world.playerTileX = (short) tileX;
				this.world.playerTileY = (short) tileY;

				// widen the span while the tiles on both sides are clear
				short span;
				for (span = 0; span < range + 1 && (tileX - span >= 0
						&& this.world.tileData[9][this.world.tileIndex(this.row, tileX - span, tileY)] == 10
						&& tileX + span < this.world.mapColumns[this.row]
						&& this.world.tileData[9][this.world.tileIndex(this.row, tileX + span, tileY)] == 10); span++) {
				}

				// clearWidth only shrinks here; the smallest span seen is kept.
				if (span < this.world.clearWidth) {
					this.world.clearWidth = span;
				}
			}

			if (this.pendingDelay == 0) {
				this.stunned = false;
			}

			// Fall speed limit: above 10 for 22-pixel tiles, above 13 otherwise. For example, 13
			// calls in a row over the limit kill the player.
			if (this.height == 22) {
				if (this.verticalSpeed > 10) {
					this.fallTicks++;
				} else {
					this.fallTicks = 0;
				}
			} else if (this.verticalSpeed > 13) {
				this.fallTicks++;
			} else {
				this.fallTicks = 0;
			}

			if (this.fallTicks > 12 && this.animState != 21 && this.alive && !this.world.keepAlive) {
				this.alive = false;
				return;
			}
			return;
		}

		switch (this.aiMode) {
			case 0:
				if (this.moveMode == 0 || this.moveMode == 10) {
					// In mode 0 the creature turns around every idleDelay * 100 time units (3000
					// by default), with a random offset. Between turns, a pending resumeMode is
					// restored after pauseLimit pauses.
					if (this.nextActionTime + this.idleDelay * 100L < this.world.currentTime) {
						this.facingRight = !this.facingRight;
						this.nextActionTime = this.world.currentTime + this.world.nextRandom() * 7 * 3;
					} else if (this.resumeMode >= 0) {
						if (this.pauseCount < this.pauseLimit) {
							this.pauseCount++;
						} else {
							this.pauseCount = 0;
							this.aiMode = this.resumeMode;
							this.resumeMode = -1;
						}
					}
				}

				// Walk modes 1 and 11 head toward patrolX and drop back to waiting after more than
				// 3 stuck calls.
				if (this.moveMode == 1 || this.moveMode == 11) {
					if (this.stuckFrames > 3) {
						this.moveMode = 0;
					}

					if (Math.abs(this.posX - this.lastPosX) + Math.abs(this.posY - this.lastPosY) < this.stepSize) {
						this.stuckFrames++;
					}

					this.lastPosX = this.posX;
					this.lastPosY = this.posY;
					// Walks toward patrolX on the side it faces. Once there, kind 1 plays turn
					// animation 19 (moveMode 2) if it turned during the walk.
					if (!this.facingRight && this.posX > this.patrolX) {
						if (this.turnCounter > 0) {
							this.turnCounter++;
						}
						this.moveLeft();
					} else if (this.facingRight && this.posX < this.patrolX) {
						if (this.turnCounter > 0) {
							this.turnCounter++;
						}
						this.moveRight();
					} else {
						this.moveMode = 0;
						if (this.kind == 1 && this.turnCounter != 0) {
							this.moveMode = 2;
							this.animState = 19;
						}

						this.turnCounter = 0;
					}
				}

				if (this.moveMode == 2 && this.animState != 19) {
					this.moveMode = 1;
				}
				break;
			case 1:
				// In mode 1 a new move is chosen every alertDelay * 100 time units (1000 by
				// default). A pending alarm takes priority and switches to mode 2 for alarmDelay *
				// 1000 units, remembering the current mode.
				if (this.moveMode == 0 && this.nextActionTime + this.alertDelay * 100L < this.world.currentTime) {
					if (this.hasAlarm) {
						this.hasAlarm = false;
						if (this.resumeMode == -1) {
							this.resumeMode = this.aiMode;
						}

						this.aiMode = 2;
						this.nextActionTime = this.world.currentTime + this.alarmDelay * 1000;
						return;
					}

					// Only the first pass acts: it flips direction unless randomByte(100) is 80 or
					// more.
					if (this.wanderEnabled) {
						for (byte pass = 0; pass < 2; pass++) {
							if (pass == 0) {
								if (this.world.randomByte((byte) 100) >= 80) {
									break;
								}

								this.facingRight = !this.facingRight;
							}
						}
					}

					// With no queued mode it aims at a point short of the nearest wall. Example:
					// facing right from 100 with the wall at 200, a table fraction of one half and
					// width 16 give 200 - 50 - 8 = 142.
					if (this.nextMode < 0 || this.nextMode == 0) {
						this.currentSpeed = this.baseVelocity;
						this.currentSpeed -= this.speedPenalty;
						this.moveMode = 1;
						byte spread = this.world.randomByte((byte) (3 + this.difficulty * 2));
						short wallX = this.findWallX(this.posX, this.posY, this.index);
						this.patrolX = (short) ((short) (wallX
								+ (Math.abs(wallX - this.posX) * Engine.spreadTable[spread] >> 16) * (this.facingRight ? -1 : 1))
								- (this.width >> 1) * (this.facingRight ? 1 : -1));
						this.nextActionTime = this.world.currentTime;
						if (this.posX > this.patrolX) {
							this.facingRight = false;
						} else {
							this.facingRight = true;
						}
					} else {
						// With a queued mode it waits cycleLimit cycles before taking it. It then
						// drops to mode 0, keeping the queued mode as resumeMode, so mode 0 hands
						// control back after its pauses.
						if (this.cycleCount < this.cycleLimit) {
							this.cycleCount++;
						} else {
							this.cycleCount = 0;
							this.aiMode = this.nextMode;
							this.nextMode = -1;
						}

						this.turnCounter = 0;
						this.moveMode = 0;
						if (this.resumeMode == -1) {
							this.resumeMode = this.aiMode;
						}

						this.aiMode = 0;
						return;
					}
				}

				// A walk stuck for five calls is given up, and the next mode 1 choice picks a new
				// target.
				if (this.moveMode == 1) {
					if (this.isStuck((short) 3)) {
						this.moveMode = 0;
					}

					if (!this.facingRight && this.posX > this.patrolX) {
						if (this.turnCounter > 0) {
							this.turnCounter++;
						}
						this.moveLeft();
					} else if (this.facingRight && this.posX < this.patrolX) {
						if (this.turnCounter > 0) {
							this.turnCounter++;
						}
						this.moveRight();
					} else {
						this.moveMode = 0;
						this.nextActionTime = this.world.currentTime;
						if (this.kind == 1 && this.turnCounter != 0) {
							this.moveMode = 2;
							this.animState = 19;
						}

						this.turnCounter = 0;
					}
				}
				if (this.moveMode == 2) {
					if (this.animState != 19) {
						this.moveMode = 1;
					}

					return;
				}
				break;
			// Mode 2 returns to resumeMode once nextActionTime has passed.
			case 2:
				if (this.nextActionTime < this.world.currentTime) {
					this.pauseCount = 0;
					this.aiMode = this.resumeMode;
					this.resumeMode = -1;
					return;
				}
				break;
			default:
				break;
		}

	}

	/**
	 * Runs gravity before horizontal movement, so the side checks use the settled feet; returns
	 * true in every case.
	 */
	public final boolean updateFrame(boolean enabled) {
		if (enabled) {
			this.applyGravity();
			this.applyPhysics();
		}

		return true;
	}

}
