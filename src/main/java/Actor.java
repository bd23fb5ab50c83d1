/*
 * Runs one game object: where it is and where it is heading, its heading and animation state, its
 * health, and the abilities it may use or be hit by, all advanced once per frame by tick. tick
 * checks the leader, updates the rise or drop phase and the timers, then calls runHandlers, which
 * picks attack and steering handlers by spec.mode. It then advances the animation, path target,
 * turn and movement, and compares the position before and after to switch between idle and moving.
 * Abilities go from applyMask to tryAbility, which scans GameScreen's sprites through inRange,
 * checkRequired, checkSpecialRule and applyRule. The static arrays, hitX/hitY and the steering
 * fields are shared by all actors, so a value stored in them holds only until the next helper call
 * overwrites it.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor 
{
	/**
	 * Aim angle and distance left by checkSpecialRule for rules 1, 3, 5 and 7, and read by
	 * applyRule later in the same tryAbility pass.
	 */
	public static int hitX = 0;
	public static int hitY = 0;

	/**
	 * init copies the starting hp, flags, tag, variant and timers from this data, and most of the
	 * behaviour reads it again every tick.
	 */
	public SaveData spec;
	
	/**
	 * slot is the key findBySlot looks up. targetSlot holds a leader's slot for followers (bindTo)
	 * and the shooter's slot for projectiles (spawnProjectile), and tryAbility skips that actor as
	 * a target.
	 */
	public int slot = -1;
	public int targetSlot = -1;
	
	/**
	 * origin is the start of the current move and pos its end. interp is the point reached,
	 * interpolated by travelled/travelTotal. proj is interp, wrapped when flag 0x2000000 is set.
	 * getPosition frames 0 to 3 read these four sets.
	 */
	public int originX               = -1073741824;
	public int originY               = -1073741824;
	public int originZ               = -1073741824;
	public int posX                  = -1073741824;
	public int posY                  = -1073741824;
	public int posZ                  = -1073741824;
	public int projX                 = -1073741824;
	public int projY                 = -1073741824;
	public int projZ                 = -1073741824;
	public int interpX               = -1073741824;
	public int interpY               = -1073741824;
	public int interpZ               = -1073741824;
	/**
	 * Slot of an actor to chase, or -1 for none. updatePathTarget re-aims at it every tick, and
	 * setPositionXyz clears it.
	 */
	public int pathNode 	 = -1;
	/**
	 * Offset from the leader for followers (bindTo). With flag 0x1000000, getPosition frames 4 to
	 * 6 read these directly as a screen point, and rule 9 stores one there.
	 */
	public int offsetX;
	public int offsetY;
	public int moveSpeed;
	/**
	 * A nonzero travelTotal means a point-to-point move. Zero means a move along a heading, capped
	 * by travelLimit unless flag 0x20000000 lifts the cap.
	 */
	public int travelLimit;
	public int travelled;
	public int travelTotal;

	/**
	 * Integer.MIN_VALUE means no heading yet; setAngle ignores that value.
	 */
	public int angle = Integer.MIN_VALUE;
	public int targetAngle = Integer.MIN_VALUE;
	/**
	 * lastAngle and moveDir remember the base heading and the side of the last detour that got
	 * through, so moveAlongDirection tries that side first next time.
	 */
	public int lastAngle = Integer.MIN_VALUE;
	public byte moveDir = 0;
	/**
	 * Eight-way index kept by turnTowardsInput. -1 means it is derived from angle on the next key
	 * press.
	 */
	public int facing = -1;
	
	/**
	 * Index into spec.map. It is -1 until the first setState, so no exit flags are applied then.
	 */
	public byte state = -1;
	public byte facingDir;
	public byte frame;
	public byte frameCount;
	
	/**
	 * frameTime and stateTime count milliseconds in the current state; animDuration is the length
	 * of one loop, and Integer.MAX_VALUE freezes the frame.
	 */
	public int frameTime;
	public int animDuration;
	public int stateTime;
	public int tickCount;
	public int elapsed;
	/**
	 * blinkTimer counts down while flag 0x80000000 is set. lifeTime counts down under flag
	 * 0x40000000 and ends the actor at zero.
	 */
	public int blinkTimer;
	public int lifeTime;
	/**
	 * Bit set read throughout: 0x800000 means ending, 0x10000 is the done mark, 0x1000 and 0x2000
	 * switch off using and receiving abilities, and 0x80 blocks damage.
	 */
	public int flags;
	/**
	 * Per-ability bits ANDed with the spec's masks. A cleared bit is a cooldown, which scheduled
	 * commands 4 and 6 set again.
	 */
	public int useMask = -1;
	public int targetMask = -1;
	
	/**
	 * Never drops below spec.weight through takeDamage, which clamps it there.
	 */
	public short hp;
	public short tag;
	public byte variant;
	/**
	 * Effect spawned by flushPending; 0 and -1 both mean none.
	 */
	public byte pendingEffect;
	/**
	 * Charges added by pickup kind 2 and spent by rule 22, which requires at least one.
	 */
	public byte hitCount;
	
	/**
	 * Ground screen point fixed when a rise or drop starts; drawShadow and isClearOf measure from
	 * it.
	 */
	public int drawX;
	public int drawY;
	
	/**
	 * 0 on the ground, 1 rising, 2 dropping, 3 up and out of the scene; updatePhase moves between
	 * them.
	 */
	public byte phase = 0;
	/**
	 * Set when a rise starts. drawSprite clears it once the drawn sprite is a full sprite height
	 * from drawY, and updatePhase then moves phase 1 to 3.
	 */
	public boolean drawPending;
	/**
	 * Step of the mode 3 and mode 4 routines. 100 is the interrupt that takeDamage and rules 50,
	 * 54 and 56 set for mode 4.
	 */
	public byte step;
	public int lastTurnAngle;
	
	/**
	 * Shared work arrays of x, y, z. posA and posB hold the source and target positions that
	 * recordPositions fills.
	 */
	public static int[] posA = new int[3];
	public static int[] posB = new int[3];
	public static int[] scratchPos = new int[3];
	public static int[] scratch = new int[3];
	public static int[] scratchB = new int[3];
	public static int[] scratchC = new int[3];
	public static int[] startPos = new int[3];
	public static int[] endPos = new int[3];
	public static int[] mid = new int[3];
	public static int[] delta = new int[3];
	
	public static int[] prevPos = new int[3];
	public static int[] curPos = new int[3];
	public static int[] spriteBuf = new int[5];
	
	/**
	 * Output of the steering handlers for the current actor. targetX is a heading and targetY the
	 * travel limit passed to setTargetHeadingXY.
	 */
	private static boolean hasTarget = false;
	private static boolean actionPending = false;
	private static int targetX;
	private static int targetY;
	private static int heldKey = 0;
	
	/**
	 * Side actors of a mode 4 actor. They are dropped from here once they start ending.
	 */
	public Actor partnerA;
	public Actor partnerB;
	
	/**
	 * Resets every field before seeding from spec, so a reused Actor keeps nothing from its
	 * earlier use.
	 */
	public final void init(SaveData spec, int slot)
	{
		this.spec = null;
		this.slot = -1;
		targetSlot = -1;
		originX = -1073741824;
		originY = -1073741824;
		originZ = -1073741824;
		posX = -1073741824;
		posY = -1073741824;
		posZ = -1073741824;
		projX = -1073741824;
		projY = -1073741824;
		projZ = -1073741824;
		interpX = -1073741824;
		interpY = -1073741824;
		interpZ = -1073741824;
		pathNode 	 = -1;
		offsetX = 0;
		offsetY = 0;
		moveSpeed = 0;
		travelLimit = 0;
		travelled = 0;
		travelTotal = 0;
		angle = Integer.MIN_VALUE;
		targetAngle = Integer.MIN_VALUE;
		lastAngle = Integer.MIN_VALUE;
		moveDir = 0;
		facing = -1;
		state = -1;
		facingDir = 0;
		frame = 0;
		frameCount = 0;
		frameTime = 0;
		animDuration = 0;
		stateTime = 0;
		tickCount = 0;
		elapsed = 0;
		blinkTimer = 0;
		lifeTime = 0;
		flags = 0;
		useMask = -1;
		targetMask = -1;
		hp = 0;
		tag = 0;
		variant = 0;
		pendingEffect = 0;
		hitCount = 0;
		drawX = 0;
		drawY = 0;
		phase = 0;
		drawPending = false;
		step = 0;
		lastTurnAngle = 0;
		partnerA = null;
		partnerB = null;

		this.spec = spec;
		tag = this.spec.spriteZ;
		this.slot = slot;
		flags = this.spec.spriteX;
		hp = this.spec.spriteY;
		variant = this.spec.state;
		// Kind 0 keeps the spec hp as it is, kind 64 goes through scaleOut, and every other kind
		// goes through scaleX.
		if ((spec.kind != 0) && (spec.kind != 64))
			hp = (short)GameScreen.instance.scaleX(hp);
		else if (spec.kind == 64)
			hp = (short)GameScreen.instance.scaleOut(hp);
		blinkTimer = this.spec.speedX;
		lifeTime = this.spec.speedZ;
		
		// state is -1 here, so this enters state 0 only if spec.map has frames for it, and it
		// applies enter flags only.
		setState((byte)0);
	}
	
	public final boolean isKeyDown(int key)
	{
		return GameScreen.instance.wasPressed(key);
	}
	
	public final boolean isKeyPressed(int key)
	{
		return GameScreen.instance.wasReleased(key);
	}
	
	/**
	 * Ends the actor: starts the drop-in phase, plays the dying state,
	 * respawns it, or marks it for removal.
	 */
	public final void update()
	{
		// Set first: updateStateMachine, checkLeader and updatePhase treat 0x800000 as ending.
		flags |= 0x800000;
		// Flag-8 actors do not die in place: they fly out, with 0x1000 and 0x2000 making them
		// unable to use or receive abilities.
		if ((flags & 8) != 0)
		{
			flags |= 0x3000;
			startRise();
		}
		else if ((state != 2) && hasSpriteFrames((byte)2))
		{
			setState((byte)2);
			if ((lifeTime == 0) && (0 != (flags & 0x40000000)))
			{
				flags |= 0x10000;
			}
		}
		else if (((spec.presenceMask & 0x800) != 0) && (GameScreen.instance.onLastTurn()))
		{
			hp = spec.spriteY;
			tickCount = 0;
			elapsed = 0;
			// -2147483520 is 0x80000080: 0x80 blocks damage and 0x80000000 makes the actor blink.
			// Both are set now, and a scheduled command 3 clears them after invulnerableTime.
			applyFlags(spec.invulnerableTime, -2147483520, true);
			setState((byte)0);
		}
		else
		{
			flags |= 0x10000;
		}
		// The pending effect appears in each branch of the actor's end.
		flushPending();
	}

	public static final void setCurrentKey(int key)
	{
		heldKey = key;
	}
	
	/**
	 * Runs the attack and steering handlers in the order the spec asks for.
	 * Returns whether the actor could act before the handlers ran.
	 */
	private boolean runHandlers()
	{
		// Taken before the handlers run, so a handler that starts a move does not change what tick
		// sees.
		boolean moving = (canAttack() && (canStartAction() || canAct()));
		// speedY 1 runs attack then steering, speedY 2 the reverse, and any other value neither.
		// canAttack is checked again because the first handler can change state.
		if (spec.speedY == 1)
		{
			if (canAttack() && canStartAction())
			{
				dispatchAttack();
			}
			if (canAttack() && canAct())
			{
				dispatchSteering();
			}
		}
		else if (spec.speedY == 2)
		{
			if (canAttack() && canAct())
			{
				dispatchSteering();
			}
			if (canAttack() && canStartAction())
			{
				dispatchAttack();
			}
		}
		if (spec.mode == 5)
		{
			followTarget();
		}

		return moving;
	}

	/**
	 * The handler only sets actionPending. The abilities run only when it is set, so a mode with
	 * no fire condition uses no attack ability.
	 */
	private void dispatchAttack()
	{
		actionPending = false;
		switch (spec.mode)
		{
			case 1:
				fireOnKey();
				break;
			case 2:
				chaserFire();
				break;
			case 3:
				gunboatFire();
				break;
			case 4:
				bossHoldFire();
				break;
			default:
				break;
		}
		if (actionPending)
		{
			applyMask(SaveData.attackAbilities);
		}
	}

	/**
	 * A handler that finds a heading sets hasTarget; only then is the heading turned into a move,
	 * with targetY as its limit.
	 */
	private void dispatchSteering()
	{
		hasTarget = false;
		switch (spec.mode)
		{
			case 1:
				chooseDirection();
				break;
			case 2:
				chasePlayer();
				break;
			case 3:
				circlePlayer();
				break;
			case 4:
				updateStateMachine(true);
				break;
			default:
				break;
		}
		if (hasTarget)
		{
			setTargetHeadingXY(targetX, targetY);
		}
	}

	private void fireOnKey()
	{
		if (GameScreen.instance.wasPressed(-26)
				|| GameScreen.instance.wasPressed(53))
		{
			actionPending = true;
		}
	}

	private void chooseDirection()
	{
		// presenceMask bit 4 lets key 42 switch between relative and absolute steering, and the
		// label shown reflects the new state.
		if ((spec.presenceMask & 4) != 0
				&& isKeyDown(42)
				&& GameScreen.instance.canToggleSteering())
		{
			flags ^= 0x200000;
			GameScreen.instance.relativeSteering = !GameScreen.instance.relativeSteering;
			GameScreen.instance.refreshControls();
			GameScreen.instance.addMessage(GameScreen.instance.getLabel(
							(flags & 0x200000) != 0 ? 63 : 64));
		}
		// With a key remembered in heldKey, steering is skipped in any frame where that key is
		// neither pressed nor released.
		if ((heldKey != 0) && !isKeyDown(heldKey) && !isKeyPressed(heldKey))
			return;
		if ((flags & 0x200000) != 0)
		{
			// relative turning
			int adjust = 0;
			if (!isKeyPressed(49)
					&& !isKeyPressed(55)
					&& !isKeyPressed(52)
					&& !isKeyPressed(-61))
			{
				if (isKeyPressed(51)
						|| isKeyPressed(57)
						|| isKeyPressed(54)
						|| isKeyPressed(-62))
				{
					adjust = 51472;
				}
			}
			else
			{
				adjust = -51472;
			}

			hasTarget = true;
			targetX = angle + adjust;
			targetY = 0;
			return;
		}
		if (turnTowardsInput())
			return;
		// Flag 0x20000000 steers by the held angle instead of the pressed one. Integer.MIN_VALUE
		// means no direction, and then nothing moves.
		if ((flags & 0x20000000) == 0)
		{
			targetX = GameScreen.instance.findPressedAngle();
		}
		else
		{
			targetX = GameScreen.instance.findHeldAngle();
		}
		
		targetY = 0;
		
		if (targetX != Integer.MIN_VALUE)
		{
			hasTarget = true;
		}
	}

	/**
	 * Mode 4 loop. 0: fire, wait 1000. 1: spawn partners and drop them. 2: once they land, send
	 * them at the player, wait 4000. 3: wait for the delay. 4: rise with the partners. 5: once up,
	 * pick a spot near the player and retire the partners. 6: once stopped, drop and start over.
	 */
	private void updateStateMachine(boolean press)
	{
		if ((flags & 0x800000) != 0)
			return;
		// takeDamage clamps hp at spec.weight, so reaching that floor is what finishes the stage.
		if (hp <= spec.weight)
		{
			GameScreen.instance.finishStage(true);
			return;
		}
		Actor target;
		if (null != (target = GameScreen.instance.playerSprite)
				&& (target.flags & 0x800000) == 0)
		{
			getPosition(startPos, 3);
			target.getPosition(endPos, 3);
			// Mode 2 only sets targetAngle, so the actor swings toward the player through
			// turnStep.
			moveToPoint(endPos, (byte)2);
			if ((partnerA != null)
					&& ((partnerA.flags & 0x800000) != 0))
			{
				partnerA = null;
			}
			if ((partnerB != null)
					&& ((partnerB.flags & 0x800000) != 0))
			{
				partnerB = null;
			}
			switch (step)
			{
				// send the main projectile
				case 0:
				{
					if (phase != 0)
					{
						return;
					}
					flags &= ~0x1000;
					flags &= ~0x2000;
					spawnProjectile(this, null, startPos, endPos, -1, true);
					queueAction(1000);
					step++;
				}
				break;
				case 1:
				{
					if ((flags & 0x40000) != 0)
					{
						return;
					}
					partnerA = spawnPartner(startPos, 1);
					partnerA.startDrop();
					if (press)
					{
						partnerB = spawnPartner(startPos, -1);
						partnerB.startDrop();
					}
					step++;
				}
				break;
				case 2:
				{
					boolean ready;
					// Partners still falling (phase not 0) hold the step, so they are sent on only
					// after they land.
					if (((partnerA != null) && (partnerA.phase != 0))
							|| ((partnerB != null) && (partnerB.phase != 0)))
						ready = false;
					else
						ready = true;
					if (!ready)
					{
						return;
					}
					if (partnerA != null)
					{
						partnerA.flags &= ~0x1000;
						partnerA.getPosition(mid, 3);
						// delta = endPos + (mid - startPos): each partner heads for the player's
						// position shifted by its own offset from this actor, so the group arrives
						// in formation.
						TileMap.subVec2(delta, mid, startPos);
						TileMap.addVec2(delta, endPos, delta);
						partnerA.moveTo(delta);
					}
					if (partnerB != null)
					{
						partnerB.flags &= ~0x1000;
						partnerB.getPosition(mid, 3);
						TileMap.subVec2(delta, mid, startPos);
						TileMap.addVec2(delta, endPos, delta);
						partnerB.moveTo(delta);
					}
					queueAction(4000);
					step++;
				}
				break;
				case 3:
				{
					// With press true, as dispatchSteering passes it, the step waits for command 0
					// to clear flag 0x40000 even when no partner is left.
					if ((flags & 0x40000) != 0
							&& (partnerA != null || press || partnerB != null))
					{
						return;
					}
					flags &= ~0x40000;
					step++;
				}
				break;
				case 4:
				{
					startRise();
					if (partnerA != null)
					{
						partnerA.stopAndSnap();
						partnerA.startRise();
					}
					if (partnerB != null)
					{
						partnerB.stopAndSnap();
						partnerB.startRise();
					}
					step++;
				}
				break;
				case 5:
				{
					if (phase != 3)
					{
						return;
					}
					// While it moves, the actor can neither use nor receive abilities. Step 0
					// clears both flags again.
					flags |= 0x1000;
					flags |= 0x2000;
					target.flags |= 0x10;
					computeSpawnPos(endPos, startPos[2], startPos);
					if (partnerA != null)
					{
						partnerA.flags |= 0x10000;
						partnerA = null;
					}
					if (partnerB != null)
					{
						partnerB.flags |= 0x10000;
						partnerB = null;
					}
					moveTo(startPos);
					step++;
				}
				break;
				case 6:
				{
					if (!isMoving())
					{
						startDrop();
						step = 0;
					}
				}
				break;
				case 100:
				{
					// Waits until the actor is on the ground (go to rise, step 4) or up (go to
					// reposition, step 5), dropping any pending delay.
					if (phase == 0 || phase == 3)
					{
						flags &= ~0x40000;
						if (phase == 0)
							step = 4;
						else
							step = 5;
					}
				}
				break;
				default:
					break;
			}
		}
	}

	/**
	 * Spawns a partner actor beside the given position, on the side given
	 * by {@code side}, and binds it to this actor.
	 */
	public final Actor spawnPartner(int[] pos, int side)
	{
		// The offset lies to one side of this actor's heading, and the sign of side picks which.
		// Phase 3 lets startDrop run, and bindTo records the offset from this actor. Flag 0x1000
		// keeps the partner from using abilities until step 2 clears it.
		TileMap.computeOffset(angle + 34314 * side, Layout.partnerSpacing);
		Actor partner = GameScreen.instance.spawnActor(73, false, 0, pos[0] + TileMap.offsetX, pos[1] + TileMap.offsetY, -196608);
		partner.setAngle(angle, (byte)3);
		partner.variant = 0;
		partner.phase = 3;
		partner.bindTo(this);
		partner.setState((byte)0);
		partner.flags |= 0x1000;	
		return partner;
	}

	/**
	 * Writes a point at a random one of eight directions around {@code pos}
	 * into {@code out}, with the given height.
	 */
	public final void computeSpawnPos(int[] pos, int height, int[] out)
	{
		// The direction is one of 0 to 7, times an eighth turn. Example: 3 gives 154416, placed
		// Layout.scatterRadius away from pos.
		int direction = TileMap.randomInt(8);
		TileMap.computeOffset(direction * 51472, Layout.scatterRadius);
		out[0] = pos[0] + TileMap.offsetX;
		out[1] = pos[1] + TileMap.offsetY;
		out[2] = height;
	}

	private void bossHoldFire()
	{
		actionPending = false;
	}

	public final boolean turnTowardsInput()
	{
		int dir = -1;
		// The four keys give the even indices 4, 0, 6 and 2.
		if (isKeyDown(-61))
			dir = 4;
		else if (isKeyDown(-62))
			dir = 0;
		else if (isKeyDown(-59))
			dir = 6;
		else if (isKeyDown(-60))
			dir = 2;
		if (dir == -1)
			return false;
		if (facing == -1)
		{
			// Inverse of the setAngle below: rounds (angle - 51472) / 51472 in 16.16 fixed point,
			// giving the nearest index 0 to 7.
			facing = TileMap.fixedToInt(TileMap.fixedDiv(TileMap.wrapAngle(angle - 51472), 51472) + 32768);
		}
		// A gap of 2 stops on the diagonal between, and a gap of 6 on diagonal 7 across the wrap.
		// Example: facing 0, hold index 2: the first tick gives 1, the next gives 2, so a turn
		// passes through the diagonal.
		switch (Math.abs(dir - facing))
		{
			case 1:
			case 3:
			case 4:
			case 5:
				facing = dir;
				break;
			case 2:
				facing = (dir + facing) / 2; 
				break;
			case 6:
				facing = 7;
				break;
			case 7:
				facing = 0;
				break;
			default:
				break;
		}
		
		setAngle(51472 * (facing + 1), (byte)2);
		return true;
	}

	private void chaserFire()
	{
		actionPending = true;
	}

	private void chasePlayer()
	{
		Actor target;
		if (null != (target = GameScreen.instance.playerSprite))
		{
			// Stops short of the player by both radii plus offsets[14]. It measures to the
			// player's destination (frame 1), not its drawn point.
			int range = spec.score + target.spec.score + SaveData.offsets[14];
			target.getPosition(scratch, 1);
			moveTowardsIfFar(scratch[0], scratch[1], range, range);
		}
	}

	private void gunboatFire()
	{
		actionPending = true;
	}

	private void circlePlayer()
	{
		// A negative step switches this behaviour off.
		if (step < 0)
			return;
		Actor target;
		if (null == (target = GameScreen.instance.playerSprite))
			return;
		target.getPosition(scratch, 3);
		getPosition(scratchB, 3);
		TileMap.computeTarget(scratch[0] - scratchB[0], scratch[1] - scratchB[1]);
		int heading;
		// Headings within 25736 of the last one are ignored, so small wobbles of the player do not
		// turn the actor. The difference does not wrap around the full turn.
		if (Math.abs((heading = TileMap.toTargetAngle) - lastTurnAngle) < 25736)
		{
			heading = lastTurnAngle;
		}
		else
			lastTurnAngle = heading;
		// Enters step 3 once, when hp reaches the floor. Flag 0x100 on the player makes its
		// canAttack return false.
		if ((spec.weight > 0) && (hp <= spec.weight) && (step != 3))
		{
			step = 3;
			GameScreen.instance.bossFinalPhase = true;
			target.flags |= 0x100;
		}
		switch (step)
		{
			case 0:
				// Approach until inside 3/4 range. Step 1 returns to 0 only beyond range, so the
				// step does not flip back and forth.
				if (TileMap.toTargetDistance < spec.range * 3 / 4)
				{
					step = 1;
					break;
				}
				targetX = heading;
			break;

			case 1:
				// Closer than three times its radius it backs off (step 2). Beyond range it closes
				// in again (step 0). Otherwise it moves a quarter turn (102944) off the heading,
				// and the side depends on which half of the turn the heading is in.
				if (TileMap.toTargetDistance < spec.score * 3)
				{
					step = 2;
				}
				else if (TileMap.toTargetDistance > spec.range)
				{
					step = 0;
				}
				else if (heading <= 205888)
				{
					targetX = heading - 102944;
				}
				else
				{
					targetX = heading + 102944;
				}
			break;
			
			case 2:
				if (TileMap.toTargetDistance > spec.range * 3 / 4)
				{
					step = 1;
					break;
				}
				// Half a turn: straight away from the player.
				targetX = heading + 205888;
			break;
			
			case 3:
				targetX = heading;
			break;

			default:
			break;
		}
		// No travel limit: the actor keeps going along targetX until the heading changes.
		targetY = Integer.MAX_VALUE;
		hasTarget = true;
	}

	/**
	 * Moves only when either axis is farther than its range. The heading snaps to spec.rate
	 * directions, and getBaseSpeed serves as the travel limit.
	 */
	private void moveTowardsIfFar(int x, int y, int rangeX, int rangeY)
	{
		int dx = x - posX;
		int dy = y - posY;
		if ((Math.abs(dx) > rangeX) || (Math.abs(dy) > rangeY))
		{
			TileMap.computeTarget(dx, dy);
			hasTarget = true;
			targetX = normalizeForSize(TileMap.toTargetAngle);
			targetY = getBaseSpeed();
		}
	}

	private void followTarget()
	{
		Actor leader = GameScreen.instance.findBySlot(targetSlot);
		if (null == leader)
			return;
		// A follower rising or dropping on its own ignores the leader until it lands or is up.
		if (0 != phase && 3 != phase)
			return;
		leader.getPosition(scratch, 3);

		// Takes x and y from the leader's drawn point plus the stored offset, and the leader's
		// origin height.
		setPositionXyz(scratch[0] + offsetX, scratch[1] + offsetY, leader.originZ);
		// Follows the leader's phase changes, so a follower rises and drops with its leader.
		if (1 == leader.phase)
		{
			startRise();
			return;
		}
		if (2 == leader.phase)
		{
			startDrop();
		}
	}

	public final void bindTo(Actor leader)
	{
		targetSlot = leader.slot;
		offsetX = originX - leader.originX;
		offsetY = originY - leader.originY;
	}

	/**
	 * A mode 5 follower ends when its leader is missing or ending.
	 */
	public final void checkLeader()
	{
		if (spec.mode != 5)
			return;
		if ((flags & 0x800000) != 0)
			return;
		Actor leader = GameScreen.instance.findBySlot(targetSlot);
		if ((leader == null) || (leader.flags & 0x800000) != 0)
		{
			update();
		}
	}

	/**
	 * Advances the actor's animation and movement by the elapsed time.
	 */
	public final void tick(int dt)
	{
		// Order matters: phase and timer updates can end the actor before the handlers run.
		checkLeader();
		if (phase != 0)
			updatePhase();
		++tickCount;
		elapsed += dt;
		
		if ((flags & 0x80000000) != 0)
			blinkTimer -= dt;
		// A negative lifeTime means no limit. After it runs out once, it is not counted down
		// again.
		if (((flags & 0x40000000) != 0) && lifeTime >= 0)
		{
			lifeTime -= dt;
			if (lifeTime <= 0)
			{
				update();
			}
		}
		// Sampled before the handlers, so their moves count as a change.
		getPosition(prevPos, 3);
		boolean moving = runHandlers();
		advanceFrame(dt);
		updatePathTarget();
		turnStep(dt);
		advanceAlong(dt);

		getPosition(curPos, 3);
		boolean changed;
		if ((prevPos[0] == curPos[0]) && (prevPos[1] == curPos[1])
				&& (prevPos[2] == curPos[2]))
		{
			changed = false;
		}
		else
		{
			changed = true;
		}
		if (changed)
		{
			// Only idle (0) or unset states become moving (1) and back, so stun, dying and action
			// states run their own course.
			if (state == 0 || state == -1)
			{
				setState((byte)1);
			}
		}
		else if (state == 1 || state == -1)
			setState((byte)0);
		// An actor that was busy before the handlers, for example one whose move finished during
		// advanceAlong, gets a second chance to act in the same tick.
		if (!moving)
		{
			runHandlers();
		}

		// Flag 0x200 runs the contact abilities even without movement.
		if ((changed || (flags & 0x200) != 0)
				&& canHandleEvent())
		{
			applyMask(SaveData.contactAbilities);
		}
		// Kind 0 reports where it is every tick.
		if (spec.kind == 0)
		{
			GameScreen.instance.handleTap(curPos[0], curPos[1]);
		}
	}

	/**
	 * Renders the given layer of the actor.
	 */
	public final void draw(Graphics g, byte layer)
	{
		// Blinking starts once blinkTimer is at or below 0, and hides the actor while blinkTimer /
		// blinkPeriod is even. Example, period 100: -50 gives 0 (hidden), -150 gives -1 (shown),
		// -250 gives -2 (hidden). Java truncates toward zero, so the whole first period is hidden.
		if ((flags & 0x80000000) != 0 && blinkTimer <= 0
				&& 0 != spec.blinkPeriod && ((blinkTimer / spec.blinkPeriod & 1) == 0))
		{
			return;
		}
		if (layer == 1)
		{
			if ((flags & 0x100000) != 0)
			{
				// Ellipse of radius spec.score >> 12 and half that height, drawn in green around
				// the ground point.
				int r = spec.score >> 12;
				int halfH = r >> 1;
				getPosition(scratch, 6);
				g.setColor(65280);
				g.drawArc(scratch[0] - r, scratch[1] - halfH, 2 * r, 2 * halfH, 0,
						360);
			}
			byte sprite = spec.groundSprite;
			if (spec.payload != null)
			{
				// payload gives one sprite per facing and replaces groundSprite.
				sprite = spec.payload[facingDir];
			}
			drawSprite(g, sprite, (byte)6, false);
		}
		// The body is not drawn while the actor is up out of the scene (phase 3).
		if ((layer == 3) && (frameCount != 0) && (phase != 3))
		{
			drawSprite(g, spec.map[state][facingDir][frame], (byte)5, true);
		}
	}
	
	/**
	 * frame selects the screen point: 5 keeps height, 6 projects to the ground. The clip read at
	 * entry is restored, so whatever clip the shadow and frame drawing leave does not reach later
	 * drawing. check lets the sprite clear drawPending during a rise.
	 */
	public final void drawSprite(Graphics g, byte sprite, byte frame, boolean check)
	{
		if (sprite == -1)
			return;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		drawShadow(g, spec.dir, sprite);

		getPosition(scratch, frame);
		getPosition(scratchB, 4);
		// scratchB holds the ground screen point (frame 4), and its y goes to drawFrame along with
		// the sprite's own point.
		GameScreen.instance.drawFrame(g, spec.dir, sprite, scratch[0], scratch[1], scratchB[1]);
		if (check && !isClearOf(spec.dir, sprite, scratch[0], scratch[1]))
		{
			drawPending = false;
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	/**
	 * Sets the waiting flag and schedules its release after {@code delay}.
	 */
	public final void queueAction(int delay)
	{
		// Command 0 clears the waiting flag after delay, and updateStateMachine holds its step
		// while the flag is set.
		flags |= 0x40000;
		GameScreen.instance.schedule((byte)0, this, delay, 0, 0, 0);
	}

	/**
	 * Command 3 clears flagBits after delay whether or not they were set here, so the call can
	 * also end bits that were set before.
	 */
	public final void applyFlags(int delay, int flagBits, boolean set)
	{
		if (set)
		{
			flags |= flagBits;
		}
		GameScreen.instance.schedule((byte)3, this, delay, flagBits, 0, 0);
	}

	/**
	 * Runs a scheduled command.
	 */
	public final void handleCommand(byte command, int value, int arg1, int arg2)
	{
		// Commands come from GameScreen.schedule: 0 ends a wait, 1 ends the actor, 2 and 3 set and
		// clear flags, 4 to 7 switch use and target bits, and 8 stops and moves.
		switch (command)
		{
			case 0:
				flags &= ~0x40000;
				return;
			case 1:
				update();
				return;
			case 2:
				flags |= value;
				return;
			case 3:
				flags &= ~value;
				return;
			case 4:
				enableUse(value);
				return;
			case 5:
				disableUse(value);
				return;
			case 6:
				enableTarget(value);
				return;
			case 7:
				disableTarget(value);
				return;
			case 8:
				stopAndSnap();
				moveToXyz(value, arg1, arg2);
				return;
			case 9:
				// For actors without flag 0x20000000, moveSpeed is their speed.
				moveSpeed = value;
				break;
			default: 
				break;
		}
	}

	/**
	 * The attacker's tag is the damage and its spec's sharedBuffer is the stun time.
	 */
	public final void takeHitFrom(Actor attacker)
	{
		takeDamage(attacker.tag, attacker.spec.sharedBuffer);
	}

	public final void takeDamage(int amount, int stunTime)
	{
		// Example: hp 50, weight 10, hit for 60 gives -10, clamped to 10. hp is not at or below 0,
		// so it does not end here, but updateStateMachine sees hp <= weight and finishes the
		// stage.
		if ((flags & 0x80) == 0)
		{
			hp -= amount;
			if (hp < spec.weight)
			{
				hp = spec.weight;
			}
			// A stun already in progress is not restarted by a second hit.
			if ((stunTime > 0) && (state != 3))
			{
				setState((byte)3);
				frameTime = 0;
				animDuration = stunTime;
			}
			if (hp <= 0)
			{
				update();
			}
			if (spec.kind == 0)
			{
				ResourceLoader.vibrate(100);
			}
			if (spec.kind == 71)
			{
				ResourceLoader.playMusic(-1);
			}
		}
		// Even with damage blocked, a mode 4 actor that is not ending is sent to step 100.
		if ((flags & 0x800000) == 0)
			switch (spec.mode)
			{
				case 4:
					step = 100;
					break;
				default:
					break;
			}
	}

	public final boolean takePickup(Actor pickup)
	{
		return applyEffect(pickup.spec.meta, pickup.spec.indexA);
	}

	/**
	 * Applies a pickup: heal, points or an extra charge.
	 */
	public final boolean applyEffect(byte kind, int amount)
	{
		switch (kind)
		{
			case 0:
				// Returns false at full health, so applyRule leaves the pickup in place. Example:
				// hp 80, max 100, amount 30 gives 100.
				if (hp >= spec.spriteY)
				{
					return false;
				}
				hp = (short)Math.min(hp + amount, spec.spriteY);
				ResourceLoader.playMusic(-1);
				break;
	
			case 1: 
				GameScreen.instance.points += amount;
				ResourceLoader.playMusic(-1);
				break;
			
			case 2:
				hitCount++;
				break;

			default:
				break;
		}
		return true;
	}

	/**
	 * Spawns the pending effect at the actor's position and clears it.
	 */
	public final void flushPending()
	{
		if ((pendingEffect == -1) || (pendingEffect == 0))
		{
			return;
		}
		getPosition(scratchC, 3);
		GameScreen.instance.spawnAt(pendingEffect, false, 0, scratchC);
		pendingEffect = -1;
	}

	public final boolean applyMask(int mask)
	{
		// A bit is first tried as a dry run (apply false) unless SaveData.flags marks it to skip
		// that. The first ability that then applies ends the scan, so each call applies at most
		// one ability.
		for (byte b = 0; b < 32; b++)
		{
			if ((mask & (1 << b)) == 0)
				continue;
			if (!(!SaveData.flags[b] && !tryAbility(b, false)))
			{
				if (tryAbility(b, true))
					return true;
			}
		}

		return false;
	}

	/**
	 * A dry run checks everything and counts targets without changing anything. Rule ability*2+1
	 * is per target and ability*2 is for the actor itself: ability 2 uses rules 5 and 4.
	 */
	public final boolean tryAbility(byte ability, boolean apply)
	{
		if ((getUsableAbilities() & (1 << ability)) == 0)
			return false;
		// Abilities paired with this one in SaveData.extra must succeed first, with the same apply
		// setting, so a real run also applies them.
		if (!checkRequired(this, ability, SaveData.extra, apply))
			return false;
		int count = 0;
		int idx = GameScreen.instance.spriteCount() - 1;
		// Scans from the last sprite backward and stops after SaveData.tags[ability] matches.
		while ((count < SaveData.tags[ability]) && (idx >= 0))
		{
			Actor target;
			if (((target = GameScreen.instance.getSprite(idx--)).getTargetAbilities() & (1 << ability)) == 0)
				continue;
			// Skips itself and the actor in targetSlot, so a shot cannot hit its own shooter.
			if (this == target || this.targetSlot == target.slot)
				continue;
			if ((target.getTargetAbilities() & (1 << ability)) == 0)
				continue;
			if (!inRange(this, target, ability))
				continue;
			if (!checkRequired(target, ability, SaveData.cells, apply))
				continue;
			int rule = ability * 2 + 1;
			if (!checkSpecialRule(this, target, rule))
				continue;
			if (apply)
			{
				applyRule(this, target, rule);
				short len;
				if ((len = SaveData.lengths[ability]) > 0)
				{
					// Cooldown on the target: this ability's target bit stays off for
					// lengths[ability], until scheduled command 6 turns it back on.
					target.disableTarget(ability);
					GameScreen.instance.schedule((byte)6, target, len, ability, 0, 0);
				}
			}
			count++;
		}
		// Fewer matches than counts[ability] fails the ability; a count of 0 needs no target.
		if (count < SaveData.counts[ability])
			return false;
		int rule = ability * 2 + 0;
		if (!checkSpecialRule(this, null, rule))
			return false;
		if (apply)
		{
			applyRule(this, null, rule);
			short len;
			if ((len = SaveData.indices[ability]) > 0)
			{
				// Cooldown on the actor itself: its use bit stays off until scheduled command 4 turns it
				// back on.
				disableUse(ability);
				GameScreen.instance.schedule((byte)4, this, len, ability, 0, 0);
			}
		}
		return true;
	}

	public static final void recordPositions(Actor source, Actor target, byte ability)
	{
		if (source != null)
			source.getPosition(posA, 3);
		if (target != null)
			target.getPosition(posB, 3);
	}

	/**
	 * offsets[ability] = Integer.MAX_VALUE means on screen is in range. Otherwise the larger axis
	 * gap minus both radii must lie in [minRanges, offsets]. Example: gaps 300 and 100, radii 50
	 * and 40: 300 - 90 = 210.
	 */
	public static final boolean inRange(Actor source, Actor target, byte ability)
	{
		if (SaveData.offsets[ability] == Integer.MAX_VALUE)
			return GameScreen.instance.isOnScreen(target);
		recordPositions(source, target, ability);
		int dist = Math.max(
						Math.abs(posA[0] - posB[0]),
						Math.abs(posA[1] - posB[1]))
						- source.spec.score - target.spec.score;
		if (dist >= SaveData.minRanges[ability] && dist <= SaveData.offsets[ability])
			return true;
		return false;
	}

	/**
	 * pairs holds (ability, required ability) pairs. Each match is tried on source through
	 * tryAbility, so requirements can chain.
	 */
	public static final boolean checkRequired(
					Actor source, byte ability, byte[] pairs, boolean apply)
	{
		if (pairs != null)
			for (int i = 0; i < pairs.length; i += 2)
				if (ability == pairs[i])
					if (!source.tryAbility(pairs[i + 1], apply))
						return false;
		return true;
	}

	/**
	 * Extra conditions of some rules. For the side shots (1, 3, 5, 7) this
	 * also aims at the target and leaves the aim in {@link #hitX} and
	 * {@link #hitY}.
	 */
	public static final boolean checkSpecialRule(Actor source, Actor target, int rule)
	{
		recordPositions(source, target, (byte)(rule / 2));
		if (rule == 22)
		{
			if (source.hitCount > 0)
				return true;
			return false;
		}
		if (rule != 5 && rule != 7 && rule != 1 && rule != 3)
		{
			if (rule == 49)
			{
				// The target must carry flag 0x80000 and be no longer than catchWindow into its
				// state.
				if ((target.flags & 0x80000) != 0 && target.stateTime <= target.spec.catchWindow)
					return true;
				return false;
			}
			// posA minus posB points from the target to the source, so rule 43 fails when the
			// target's heading is within a quarter turn of the source, that is, when the target
			// faces the source.
			if (rule == 43 && Math.abs(TileMap.angleDiff(TileMap.atan2Fixed(posA[0] - posB[0], posA[1] - posB[1]), target.angle)) < 102944)
				return false;
			return true;
		}
		SaveData data = source.spec;
		SaveData shot = GameScreen.instance.getSpec(data.shotSpec);
		boolean leftSide = rule == 5 || rule == 1;
		int dx = posB[0] - posA[0];
		int dy = posB[1] - posA[1];
		// side is the dot product of the target offset with a unit vector a quarter turn from the
		// heading; its sign says which side of the source the target is on.
		TileMap.computeOffset(source.angle + 102944, 65536);
		int side = TileMap.fixedMul(TileMap.offsetX, dx) + TileMap.fixedMul(TileMap.offsetY, dy);
		if ((leftSide && side >= 0 || !leftSide && side < 0) && shot != null)
		{
			int aim = source.angle + (leftSide ? 102944 : -102944);
			int speed = target.getMoveSpeed();
			TileMap.computeOffset(target.angle, speed);
			int vx = TileMap.offsetX;
			int vy = TileMap.offsetY;
			// time at which a shot can meet the moving target
			if (TileMap.solveQuadratic(TileMap.fixedMul(speed, speed) - TileMap.fixedMul(shot.lives, shot.lives),
					2 * (TileMap.fixedMul(dx, vx) + TileMap.fixedMul(dy, vy)),
					TileMap.fixedMul(dx, dx) + TileMap.fixedMul(dy, dy)))
			{
				int time = Math.max(TileMap.solutionA, TileMap.solutionB);
				int low = aim - data.aimSpread;
				int high = aim + data.aimSpread;
				TileMap.computeTarget(dx + TileMap.fixedMul(time, vx), dy + TileMap.fixedMul(time, vy));
				int heading = TileMap.toTargetAngle;
				int dist = TileMap.toTargetDistance;
				// The intercept counts only within aimSpread of the side direction.
				if (TileMap.isAngleBetween(heading, low, high))
				{
					hitX = heading;
					hitY = dist;
					return true;
				}
			}
			// Rules 1 and 3 still fire straight out to that side, at shot.range, when no
			// intercept fits.
			if (rule == 1 || rule == 3)
			{
				hitX = TileMap.wrapAngle(aim);
				hitY = shot.range;
				return true;
			}
		}
		return false;
	}

	public static final void applyRule(Actor source, Actor target, int rule)
	{
		byte idx;
		recordPositions(source, target, (byte)(rule / 2));
		// Damage rules hit the target with the source's tag. Rules 39 and 29 also lunge in the
		// second chain below.
		if ((rule == 11) || (rule == 25) || (rule == 39)
				|| (rule == 29) || (rule == 51) || (rule == 53)
				|| (rule == 57) || (rule == 55))
		{
			target.takeHitFrom(source);
		}
		else if ((rule == 50) || (rule == 56) || (rule == 54))
		{
			// A mode 4 actor goes into its step 100 retreat with abilities off instead of ending.
			// Either way, the tier effect appears at the source.
			if (source.spec.mode == 4)
			{
				source.flags |= 0x1000;
				source.flags |= 0x2000;
				source.step = 100;
			}
			else
			{
				source.update();
			}
			if (-1 != (idx = source.spec.tier))
			{
				GameScreen.instance.spawnAt(idx, false, 0, posA);
			}
		}
		else if (rule == 49)
		{
			target.setState((byte)11);
		}
		if ((rule == 39) || (rule == 29))
		{
			source.setState((byte)5);
			// Mode 3 sets both angles, so the actor faces the target at once.
			source.moveToPoint(posB, (byte)3);
		}
		else if ((rule == 23) || (rule == 27))
		{
			source.setState((byte)6);
			source.moveToPoint(posB, (byte)3);
			spawnProjectile(source, null, posA, posB, -1, true);
			GameScreen.instance.hitCounter++;
			ResourceLoader.playMusic(-1);
		}
		else if (rule == 22)
		{
			source.hitCount--;
		}
		else if ((rule == 5) || (rule == 7) || (rule == 1) || (rule == 3))
		{
			SaveData shot;
			if (null != (shot = GameScreen.instance.getSpec(source.spec.shotSpec)))
			{
				int endX = 0;
				int endY = 0;
				int offX;
				int offY;
				TileMap.computeOffset(hitX, hitY);
				scratch[0] = posA[0] + TileMap.offsetX;
				scratch[1] = posA[1] + TileMap.offsetY;
				scratch[2] = posA[2];
				// Both ends move back by a third of the radius along the heading. offX and offY
				// equal that same third, so the three shots start at -1/3, 0 and +1/3. Example:
				// score 90 gives shots at -30, 0 and +30.
				TileMap.computeOffset(source.angle, source.spec.score / 3);
				posA[0] -= TileMap.offsetX;
				posA[1] -= TileMap.offsetY;
				scratch[0] -= TileMap.offsetX;
				scratch[1] -= TileMap.offsetY;
				offX = TileMap.offsetX * 2 / 2;
				offY = TileMap.offsetY * 2 / 2;
				int spare = 0;
				short damage;
				// Damage is split three ways, from the player stat or the spec's tag value.
				if (source.hasPlayerFlag())
				{
					damage = (short)TileMap.fixedToInt(GameScreen.instance.playerStat(2) / 3);
				}
				else
					damage = (short)(source.spec.spriteZ / 3);
				// three parallel shots
				for (int i = 0; i < 3; i++)
				{
					spawnProjectile(source, null, posA, scratch, damage, false);
					posA[0] += offX;
					posA[1] += offY;
					scratch[0] += offX;
					scratch[1] += offY;
				}
				ResourceLoader.playMusic(-1);
			}
		}
		else if (rule == 9)
		{
			target.getPosition(scratch, 5);
			source.offsetX = scratch[0];
			source.offsetY = scratch[1];
			source.setState((byte)9);
			GameScreen.instance.hitCounter++;
		}
		else if (rule == 24)
		{
			source.setState((byte)7);
			GameScreen.instance.hitCounter++;
		}
		else if (rule == 17 || rule == 61)
		{
			source.setState((byte)8);
			source.moveToPoint(posB, (byte)3);
			target.flushPending();
			GameScreen.instance.hitCounter++;
		}
		else if (rule == 35 || rule == 13)
		{
			source.setState((byte)8);
			source.moveToPoint(posB, (byte)3);
			GameScreen.instance.hitCounter++;
		}
		else if (rule == 19)
		{
			source.setPathNode(target.slot);
		}
		else if (rule == 37 || rule == 45)
		{
			spawnProjectile(source, target, posA, posB, -1, false);
		}
		if (rule == 61)
		{
			// Pushes the target along the source's heading by the target's range. Flag 4 makes
			// stopAndSnap end the target when the push stops.
			TileMap.computeOffset(source.angle, target.spec.range); 
			scratch[0] = TileMap.offsetX;
			scratch[1] = TileMap.offsetY;
			scratch[2] = 0;
			target.moveBy(scratch);
			target.flags |= 4;
		}
		else if (rule == 62)
		{
			source.setState((byte)5);
		}
		else if (rule == 41)
		{
			// A pickup that is refused stays. Its effect spans from the pickup up to z 536870911,
			// unless effects are suppressed.
			if (source.takePickup(target))
			{
				if (-1 != (idx = target.spec.pickupEffect))
				{
					if (!GameScreen.instance.effectsSuppressed())
					{
						System.arraycopy(posA, 0, scratch, 0, 3);
						scratch[2] = 536870911;
						GameScreen.instance.spawnBetween(idx, false, 0, posA, scratch);
					}
				}
				target.update();
			}
		}
	}

	public final int getUsableAbilities()
	{
		if ((flags & 0x1000) != 0)
			return 0;
		return spec.usableAbilities & useMask;
	}

	public final int getTargetAbilities()
	{
		if ((flags & 0x2000) != 0)
			return 0;
		return spec.targetAbilities & targetMask;
	}

	public final void enableUse(int i)
	{
		useMask |= (1 << i);
	}

	public final void disableUse(int i)
	{
		useMask &= ~(1 << i);
	}

	public final void enableTarget(int i)
	{
		targetMask |= (1 << i);
	}

	public final void disableTarget(int i)
	{
		targetMask &= ~(1 << i);
	}

	/**
	 * The height lifts are added to the z of from and to and taken off again at the end, so the
	 * caller's arrays come back as they were. fixed aims along a heading with no limit; otherwise
	 * the shot flies to the point. A tag of -1 keeps the shot spec's own damage.
	 */
	public static final void spawnProjectile(
					Actor source, Actor target,
					int[] from, int[] to,
					int tag, boolean fixed)
	{
		SaveData data;
		int toLift;
		int fromLift = toLift = getStatValue(data = source.spec);
		if (target != null)
			toLift = getOtherStat(data, target.spec);
		from[2] += fromLift;
		to[2] += toLift;
		Actor shot;
		if ((shot = GameScreen.instance.spawnAt(data.shotSpec, false, 0, from)) != null)
		{
			if (fixed)
				shot.moveToward(to, Integer.MAX_VALUE);
			else
				shot.moveTo(to);
			shot.targetSlot = source.slot;
			// With dt 0 the turn step is 0, except for a turn speed of Integer.MAX_VALUE, which
			// takes the heading at once before the shot is pushed launchDistance out.
			shot.turnStep(0);
			shot.moveAlongDirection(data.launchDistance);
			if (tag >= 0)
				shot.tag = (short)tag;
			GameScreen.instance.spawnOn(data.trailEffect, false, 0, shot);
		}
		from[2] -= fromLift;
		to[2] -= toLift;
	}

	/**
	 * A null table or an index outside it gives 0.
	 */
	public static final int lookupStat(SaveData data, int i)
	{
		if ((data.heightOffsets == null)
				|| ((i < 0) || (i >= data.heightOffsets.length)))
		{
			return 0;
		}
		return data.heightOffsets[i];
	}

	public static final int getStatValue(SaveData data)
	{
		return lookupStat(data, data.heightIndex);
	}

	public static final int getOtherStat(SaveData data, SaveData other)
	{
		return lookupStat(other, data.targetHeightIndex);
	}

	public final boolean isWithinRange(int x, int y, int radius)
	{
		// Flag 0x40 keeps the actor out of every range test.
		if ((flags & 0x40) != 0)
		{
			return false;
		}
		getPosition(scratch, 3);
		if ((TileMap.approxDistance(x - scratch[0], y - scratch[1])) < (spec.score
				+ radius))
		{
			return true;
		}
		return false;
	}

	/**
	 * Turns a direction index out of {@code unit} directions into an angle.
	 */
	public static final int stepToAngle(int value, int unit)
	{
		// A unit of 411776 means free angles, passed through as they are. Example: unit 8, value 3
		// gives 154416, and -1 floorMods to 7, giving 360304.
		if (unit == 411776)
		{
			return value;
		}
		return TileMap.floorMod(value, unit) * 411776 / unit;
	}

	/**
	 * Rounds an angle to the nearest of {@code unit} directions.
	 */
	public static final int snapAngle(int value, int unit)
	{
		if (unit == 411776)
		{
			return value;
		}
		int x = TileMap.wrapAngle(value);
		// Adding half a turn before dividing rounds to the nearest index. Example: 60000 with unit
		// 8 gives 685888 / 411776 = 1, so 51472.
		int index = (x * unit + 205888) / 411776;
		return stepToAngle(index, unit);
	}

	public final int scaleForSize(int value)
	{
		return stepToAngle(value, spec.rate);
	}

	public final int normalizeForSize(int value)
	{
		return snapAngle(value, spec.rate);
	}

	public final int addAngleStep(int value, int steps)
	{
		if (spec.rate == 411776)
		{
			return TileMap.wrapAngle(value + steps);
		}
		int x = TileMap.wrapAngle(value);
		int index = (x * spec.rate + 205888) / 411776;
		int snapped = scaleForSize(index);
		// If rounding went up past x, the first step is already taken. Example, unit 8: x 40000
		// rounds to 51472, so adding one step gives 51472 rather than 102944.
		if (TileMap.normalizeAngle(snapped - x) > 0)
		{
			steps--;
		}
		return scaleForSize(index + steps);
	}

	public final int subAngleStep(int value, int steps)
	{
		if (spec.rate == 411776)
		{
			return TileMap.wrapAngle(value - steps);
		}
		int x = TileMap.wrapAngle(value);
		int index = (x * spec.rate + 205888) / 411776;
		int snapped = scaleForSize(index);
		// Mirror of addAngleStep: rounding down past x already counts as one step back.
		if (TileMap.normalizeAngle(snapped - x) < 0)
		{
			steps--;
		}
		return scaleForSize(index - steps);
	}

	/**
	 * Aims from the move's origin, not the drawn point.
	 */
	public final void moveToPoint(int[] pos, byte mode)
	{
		TileMap.computeTarget(pos[0] - originX, pos[1] - originY);
		setAngle(TileMap.toTargetAngle, mode);
	}

	public final void moveToPointXyz(int x, int y, int z, byte mode)
	{
		TileMap.computeTarget(x - originX, y - originY);
		setAngle(TileMap.toTargetAngle, mode);
	}

	/**
	 * Sets the target angle (bit 2) and/or the current angle (bit 1).
	 */
	public final void setAngle(int value, byte mode)
	{
		if (value != Integer.MIN_VALUE)
		{
			value = TileMap.wrapAngle(value);
			if ((mode & 2) != 0)
			{
				targetAngle = value;
			}
			if ((mode & 1) != 0)
			{
				angle = value;
				// With presenceMask 0x1000 the facing sectors start at angle 0 (floor); otherwise
				// they are centred on it (round, with modulo). Example, 4 directions, value
				// 400000: floor gives 3, round gives 4 % 4 = 0.
				if (spec.directions != 0)
				{
					if ((spec.presenceMask & 0x1000) != 0)
					{
						facingDir = (byte)(value * spec.directions / 411776);
					}
					else
					{
						facingDir = (byte)((value * spec.directions + 205888) / 411776 % spec.directions);
					}
				}
			}
		}
	}

	public final void turnStep(int dt)
	{
		int turnSpeed;
		if (((turnSpeed = getTurnSpeed()) == 0) || (angle == targetAngle))
		{
			return;
		}
		if (turnSpeed == Integer.MAX_VALUE)
		{
			setAngle(targetAngle, (byte)1);
			return;
		}
		// The turn speed is per second. The step is clamped so it never overshoots the target
		// angle, and it goes the short way round.
		int turn = turnSpeed * dt / 1000;
		int diff;
		if ((diff = TileMap.normalizeAngle(targetAngle - angle)) < 0)
		{
			turn = -turn;
		}
		if ((diff > 0 && turn > diff) || (diff < 0 && turn < diff))
		{
			turn = diff;
		}
		setAngle(angle + turn, (byte)1);
	}

	public final int getMoveSpeed()
	{
		int c = spec.lives;
		if (hasPlayerFlag())
			c = GameScreen.instance.playerStat(0);
		// Without flag 0x20000000 the speed is moveSpeed. setPosition zeroes it, so the actor
		// then counts as not moving.
		if ((flags & 0x20000000) == 0)
			c = moveSpeed;
		return c;
	}
	
	public final int getBaseSpeed()
	{
		int c = spec.lives;
		if (hasPlayerFlag())
			c = GameScreen.instance.playerStat(0);
		return c;
	}
	
	public final int getTurnSpeed()
	{	
		if (!hasPlayerFlag())
			return spec.timer;
		return GameScreen.instance.playerStat(1);
	}
	
	/**
	 * Frames 4 and 6 project the point at ground height and 5 keeps its height. Under flag
	 * 0x1000000 they return the stored offset instead and leave out[2] unchanged.
	 */
	public final void getPosition(int[] out, int frame)
	{
		switch (frame)
		{
			case 0:
					out[0] = originX;
					out[1] = originY;
					out[2] = originZ;
				break;
				
			case 1:
					out[0] = posX;
					out[1] = posY;
					out[2] = posZ;
				break;
					
			case 2:
					out[0] = projX;
					out[1] = projY;
					out[2] = projZ;
				break;
				
			case 3:
					out[0] = interpX;
					out[1] = interpY;
					out[2] = interpZ;
				break;
			case 4:
			case 5:
			case 6:
				if ((flags & 0x1000000) != 0)
				{
					out[0] = offsetX;
					out[1] = offsetY;
					break;
				}
				getPosition(scratchPos, 3);
				if (frame == 4)
				{
					scratchPos[2] = 0;
				}
				else if (frame == 6)
					scratchPos[2] = 0;
				out[0] = GameScreen.screenX(scratchPos);
				out[1] = GameScreen.screenY(scratchPos);
				break;
			default:
				break;
		}
	}

	public final void setPosition(int[] pos)
	{
		setPositionXyz(pos[0], pos[1], pos[2]);
	}

	/**
	 * Teleports the actor: origin and destination coincide, and speed 0 makes isMoving false.
	 */
	public final void setPositionXyz(int x, int y, int z)
	{
		posX = x;
		originX = x;
		posY = y;
		originY = y;
		posZ = z;
		originZ = z;
		pathNode = -1;
		travelled = 0;
		travelTotal = 0;
		moveSpeed = 0;
		recomputeDisplay();
	}

	public final void moveBy(int[] offset)
	{
		moveByXyz(offset[0], offset[1], offset[2]);
	}

	public final void moveByXyz(int dx, int dy, int dz)
	{
		moveToXyz(originX + dx, originY + dy, originZ + dz);
	}

	public final void moveTo(int[] pos)
	{
		moveToXyz(pos[0], pos[1], pos[2]);
	}

	/**
	 * Ignored while a move is running, unless flag 0x20000000 is set, so callers stop first. The
	 * move starts at the origin, which a stopped actor has at its current point. Distance is taken
	 * over all three axes.
	 */
	public final void moveToXyz(int x, int y, int z)
	{
		if (!canAct())
			return;
		int dist = TileMap.approxDistance(TileMap.approxDistance(x - originX, y - originY), z - originZ);
		moveToPointXyz(x, y, z, (byte)2);
		moveSpeed = spec.lives;
		travelLimit = dist;
		travelled = 0;
		travelTotal = dist;
		posX = x; 
		posY = y;
		posZ = z;
	}

	public final void moveToward(int[] pos, int limit)
	{
		TileMap.computeTarget(pos[0] - originX, pos[1] - originY);
		setTargetHeadingXY(TileMap.toTargetAngle, limit);
	}

	public final void setTargetHeadingXY(int heading, int limit)
	{
		if (!canAct())
			return;
		setAngle(heading, (byte)2);
		moveSpeed = spec.lives;
		travelLimit = limit;
		travelled = 0;
		travelTotal = 0;
	}
	
	public final void setPathNode(int node)
	{
		if (!canAct())
			return;
		moveSpeed = spec.lives;
		pathNode = node;
		travelled = 0;
	}
	
	public final void stopAndSnap()
	{
		// Freezes the actor at its drawn point. Flag 4, set by rule 61's push, ends the actor when
		// it stops.
		if (!isMoving())
			return;
		getPosition(scratch, 3);
		setPosition(scratch);
		if ((flags & 4) != 0)
		{
			update();
		}
	}

	/**
	 * Retargets the movement at the actor followed through {@link #pathNode}.
	 */
	public final void updatePathTarget()
	{
		if (pathNode == -1)
			return;
		Actor node;
		if (null == (node = GameScreen.instance.findBySlot(pathNode)))
			return;
		node.getPosition(scratch, 3);
		posX = scratch[0];
		posY = scratch[1];
		posZ = scratch[2];
		// Re-aims every tick at the node's current point, measuring from the origin; travelled is
		// kept, so progress carries on toward the new point.
		int h = TileMap.approxDistance(posX - originX, posY - originY);
		moveToPointXyz(posX, posY, posZ, (byte)2);
		travelLimit = h;
		travelTotal = h;
	}
	
	public final void advanceAlong(int dt)
	{
		if (!isMoving())
			return;
		// Speed is per second, so the move per tick is speed * dt / 1000.
		moveAlongDirection((getMoveSpeed() * dt) / 1000);
	}
	
	public final void addTravel(int amount)
	{
		travelled += amount;
		recomputeDisplay();
	}
	
	/**
	 * Moves origin and destination together, so the interpolated point shifts while travelled only
	 * counts up.
	 */
	public final void shiftPosition(int distance, int dx, int dy)
	{
		originX += dx;
		originY += dy;
		posX += dx;
		posY += dy;
		travelled += distance;
		recomputeDisplay();
	}
	
	/**
	 * Moves the actor by {@code amount}. Free movement tries neighbouring
	 * directions when the way is blocked.
	 */
	public final void moveAlongDirection(int amount)
	{
		int baseAngle, k;
		int candidate;
		int limit;
		int side;
		if (amount == 0)
			return;
		baseAngle = normalizeForSize(angle);
		int s = this.travelLimit;
		if ((flags & 0x20000000) != 0)
			s = Integer.MAX_VALUE;
		// Point-to-point move: clamps the step to what remains, undoes it and stops when blocked,
		// and stops when the limit is reached.
		if (travelTotal != 0)
		{
			if (s != Integer.MAX_VALUE && travelled + amount > s)
			{
				amount = s - travelled;
			}
			addTravel(amount);
			if (GameScreen.instance.isInside(this))
			{
				addTravel(-amount);
				stopAndSnap();
				return;
			}
			if (s != Integer.MAX_VALUE && travelled >= s)
			{
				stopAndSnap();
			}
			return;
		}
		byte dir = 0;
		boolean found = false;
		if (baseAngle == lastAngle)
			dir = moveDir;
		// Detours are tried only with flag 0x10000000, up to turnSpread steps each way. With
		// moveDir 0 they alternate: +1, -1, +2, -2. With 1 or 2, the remembered side comes first.
		int spread = 0;
		if ((flags & 0x10000000) != 0)
			spread = spec.turnSpread;
		for (k = 0; k < 1 + spread * 2; k++)
		{
			candidate = baseAngle;
			if (k != 0)
			{
				if (dir == 0)
				{
					if ((k & 1) == 1)
						candidate = addAngleStep(candidate, (k + 1) / 2);
					else
						candidate = subAngleStep(candidate, (k + 1) / 2);
				}
				else if (dir == 1)
				{
					if (k < 1 + spec.turnSpread)
						candidate = addAngleStep(candidate, k);
					else
						candidate = subAngleStep(candidate, k - spec.turnSpread);
				}
				else if (dir == 2)
				{
					if (k < 1 + spec.turnSpread)
						candidate = subAngleStep(candidate, k);
					else
						candidate = addAngleStep(candidate, k - spec.turnSpread);
				}
			}
			// Kind 0 moves at most 9/10 of a cell diagonal per step, so a single step stays
			// shorter than a cell.
			if (spec.kind == 0)
			{
				int h = TileMap.approxDistance(GameScreen.instance.cellWidth, GameScreen.instance.cellHeight);
				limit = h * 9 / 10;
				if (amount > limit)
					amount = limit;
			}
			TileMap.computeOffset(candidate, amount);
			shiftPosition(amount, TileMap.offsetX, TileMap.offsetY);
			if (GameScreen.instance.isInside(this))
			{
				shiftPosition(-amount, -TileMap.offsetX, -TileMap.offsetY);
				continue;
			}
			lastAngle = baseAngle;
			side = TileMap.normalizeAngle(candidate - baseAngle);
			moveDir = 0;
			if (side > 0)
				moveDir = 1;
			if (side < 0)
				moveDir = 2;
			if (s != Integer.MAX_VALUE && travelled >= s)
			{
				stopAndSnap();
			}
			found = true;
			break;
		}
		// Every direction blocked: the actor stops and goes idle.
		if (!found)
		{
			stopAndSnap();
			setState((byte)0);
		}
	}
	
	private void recomputeDisplay()
	{
		interpX = TileMap.lerp(originX, posX, 0, travelTotal, travelled);
		interpY = TileMap.lerp(originY, posY, 0, travelTotal, travelled);
		interpZ = TileMap.lerp(originZ, posZ, 0, travelTotal, travelled);
		if (((flags & 0x4000000) != 0)
						&& travelTotal != 0
						&& ((originX != posX) || (originY != posY)))
		{
			// arc along the way
			interpZ += (int)((long)(travelled * spec.arcHeight / 2)
							* (travelTotal - travelled) / travelTotal);
		}
		boolean plain = ((flags & 0x2000000) == 0);
		projX = plain ? interpX : GameScreen.instance.wrapX(interpX);
		projY = plain ? interpY : GameScreen.instance.wrapY(interpY);
		projZ = interpZ;
	}

	public final boolean hasSpriteFrames(byte kind)
	{
		if (spec.map != null)
		{
			if (kind < 0 || kind >= spec.map.length)
				return false;
			if (spec.map[kind] != null)
				return true;
		}
		return false;
	}

	/**
	 * Switches to a new state, applying the leave and enter flags of the
	 * spec's table.
	 */
	public final void setState(byte newState)
	{
		// Entering the current state again, or a state with no frames, does nothing, so frames and
		// timers do not restart.
		if (state == newState)
			return;
		if (!hasSpriteFrames(newState))
			return;
		SaveData data;
		int[] table = (data = spec).table;
		if (state >= 0 && state < spec.map.length)
		{
			flags |= table[data.exitFlagsOn + state];
			flags &= ~(table[data.exitFlagsOff + state]);
		}
		state = newState;
		frame = 0;
		// Frame count comes from the current facing's row of the map.
		frameCount = (byte)data.map[state][facingDir].length;
		frameTime = 0;
		animDuration = table[data.durationBase + state];
		stateTime = 0;
		if (state >= 0 && state < spec.map.length)
		{
			flags |= table[data.enterFlagsOn + state];
			flags &= ~(table[data.enterFlagsOff + state]);
		}
	}
	
	public final void advanceFrame(int dt)
	{
		if ((frameCount == 0) || (animDuration == Integer.MAX_VALUE))
		{
			return;
		}
		frameTime += dt;
		stateTime += dt;
		// Frame k ends at animDuration * (k + 1) / frameCount. Example: 400 ms with 4 frames
		// switches at 100, 200, 300 and 400, and the wrap resets frameTime to 0.
		int next = animDuration * (frame + 1)
				/ frameCount;
		if (frameTime < next)
		{
			return;
		}
		frame = (byte)((frame + 1) % frameCount);
		frameTime = animDuration * frame / frameCount;
		if (frame != 0)
		{
			return;
		}
		// At the end of a loop, flag 1 returns to idle and flag 2 ends the actor.
		if ((flags & 1) != 0)
		{
			setState((byte)0);
		}
		if ((flags & 2) != 0)
		{
			update();
		}
	}
	
	public final boolean isIdleState()
	{
		// States 2 (dying) and 3 (stunned) block movement and attacks.
		if (state == 2 || state == 3)
			return false;
		return true;
	}
	
	public final boolean isIdleAndNoDelay()
	{
		if (!isIdleState() || getMoveSpeed() != 0)
			return false;
		return true;
	}
	
	public final boolean isMoving()
	{
		if (!isIdleState() || getMoveSpeed() == 0)
			return false;
		return true;
	}
	
	public final boolean canAct()
	{
		// Without flag 0x20000000, a running move must finish before a new one is accepted.
		if ((flags & 0x20000000) == 0 && isMoving())
			return false;
		return true;
	}
	
	public final boolean canAttack()
	{
		if (!isIdleState()
				|| spec.mode == 0
				|| (flags & 0x100) != 0)
		{
			return false;
		}
		return true;
	}
	
	public final boolean canStartAction()
	{
		if ((flags & 0x4000) != 0
				|| ((flags & 0x400) != 0 && isMoving()))
		{
			return false;
		}
		return true;
	}
	
	public final boolean canHandleEvent()
	{
		if ((flags & 0x8000) != 0
				|| ((flags & 0x800) != 0 && isMoving()))
		{
			return false;
		}
		return true;
	}
	
	public final boolean hasPlayerFlag()
	{
		// Needs both presenceMask bits 1 and 4; such actors take speed, turn rate and damage from
		// playerStat.
		if ((spec.presenceMask & 5) == 5)
			return true;
		return false;
	}
	
	public final boolean isPhaseOne()
	{
		if (phase == 1)
			return true;
		return false;
	}
	
	/**
	 * Starts flying the actor up and out of the scene.
	 */
	public final void startRise()
	{
		switch (phase)
		{
			case 1:
			case 3:
				return;
			case 2:
				// A drop in progress reverses into a climb from the current point: the drop is
				// stopped there first, since a moving actor ignores a new order.
				getPosition(scratch, 3);
				setPosition(scratch);
				moveToXyz(scratch[0], scratch[1], scratch[2] - 16777216);
				drawPending = true;
				phase = 1;
				return;
			default:
				break;
		}
		// Snaps to 4 directions in the frame shifted by angleBias.
		setAngle(snapAngle(angle
							+ GameScreen.instance.angleBias, 4)
							- GameScreen.instance.angleBias,
							(byte)3);
		drawPending = true;
		phase = 1;
		getPosition(scratch, 3);
		drawX = GameScreen.screenX(scratch);
		drawY = GameScreen.screenY(scratch);
		// Rises toward z -16777216; startDrop heads for z 0. drawX/drawY keep the ground point
		// where drawShadow draws.
		scratch[2] = -16777216;
		moveTo(scratch);
		moveSpeed = spec.dropSpeed;
		flags &= ~0x20000;
		// 0xdfffffff clears 0x20000000, so speed comes from moveSpeed, which is set to
		// dropSpeed just above.
		flags &= 0xdfffffff;
	}
	
	/**
	 * Starts dropping the actor down to the ground.
	 */
	public final void startDrop()
	{
		// Only from the ground or from up; a rise in progress cannot turn into a drop.
		if (phase != 0 && phase != 3)
			return;
		phase = 2;
		getPosition(scratch, 3);
		scratch[2] = 0;
		drawX = GameScreen.screenX(scratch);
		drawY = GameScreen.screenY(scratch);
		moveTo(scratch);
		moveSpeed = spec.dropSpeed;
		flags &= ~0x20000;
		flags &= 0xdfffffff;
	}
	
	public final void updatePhase()
	{
		switch (phase)
		{			
			case 1:
				// The rise ends once drawSprite clears drawPending; an ending actor is then marked
				// done.
				if (!drawPending)
				{
					phase = 3;
					stopAndSnap();
					if ((flags & 0x800000) != 0)
					{
						flags |= 0x10000;
						return;
					}
				}
				break;
			case 2:
				// A drop ends when the actor stops moving at height 0.
				if (!isMoving())
				{
					phase = 0;
				}
				break;
			default:
				break;
		}
	}
	
	public final void drawShadow(Graphics g, byte set, byte sprite)
	{
		if (phase == 1 || phase == 2)
		{
			GameScreen.instance.computeSpriteBounds(set, sprite, drawX, drawY, (short)0, spriteBuf);
			TileMap.fillShadow(g, spriteBuf);
		}
	}
	
	public final boolean isClearOf(byte set, byte sprite, int x, int y)
	{
		// True while the sprite's screen y is within its own height of the ground point; false
		// clears drawPending in drawSprite.
		if (phase == 1 || phase == 2 || phase == 3)
		{
			if (Math.abs(drawY - y) < GameScreen.instance.getSpriteHeight(set, sprite))
				return true;
			return false;
		}
		return true;
	}
}
