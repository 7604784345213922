import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameLogic
{
	private static Player menu;
	private static Board loadState;
	private static Effects effects;
	private static ResourceLoader bubbleSprites;
	private static Random random = null;
	private static int mode;
	private static int stageType;
	private static int score;
	private static int maze_Level;
	private static byte[][] levelData;
	private static byte shotSound = -1;
	private static Image[] images;
	private static int cutOffX;
	private static int cutOffY;
	private static int columnPos;
	private static byte tileMap2[] = null;
	private static int lastEvent = 0;
	private static int arrowCode = -1;
	private static byte currButtonPress = 0;
	private static byte levelState = 0;
	private static byte[] levelDelays;
	private static int arrowsRemain;
	private static int[] counters = null;
	private static int playerX;
	private static int playerY;
	private static byte playerDir = 0;
	private static final byte[] shotAnimFrames = {0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3};
	private static final byte[] hitAnimFrames = {8, 8, 8, 8, 8, 8};
	private static byte fish_ActivenessLength;
	private static int[] fish_ActiveSpriteIDs;
	private static int[] fish_CurX;
	private static int[] fish_CurY;
	private static int[] fish_startX;
	private static int[] fish_startY;
	private static int[] fish_frameCount;
	private static int[] fish_modeAcc;
	private static final byte[][] typeFrames = {{5, 5, 5, 4, 4, 4}, {2}, {12}, {4}, {6}, {12}, {4}, {6}, {8},
			{5, 5, 5, 4, 4, 4}};
	private static int[] sprites_freeID;
	private static int[] sprites_orgX;
	private static int[] sprites_orgY;
	private static int[] sprites_startX;
	private static int[] sprites_startY;
	private static int[] sprites_xSpeed;
	private static int[] sprites_ySpeed;
	private static int[] sprites_xAcc;
	private static int[] sprites_yAcc;
	private static int[] mySpritesAnimControl;
	private static int[] sprites_modifyCounters;
	private static int hatchId;
	private static int specialDelay;
	private static int angelCount;
	private static int[] sprites_mode;
	private static byte spriteCount;
	private static boolean poweredShot;
	private static int[] b_nColors;
	private static int[] block_sprite_CurX;
	private static int[] block_sprite_CurY;
	private static int[] block_sprite_startX;
	private static int[] block_sprite_startY;
	private static int[] block_sprite_velX;
	private static int[] block_sprite_velY;
	private static int[] block_sprite_accelX;
	private static int[] block_sprite_accelY;
	private static int[] block_sprite_mode;
	private static final byte[] unitFrames = {39, 39, 40, 40, 41, 41};
	private static int powerFlags = 0;
	private static int[] sprites_modeClass;
	private static byte unitCount;
	private static int[] sprites_modeFilters;
	private static int[] bombs_modeFilters;
	private static int[] bombs_CurX;
	private static int[] bombs_CurY;
	private static int[] bombs_modeAcc;
	private static int[] bombs_FreeIndex;
	private static int bombs_Length;
	private static final byte[] bombShake = {1, 2, 3};
	private static int bonusState;
	private static final int[] keyCodeAvail = {20, 21, 15, 19, 34, 33, 69, 68, 67, 66, 65};
	private static int dropOffset = 0;
	private static boolean gamePaused = false;
	private static final byte[] ATTCODE = new byte[100];
	private static final byte[] bonusShotTypes = {29, 27, 31, 32, 33, 34, 41, 30, 26, 21};

	private static void initPathArrays() {
		sprites_orgX = new int[8];
		sprites_orgY = new int[8];
		sprites_startX = new int[8];
		sprites_startY = new int[8];
		sprites_xSpeed = new int[8];
		sprites_ySpeed = new int[8];
		sprites_xAcc = new int[8];
		sprites_yAcc = new int[8];
		sprites_mode = new int[8];
		mySpritesAnimControl = new int[8];
		sprites_modifyCounters = new int[8];
		sprites_freeID = new int[8 + 1];

		int i;
		for (i = 0; i < sprites_mode.length; ++i)
			sprites_mode[i] &= (0x1 ^ 0xffffffff);
	}

	private static void initBlockArrays() {
		block_sprite_CurX = new int[12];
		block_sprite_CurY = new int[12];
		block_sprite_startX = new int[12];
		block_sprite_startY = new int[12];
		block_sprite_velX = new int[12];
		block_sprite_velY = new int[12];
		block_sprite_accelX = new int[12];
		block_sprite_accelY = new int[12];
		block_sprite_mode = new int[12];
		b_nColors = new int[12 + 1];
		int i;
		for (i = 0; i < block_sprite_mode.length; ++i)
			block_sprite_mode[i] &= (0x1 ^ 0xffffffff);
	}

	private static void initShotArrays() {
		fish_CurX = new int[32];
		fish_CurY = new int[32];
		fish_startX = new int[32];
		fish_startY = new int[32];
		fish_modeAcc = new int[32];
		fish_frameCount = new int[32];
		fish_ActivenessLength = 0;
		fish_ActiveSpriteIDs = new int[32 + 1];

		int i;
		for (i = 0; i < 16; ++i)
			fish_modeAcc[i] &= (0x1 ^ 0xffffffff);
	}

	private static void initIntTable()
	{
		sprites_modeFilters = new int[10];
	}

	private static void initBombArrays() {
		bombs_modeFilters = new int[12];
		bombs_CurX = new int[12];
		bombs_CurY = new int[12];
		bombs_modeAcc = new int[12];
		bombs_FreeIndex = new int[12 + 1];
		int i;
		for (i = 0; i < bombs_modeFilters.length; ++i)
			bombs_modeFilters[i] &= (0x1 ^ 0xffffffff);
		bombs_Length = 0;
	}

	// The last slot of a free-index stack holds its pointer; slots below it hold the free indices.
	private static void clearStack(int[] aStack) {
		for (int i = 0; i < (aStack.length - 1); ++i)
			aStack[i] = i;
		aStack[aStack.length - 1] = 0;
	}

	/**
	 * Returns how many indices have been popped and are still out, not how many are free. With 33
	 * slots, three pops leave 3 here.
	 */
	private static int stackSize(int[] aStack) {
		return aStack[aStack.length - 1];
	}

	/**
	 * Returns false when the pointer is already 0, meaning every index is back on the stack; the
	 * index is then dropped.
	 */
	private static boolean push(int[] aStack, int anIndex) {
		if (aStack[aStack.length - 1] == 0)
			return false;
		aStack[--aStack[aStack.length - 1]] = anIndex;
		return true;
	}

	/**
	 * Returns -1 once all length - 1 indices are handed out.
	 */
	private static int pop(int[] aStack) {
		if (aStack[aStack.length - 1] == (aStack.length - 1))
			return -1;
		return aStack[aStack[aStack.length - 1]++];
	}

	/**
	 * Bit 0 of sprites_mode marks the slot active. It is set only at the end, after setSpriteMode
	 * has run.
	 */
	private static void initSprite(int anID, int aCurX, int aCurY, int aType)
	{
		sprites_orgX[anID] = aCurX;
		sprites_orgY[anID] = aCurY;
		sprites_startX[anID] = aCurX;
		sprites_startY[anID] = aCurY;
		sprites_xSpeed[anID] = 0;
		sprites_ySpeed[anID] = 0;
		sprites_xAcc[anID] = 0;
		sprites_yAcc[anID] = 0;
		sprites_mode[anID] = 0;
		// Each slot gets its own pair of images, stored in bits 8-15: slot 3 gives 24 + 6 = 30.
		// Bits 0-7 are cleared after it.
		int aImageIndex = 24 + anID * 2;
		mySpritesAnimControl[anID] &= (0xff00 ^ 0xffffffff);
		mySpritesAnimControl[anID] |= (aImageIndex << 8);
		mySpritesAnimControl[anID] &= (0xff ^ 0xffffffff);
		sprites_mode[anID] &= (0x2 ^ 0xffffffff);
		sprites_mode[anID] &= (0x8 ^ 0xffffffff);
		sprites_mode[anID] |= 0x4;
		// bits 4-7: sprite type
		sprites_mode[anID] &= (0xf0 ^ 0xffffffff);
		sprites_mode[anID] |= (aType << 4);
		sprites_mode[anID] |= 0x400000;
		sprites_mode[anID] |= 0x200000;
		// bits 8-10: sprite mode, forced to 7 so the mode below is always applied
		sprites_mode[anID] |= 0x700;
		sprites_mode[anID] &= (0x80000 ^ 0xffffffff);
		// Bit 18 is set for sprites placed with orgX + 6 at or past 90.
		sprites_mode[anID] |= ((sprites_orgX[anID] + 6 >= 90) ? 0x40000 : 0);
		if (aType == 6)
			setSpriteMode(anID, 0);
		else if (aType == 7)
		{
			// Type 7 sprites get a staggered value in bits 24-31: slot 5 gives 20 % 16 = 4.
			sprites_mode[anID] |= ((4 * anID) % 16) << 24;
			setSpriteMode(anID, 0);
		}
		else
			setSpriteMode(anID, 3);
		sprites_mode[anID] |= 0x1;
	}

	/**
	 * Bit 2, set by initSprite, is cleared again for the reset sprite.
	 */
	private static void resetSprite(int anID)
	{
		initSprite(anID, 12, 12, 9);
		sprites_mode[anID] &= (0x4 ^ 0xffffffff);

		angelCount = 0;
	}

	/**
	 * Setting the mode a sprite already has does nothing, so the timer and data bits are not
	 * reset.
	 */
	private static void setSpriteMode(int anID, int aMode)
	{
		if(aMode == ((sprites_mode[anID] >> 8) & 7))
			return;
		sprites_mode[anID] &= (0x700 ^ 0xffffffff);
		sprites_mode[anID] |= (aMode << 8);

		int type = ((sprites_mode[anID] >> 4) & 0xf);

		// bits 11-15: mode timer, bits 24-31: mode data
		sprites_mode[anID] &= (0xf800 ^ 0xffffffff);
		sprites_mode[anID] &= 0xffffff;
		switch(aMode)
		{
		case 0:
			if (type == 9)
			{
				specialDelay = 36;
				sprites_mode[anID] &= (0xf800 ^ 0xffffffff);
			}
			break;
		case 2:
			sprites_mode[anID] &= (0xf800 ^ 0xffffffff);
			// 0x3000 is a timer of 6 in bits 11-15, the same value as typeFrames[9].length below.
			sprites_mode[anID] |= 0x3000;
			break;
		case 3:
			if (type == 9)
			{
				sprites_mode[anID] &= (0xf800 ^ 0xffffffff);
				sprites_mode[anID] |= typeFrames[9].length << 11;
			}
			break;
		case 4:
			if(type == 5)
			{
				sprites_mode[anID] &= (0xf800 ^ 0xffffffff);
				// 0x1000 is a timer of 2.
				sprites_mode[anID] |= 0x1000;
				break;
			}
			if(type == 2)
			{
				sprites_mode[anID] &= (0xf800 ^ 0xffffffff);
				sprites_mode[anID] |= 0x1000;
				break;
			}
			sprites_mode[anID] &= (0xf800 ^ 0xffffffff);
			break;
		case 5:
			if (type == 9)
			{
				sprites_mode[anID] &= (0xf800 ^ 0xffffffff);
				sprites_mode[anID] |= typeFrames[9].length << 11;
				break;
			}
			// Outside type 9, mode 5 also picks direction 0 and clears bit 2.
			setSpriteDirection(anID, (byte) 0);
			sprites_mode[anID] &= (0x4 ^ 0xffffffff);
			break;
		default:
			break;
		}
		// The mode bits must be final before this call, which receives the mode and type
		// explicitly.
		applySpriteMode(anID, aMode, type);
	}

	/**
	 * Any exception ends the update silently, so the steps after the failing one are skipped.
	 */
	private static void updateSprites(boolean aClearAll, int aReleaseCode, int aCounter)
	{
		gamePaused = true;
		try{
			counters[1] = 84;
			arrowsRemain = counters[0];

			if(unitCount > 0)
			{
				int index;
				for (index = 0; index < sprites_modeClass.length ; ++index)
				{
					// Bits 10-12 of sprites_modeClass hold the unit mode. Only active units in
					// mode 4 are released.
					if ( ((sprites_modeClass[index] & 1) > 0) && (((sprites_modeClass[index] >> 10) & 7) == 4))
						releaseUnit(index);
				}
			}
			if(maze_Level < 99)
			{
				if (fish_ActivenessLength > 0)
				{
					int aLname, aLname_1, aLname_2;
					// Ones, tens and hundreds digits of score. For 3550 they are 0, 5 and 5, which
					// selects bonusShotTypes[5].
					aLname   = score - (score / 10) * 10;
					aLname_1 = (score - (score / 100) * 100 )/10;
					aLname_2 = (score - (score / 1000) * 1000 )/100;
					if(arrowCode >= 0)
					{
						int index;
						for (index = 0; index < fish_modeAcc.length; ++index)
						{
							if ((fish_modeAcc[index] & 1) > 0)
							{
								releaseShot(index, false, false, -1);
								spawnShot(fish_CurX[index], fish_CurY[index], 2, keyCodeAvail[arrowCode],
									3, false, false);
								// lowest filled cell of column 15
								int j ;
								for(j = 25; j > 0 && (tileMap2[(15 + (j  * 30) )] & 7) == 0; --j)
								{
								}
								// j stops at 0 when the column holds no non-zero cell in rows
								// 1-25. That gives (0 + 1) * 6 - 24 = -18. A hit at row 25 gives
								// 132.
								dropOffset = (j + 1) * 6 - 24;
							}
						}
						// arrowCode is used once and then cleared, so the next update falls
						// through to the score and level checks.
						spawnShot(78, -24, 2, arrowCode, 3, true, true);
						arrowCode = -1;
					}
					else if ((aLname == 0) && (aLname_1 == aLname_2))
					{
						byte aBonusType = bonusShotTypes[aLname_1];
						for (int index = 0; index < fish_modeAcc.length; ++index)
						{
							if ((fish_modeAcc[index] & 1) > 0)
							{
								if (aClearAll)
									releaseShot(index, false, false, -1);
								else
									releaseShot(index, false, true, aReleaseCode);
								spawnShot(fish_CurX[index], fish_CurY[index],
									2, aBonusType, 3, false, false);
							}
						}
					}
					else if (ATTCODE[maze_Level] > 0)
					{
						byte aSeq = ATTCODE[maze_Level];
						for (int index = 0; index < fish_modeAcc.length; ++index)
						{
							if ((fish_modeAcc[index] & 1) > 0)
							{
								if (aClearAll)
									releaseShot(index, false, false, -1);
								else
									releaseShot(index, false, true, aReleaseCode);
								spawnShot(fish_CurX[index], fish_CurY[index], 3, aSeq,
									3, false, false);
							}
						}
					}
					else
					{
						for (int index = 0; index < fish_modeAcc.length; ++index)
							if ((fish_modeAcc[index] & 1) > 0)
							{
								if (aClearAll)
									releaseShot(index, false, false, -1);
								else
									releaseShot(index, false, true, aReleaseCode);
							}
					}
				}
			}
			else
			{
				if (fish_ActivenessLength > 0)
				{
					for (int index = 0; index < fish_modeAcc.length; ++index)
					if ((fish_modeAcc[index] & 1) > 0)
						releaseShot(index, false, false, -1);
				}
			}

			// Level 99 only clears shots. The hatch and the enemy sprites are left untouched.
			if (maze_Level == 99)
				return;

			if ((sprites_mode[hatchId] & 1) > 0)
				setSpriteMode(hatchId, 5);

			if (spriteCount > 0)
			{
				if (aClearAll)
				{
					// A full clear deactivates every sprite slot and returns its index to
					// sprites_freeID.
					for (int index = 0; index < sprites_mode.length; ++index)
					{
						sprites_mode[index] &= (0x1 ^ 0xffffffff);
						push(sprites_freeID, index);
					}
				}
				else
				{
					for (int index = 0; index < sprites_mode.length;++index)
					{
						if (((sprites_mode[index] & 1) > 0) && (((sprites_mode[index] >> 8) & 7) != 5))
						{
							setSpriteMode(index, 5);
							// aCounter becomes the sprite's mode-5 counter.
							sprites_modifyCounters[index] = aCounter;
						}
					}
				}
			}
			return;
		}catch(Exception anException){
			return;
		}
	}

	/**
	 * Bits 16-17 hold the direction mode.
	 */
	private static void setSpriteDirection(int anID, byte aDirMode)
	{
		sprites_mode[anID] &= (0x30000 ^ 0xffffffff);
		sprites_mode[anID] |= (aDirMode << 16);
		switch (aDirMode)
		{
		case 0:
		{
			sprites_mode[anID] &= 0xffffff;
			// Direction 0 throws the sprite upward at -9000. The horizontal speed points away from
			// the player's side.
			int aRand = 3000 + Math.abs(random.nextInt()) % 3000;
			if(playerX < sprites_orgX[anID])
			{
				sprites_xSpeed[anID] = aRand;
			}
			else
			{
				sprites_xSpeed[anID] = -aRand;
			}
			sprites_ySpeed[anID] = -9000;
			return;
		}
		case 1:
			sprites_mode[anID] &= 0xffffff;
			// Direction 1 puts 30 in bits 24-31.
			sprites_mode[anID] |= (0x1e << 24);
			return;
		case 2:
			sprites_xSpeed[anID] = 0;
			sprites_ySpeed[anID] = 2500;
			break;
		default:
			break;
		}
	}

	/**
	 * Returns bits 16-17, the value written by setSpriteDirection.
	 */
	private static int getSpriteMode(int anID) {
		return (sprites_mode[anID] >> 16) & 3;
	}

	private static void setProjectileType(int anIndex, int aProjType)
	{
		// Bits 13-15 hold the projectile type and bits 2-9 its counter. 0x150 is 84 << 2, 0x90 is
		// 36 << 2, and type 1 stores 5, the last index of unitFrames.
		sprites_modeClass[anIndex] &= (0xe000 ^ 0xffffffff);
		sprites_modeClass[anIndex] |= (aProjType << 13);
		switch (aProjType)
		{
		case 0:
			sprites_modeClass[anIndex] &= (0x3fc ^ 0xffffffff);
			sprites_modeClass[anIndex] |= 0x150;
			sprites_modeClass[anIndex] |= 0x2;
			return;
		case 1:
			sprites_modeClass[anIndex] &= (0x3fc ^ 0xffffffff);
			sprites_modeClass[anIndex] |= (unitFrames.length - 1) << 2;
			return;
		case 2:
			sprites_modeClass[anIndex] &= (0x3fc ^ 0xffffffff);
			sprites_modeClass[anIndex] |= 0x90;
			break;
		case 3:
			sprites_modeClass[anIndex] &= (0x3fc ^ 0xffffffff);
			return;
		default:
			break;
		}
	}

	private static void updateTurn() {

		// Pending enemy spawns in counters[7] take priority; no shot is fired while any remain.
		if(counters[7] > 0)
		{
			spawnEnemy(playerX, playerY, -1, 0);
			counters[7]--;
		}
		else
		{
			int anID;
			// A negative result means all 32 shot slots are in use.
			if((anID = pop(fish_ActiveSpriteIDs)) < 0)
				return;

			Sound.play(shotSound, 1);
			add(1, 0);

			if ((powerFlags & 0x100) > 0)
			{
				addBonus(100);
			}

			spawnSprite(anID, playerX, playerY, poweredShot ? 2 : 0);

			if ((powerFlags & 1) > 0)
				fish_modeAcc[anID] |= 0x200000;

			if ((powerFlags & 2) > 0)
				fish_modeAcc[anID] |= 0x400000;
			for(int anIndex = 0; anIndex < sprites_mode.length; ++anIndex)
			{
				// A new shot hits at once a sprite that is active, not type 9, not in mode 5 and
				// with bit 3 clear, when it is closer than 16 by 12. The sprite then goes to mode
				// 5 for 17 ticks.
				if(((sprites_mode[anIndex] & 1) > 0 ) && (((sprites_mode[anIndex] >> 4) & 0xf) != 9) && (((sprites_mode[anIndex] >> 8) & 7) != 5) && ((sprites_mode[anIndex] & 8) <= 0))
				{
					if(Math.abs(sprites_orgX[anIndex] - fish_CurX[anID]) < 16 && Math.abs(sprites_orgY[anIndex] - fish_CurY[anID]) < 12 )
					{
						moveSprite(anID, sprites_orgX[anIndex] ,sprites_orgY[anIndex]);
						releaseShot(anID, false, false, -1);
						setSpriteMode(anIndex, 5);
						sprites_modifyCounters[anIndex] = 17;
						setFrame(playerDir);
						return;
					}
				}
			}

			int anDCur;
			int anFrame;
			int anYCur;

			// round the player position to the nearest 6-pixel cell
			anDCur = playerX / 6;
			// Remainder 4 or 5 rounds up: playerX 22 gives 22 / 6 = 3, remainder 4, so cell 4.
			if(playerX % 6 > 3)
 				anDCur++;

			// The checked column is one to the left when playerDir is 1, else two to the right.
			anFrame = anDCur + (playerDir == 1 ? -1 : 2);

			anYCur =  playerY / 6;
			if(playerY % 6 > 3)
 				anYCur++;

			int anOID = (((anYCur * 30) + anFrame));
			// Both the cell and the one below it must be non-zero, otherwise the shot is released
			// at once.
			if (((tileMap2[anOID] & 7) == 0 )
				||((tileMap2[anOID + 30] & 7)== 0))
			{
				releaseShot(anID, true, false, -1);
				setFrame(playerDir);
				return;
			}

			setSpriteType(anID, 0);

			// With 16 or more shots out, the first shot found in state 1 is released to make room.
			// Outside level 99 only type 0 shots qualify.
			if(stackSize(fish_ActiveSpriteIDs) >= 16)
			{
				for(int anIndex = 0 ; anIndex < fish_modeAcc.length ; ++anIndex)
				{
					int aType = (fish_modeAcc[anIndex] >> 8) & 0xf;
					int anAcc = (fish_modeAcc[anIndex] >> 2) & 0x3f;
					if (((fish_modeAcc[anIndex] & 1) > 0) && (anAcc == 1) && ((maze_Level == 99) || (aType == 0)))
					{
						releaseShot(anIndex, false, false, -1);
						break;
					}
				}
			}
		}
		// Every path that has fired, except the early return on an empty stack, ends by refreshing
		// the player frame.
		setFrame(playerDir);
	}

	private static void spawnSprite(int anID, int aStartX, int aStartY, int aType) {

		// The whole word is zeroed first, so no flag from the slot's previous shot survives.
		fish_modeAcc[anID] = 0;
		fish_frameCount[anID] = 0;
		fish_CurX[anID] = aStartX;
		fish_CurY[anID] = aStartY;
		moveSprite(anID, aStartX, aStartY);
		fish_modeAcc[anID] &= (0x2 ^ 0xffffffff);
		fish_modeAcc[anID] &= (0x10000 ^ 0xffffffff);
		fish_modeAcc[anID] &= (0x40000 ^ 0xffffffff);
		fish_modeAcc[anID] &= (0x80000 ^ 0xffffffff);
		fish_modeAcc[anID] &= (0x100000 ^ 0xffffffff);
		fish_modeAcc[anID] |= 0x1;
		// bits 2-7: shot state, forced to 63 so the next state is always applied
		fish_modeAcc[anID] |= 0xfc;
		fish_modeAcc[anID] &= (0xf00 ^ 0xffffffff);
		fish_modeAcc[anID] |= (aType << 8);

		// fish_ActivenessLength counts live shots. updateSprites skips the shot loops when it is
		// 0.
		fish_ActivenessLength++;
	}

	private static void moveSprite(int anID, int anX, int anY) {
		// The previous position is kept in fish_startX and fish_startY.
		fish_startX[anID] = fish_CurX[anID];
		fish_startY[anID] = fish_CurY[anID];
		fish_CurX[anID] = anX;
		fish_CurY[anID] = anY;
	}

	/**
	 * Bits 2-7 hold the shot state. Each state sets its own frame counter.
	 */
	private static void setSpriteType(int anID, int aSpriteTac) {
		if(aSpriteTac == ((fish_modeAcc[anID] >> 2) & 0x3f))
			return;

		fish_modeAcc[anID] &= (0xfc ^ 0xffffffff);
 		fish_modeAcc[anID] |= (aSpriteTac << 2) ;
		switch(aSpriteTac)
		{
		case 0:
			fish_frameCount[anID] = shotAnimFrames.length;
			if(playerDir == 0)
			{
				// Bit 17 records that the shot was fired with playerDir 0.
				fish_modeAcc[anID] |= 0x20000;
				return;
			}
			fish_modeAcc[anID] &= (0x20000 ^ 0xffffffff);
			return;
		case 1:
			fish_frameCount[anID] = 180;
 			return;
		case 2:
			// Level delay in units of 12 frames: a delay of 5 gives 60.
			fish_frameCount[anID] = levelDelays[maze_Level] * 12;
			return;
		case 4:
		{
			fish_frameCount[anID] = hitAnimFrames.length;
			int type;
			// Bits 8-11 hold the shot type. Entering state 4 triggers that type's effect.
			switch(type = ((fish_modeAcc[anID] >> 8) & 0xf))
			{
			case 1:
				startShot(anID);
				return;
			case 2:
				spawnEnemy(fish_CurX[anID], fish_CurY[anID], -1, 3);
				return;
			case 3:
				addBomb(fish_CurX[anID], fish_CurY[anID], playerDir);
				return;
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				if(counters[1] < 0)
				{
					// Types 4-9 each set one bit of bonusState, but only while counters[1] is
					// negative.
					bonusState |= (1 << (type - 4));
					currButtonPress = isAllKeysPressed() ? (byte) 1 : (byte) 0;
				}
				return;
			default:
				return;
			}
		}
		default:
			break;
		}
	}

	private static boolean isAllKeysPressed()
	{
		// All six bonus bits set gives 63, which clears every shot and sprite. That clear resets
		// counters[1] to 84.
		if((bonusState & 0xff) == 63)
		{
			updateSprites(true, -1, -1);
			return true;
		}
		return false;
	}

	private static int addBomb(int aCurX, int aCurY, int aDir)
	{
		// The index is popped before the checks, so every rejection must push it back.
		int anIndex = pop(bombs_FreeIndex);
		try{
		// Only y from 0 to 150 is accepted, with at most 12 bombs live.
		if((aCurY > 150) || (aCurY < 0) || (bombs_Length == 12) || (anIndex < 0))
		{
			if (anIndex >= 0)
				push(bombs_FreeIndex, anIndex);
 			return -1;
		}

		bombs_CurX[anIndex] = aCurX + 1;
		bombs_CurY[anIndex] = aCurY + 1;
		int anCellX = bombs_CurX[anIndex] / 6;
		int anCellY;
		// A bomb cannot start in a zero cell of the 30-by-26 grid.
		if(((anCellY = bombs_CurY[anIndex] / 6) < 0) || (anCellY >= 26) || ((tileMap2[(anCellX + (30 * anCellY))] & 7) == 0))
		{
			push(bombs_FreeIndex, anIndex);
			return -1;
		}

		bombs_modeAcc[anIndex] = 0;
		bombs_modeFilters[anIndex] = 0;
		bombs_modeFilters[anIndex] &= (0xff0 ^ 0xffffffff);
		bombs_modeFilters[anIndex] &= (0xff000 ^ 0xffffffff);
		// bits 1-2: bomb state, 0 = dropping
		bombs_modeFilters[anIndex] &= (0x6 ^ 0xffffffff);
		bombs_modeFilters[anIndex] |= 0 ;
		if(aDir == 1)
			bombs_modeFilters[anIndex] |= 0x100000;

		bombs_modeFilters[anIndex] |=  0x1;
 		bombs_Length++;
		}catch(Exception anException)
		{
		}

		return anIndex;
   }

	private static void updateBombs()
	{
		try
		{
 			int aCheckedBombs = 0;
			// The scan stops once bombs_Length active bombs have been seen.
			for(int anIndex = 0; (anIndex < bombs_modeFilters.length)&&(aCheckedBombs < bombs_Length); ++ anIndex)
			{
				if((bombs_modeFilters[anIndex] & 1) > 0)
				{
					++aCheckedBombs;
					// the first shot caught in the bomb's blast is released
					for (int aShot = 0; aShot < fish_modeAcc.length; ++ aShot)
					{
						// Each product is positive only when the point lies outside both bounds.
						// So bomb y + 3 must fall within the shot's 12 rows, and shot x + 6 within
						// the bomb's span. Only shots with bit 16 set are considered.
						if((fish_modeAcc[aShot] & 1) <= 0 || (fish_modeAcc[aShot] & 0x10000) <= 0
							|| (bombs_CurY[anIndex]+3 - fish_CurY[aShot])
								*(bombs_CurY[anIndex]+3 -(fish_CurY[aShot] + 12)) > 0 )
						{
							continue;
						}
						int aBombLength = (bombs_modeFilters[anIndex] >> 4) & 0xff;
						if ((fish_CurX[aShot] + 6 - bombs_CurX[anIndex])
							* (fish_CurX[aShot] + 6 - (bombs_CurX[anIndex] + aBombLength * 6)) > 0 )
						{
							continue;
						}
						releaseShot(aShot, false, false, 67);
						add(1, 26);
						break;
					}
					int aCurType = (bombs_modeFilters[anIndex] >> 1) & 3;

					switch(aCurType)
					{
					case 0:
					{
						// Fall speed is kept in thousandths: 3000 per tick moves 3 pixels and
						// keeps the remainder.
						bombs_modeAcc[anIndex] += 3000;
						int aYCount = (bombs_modeAcc[anIndex]) /1000;
						bombs_modeAcc[anIndex] %= 1000;
						bombs_CurY[anIndex] += aYCount ;
						int aCellX = (bombs_CurX[anIndex] + 3)/6;
						int aCellY = (bombs_CurY[anIndex] + 6)/6;
						if (aCellY < 0 || aCellY >= 26)
						{
							bombs_modeFilters[anIndex] &= (0x1 ^ 0xffffffff);
							push(bombs_FreeIndex, anIndex);
							bombs_Length--;
						}
						// Reaching a zero cell ends the fall. The bomb moves up one row and
						// spreads over the run of non-zero cells that sit on zero cells.
						if(((tileMap2[aCellY * 30 + aCellX] & 7) == 0))
						{
							int aSpeed = ((bombs_modeFilters[anIndex] & 0x100000) > 0) ? 1 : -1;
							aCellY -= 1;
 							int aStartCellX = aCellX;
							// spread along the ledge until it ends or a wall is hit
							for(int i = 0 ; i < 30; ++i)
							{
								aCellX += aSpeed;
								if ((tileMap2[aCellY * 30 + aCellX] & 7) == 0
									|| (tileMap2[(aCellY + 1) * 30 + aCellX] & 7) != 0)
								{
									aCellX -= aSpeed;
									break;
								}
							}
							int aBombLength = Math.abs(aStartCellX - aCellX) + 1;

							bombs_modeFilters[anIndex] &= (0xff0 ^ 0xffffffff);
							bombs_modeFilters[anIndex] |= (aBombLength << 4);
							bombs_modeFilters[anIndex] &= (0xff000 ^ 0xffffffff);
							bombs_modeFilters[anIndex] |= (bombShake.length << 12);
							// The bomb is stored from its leftmost cell: starting at cell 10 and
							// spreading left to 7 gives length 4 and x 42.
							bombs_CurX[anIndex] = (aSpeed < 0 ? aCellX : aStartCellX) * 6;
							bombs_CurY[anIndex] = aCellY * 6;
							bombs_modeFilters[anIndex] &= (0x6 ^ 0xffffffff);
							bombs_modeFilters[anIndex] |= 0x2;
						}
					}
					break;
					case 1:
					{
						// State 1 counts down from 3, then switches to state 2 with a timer of 20.
						int aAnimID = (bombs_modeFilters[anIndex] >> 12) & 0xff;
						if((aAnimID - 1) > 0)
						{
							bombs_modeFilters[anIndex] &= (0xff000 ^ 0xffffffff);
							bombs_modeFilters[anIndex] |= ( (aAnimID - 1) << 12);
						}
						else
						{
							bombs_modeFilters[anIndex] &= (0x6 ^ 0xffffffff);
							bombs_modeFilters[anIndex] |= 0x4;
							bombs_modeFilters[anIndex] &= (0xff000 ^ 0xffffffff);
							bombs_modeFilters[anIndex] |= (20 << 12);
						}
					}
					break;
					case 2:
					{
						int aAnimID = (bombs_modeFilters[anIndex] >> 12) & 0xff;
						if(aAnimID > 0)
						{
							bombs_modeFilters[anIndex] &= (0xff000 ^ 0xffffffff);
							bombs_modeFilters[anIndex] |= ( (aAnimID - 1) << 12);
						}
						else
						{
							// When state 2's timer runs out, state 3 starts with a timer of 3.
							bombs_modeFilters[anIndex] &= (0x6 ^ 0xffffffff);
 							bombs_modeFilters[anIndex] |= 0x6;
	 						bombs_modeFilters[anIndex] &= (0xff000 ^ 0xffffffff);
							bombs_modeFilters[anIndex] |= (bombShake.length << 12);
						}
					}
					break;
					case 3:
					{
						int aAnimID = (bombs_modeFilters[anIndex] >> 12) & 0xff;
						if((aAnimID - 1) > 0)
						{
							bombs_modeFilters[anIndex] &= (0xff000 ^ 0xffffffff);
							bombs_modeFilters[anIndex] |= ( (aAnimID - 1) << 12);
						}
						else
						{
							// When state 3 ends, the slot is freed and returned to
							// bombs_FreeIndex.
							bombs_modeFilters[anIndex] &= (0x1 ^ 0xffffffff);
							push(bombs_FreeIndex, anIndex);
							bombs_Length--;
						}
					}
					break;
					default:
					break;
					}
				}
			}
			return;
		}catch(Exception anException)
		{
			return;
		}
	}
}
