/**
 * Moves a point through the tile map and runs the switch between four indices and their
 * animations. posX and posY hold the position times 64, which getPixelX and getPixelY shift back
 * to pixels. readInput turns held keys or tilt axes into deltaX and deltaY. advance cuts time into
 * slices and, for each slice, calls applyThrust and then stepPosition, which checks each axis with
 * canEnterTile and bounces off blocked tiles. initSizes must run before any of this to scale
 * speeds and bounds to the tile width. mode and GameWorld.running follow the phases: beginMove
 * sets mode 3, commitTarget and resetMotion set 0, startPlanning 1, executePlan 2, beginReturn 4
 * in alt mode, and enterIdle 5.
 */
public final class Scroller {
    public static int minSpeed, speedLimit, minBound, maxBound, stopThreshold, deltaX, deltaY, velocityX, velocityY, frictionX, frictionY, posX, posY, startX, startY;
    public static int moveCost;
    public static short chosenIndex, currentIndex, targetIndex, mode;
    /**
     * The meter ratio that startPlanning saves and executePlan reads, so executePlan depends on an
     * earlier startPlanning.
     */
    private static int savedPower;
    public static boolean halted;

    public static final void initSizes() {
        if (Engine.motionControl == 1) {
          minSpeed = 0;
          speedLimit = 230;
          minBound = 112;
          maxBound = 400;
        } else if (Engine.motionControl == 0) {
          minSpeed = 32;
          speedLimit = 230;
          minBound = 80;
          maxBound = 208;
        }

        // Speeds scale with the full tileWidth and bounds with tileWidth / 64. With tileWidth 16
        // in motionControl 0 this gives minSpeed 512, speedLimit 3680, minBound 20, maxBound 52 and
        // stopThreshold 40. In motionControl 1 stopThreshold comes out as 0.
        minSpeed *= WorldMap.tileWidth;
        speedLimit *= WorldMap.tileWidth;
        minBound = minBound * WorldMap.tileWidth >> 6;
        maxBound = maxBound * WorldMap.tileWidth >> 6;

        if (Engine.motionControl == 0) {
          stopThreshold = 10 * (maxBound - minBound) >> 3;
        } else if (Engine.motionControl == 1) {
          stopThreshold = 10 * (maxBound - minBound) >> 3 >> 7;
        }
        // Velocity and friction start at zero and halted is cleared; only enterIdle sets halted.
        velocityX = 0;
        velocityY = 0;
        frictionX = 0;
        frictionY = 0;
        halted = false;
      }

    public static final void readInput() {
        // Deltas are rebuilt on every call, so released keys stop thrust and opposite keys cancel.
        // Any pressed direction clears controlHintPending.
        deltaX = 0;
        deltaY = 0;
        if (Engine.motionControl == 0) {
          if (Engine.canvas.isKeyHeld(Engine.keyLeft)) {
            deltaX -= maxBound;
            GameController.controlHintPending = false;
          }
          if (Engine.canvas.isKeyHeld(Engine.keyRight)) {
            deltaX += maxBound;
            GameController.controlHintPending = false;
          }
          if (Engine.canvas.isKeyHeld(Engine.keyUp)) {
            deltaY -= maxBound;
            GameController.controlHintPending = false;
          }
          if (Engine.canvas.isKeyHeld(Engine.keyDown)) {
            deltaY += maxBound;
            GameController.controlHintPending = false;
          }
        } else if (Engine.motionControl == 1) {
          // Tilt input: scale the axis reading to 0..128 of the full thrust
          if (Engine.axes[0] >= 0) {
            // A reading of 570 or more gives full thrust. For example, axes[0] of 285 gives 285 *
            // 128 / 570 = 64, half of maxBound, and with maxBound 52 that is 64 * 52 >> 7 = 26 to
            // the left. A positive axes[0] pushes left and a positive axes[1] pushes down.
            int amount = Math.min(128, Math.max(0, (Engine.axes[0] - 0 << 7) / 570));
            deltaX -= amount * maxBound >> 7;
            GameController.controlHintPending = false;
          }

          // A reading of exactly 0 enters both branches with zero thrust and still clears
          // controlHintPending.
          if (Engine.axes[0] <= 0) {
            int amount = Math.min(128, Math.max(0, (Engine.axes[0] - 0 << 7) / -570));
            deltaX += amount * maxBound >> 7;
            GameController.controlHintPending = false;
          }

          if (Engine.axes[1] >= 0) {
            int amount = Math.min(128, Math.max(0, (Engine.axes[1] - 0 << 7) / 570));
            deltaY += amount * maxBound >> 7;
            GameController.controlHintPending = false;
          }

          if (Engine.axes[1] <= 0) {
            int amount = Math.min(128, Math.max(0, (Engine.axes[1] - 0 << 7) / -570));
            deltaY -= amount * maxBound >> 7;
            GameController.controlHintPending = false;
          }
        } 
      }

    /**
     * The last slice takes the remainder, so a time of 25 runs slices of 10, 10 and 5. A zero or
     * negative time does nothing.
     */
    public static final void advance(int time) {
        while (time > 0) {
          int step = (time > 10) ? 10 : time;
          time -= 10;
          applyThrust(step, deltaX, deltaY);
          stepPosition(step);
        } 
      }

    /**
     * Each axis is tried on its own. X is tested at the new X and the old Y, then Y at the updated
     * X and the new Y, so being blocked on one axis still lets the other slide.
     */
    public static final void stepPosition(int time) {
        int tile, stepX = time * velocityX >> 10;
        int stepY = time * velocityY >> 10;
        if (!canEnterTile(tile = WorldMap.pixelToTile(posX + stepX >> 6, posY >> 6))) {
          // A blocked axis reverses at half its speed but never slower than minSpeed, and its
          // delta is cleared until the next readInput. With velocityX 1000 and minSpeed 512, -500
          // is raised to -512; a zero velocity becomes +minSpeed.
          velocityX = -(velocityX >> 1);
          int speed = Math.max(Math.abs(velocityX), minSpeed);
          if (velocityX < 0) {
            velocityX = -speed;
          } else {
            velocityX = speed;
          } 
          deltaX = 0;
        } else {
          posX += stepX;
        } 

        if (!canEnterTile(tile = WorldMap.pixelToTile(posX >> 6, posY + stepY >> 6))) {
          velocityY = -(velocityY >> 1);
          int speed = Math.max(Math.abs(velocityY), minSpeed);
          if (velocityY < 0) {
            velocityY = -speed;
          } else {
            velocityY = speed;
          } 
          deltaY = 0;
        } else {
          posY += stepY;
        } 
      }

    public static final void applyThrust(int time, int lx, int ly) {
        int lastvx = velocityX;
        int lastvy = velocityY;
        // Each velocity gains (input + friction) * time / 8, where the friction is the value left
        // by the previous call.
        velocityX += time * (lx + frictionX) >> 3;
        velocityY += time * (ly + frictionY) >> 3;
        int speed;
        // Speed is measured as |vx| + |vy|, and above speedLimit only the larger component is
        // rescaled in units of 64. With speedLimit 3680, vx 4000 and vy 0: 4000 / 62 * 57 = 3648.
        if ((speed = RandomUtil.absValue(velocityX) + RandomUtil.absValue(velocityY)) > speedLimit) {
          if (RandomUtil.absValue(velocityX) > RandomUtil.absValue(velocityY)) {
            velocityX = velocityX / (speed >> 6) * (speedLimit >> 6);
          } else {
            velocityY = velocityY / (speed >> 6) * (speedLimit >> 6);
          } 
        } else if (speed >> 6 < minSpeed >> 6) {
          if (lx > 0) {
            if (ly > 0) {
              velocityX = minSpeed >> 1;
              velocityY = minSpeed >> 1;
            } else if (ly < 0) {
              velocityX = minSpeed >> 1;
              velocityY = -(minSpeed >> 1);
            } else if (ly == 0) {
              velocityX = minSpeed;
            } 
          } else if (lx < 0) {
            if (ly > 0) {
              velocityX = -(minSpeed >> 1);
              velocityY = minSpeed >> 1;
            } else if (ly < 0) {
              velocityX = -(minSpeed >> 1);
              velocityY = -(minSpeed >> 1);
            } else if (ly == 0) {
              velocityX = -minSpeed;
            } 
          } else if (lx == 0) {
            if (ly > 0) {
              velocityY = minSpeed;
            } else if (ly < 0) {
              velocityY = -minSpeed;
            } else if (ly == 0) {
              velocityX = lastvx;
              velocityY = lastvy;
            } 
          } 
        } 

        // Friction for the next call has size minBound and acts against the current direction. A
        // component within stopThreshold of zero is set to zero and gets no friction.
        frictionX = 0;
        frictionY = 0;
        if (velocityX >= 0) {
          if (velocityX < stopThreshold) {
            velocityX = 0;
          } else {
            frictionX = -minBound;
          } 
        } else if (velocityX > -stopThreshold) {
          velocityX = 0;
        } else {
          frictionX = minBound;
        } 

        if (velocityY >= 0) {
          if (velocityY < stopThreshold) {
            velocityY = 0;
            return;
          } 
          frictionY = -minBound;
        } else {
          if (velocityY > -stopThreshold) {
            velocityY = 0;
            return;
          } 
          frictionY = minBound;
        } 
      }

    /**
     * With announce, a move to the current index is ignored; without it the move always starts.
     * running stays false until commitTarget or resetMotion sets it. Here enterLeaveSequences entry 2i is
     * used for the index moved to and 2i+1 for the one left, so 4 and 5 for index 2.
     */
    public static final void beginMove(short index, boolean announce) {
        if (currentIndex == index && announce)
          return; 
        mode = 3;
        GameWorld.running = false;
        targetIndex = index;
        if (announce) {
          ScrollBanner.start(CommandTable.labels[targetIndex]);
          GameController.setShake((short)300, (short)1);
          GameController.startFlash();
          // This comparison decides which sequence goes on which timer. skipFlag is true exactly
          // when fxTimerA carries the target's enter sequence, which also holds in the branch
          // without announce; fxPending is set only with announce.
          if (GameWorld.enterDepths[targetIndex] > GameWorld.leaveDepths[currentIndex]) {
            GameWorld.fxTimerB.spriteSet = GameWorld.actors[currentIndex];
            GameWorld.fxTimerB.setSequence(GameWorld.enterLeaveSequences[(currentIndex << 1) + 1]);
            GameWorld.fxTimerA.spriteSet = GameWorld.actors[targetIndex];
            GameWorld.fxTimerA.setSequence(GameWorld.enterLeaveSequences[targetIndex << 1]);
            GameWorld.skipFlag = true;
          } else {
            GameWorld.fxTimerA.spriteSet = GameWorld.actors[currentIndex];
            GameWorld.fxTimerA.setSequence(GameWorld.enterLeaveSequences[(currentIndex << 1) + 1]);
            GameWorld.fxTimerB.spriteSet = GameWorld.actors[targetIndex];
            GameWorld.fxTimerB.setSequence(GameWorld.enterLeaveSequences[targetIndex << 1]);
            GameWorld.skipFlag = false;
          } 
          GameWorld.fxActive = true;
          GameWorld.fxPending = true;
        } else {
          GameWorld.fxTimerA.spriteSet = GameWorld.actors[targetIndex];
          GameWorld.fxTimerA.setSequence(GameWorld.enterLeaveSequences[targetIndex << 1]);
          GameWorld.fxActive = true;
          GameWorld.skipFlag = true;
        } 
      }

    /**
     * Completes a move started by beginMove. The target becomes current, the scene restarts at the
     * current pixel position, and moveCost is recomputed from that index's categoryLevel. Each
     * index 0 to 3 plays its own cue; any other index plays none.
     */
    public static final void commitTarget() {
        mode = 0;
        velocityX = 0;
        velocityY = 0;
        GameWorld.running = true;
        currentIndex = targetIndex;
        GameWorld.restartScene(currentIndex, getPixelX(), getPixelY());
        moveCost = computeCost(GameLogic.categoryLevel[currentIndex], GameController.isAltMode());
        switch(currentIndex)
        {
        case 0:
        	Engine.playCue(6);
        	break;
        case 1:
      	  Engine.playCue(3);
        	break;
        case 2:
    	  Engine.playCue(4);
      	break;
        case 3:
  	  Engine.playCue(5);
    	break;
        }
      }

    /**
     * Plays the current index's leave sequence, entry 2i+1, stops the world and sets halted.
     */
    public static final void enterIdle() {
        mode = 5;
        GameWorld.running = false;
        GameWorld.fxActive = true;
        GameWorld.fxTimerA.spriteSet = GameWorld.actors[currentIndex];
        GameWorld.fxTimerA.setSequence(GameWorld.enterLeaveSequences[(currentIndex << 1) + 1]);
        halted = true;
      }

    public static final short getPixelX() {
        return (short)(posX >> 6);
      }

    public static final short getPixelY() {
        return (short)(posY >> 6);
      }

    public static final void startPlanning() {
        mode = 1;
        GameWorld.running = false;
        if (GameController.isAltMode()) {
          GameWorld.fxTimerC.setPosX(0);
          GameWorld.fxTimerC.setPosY(0);
          GameWorld.fxTimerC.spriteSet = GameWorld.actors[currentIndex];
          GameWorld.fxTimerC.setSequence(GameWorld.enterLeaveSequences[(currentIndex << 1) + 1]);
          GameWorld.bossSpriteA.reset();
          GameWorld.bossSpriteB.reset();
          GameWorld.bossSpriteC.reset();
          GameWorld.fastFlag = false;
        } else {
          GameWorld.fxTimerC.spriteSet = GameWorld.actors[currentIndex];
          GameWorld.fxTimerC.setSequence(GameWorld.planSequences[currentIndex]);
        } 

        // The meter ratio is saved before draining starts, so executePlan works from the meter as
        // it stood when planning began.
        savedPower = GameLogic.getMeterRatio();
        GameLogic.startDrain();
      }

    public static final void executePlan() {
        mode = 2;
        int strength;
        if (GameController.isAltMode()) {
          GameWorld.fxTimerC.setPosX(0);
          GameWorld.fxTimerC.setPosY(0);
          GameWorld.fxTimerC.spriteSet = GameWorld.bossActor;
          GameWorld.fxTimerC.setSequence(3);
          GameWorld.fastFlag = true;
        } else {
          GameController.setShake((short)650, (short)3);
          GameWorld.fxTimerC.setSequence(GameWorld.executeSequences[currentIndex]);
        } 

        if (GameController.isAltMode()) {
          // A savedPower of 128 is a full meter: in alt mode burstTimer becomes 128 * 1000 >> 7 =
          // 1000, plus 500.
          GameLogic.burstTimer = savedPower * 1000 >> 7;
          if (savedPower == 128) {
            GameLogic.burstTimer += 500;
          }
        } else {
          // With savedPower 64 and moveCost 20, strength is 64 * 1500 >> 7 = 750 and radius is 40
          // + 10 = 50. Only this non-alt path resets the meter.
          strength = savedPower * 1500 >> 7;
          int radius = (savedPower * 40 >> 6) + (moveCost >> 1);
          if (savedPower == 128)
            strength += 750; 
          WorldMap.damageArea(strength, getPixelX(), getPixelY(), radius);

          GameLogic.resetMeter();
        } 
      }

    /**
     * In alt mode this plays the current index's enter sequence, entry 2i, and waits in mode 4;
     * otherwise motion resets at once.
     */
    public static final void beginReturn() {
        if (GameController.isAltMode()) {
          mode = 4;
          GameWorld.fxTimerC.setPosX(0);
          GameWorld.fxTimerC.setPosY(0);
          GameWorld.fxTimerC.spriteSet = GameWorld.actors[currentIndex];
          GameWorld.fxTimerC.setSequence(GameWorld.enterLeaveSequences[currentIndex << 1]);
          GameWorld.fastFlag = false;
        } else {
          resetMotion();
        } 
      }

    public static final void resetMotion() {
        velocityX = 0;
        velocityY = 0;
        mode = 0;
        GameWorld.running = true;
      }

    /**
     * Outside alt mode the cost is 20 + level, and in alt mode it is 6 + level / 5, so level 7
     * gives 27 or 7. The sum is narrowed to a byte.
     */
    public static final byte computeCost(int level, boolean altMode) {
        int base;
        int divisor;
        if (altMode) {
          base = 6;
          divisor = 5;
        } else {
          base = 20;
          divisor = 1;
        }  byte cost = (byte)(base + level / divisor);
        return cost;
      }

    public static final boolean canEnterTile(int tile) {
        // Blocked tiles always block. Any other tile of kind -2, or in a region whose state
        // is 2, always passes; otherwise the margin test decides.
        boolean passable = !WorldMap.blocked[tile];
        byte kind = WorldMap.resourceKinds[tile];
        // resourceStates is read at the start index of the tile's region, not at the tile itself.
        int region = WorldMap.findRegionStart(tile);
        if (passable && kind != -2) { if (WorldMap.resourceStates[region] == 2) return passable;

          // Too weak for this kind of terrain: the tile blocks movement
          int margin = GameLogic.categoryLevel[currentIndex] + LookupTables.deltaBase[LookupTables.quadLevels[(kind << 2) + currentIndex]] + LookupTables.deltaPairs[currentIndex][LookupTables.groupMode[kind]] - LookupTables.groupSize[kind];
          // A margin of -2 still passes and -3 or less blocks. stepPosition calls this on every
          // step, so the hints below can appear during ordinary movement.
          if (margin <= -3) passable = false;
          // Each hint appears at most once, only in stateIdle with subState 0 and never for kind
          // 5. resistHintShown or vulnerableHintShown is set and recorded right after the message.
          if (kind != 5 && GameController.stage == LookupTables.stateIdle && GameController.subState == 0)
          {
            if (!WorldMap.resistHintShown && !passable) {
              StringBuffer stringBuffer;
              TextBlock.replaceAll(stringBuffer = new StringBuffer(((GameLoopCanvas)Engine.canvas).getString(163)), "{CATEGORY}", String.valueOf(GameLogic.categoryLevel[currentIndex] + 1));

              TextBlock.replaceAll(stringBuffer, "{FORCE_TYPE}", Engine.canvas.getString(LookupTables.categoryTextIds[currentIndex]));

              MessageBox.showMessage(1, stringBuffer.toString());

              WorldMap.resistHintShown = true;

              HighScoreTable.recordFlag(4, 10, WorldMap.resistHintShown);
            } 

            if (!WorldMap.vulnerableHintShown && passable) {
              StringBuffer stringBuffer;
              TextBlock.replaceAll(stringBuffer = new StringBuffer(((GameLoopCanvas)Engine.canvas).getString(164)), "{CATEGORY}", String.valueOf(GameLogic.categoryLevel[currentIndex] + 1));

              TextBlock.replaceAll(stringBuffer, "{FORCE_TYPE}", Engine.canvas.getString(LookupTables.categoryTextIds[currentIndex]));

              MessageBox.showMessage(1, stringBuffer.toString());

              WorldMap.vulnerableHintShown = true;

              HighScoreTable.recordFlag(4, 11, WorldMap.vulnerableHintShown);
            } 
          } 
        } 
        return passable;
      }
}
