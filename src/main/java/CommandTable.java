/**
 * Carries out the effect of a tile, given as an index into WorldMap's per-tile arrays.
 * performAction switches on WorldMap.terrainTypes[tile]: it awards score, progress and meter
 * through GameLogic, switches the active index through Scroller.beginMove, shows banners or
 * messages, pushes the mover back, or opens an exit. Most branches end in clearSlot, which marks
 * the tile as type -2 with region id -5, and a tile of type -2 falls to the default branch and
 * does nothing more. objectSprite picks the map sprite for a type. The label texts read by
 * beginMove and by types 16 and 17 come from loadStrings, so it must run first.
 */
public final class CommandTable
{
  public static final short[] itemNameIds = { 268, 266, 267, 265, 264 };
  public static final byte[] slotTypes;
  /**
   * Twenty entries, one per slot, each HighScoreTable.rankOne or rankTwo; slots 5 to 7 and 9 to 15
   * use rankTwo, the rest rankOne.
   */
  public static final byte[] slotCategories = {
    HighScoreTable.rankOne, HighScoreTable.rankOne, HighScoreTable.rankOne, HighScoreTable.rankOne, HighScoreTable.rankOne,
    HighScoreTable.rankTwo, HighScoreTable.rankTwo, HighScoreTable.rankTwo, HighScoreTable.rankOne, HighScoreTable.rankTwo,
    HighScoreTable.rankTwo, HighScoreTable.rankTwo, HighScoreTable.rankTwo, HighScoreTable.rankTwo, HighScoreTable.rankTwo,
    HighScoreTable.rankTwo, HighScoreTable.rankOne, HighScoreTable.rankOne, HighScoreTable.rankOne, HighScoreTable.rankOne };

  /**
   * Four entries, one per Scroller index 0 to 3, because beginMove reads labels[targetIndex].
   */
  public static String[] labels = new String[4];

  public static String surgeText;

  public static String repairText;

  /**
   * Pairs index by index with labels: loadStrings fills labels[i] from labelIds[i].
   */
  public static short[] labelIds = { 53, 52, 51, 54 };
  public static final short[] slotLevels;
  public static final short[] messageIds = { 139, 140, 141, 142 };

  static
  {
    // slotTypes and slotLevels have 20 entries like slotCategories, and unset entries stay 0, so
    // only slots 16, 18 and 19 get a non-zero type.
    byte[] types = new byte[20];
    types[16] = 8;
    types[18] = 2;
    types[19] = 5;
    slotTypes = types;

    // Levels rise from 0 at slots 0 to 3, through 1, 2 and 3, to 4 at slot 15; slots 16 to 19 stay
    // 0.
    short[] levels = new short[20];
    levels[4] = 1;
    levels[5] = 1;
    levels[6] = 1;
    levels[7] = 1;
    levels[8] = 2;
    levels[9] = 3;
    levels[10] = 3;
    levels[11] = 3;
    levels[12] = 3;
    levels[13] = 3;
    levels[14] = 3;
    levels[15] = 4;
    slotLevels = levels;
  }

  /**
   * Must run before labels, surgeText or repairText are read, because beginMove and cases 16 and
   * 17 of performAction use them. labels[i] is filled from labelIds[i].
   */
  public static final void loadStrings() {
    for (int i = 0; i < labels.length; i++) {
      labels[i] = ((GameLoopCanvas)Engine.canvas).getString(labelIds[i]);
      surgeText = Engine.canvas.getString(63);
    }
    repairText = Engine.canvas.getString(66);
  }

  /**
   * elapsed is used only by type 15, where it wears down the tile's unitHealth and times the push.
   * Types 0 to 3 switch the Scroller index with announce on, so moving to the index already
   * current shows nothing, though the tile is still cleared.
   */
  public static final void performAction(short elapsed, short tile)
  {
    switch (WorldMap.terrainTypes[tile])
    {
    // Type 0 moves to index 2, type 1 to index 1, type 2 to index 0 and type 3 to index 3, each
    // worth 25600 points.
    case 0:
      GameLogic.addScore(25600);
      Scroller.beginMove((short)2, true);
      clearSlot(tile);
      return;
    case 1:
      GameLogic.addScore(25600);
      Scroller.beginMove((short)1, true);
      clearSlot(tile);
      return;
    case 2:
      GameLogic.addScore(25600);
      Scroller.beginMove((short)0, true);
      clearSlot(tile);
      return;
    case 3:
      GameLogic.addScore(25600);
      Scroller.beginMove((short)3, true);
      clearSlot(tile);
      return;
    // A plain small pickup: counted in smallEnergyFound, 6400 points, progress -64 and meter +128.
    case 4:
      GameLogic.smallEnergyFound += 1;
      GameLogic.addScore(6400);
      GameLogic.addProgress(-64);
      GameLogic.addMeter(128);
      clearSlot(tile);
      return;
    case 5:
    case 6:
    case 7:
      GameLogic.smallEnergyFound += 1;
      // Tiles of types 5, 6 and 7 share one counter in gemCounts, reached through
      // unitHealth[tile]. The step that takes it to zero turns the tile at the linked lockTiles
      // entry into type 9, 10 or 11 and gives it a sprite.
      if (--WorldMap.gemCounts[WorldMap.unitHealth[tile]] <= 0) {
        int j = 0;
        switch (WorldMap.terrainTypes[tile]) {
        case 5:
          j = 9;
          break;
        case 6:
          j = 10;
          break;
        case 7:
          j = 11;
          break;
        default:
          break;
        }
        GameController.setShake((short)300, (short)1);

        // The lock tile becomes type 9, 10 or 11. A later visit to it takes the specialFound
        // branch, and objectSprite shows it with rockSprite frame 9, 10 or 11.
        WorldMap.terrainTypes[WorldMap.lockTiles[WorldMap.unitHealth[tile]]] = (byte)j;

        WorldScene.view.placeSprite(objectSprite((short)j), WorldMap.tileToPixelX(WorldMap.lockTiles[WorldMap.unitHealth[tile]], WorldMap.mapWidth), WorldMap.tileToPixelY(WorldMap.lockTiles[WorldMap.unitHealth[tile]], WorldMap.mapWidth), 0, WorldMap.regionIds[WorldMap.lockTiles[WorldMap.unitHealth[tile]]]);
      }

      GameLogic.addScore(6400);
      GameLogic.addProgress(-64);
      GameLogic.addMeter(128);
      clearSlot(tile);
      return;
    case 8:
      GameLogic.largeEnergyFound += 1;
      GameLogic.addScore(32000);
      GameLogic.addProgress(-128);
      GameLogic.addMeter(1280);
      // The banner text is string 280, a space, then template 242 filled by fillCounts with the
      // found and total counts. The spawn arguments are the same as in the other pickup banners.
      GameScreen.rightBarEffect.spawn(new StringBuffer().append(Engine.canvas.getString(280)).append(" ").append(SummaryPanel.fillCounts(Engine.canvas.getString(242), GameLogic.largeEnergyFound, GameLogic.largeEnergyTotal)).toString(), Engine.textX, GameScreen.hudOffset, 0, 0, (byte)1, 0, 1800, true);
      clearSlot(tile);
      return;
    case 9:
    case 10:
    case 11:
      GameLogic.specialFound += 1;
      GameLogic.addScore(32000);
      GameLogic.addProgress(-128);
      GameLogic.addMeter(1280);
      GameScreen.rightBarEffect.spawn(new StringBuffer().append(Engine.canvas.getString(262)).append(" ").append(SummaryPanel.fillCounts(Engine.canvas.getString(242), GameLogic.specialFound, GameLogic.specialTotal)).toString(), Engine.textX, GameScreen.hudOffset, 0, 0, (byte)1, 0, 1800, true);

      clearSlot(tile);
      return;
    case 12:
    case 13:
    case 14:
    {
      // Types 12 to 14 only report how many pickups are left on the counter shared through
      // unitHealth[tile]. They are never cleared, so the message appears on every call.
      int gemTextId;
      if (WorldMap.terrainTypes[tile] == 12)
        gemTextId = 277;
      else if (WorldMap.terrainTypes[tile] == 13)
        gemTextId = 278;
      else {
        gemTextId = 279;
      }
      StringBuffer gemText = new StringBuffer(((GameLoopCanvas)Engine.canvas).getString(162));
      TextBlock.replaceAll(gemText, "{SMALL_GEM}", ((GameLoopCanvas)Engine.canvas).getString(gemTextId));
      TextBlock.replaceAll(gemText, "{NUMBER}", String.valueOf(WorldMap.gemCounts[WorldMap.unitHealth[tile]]));

      GameScreen.rightBarEffect.spawn(gemText.toString(), Engine.textX, GameScreen.hudOffset, 0, 0, (byte)1, 0, 1800, true);

      return;
    }
    case 15:
    {
      short playerX = Scroller.getPixelX();
      short playerY = Scroller.getPixelY();
      // The centre is the tile's pixel origin plus one cellWidth and one cellHeight, and the
      // offsets measure the mover from that point.
      short centerX = (short)(WorldMap.tileToPixelX(tile, WorldMap.mapWidth) + WorldMap.cellWidth);
      short centerY = (short)(WorldMap.tileToPixelY(tile, WorldMap.mapWidth) + WorldMap.cellHeight);

      short offsetX = (short)(playerX - centerX);
      short offsetY = (short)(playerY - centerY);
      // Push back harder the closer the player is to the tile centre
      int pushX = (WorldMap.cellWidth - offsetX) * (WorldMap.cellWidth - offsetX) << 6;
      int pushY = (WorldMap.cellHeight - offsetY) * (WorldMap.cellHeight - offsetY) << 6;
      // The squared distance is shifted up by 6 before dividing so the quotient keeps precision,
      // and the 50/64 factor then takes the sign of the offset. With cellWidth 16, offsetX 4 and
      // pushDivisorX 64 this gives 144, then 144 * 50 >> 6 = 112.
      pushX /= WorldMap.pushDivisorX;
      pushY /= WorldMap.pushDivisorY;
      pushX = pushX * (offsetX > 0 ? 50 : -50) >> 6;
      pushY = pushY * (offsetY > 0 ? 50 : -50) >> 6;
      // Both effects spawn at the mover's position on every call, whether or not the tile breaks.
      WorldScene.effectGroupD.spawn(tile, playerX, playerY);
      WorldScene.unitGroups[3].spawn(tile, playerX, playerY);
      // Here unitHealth holds what the tile has left. While it stays above zero only the plain
      // push applies. On the call that takes it to zero, the push is multiplied by 8 and a
      // position step follows at once before the tile is cleared.
      WorldMap.unitHealth[tile] -= elapsed;
      if (WorldMap.unitHealth[tile] <= 0)
      {
        GameLogic.goldFound += 1;

        Scroller.applyThrust(elapsed, pushX << 3, pushY << 3); Scroller.stepPosition(elapsed);

        GameLogic.addScore(32000);

        GameLogic.addProgress(-128);

        GameLogic.addMeter(1280);

        GameScreen.rightBarEffect.spawn(new StringBuffer().append(Engine.canvas.getString(263)).append(" ").append(SummaryPanel.fillCounts(Engine.canvas.getString(242), GameLogic.goldFound, GameLogic.goldTotal)).toString(), Engine.textX, GameScreen.hudOffset, 0, 0, (byte)1, 0, 1800, true);
        clearSlot(tile);
        return;
      }

      Scroller.applyThrust(elapsed, pushX, pushY);
      return;
    }
    case 16:
    {
      ScrollBanner.start(repairText);

      // Each add gets the current animCounter as the first entry of its key. The counter then
      // moves on, so the next add gets a new value.
      WorldScene.spriteKey[0] = WorldScene.animCounter;
      WorldScene.spriteKey[1] = -1;
      WorldScene.spriteKey[2] = -1;
      WorldScene.mapLayer.add(GameWorld.bossActor, 3, 0, Scroller.getPixelX(), Scroller.getPixelY(), 2, WorldScene.spriteKey);

      WorldScene.animCounter += 1;
      // The score is +32000 in alt mode and -32000 otherwise, doubled once progress is complete;
      // outside alt mode with progress complete that gives -64000.
      int score = 32000;
      if (!GameController.isAltMode()) {
        score = -32000;
      }
      if (GameLogic.isProgressComplete()) score <<= 1;
      GameLogic.addScore(score);
      if (!GameLogic.isProgressComplete())
        GameLogic.addProgressScaled(-18);
      // Takes the last groupOffset entry off the category progress of the current Scroller index.
      GameLogic.addCategoryProgress(Scroller.currentIndex, -LookupTables.groupOffset[(LookupTables.groupOffset.length - 1)]);
      clearSlot(tile);
      return;
    }
    case 17:
    {
      ScrollBanner.start(surgeText);
      GameController.setShake((short)425, (short)3);
      // The sign is the reverse of type 16: -32000 in alt mode and +32000 otherwise.
      int score = 32000;
      if (GameController.isAltMode()) score = -32000;
      GameLogic.addScore(score);
      // Damages the area around the mover's pixel position with strength 1500 and radius 40,
      // through the same damageArea call that executePlan makes.
      WorldMap.damageArea(1500, Scroller.getPixelX(), Scroller.getPixelY(), 40);

      clearSlot(tile);
      return;
    }
    case 18:
      GameScreen.startBlink();
      GameLogic.addScore(25600);
      // Adds 15000 to the time limit and starts the screen blink.
      GameLogic.timeLimit += 15000;

      clearSlot(tile);
      return;
    case 19:
      GameLogic.addScore(25600);
      GameLogic.addMeter(2048);

      clearSlot(tile);
      return;
    case 20:
    case 21:
    case 22:
    case 23:
    case 24:
    {
      GameLogic.addScore(128768);
      // itemsFound counts lore items found and indexes foundItemTypes, so it must stay below
      // foundItemTypes.length. The exit gate further down compares it with itemsTotal.
      GameLogic.foundItemTypes[GameLogic.itemsFound] = WorldMap.terrainTypes[tile];

      GameLogic.itemsFound += 1;
      // In this case unitHealth[tile] is used as an index into the stage's rows of loreTextIds and
      // lorePortraits.
      String lore = Engine.canvas.getString(LookupTables.loreTextIds[GameController.stage][WorldMap.unitHealth[tile]]);

      StringBuffer loreText = new StringBuffer(((GameLoopCanvas)Engine.canvas).getString(161));
      TextBlock.replaceAll(loreText, "{FOUND}", String.valueOf(GameLogic.itemsFound));

      TextBlock.replaceAll(loreText, "{TOTAL}", String.valueOf(GameLogic.itemsTotal));

      TextBlock.replaceAll(loreText, "{LORE}", lore);
      String message = loreText.toString();
      MessageBox.showMessage(LookupTables.lorePortraits[GameController.stage][WorldMap.unitHealth[tile]], message);
      clearSlot(tile);
      // The tile's region no longer counts as holding an item; regionOf maps the tile to that
      // region.
      WorldMap.regionHasItem[WorldMap.regionOf(tile)] = false;
      return;
    }
    // An exit tile: it breaks out of the switch with tile unchanged, so the exit check below acts
    // on this tile.
    case 25:
      break;
    case 27:
    case 28:
    case 29:
    case 30:
    case 31:
    case 32:
    case 33:
    case 34:
      // Arrow tiles: the exit is placed on the neighbouring tile they point to
      switch (WorldMap.terrainTypes[tile])
      {
      // 27 and 28 step one tile right and left, 29 and 30 one row forward and back by mapWidth,
      // and 31 to 34 combine the two into diagonals.
      case 27:
        tile++;
        break;
      case 28:
        tile--;
        break;
      case 29:
        tile += WorldMap.mapWidth;
        break;
      case 30:
        tile -= WorldMap.mapWidth;
        break;
      case 31:
        tile = (short)(tile + WorldMap.mapWidth + 1);
        break;
      case 32:
        tile = (short)(tile + WorldMap.mapWidth - 1);
        break;
      case 33:
        tile = (short)(tile - WorldMap.mapWidth + 1);
        break;
      case 34:
        tile = (short)(tile - WorldMap.mapWidth - 1);
        break;
      default:
        break;
      }
      break;
    // Any other type, including the -2 left by clearSlot, has no effect.
    default:
      return;
    }

    // Only types 25 and 27 to 34 reach here. In any mode but rankZero, an open exit sets
    // pendingTransition and clears the target tile, which for arrows is the neighbour rather than
    // the arrow itself.
    if (GameController.mode != HighScoreTable.rankZero)
    {
      // In collect modes the exit stays closed until every lore item is found
      if (GameController.mode != HighScoreTable.rankTwo && GameController.mode != HighScoreTable.rankThree || GameLogic.itemsFound >= GameLogic.itemsTotal)
      {
        GameController.pendingTransition = 1;
        // The shoreSprite is placed at the pixel origin of the target tile, which for an arrow is
        // the neighbour.
        WorldScene.fogLayer.add(WorldScene.shoreSprite, 1, 0, WorldMap.tileToPixelX(tile, WorldMap.mapWidth), WorldMap.tileToPixelY(tile, WorldMap.mapWidth), 2, null);

        clearSlot(tile);
        return;
      }
      // Shown once until exitNoticeArmed is set again. With foundItemTypes length 4 and one item found,
      // messageIds[2] is used and {NUMBER} becomes 3. The index foundItemTypes.length - itemsFound -
      // 1 must fall within 0..3.
      if (WorldMap.exitNoticeArmed) {
        StringBuffer remainingText = new StringBuffer(new StringBuffer(String.valueOf(Engine.canvas.getString(messageIds[(GameLogic.foundItemTypes.length - GameLogic.itemsFound - 1)]))).append(Engine.canvas.getString(143)).toString());

        TextBlock.replaceAll(remainingText, "{NUMBER}", String.valueOf(GameLogic.foundItemTypes.length - GameLogic.itemsFound));

        MessageBox.showMessage(1, remainingText.toString());

        WorldMap.exitNoticeArmed = false;
        return;
      }
    }
  }

  /**
   * removeSprite is skipped for types -2, 25 and 26. A second call on the same index sees -2 and
   * only writes the same two values again.
   */
  public static final void clearSlot(int index)
  {
    if ((WorldMap.terrainTypes[index] != -2) && (WorldMap.terrainTypes[index] != 25) && (WorldMap.terrainTypes[index] != 26))
    {
      WorldScene.view.removeSprite(WorldMap.regionIds[index]);
    }
    WorldMap.regionIds[index] = -5;
    WorldMap.terrainTypes[index] = -2;
  }

  /**
   * Types 0 to 19 take the rockSprite frame of the same number and 20 to 24 take bridgeSprite
   * frames 0 to 4; any other type returns null.
   */
  public static final Sprite objectSprite(short type)
  {
    Object frame = null;
    switch (type)
    {
    case 0:
      frame = WorldScene.rockSprite.getFrame(0);
      break;
    case 1:
      frame = WorldScene.rockSprite.getFrame(1);
      break;
    case 2:
      frame = WorldScene.rockSprite.getFrame(2);
      break;
    case 3:
      frame = WorldScene.rockSprite.getFrame(3);
      break;
    case 4:
      frame = WorldScene.rockSprite.getFrame(4);
      break;
    case 5:
      frame = WorldScene.rockSprite.getFrame(5);
      break;
    case 6:
      frame = WorldScene.rockSprite.getFrame(6);
      break;
    case 7:
      frame = WorldScene.rockSprite.getFrame(7);
      break;
    case 8:
      frame = WorldScene.rockSprite.getFrame(8);
      break;
    case 9:
      frame = WorldScene.rockSprite.getFrame(9);
      break;
    case 10:
      frame = WorldScene.rockSprite.getFrame(10);
      break;
    case 11:
      frame = WorldScene.rockSprite.getFrame(11);
      break;
    case 12:
      frame = WorldScene.rockSprite.getFrame(12);
      break;
    case 13:
      frame = WorldScene.rockSprite.getFrame(13);
      break;
    case 14:
      frame = WorldScene.rockSprite.getFrame(14);
      break;
    case 15:
      frame = WorldScene.rockSprite.getFrame(15);
      break;
    case 16:
      frame = WorldScene.rockSprite.getFrame(16);
      break;
    case 17:
      frame = WorldScene.rockSprite.getFrame(17);
      break;
    case 18:
      frame = WorldScene.rockSprite.getFrame(18);
      break;
    case 19:
      frame = WorldScene.rockSprite.getFrame(19);
      break;
    case 20:
      frame = WorldScene.bridgeSprite.getFrame(0);
      break;
    case 21:
      frame = WorldScene.bridgeSprite.getFrame(1);
      break;
    case 22:
      frame = WorldScene.bridgeSprite.getFrame(2);
      break;
    case 23:
      frame = WorldScene.bridgeSprite.getFrame(3);
      break;
    case 24:
      frame = WorldScene.bridgeSprite.getFrame(4);
      break;
    default:
      break;
    }
    return (Sprite)frame;
  }
}
