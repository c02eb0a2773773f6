/*
 * Holds every sprite and timer of four scenes plus a boss as static fields, and drives them each
 * frame from Scroller.currentIndex and Scroller.mode. advanceStage builds the objects over six
 * calls, clearAll drops them, and paint, update and restartScene then use them. paint and update
 * pick the same objects per scene, so a scene's objects are drawn and stepped only while it is
 * current. The flags harvesting, running, fastFlag, fxActive, fxPending and skipFlag are shared
 * with other code and decide which objects are stepped and when the scroller is told to go on.
 */
import javax.microedition.lcdui.Graphics;

public final class GameWorld {
    /**
     * Indexed by scene: actors[n] backs every object that paint and update use for
     * Scroller.currentIndex n, and its parts come from the matching layer array.
     */
    public static SpriteSet[] actors;
    
    public static ImageSprite[] layerOne;
    public static ImageSprite[] layerTwo;
    public static ImageSprite[] layerThree;
    public static ImageSprite[] layerFour;
    /**
     * Each offsets array here is handed to exactly one SpriteGroup or WorldSprites constructor in
     * advanceStage; this one goes to mainPanel.
     */
    public static final int[] frameOffsetsA = {
        5, 6, 7
    };
    public static SpriteGroup mainPanel;
    public static final int[] frameOffsetsB = {
        4
    };
    public static WorldSprites wallSprites;
    public static final int[] frameOffsetsC = {
        8
    };
    public static WorldSprites trapSprites;
    /**
     * A single 0, passed to bombSprites where the other world sprites get an offsets array.
     */
    public static final int[] tempCounts = new int[1];
    public static WorldSprites bombSprites;
    public static final int[] frameOffsetsD = {
        1, 2, 3
    };
    public static WorldSprites lockSprites;
    public static final int[] frameOffsetsE = {
        4, 5, 6, 7
    };
    public static SpriteGroup secondPanel;
    public static final int[] frameOffsetsF = {
        8
    };
    public static WorldSprites cannonSprites;
    public static AnimatedSprite cannonTimer;
    public static final int[] frameOffsetsG = {
        1, 2, 3, 4, 5, 6
    };
    public static SpriteGroup thirdPanel;
    public static final int[] frameOffsetsH = {
        7
    };
    public static WorldSprites gateSprites;
    public static final int[] frameOffsetsI = {
        8
    };
    public static WorldSprites switchSprites;
    public static final int[] frameOffsetsJ = {
        7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 1
    };
    public static SpriteGroup fourthPanel;
    public static final int[] frameOffsetsK = {
        3, 4, 5, 6
    };
    public static WorldSprites pitSprites;
    public static final int[] frameOffsetsL = {
        19
    };
    public static WorldSprites spikeSprites;
    /**
     * Per-row time gaps for timerRowA, one for each sequence id in initIdsA; the largest, 100,
     * sets the trail length in TimedQueue.
     */
    public static final int[] initTimesA = {
        0, 65, 35, 100, 70, 30, 70, 30, 100, 100
    };
    public static final int[] initIdsA = {
        9, 10, 11, 12, 13, 14, 15, 16, 17, 18
    };
    public static TimedQueue timerRowA;
    public static AnimatedSprite timerRowB;
    /**
     * Same values as initTimesA and initIdsA, held in separate arrays for timerRowC.
     */
    public static final int[] initTimesB = {
        0, 65, 35, 100, 70, 30, 70, 30, 100, 100
    };
    public static final int[] initIdsB = {
        9, 10, 11, 12, 13, 14, 15, 16, 17, 18
    };
    public static TimedQueue timerRowC;
    /**
     * update reads this only as running && harvesting or running && !harvesting, so it has no
     * effect while running is false.
     */
    public static boolean harvesting;
    /**
     * clearAll leaves this unchanged, so after a reload it keeps whatever value other code gave it
     * until step 5 sets it true again.
     */
    public static boolean running;
    public static final int[] planSequences = {
        19, 19, 9, 20
    };
    public static final int[] executeSequences = {
        20, 20, 10, 21
    };
    /**
     * Drawn and advanced only while Scroller.mode is 1, 2 or 4; once its repeats reach 0, update
     * calls the scroller's next step instead of advancing it.
     */
    public static AnimatedSprite fxTimerC;
    public static ImageSprite[] layerFive;
    public static SpriteSet bossActor;
    /**
     * Passed as the last update argument to all three boss sprites in place of running.
     */
    public static boolean fastFlag;
    public static WorldSprites bossSpriteA;
    public static final int[] bossOffsets = new int[1];
    public static WorldSprites bossSpriteB;
    public static final int[] bossFrames = {
        1
    };
    public static WorldSprites bossSpriteC;
    public static final int[] bossLimits = {
        2
    };
    /**
     * fxTimerA runs while fxActive is set and fxTimerB while fxPending is set; both are drawn at
     * the scroller's position, between the back and front objects of the scene.
     */
    public static AnimatedSprite fxTimerA;
    public static AnimatedSprite fxTimerB;
    public static boolean fxActive;
    public static boolean fxPending;
    /**
     * Chooses which finished effect commits the scroller target: fxTimerB when false, and fxTimerA
     * in Scroller.mode 3 when true.
     */
    public static boolean skipFlag;
    public static final byte[] enterDepths = new byte[] {
        4, 4, 2, 0
    };
    public static final byte[] leaveDepths = new byte[] {
        3, 3, 1, 0
    };
    public static final int[] enterLeaveSequences = new int[] {
        21, 22, 21, 22, 11, 12, 23, 22
    };
    /**
     * The step that the next advanceStage call runs, 0 to 5; it goes back to 0 once step 5
     * completes.
     */
    public static short stageIndex;

    // Loads resources one step per call; returns true once the last step is done.
    public static final boolean advanceStage() {
        // Only step 5 sets this, so six calls starting from stageIndex 0 run steps 0, 1, 2, 3, 4
        // and 5, returning false five times and true on the sixth.
        boolean complete = false;
        switch (stageIndex) {
            case 0:
                // actors must exist before any parts are linked; steps 3 to 5 read actors and
                // bossActor, so they rely on steps 0 to 2 having run first.
                actors = new SpriteSet[4];
                
                // Each layer's frames are loaded first, then the frame info for the same actor is
                // fetched and given those frames as parts.
                layerOne = SpriteArchive.loadFrames(6151);
                actors[0] = SpriteArchive.getFrameInfo(6147);
                actors[0].parts = layerOne;
                
                layerTwo = SpriteArchive.loadFrames(6150);
                actors[1] = SpriteArchive.getFrameInfo(6146);
                actors[1].parts = layerTwo;
                // falls through
            case 1:
                layerThree = SpriteArchive.loadFrames(6149);
                actors[2] = SpriteArchive.getFrameInfo(6145);
                actors[2].parts = layerThree;
                
                layerFour = SpriteArchive.loadFrames(6148);
                actors[3] = SpriteArchive.getFrameInfo(6144);
                actors[3].parts = layerFour;
                        
                break;
            case 2:
                layerFive = SpriteArchive.loadFrames(3094);
                bossActor = SpriteArchive.getFrameInfo(3078);
                bossActor.parts = layerFive;
                
                break;
            case 3:
                // The TimedQueue constructor sizes its ring from Engine.canvas.targetFrameTime, so
                // the canvas must be set up before this step.
                timerRowA = new TimedQueue(actors[0], initIdsA, initTimesA);
                timerRowC = new TimedQueue(actors[1], initIdsB, initTimesB);
                
                break;
            case 4:
                // Every world sprite takes the actor of the scene that paints it; the three boss
                // sprites share bossActor from step 2.
                wallSprites = new WorldSprites(actors[0], frameOffsetsB, 7, 100, 5, false);
                trapSprites = new WorldSprites(actors[0], frameOffsetsC, 3, 150, 7, false);
                bombSprites = new WorldSprites(actors[1], tempCounts, 6, 200, 12, false);
                lockSprites = new WorldSprites(actors[1], frameOffsetsD, 6, 150, 10, true);
                cannonSprites = new WorldSprites(actors[1], frameOffsetsF, 4, 200, 7, false);
                gateSprites = new WorldSprites(actors[2], frameOffsetsH, 6, 400, 10, false);
                switchSprites = new WorldSprites(actors[2], frameOffsetsI, 3, 150, 7, false);
                pitSprites = new WorldSprites(actors[3], frameOffsetsK, 8, 125, 30, true);
                spikeSprites = new WorldSprites(actors[3], frameOffsetsL, 3, 150, 7, false);
                bossSpriteA = new WorldSprites(bossActor, bossOffsets, 12, 100, 100, false);
                bossSpriteB = new WorldSprites(bossActor, bossFrames, 14, 50, 105, false);
                bossSpriteC = new WorldSprites(bossActor, bossLimits, 12, 80, 120, false);
                
                break;
            case 5:
                mainPanel = new SpriteGroup(actors[0], frameOffsetsA);
                secondPanel = new SpriteGroup(actors[1], frameOffsetsE);
                thirdPanel = new SpriteGroup(actors[2], frameOffsetsG);
                fourthPanel = new SpriteGroup(actors[3], frameOffsetsJ);
                
                // Both start on sequence 0; restartScene later reapplies each one's animId through
                // setSequence.
                cannonTimer = new AnimatedSprite(actors[2]);
                cannonTimer.setSequence(0);
                
                timerRowB = new AnimatedSprite(actors[3]);
                timerRowB.setSequence(0);
                
                fxTimerC = new AnimatedSprite();
                fxTimerA = new AnimatedSprite();
                fxTimerB = new AnimatedSprite();
                
                // running becomes true only once everything is built. update passes it, alone or
                // combined with harvesting, to every scene group.
                running = true;
                // Both effects start off, so neither effect timer is drawn or advanced until other
                // code raises its flag.
                fxActive = false;
                fxPending = false;
                complete = true;
        }
        // Back to 0 so that, after clearAll, the next load starts over from step 0.
        if (complete) {
            stageIndex = 0;
        } else {
            stageIndex++;
        }
        return complete;
    }
    
    /**
     * Drops every loaded reference but leaves stageIndex, running and the effect flags as they
     * are. paint, update and restartScene use these fields without null checks, so a full advanceStage
     * cycle must finish before they run again.
     */
    public static final void clearAll() {
        layerOne = null;
        layerTwo = null;
        layerThree = null;
        layerFour = null;
        layerFive = null;
        actors = null;
        bossActor = null;
        timerRowA = null;
        timerRowC = null;
        wallSprites = null;
        trapSprites = null;
        bombSprites = null;
        lockSprites = null;
        cannonSprites = null;
        gateSprites = null;
        switchSprites = null;
        pitSprites = null;
        spikeSprites = null;
        bossSpriteA = null;
        bossSpriteB = null;
        bossSpriteC = null;
        mainPanel = null;
        secondPanel = null;
        thirdPanel = null;
        fourthPanel = null;
        cannonTimer = null;
        timerRowB = null;
        fxTimerC = null;
        fxTimerA = null;
        fxTimerB = null;
    }

    public static final void paint(Graphics graphics) {
        // The scroller's display position mapped to screen coordinates. Every sprite drawn directly
        // here uses this same pair.
        int posX = WorldMap.worldToScreenX(Scroller.getPixelX());
        int posY = WorldMap.worldToScreenY(Scroller.getPixelY());
        // The first switch draws the scene's back sprites, the effects go over them, and the
        // second switch draws the remaining scene objects on top; scene 3 has no back sprites.
        switch (Scroller.currentIndex) {
            case 0:
                wallSprites.paint(graphics);
                break;
            case 1:
                bombSprites.paint(graphics);
                lockSprites.paint(graphics);
                break;
            case 2:
                gateSprites.paint(graphics);
        }
        if (fxPending) {
            fxTimerB.draw(graphics, posX, posY, 0);
        }
        if (fxActive) {
            fxTimerA.draw(graphics, posX, posY, 0);
        }
        switch (Scroller.currentIndex) {
            case 0:
                // Trails and timer sprites are drawn only in Scroller.mode 0, while update keeps
                // stepping them in every mode.
                if (Scroller.mode == 0) {
                    timerRowA.paint(graphics);
                }
                trapSprites.paint(graphics);
                mainPanel.paint(graphics);
                break;
            case 1:
                secondPanel.paint(graphics);
                if (Scroller.mode == 0) {
                    timerRowC.paint(graphics);
                }
                cannonSprites.paint(graphics);
                break;
            case 2:
                if (Scroller.mode == 0) {
                    cannonTimer.draw(graphics, posX, posY, 0);
                }
                thirdPanel.paint(graphics);
                switchSprites.paint(graphics);
                break;
            case 3:
                pitSprites.paint(graphics);
                if (Scroller.mode == 0) {
                    timerRowB.draw(graphics, posX, posY, 0);
                }
                fourthPanel.paint(graphics);
                spikeSprites.paint(graphics);
        }
        // Boss sprites and fxTimerC are drawn last, over the whole scene, in the same three modes
        // in which update advances them.
        if (Scroller.mode == 1 || Scroller.mode == 2 || Scroller.mode == 4) {
            fxTimerC.draw(graphics, posX, posY, 0);
            bossSpriteA.paint(graphics);
            bossSpriteB.paint(graphics);
            bossSpriteC.paint(graphics);
        }
    }

    /**
     * Per-frame step for the current scene. Groups fed running && harvesting move only on a frame
     * with a harvest; those fed running && !harvesting move only on frames without one.
     */
    public static final void update(int elapsed, int posX, int posY) {
        // Each case steps exactly the objects that paint draws for that scene, passing posX and
        // posY through to each.
        switch (Scroller.currentIndex) {
            case 0:
                wallSprites.update(elapsed, posX, posY, running);
                trapSprites.update(elapsed, posX, posY, running && harvesting);
                // push stores this frame's position and time at the ring head, and paint later
                // reads them back as the trail.
                timerRowA.push(elapsed, posX, posY);
                mainPanel.updateSprites(elapsed, posX, posY, running);
                break;
            case 1:
                bombSprites.update(elapsed, posX, posY, running && !harvesting);
                lockSprites.update(elapsed, posX, posY, running && !harvesting);
                secondPanel.updateSprites(elapsed, posX, posY, running);
                timerRowC.push(elapsed, posX, posY);
                cannonSprites.update(elapsed, posX, posY, running && harvesting);
                break;
            case 2:
                gateSprites.update(elapsed, posX, posY, running && !harvesting);
                switchSprites.update(elapsed, posX, posY, running && harvesting);
                cannonTimer.advance(elapsed);
                thirdPanel.updateSprites(elapsed, posX, posY, running);
                break;
            case 3:
                pitSprites.update(elapsed, posX, posY, running);
                Engine.animate(timerRowB, elapsed);
                fourthPanel.updateSprites(elapsed, posX, posY, running);
                spikeSprites.update(elapsed, posX, posY, running && harvesting);
        }
        // The finish check comes before advance, so on the frame after fxTimerC's repeats reach 0
        // the scroller step is called and the boss updates are skipped; the break leaves the outer
        // switch.
        switch (Scroller.mode) {
            case 1:
            case 2:
            case 4:
                // When the effect has finished, hand over to the scroller's next step.
                if (fxTimerC.getRepeats() == 0) {
                    switch (Scroller.mode) {
                        case 1:
                            Scroller.executePlan();
                            break;
                        case 2:
                            Scroller.beginReturn();
                            break;
                        case 4:
                            Scroller.resetMotion();
                    }
                    break;
                }
                fxTimerC.advance(elapsed);
                bossSpriteA.update(elapsed, posX, posY, fastFlag);
                bossSpriteB.update(elapsed, posX, posY, fastFlag);
                bossSpriteC.update(elapsed, posX, posY, fastFlag);
        }
        // The frame that finds fxTimerB finished also clears fxPending, so the commit happens once
        // and paint stops drawing the effect from then on.
        if (fxPending) {
            if (fxTimerB.getRepeats() == 0) {
                fxPending = false;
                if (!skipFlag) {
                    Scroller.commitTarget();
                }
            } else {
                fxTimerB.advance(elapsed);
            }
        }
        if (fxActive) {
            if (fxTimerA.getRepeats() == 0) {
                fxActive = false;
                // With skipFlag set, the end of fxTimerA commits the target instead, and only in
                // Scroller.mode 3.
                if (skipFlag && Scroller.mode == 3) {
                    Scroller.commitTarget();
                }
                // Ending this effect also releases Scroller.halted.
                if (Scroller.halted) {
                    Scroller.halted = false;
                }
            } else {
                fxTimerA.advance(elapsed);
            }
        }
        // A harvest lasts one frame: harvesting must be set again before the next update for the
        // harvest-gated groups to keep moving.
        harvesting = false;                             
    }
    
    /**
     * Restarts the given scene, numbered 0 to 3 like Scroller.currentIndex. posX and posY seed every
     * slot of that scene's trail, and other scenes do nothing.
     */
    public static final void restartScene(int scene, int posX, int posY) {
        // Each case resets exactly the objects that update steps for that scene: the trails are
        // reseeded at the given position, and the animated sprites reapply their own animId as
        // their sequence.
        switch (scene) {
            case 0:
                mainPanel.refreshAll();
                timerRowA.reset(posX, posY);
                wallSprites.reset();
                trapSprites.reset();
                break;
            case 1:
                timerRowC.reset(posX, posY);
                bombSprites.reset();
                lockSprites.reset();
                secondPanel.refreshAll();
                cannonSprites.reset();
                break;
            case 2:
                cannonTimer.setSequence(cannonTimer.animId);
                thirdPanel.refreshAll();
                gateSprites.reset();
                switchSprites.reset();
                break;
            case 3:
                timerRowB.setSequence(timerRowB.animId);
                fourthPanel.refreshAll();
                pitSprites.reset();
                spikeSprites.reset();
        }
    }
}
