import javax.microedition.lcdui.Image;

// Boss and bonus updates, the enemy state machines, and the helpers that move sprites along
// the tile maps.
public final class GameLogic {
	private static Board board;

	private static int mode;
	private static int level2;
	private static int frame;
	private static int phase;

	private static byte[][] cellMap;
	private static byte pendingKey = -1;

	private static Sprite cursor;
	private static Sprite floorMap;
	private static Sprite shotHitSprite;
	private static Sprite overlaySprite;
	private static Sprite backSprite;

	private static Image[] bombImages;
	private static Sprite[] cellSprites;
	private static byte[] spriteIndex;

	private static int offsetY;
	private static byte[] tileMap2 = null;

	private static int[] timers = null;

	private static int playerX;
	private static int playerY;
	private static int stageCounter;
	private static final byte[] STAGE_STEPS = { 0, 2, 2, 2, 2, 2, 2, 2, 2, 2 };

	private static int[] posX;
	private static int[] posY;
	private static int[] lastPos;
	private static int[] lastPosY;
	private static int[] velocityX;
	private static int[] velocityY;
	private static int[] momentumX;
	private static int[] momentumY;

	private static int activeIndex;
	private static int bonusTimer;
	private static int bounceCount;
	private static int[] spriteFlags;
	private static int fireTimer;

	private static boolean bossRising;
	private static boolean bossCharging;
	private static boolean gameOver;
	private static boolean bonusActive;

	private static int shotIndex;
	private static int accX;
	private static int accY;
	private static int facingLeft;
	private static int bossX;
	private static int bossY;
	private static int dirX;
	private static int aimDir;

	private static int[] enemyPosX;
	private static int[] enemyPosY;
	private static int[] enemyStartX;
	private static int[] enemySpeedX;

	private static final byte[] FRAME_S = { 1, 1, 1 };

	private static int[] dropFlags;

	private static byte[][] costTable = new byte[][] {
			{ 5, 4, 5, 5, 5, 5, 5, 5, 5, 5 }, { 5, 4, 5, 5, 5, 5, 5, 5, 5, 5 },
			{ 6, 6, 6, 6, 6, 6, 6, 6, 6, 6 } };

	private static final int[] balanceTable = new int[] {

	-5250, -3750, -1500, -750, -750, 0, 0, 0, 750, 750, 1500, 3750, 5250 };

	private static final void advanceX(int index) {
		// lastPos holds the pre-move position that the collision helpers push back toward.
		lastPos[index] = posX[index];
		momentumX[index] += velocityX[index];
		// Positions are whole pixels and velocities are thousandths; momentum keeps the remainder
		// between frames. With velocity 1500, one frame moves 1 px and keeps 500, and the next
		// moves 2 px and keeps 0. Java division truncates toward zero, so negative velocities keep
		// a negative remainder.
		int delta = momentumX[index] / 1000;
		momentumX[index] %= 1000;
		posX[index] += delta;
	}

	private static final void advanceY(int index) {
		lastPosY[index] = posY[index];
		momentumY[index] += velocityY[index];
		int delta = momentumY[index] / 1000;
		momentumY[index] %= 1000;
		posY[index] += delta;
	}

	private static void updateBoss() {
		int half;
		if (bossRising) {
			accX += 3000;
			int delta = accX / 1000;
			accX %= 1000;
			bossX -= delta;
			accY += 3000;
			delta = accY / 1000;
			accY %= 1000;
			bossY -= delta;
			return;
		}
		if (bossCharging) {
			// timers[10] counts down the charge; -1 marks it as spent.
			if (--timers[10] == 0) {
				timers[10] = -1;
				bossCharging = false;
				bonusActive = true;
				fireTimer = 50;

				dirX = playerX < bossX + 24 ? -1 : 1;
				aimDir = -1;
			} else {
				int chestX = playerX + 6;
				int chestY = playerY + 6;

				if (chestX > bossX
						&& chestX < bossX + 48
						&& chestY > bossY
						&& chestY < bossY + 48) {

					bossCharging = false;
					bossRising = true;

					addScore(1000000);
					// costTable[1][0] is 4, so length is 28 and half is 14, which centres the shot
					// on the boss's 48 px box.
					int length = 7 * costTable[1][0];

					half = length / 2;
					shotIndex = spawnShot(bossX + 24 - half, bossY
							+ 24, 1, 77, 2, false, true);
					updateSprites(true, -1, -1);
				}
			}

		} else {

			// The step is always a whole multiple of 1000, so this moves 4 px per frame, or 8
			// while bonusActive, and leaves no remainder.
			accX += ((bonusActive ? 2 : 1) << 2) * 1000;
			half = accX / 1000;
			accX %= 1000;
			bossX += dirX * half;
			// Keeps the boss box within x 6..126 and y 6..102, reversing the direction at each
			// edge.
			if (bossX < 6) {
				bossX = 6;
				dirX = 1;
			} else if (bossX > 126) {
				bossX = 126;
				dirX = -1;
			}
			accY += ((bonusActive ? 2 : 1) << 2) * 1000;
			half = accY / 1000;
			accY %= 1000;
			bossY += aimDir * half;

			if (bossY < 6) {
				bossY = 6;
				aimDir = 1;
			} else if (bossY > 102) {
				bossY = 102;
				aimDir = -1;
			}
			int chestX = playerX + 6;
			int chestY = playerY + 6;

			if (chestX > bossX
					&& chestX < bossX + 48
					&& chestY > bossY
					&& chestY < bossY + 48
					&& hitPlayer(-1)) {
				gameOver = false;
			}
			if (dirX < 0) {
				facingLeft = 1;
			} else {
				facingLeft = 0;
			}
		}
	}

	private static void updateState(int index, int animOffset, int animIndex) {
		switch (animOffset) {
		case 0:
			if (!landOnGround(index)) {
				if ((spriteFlags[index] & 0x400000) > 0) {
					setSpriteMode(index, 1);
				} else if (playerY >= posY[index]) {
					setSpriteMode(index, 1);
				} else if (!findLedgeUp(index)) {
					setSpriteMode(index, 1);
				}
			}
			break;
		case 1:

			// balanceTable gives the vertical velocity for each jump frame in thousandths of a
			// pixel; negative values move up. animIndex+1 is stored back, so the next frame reads
			// the next entry. After the 13th entry the sprite switches to mode 3.
			if (animIndex < balanceTable.length) {
				velocityY[index] = balanceTable[animIndex];
				spriteFlags[index] &= ~0xf800;
				spriteFlags[index] |= (animIndex + 1) << 11;
			} else {
				setSpriteMode(index, 3);
			}
			animOffset = (spriteFlags[index] >> 8) & 7;
		// Mode 1 deliberately falls through to default, so the sprite still moves horizontally
		// during the jump frame.
		default:
			updateDirection(index, animOffset);
		}
	}

	private static void updateAttack(int index, int animOffset, int animIndex) {
		int codeBase;
		switch (animOffset) {
		case 0:
			if ((spriteFlags[index] & 0x200000) <= 0) {
				return;
			}
			if (!landOnGround(index)) {
				if ((spriteFlags[index] & 0x400000) > 0) {
					if (Math.abs(playerY - posY[index]) <= 12) {

						if (Math.abs(posX[index] - playerX) > 48) {
							setSpriteMode(index, 4);
						}
					} else if (playerY <= posY[index]) {
						findWallAhead(index);
					}
				} else if (playerY < posY[index]) {
					if (!findLedgeUp(index)) {
						findWallAhead(index);
					}
				} else if (playerY == posY[index]) {
					findWallAhead(index);
				}
			}
			animOffset = (spriteFlags[index] >> 8) & 7;
			break;
		case 1:
			if (animIndex < balanceTable.length) {
				velocityY[index] = balanceTable[animIndex];
				spriteFlags[index] &= ~0xf800;
				spriteFlags[index] |= (animIndex + 1) << 11;
			} else {
				setSpriteMode(index, 3);
			}
			animOffset = (spriteFlags[index] >> 8) & 7;
			break;
		case 4:
			// Mode 4 counts animIndex down and spawns once it reaches 1 or less.
			if (animIndex - 1 > 0) {
				spriteFlags[index] &= ~0xf800;
				spriteFlags[index] |= (animIndex - 1) << 11;
				return;
			} else {
				int z = spawnEnemy(
						posX[index]
								+ ((spriteFlags[index] & 0x40000) > 0 ? -12
										: 12), posY[index], index, 2);
				// The spawned enemy is 12 px wide in a 6..174 span. Near an edge it is clamped to
				// 6 or 162 and reversed.
				if (enemyPosX[z] <= 6 || enemyPosX[z] + 12 >= 174) {
					enemyPosX[z] = enemySpeedX[z] < 0 ? 6 : 162;
					enemySpeedX[z] *= -1;
					dropFlags[z] |= 8;
				} else {
					if ((codeBase = collectCandidates(floorMap, enemyPosX[z],
							enemyPosY[z], 0)) > 0) {
						int k = findPlacementLeft(floorMap, codeBase,
								enemyStartX[z]);
						enemyPosX[z] = k > 0 ? k : enemyPosX[z];
						enemySpeedX[z] *= -1;
						dropFlags[z] |= 8;
					}
				}
				// Clearing 0x200000 allows only one spawn until the bit is set again.
				spriteFlags[index] &= ~0x200000;
				setSpriteMode(index, 0);
				return;
			}
		}
		updateDirection(index, animOffset);
	}

	private static void updateChase(int index, int animOffset, int animIndex) {
		switch (animOffset) {
		case 0:
			if (!landOnGround(index)) {
				if ((spriteFlags[index] & 0x400000) > 0) {
					if (Math.abs(playerY - posY[index]) <= 12) {

						if ((spriteFlags[index] & 0x200000) > 0
								&& Math.abs(posX[index] - playerX) > 48) {
							int y = spawnEnemy(
									posX[index]
											+ ((spriteFlags[index] & 0x40000) > 0 ? -12
													: 12), posY[index], index,
									1);
							// The probe spawn is kept only if it lies inside the span and overlaps
							// nothing. Otherwise it is released and the spawn bit stays set.
							if (enemyPosX[y] > 6 && enemyPosX[y] + 12 < 174
									&& collectCandidates(floorMap,
											enemyPosX[y], enemyPosY[y], 0) <= 0) {

								spriteFlags[index] &= ~0x200000;
							} else {
								releaseEnemy(y);
							}
						}

					} else if (playerY <= posY[index]) {
						findWallAhead(index);
					}
				} else if (playerY < posY[index]) {
					if (!findLedgeUp(index)) {
						findWallAhead(index);
					}
				} else if (playerY == posY[index]) {
					findWallAhead(index);
				}
			}
			animOffset = (spriteFlags[index] >> 8) & 7;
			break;
		case 1:
			if (animIndex < balanceTable.length) {
				velocityY[index] = balanceTable[animIndex];
				spriteFlags[index] &= ~0xf800;
				spriteFlags[index] |= (animIndex + 1) << 11;
			} else {
				setSpriteMode(index, 3);
			}
			animOffset = (spriteFlags[index] >> 8) & 7;
		}
		updateDirection(index, animOffset);
	}

	private static void updateTurn(int index, int animOffset) {
		if (animOffset == 0) {
			if (!landOnGround(index)
					&& (spriteFlags[index] & 0x400000) <= 0
					&& (spriteFlags[index] & 0x200000) > 0
					&& playerY > posY[index]) {
				// Drops an enemy one sprite height below, once, when the player is lower.
				spawnEnemy(posX[index], posY[index] + 12, index, 4);
				spriteFlags[index] &= ~0x200000;
			}
			if (moveAlongPath(index)) {
				spriteFlags[index] ^= 0x40000;
				velocityX[index] *= -1;
			}
		} else if (advanceFrame(index, animOffset)) {
			setSpriteMode(index, 0);
		}
	}

	private static void updatePatrol(int index, int animOffset, int animIndex) {
		switch (animOffset) {
		case 0:
			if (!landOnGround(index)) {

				if ((spriteFlags[index] & 0x400000) > 0) {
					if (Math.abs(playerY - posY[index]) <= 12) {

						if ((spriteFlags[index] & 0x200000) > 0
								&& Math.abs(posX[index] - playerX) > 48) {
							setSpriteMode(index, 4);
						}

					} else if (playerY <= posY[index]) {
						findWallAhead(index);
					}
				} else if (playerY < posY[index]) {
					if (!findLedgeUp(index)) {
						findWallAhead(index);
					}
				} else if (playerY == posY[index]) {
					findWallAhead(index);
				}
			}
			animOffset = (spriteFlags[index] >> 8) & 7;
			break;
		case 1:
			if (animIndex < balanceTable.length) {
				velocityY[index] = balanceTable[animIndex];
				spriteFlags[index] &= ~0xf800;
				spriteFlags[index] |= (animIndex + 1) << 11;
			} else {
				setSpriteMode(index, 3);
			}
			animOffset = (spriteFlags[index] >> 8) & 7;
			break;
		case 4:

			if (animIndex - 1 > 0) {
				spriteFlags[index] &= ~0xf800;
				spriteFlags[index] |= (animIndex - 1) << 11;
				return;
			} else {
				int z = spawnEnemy(
						posX[index]
								+ ((spriteFlags[index] & 0x40000) > 0 ? -12
										: 12), posY[index], index, 5);
				spriteFlags[index] &= ~0x200000;
				int codeBase;
				if (enemyPosX[z] <= 6
						|| enemyPosX[z] + 12 >= 174) {
					// This variant clamps to 0 or 168. It clears the top byte before writing
					// FRAME_S.length into bits 24 and up.
					enemyPosX[z] = enemySpeedX[z] < 0 ? 0 : 168;
					dropFlags[z] |= 2;
					dropFlags[z] &= 0xffffff;
					dropFlags[z] |= FRAME_S.length << 24;

				} else {
					if ((codeBase = collectCandidates(floorMap, enemyPosX[z],
							enemyPosY[z], 0)) > 0) {
						int k = findPlacementLeft(floorMap, codeBase,
								enemyStartX[z]);
						enemyPosX[z] = k > 0 ? k : enemyPosX[z];
						dropFlags[z] |= 2;
						dropFlags[z] &= 0xffffff;
						dropFlags[z] |= FRAME_S.length << 24;
					}
				}

				setSpriteMode(index, 0);
				return;
			}
		}
		updateDirection(index, animOffset);
	}

	private static void moveAndBounce(int index, int animOffset) {
		lastPos[index] = posX[index];
		lastPosY[index] = posY[index];
		if (velocityX[index] != 0) {
			// Velocities are used as magnitudes here; direction comes from bits 0x40000 and
			// 0x80000, and a collision flips the bit to bounce.
			int dir = (spriteFlags[index] & 0x40000) > 0 ? -1 : 1;
			momentumX[index] += Math.abs(velocityX[index]);
			int d = momentumX[index] / 1000;
			momentumX[index] %= 1000;
			posX[index] += dir * d;
			int z, k;
			if ((z = collectCandidates(cellSprites[spriteIndex[6]], posX[index],
					posY[index], 1)) > 0) {
				if ((k = findPlacementLeft(cellSprites[spriteIndex[6]], z,
						lastPos[index])) > 0) {
					posX[index] = k;
					spriteFlags[index] ^= 0x40000;
				}
			}
		}
		int dir = (spriteFlags[index] & 0x80000) > 0 ? -1 : 1;
		momentumY[index] += Math.abs(velocityY[index]);
		int d = momentumY[index] / 1000;
		momentumY[index] %= 1000;
		posY[index] += dir * d;
		int z, k;
		if ((z = collectCandidates(cellSprites[spriteIndex[6]], posX[index],
				posY[index], 1)) > 0) {
			if ((k = findPlacementVertical(cellSprites[spriteIndex[6]], z,
					lastPosY[index])) > 0) {
				posY[index] = k;
				spriteFlags[index] ^= 0x80000;
				if (animOffset == 3) {
					setSpriteMode(index, 0);
				}
			}
		}
	}

	private static void updateIdle(int index, int animOffset, int animIndex) {
		switch (animOffset) {
		case 0:
			if (!landOnGround(index)) {

				if ((spriteFlags[index] & 0x400000) > 0) {

					if (playerY <= posY[index]) {
						findWallAhead(index);
					}
				} else if (playerY < posY[index]) {
					if (!findLedgeUp(index)) {
						findWallAhead(index);
					}
				} else if (playerY == posY[index]) {
					findWallAhead(index);
				}
			}
			break;
		case 1:
			if (animIndex < balanceTable.length) {
				velocityY[index] = balanceTable[animIndex];
				spriteFlags[index] &= ~0xf800;
				spriteFlags[index] |= (animIndex + 1) << 11;
			} else {
				setSpriteMode(index, 3);
			}
		}
		updateDirection(index, (spriteFlags[index] >> 8) & 7);
	}

	private static void updateCounters() {
		int animOffset = (spriteFlags[activeIndex] >> 8) & 7;
		int animIndex = (spriteFlags[activeIndex] >> 11) & 0x1f;

		switch (animOffset) {
		case 0:
			--bonusTimer;
			if (bonusTimer == 0) {
				// 0x5000 in bits 11-15 sets animIndex to 10. After that, each frame with a
				// negative timer steps 4 px toward the player on one axis until animIndex reaches
				// 0.
				spriteFlags[activeIndex] &= ~0xf800;
				spriteFlags[activeIndex] |= 0x5000;
			} else if (bonusTimer < 0) {
				if (--animIndex == 0) {
					// The pause shrinks by 2 frames per bounce: 34, 32 and so on, with a floor of
					// 12 frames. Bit 0x400000 swaps between horizontal and vertical steps.
					bonusTimer = Math.max(12, 36 - (++bounceCount << 1));
					spriteFlags[activeIndex] ^= 0x400000;
				} else {
					spriteFlags[activeIndex] &= ~0xf800;
					spriteFlags[activeIndex] |= animIndex << 11;
					if ((spriteFlags[activeIndex] & 0x400000) > 0) {
						momentumX[activeIndex] += 4000;
						int delta = momentumX[activeIndex] / 1000;
						momentumX[activeIndex] %= 1000;
						posX[activeIndex] += playerX - posX[activeIndex] < 0 ? -delta
								: delta;
					} else {
						momentumY[activeIndex] += 4000;
						int delta = momentumY[activeIndex] / 1000;
						momentumY[activeIndex] %= 1000;
						posY[activeIndex] += playerY - posY[activeIndex] < 0 ? -delta
								: delta;
					}

				}
			}
			if (Math.abs(playerX - posX[activeIndex]) < 12
					&& Math.abs(playerY - posY[activeIndex]) < 12
					&& hitPlayer(-1)) {
				setSpriteMode(activeIndex, 5);
			}
			spriteFlags[activeIndex] &= ~0x40000;
			spriteFlags[activeIndex] |= playerX < posX[activeIndex] ? 0x40000
					: 0;
			break;
		case 3:
			if (--animIndex == 0) {
				setSpriteMode(activeIndex, 0);
			} else {
				spriteFlags[activeIndex] &= ~0xf800;
				spriteFlags[activeIndex] |= animIndex << 11;
			}
			break;
		case 5:
			if (--animIndex == 0) {
				spriteFlags[activeIndex] &= ~0x1;
			} else {
				spriteFlags[activeIndex] &= ~0xf800;
				spriteFlags[activeIndex] |= animIndex << 11;
			}
		}
	}

	private static void updateDirection(int index, int animOffset) {
		if (moveAlongPath(index)) {
			spriteFlags[index] ^= 0x40000;
			if (animOffset == 1) {
				// A wall hit during a jump ends the jump instead of reversing the velocity.
				setSpriteMode(index, 3);
			} else {
				velocityX[index] *= -1;
			}
		}
		if (advanceFrame(index, animOffset)) {
			setSpriteMode(index, 0);
		}
	}

	private static boolean landOnGround(int index) {
		int cx = posX[index] / 6;
		// Rounds posX to the nearest 6 px column: a remainder below 3 rounds down. The row checked
		// is the one just under the 12 px tall sprite, and both columns under its width must be
		// nonzero.
		cx = posX[index] % 6 < (6 >> 1) ? cx : cx + 1;
		int cy = (posY[index] + 12 + 1) / 6;
		if ((tileMap2[cy * 30 + cx] & 7) != 0
				&& (tileMap2[cy * 30 + cx + 1] & 7) != 0) {
			posX[index] = cx * 6;
			setSpriteMode(index, 3);
			return true;
		}
		return false;
	}

	private static boolean findLedgeUp(int index) {
		int cx = posX[index] / 6;
		cx = posX[index] % 6 < (6 >> 1) ? cx : cx + 1;
		int fAX = posY[index] / 6;
		int cy = Math.max(fAX - 4, 1);
		int t = fAX;
		boolean zzLayout = false;
		int b = 0;

		boolean floorDetected;
		boolean floorDetected2;
		boolean leftSlope;
		boolean rightSlope;
		// Scan the rows above the sprite for an open column or a diagonal step
		for (; (cy < t) && (!zzLayout); cy++) {
			floorDetected = (tileMap2[cy * 30 + cx] & 7) == 0;
			floorDetected2 = (tileMap2[cy * 30 + cx + 1] & 7) == 0;
			leftSlope = (tileMap2[(cy + 1) * 30 + cx] & 7) == 0;
			rightSlope = (tileMap2[(cy + 1) * 30 + cx + 1] & 7) == 0;
			if (!leftSlope && !rightSlope || floorDetected || floorDetected2) {
				if (leftSlope && floorDetected2 && !floorDetected) {
					int dY = (fAX - (cy - 1)) * 1000;
					dY = dY * 6;
					// The divisor is never zero. The loop keeps cy at least fAX-4 and below fAX,
					// so fAX-(cy-1) is 2 to 5 and dY/4000 is 3 to 7. For fAX=10 and cy=7, dY is
					// 24000, giving b = -6000/6 = -1000.
					b = -6000 / (dY / 4000);
					zzLayout = true;
				} else if (rightSlope && floorDetected && !floorDetected2) {
					int dY = (fAX - (cy - 1)) * 1000;
					dY = dY * 6;
					b = 6000 / (dY / 4000);
					zzLayout = true;
				}
			} else {
				b = 0;
				zzLayout = true;
			}
		}
		// The loop increments cy once more after the matching row, so this steps back to it. The
		// row above it, cy-1, is stored in bits 24 and up, and advanceFrame ends the climb when
		// posY rises past that row times 6.
		cy--;
		if (zzLayout) {
			lastPos[index] = posX[index];
			posX[index] = cx * 6;
			setSpriteMode(index, 2);
			velocityX[index] = b;
			spriteFlags[index] &= 0xffffff;
			spriteFlags[index] |= (cy - 1) << 24;
		}
		return zzLayout;
	}

	private static boolean findWallAhead(int index) {
		int cx = posX[index] / 6;
		// This rounding uses <=, so a remainder of exactly 3 rounds down here but up in
		// landOnGround and findLedgeUp.
		cx = posX[index] % 6 <= (6 >> 1) ? cx : cx + 1;
		int cy = (posY[index] + 12 + 1) / 6;
		int col = 0;
		int fAX = (spriteFlags[index] & 0x40000) > 0 ? -1 : 1;
		int column = (spriteFlags[index] & 0x40000) > 0 ? cx : cx + 1;

		// Looks up to three columns ahead in the facing direction and succeeds on two consecutive
		// nonzero cells. A column outside 0..29 resets the run.
		for (int k = 0; k < 3; k++) {
			int x = k * fAX;
			if (column + x >= 0 && column + x < 30) {
				if ((tileMap2[cy * 30 + column + x] & 7) != 0) {
					col++;
				} else {
					col = 0;
				}
			} else {
				col = 0;
			}
			if (col == 2) {
				lastPos[index] = posX[index];
				posX[index] = cx * 6;
				setSpriteMode(index, 1);
				return true;
			}
		}

		return false;
	}

	private static boolean moveAlongPath(int index) {
		int z, k;
		// Bits 4-7 select the collision layer through spriteIndex. A true result means the sprite
		// was pushed back, and callers then reverse it.
		int spriteSlot = (spriteFlags[index] >> 4) & 0xf;
		if (velocityX[index] != 0) {
			advanceX(index);

			if ((z = collectCandidates(cellSprites[spriteIndex[spriteSlot]],
					posX[index], posY[index], 0)) > 0) {
				if ((k = findPlacementLeft(cellSprites[spriteIndex[spriteSlot]], z,
						lastPos[index])) > 0) {
					posX[index] = k;

					return true;
				}
			}
		}
		return false;
	}

	private static boolean advanceFrame(int index, int animOffset) {
		int z, k;
		int spriteSlot = (spriteFlags[index] >> 4) & 0xf;
		int animIndex = (spriteFlags[index] >> 11) & 0x1f;
		// In mode 2 animIndex counts down first, and facing is toggled on every odd value, so it
		// alternates while the count runs.
		if (animOffset == 2 && animIndex > 0) {
			spriteFlags[index] &= ~0xf800;
			spriteFlags[index] |= (animIndex - 1) << 11;
			if ((animIndex & 1) > 0) {
				spriteFlags[index] ^= 0x40000;
			}
		} else if (velocityY[index] != 0) {
			advanceY(index);
			if (animOffset == 2) {
				int p = ((spriteFlags[index] >> 24) & 0xff) * 6;
				if (lastPosY[index] > p && posY[index] <= p) {
					setSpriteMode(index, 3);
					return false;
				}
			} else {
				if ((z = collectCandidates(cellSprites[spriteIndex[spriteSlot]], posX[index], posY[index],
						0)) > 0) {
					if ((k = findPlacementBelow(cellSprites[spriteIndex[spriteSlot]], z,
							lastPosY[index], posX[index])) >= 0) {
						posY[index] = k;

						return true;
					}
				}
			}
		}
		return false;
	}
}
