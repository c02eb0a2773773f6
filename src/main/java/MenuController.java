import javax.microedition.lcdui.Graphics;

/**
 * Static controller for a one-item-at-a-time horizontal menu. handleInput picks a mode,
 * advanceScroll steps it each tick, and drawMenu renders the current label with its slide offset.
 */
public final class MenuController {


    public static ImageSprite[] primaryRows, secondaryRows, listRows, itemRows;

    public static SpriteSet titleBox;

    public static AnimatedSprite cursorOne, cursorTwo, cursorThree, cursorFour;

    public static ImageSprite[] footerRows;

    public static SpriteSet footerBox;

    public static AnimatedSprite scrollCursor;

    public static short originX, scrollLimit;

    public static byte chosenMode;

    public static int[] offsets = new int[ 5];

    /**
     * Mode values: 0 idle, 1 and 3 sliding out, 2 and 4 sliding in, 5 revealing, 6 exiting before
     * an action.
     */
    public static short mode;
    public static int[] clipRect = new int[ 4];
    public static short target;

    public static String currentText;

    /**
     * slotTop, slotCenter and slotSpan hold horizontal positions and widths derived from
     * screenWidth and the text width.
     */
    public static short slotTop, slotSpan, slotCenter, textExtent, offset, velocity, acceleration, labelTop, labelHeight;

    public static short[] menuIndexMap = new short[ 34];

    public static String[] labels;

    public static ChoiceList mainMenu, settingsMenu, helpMenu, pauseMenu, modeMenu, difficultyMenu, languageMenu, activeMenu, scoreTableMenu;

    public static short nextState, lineHeight;

    public static boolean suspended;

    
    static {
        // Index is a menu item id and value is a string id for getString. Zero entries become ""
        // in buildMenus. Ids 7 and 33 stay zero because refreshSoundLabel and refreshMotionLabel
        // fill them in.
        menuIndexMap[1] = 10;
        menuIndexMap[2] = 11;
        menuIndexMap[3] = 12;
        menuIndexMap[4] = 13;
        menuIndexMap[5] = 14;
        menuIndexMap[6] = 18;
        menuIndexMap[8] = 21;
        menuIndexMap[9] = 22;
        menuIndexMap[11] = 24;
        menuIndexMap[12] = 25;
        menuIndexMap[14] = 26;
        menuIndexMap[15] = 27;
        menuIndexMap[16] = 28;
        menuIndexMap[17] = 29;
        menuIndexMap[18] = 16;
        menuIndexMap[19] = 17;
        menuIndexMap[20] = 30;
        menuIndexMap[21] = 252;
        menuIndexMap[22] = 253;
        menuIndexMap[23] = 254;
        menuIndexMap[24] = 255;
        menuIndexMap[25] = 256;
        menuIndexMap[26] = 257;
        menuIndexMap[27] = 32;
        menuIndexMap[28] = 31;
        menuIndexMap[29] = 271;
        menuIndexMap[30] = 270;
        menuIndexMap[31] = 24;
        menuIndexMap[32] = 25;
            
    } //end static initializer

    /** Populate fields of this object with their assets. */
    public static final void load() {
        //assets
        if (primaryRows == null && secondaryRows == null)
            primaryRows = SpriteArchive.loadFrames(2052);

        // primaryRows loads only while both arrays are null, and unload clears neither. After the
        // first load only secondaryRows is reloaded.
        secondaryRows = SpriteArchive.loadFrames(2052, SpriteArchive.copyFrame(2061));
        listRows = SpriteArchive.loadFrames(2053);
        itemRows = SpriteArchive.loadFrames(2054);
        titleBox = SpriteArchive.getFrameInfo(2049);
        // The frames are attached before the cursors below are constructed from titleBox.
        titleBox.parts = itemRows;

        footerRows = SpriteArchive.loadFrames(2055);
        footerBox = SpriteArchive.getFrameInfo(2050);
        footerBox.parts = footerRows;

        scrollCursor = new AnimatedSprite();
        scrollCursor.spriteSet = footerBox;
        scrollCursor.setSequence(0);

        cursorOne = new AnimatedSprite(titleBox);
        cursorOne.setSequence(1);
        cursorTwo = new AnimatedSprite(titleBox);
        cursorTwo.setSequence(2);
        cursorThree = new AnimatedSprite(titleBox);
        cursorThree.setSequence(3);
        cursorFour = new AnimatedSprite(titleBox);
        cursorFour.setSequence(4);

        originX = (short) (Engine.menuOriginX);
        Engine.canvas.setFontStyle(Engine.fontFor((byte) 1));
        lineHeight = (short) ((GameLoopCanvas) Engine.canvas).getLineHeight();
        // The limit is the screen height minus the soft key bar minus 5/4 of a line. For example,
        // 320 - 30 - ((64+16)>>2) = 270 with lineHeight 16.
        scrollLimit = (short) ((Engine.screenHeight - Engine.footerHeight) - (((lineHeight << 2) + lineHeight) >> 2));

        scrollCursor.collide(offsets);
        // The unary minus binds before the shift. For example, 16 gives -8, and 15 gives -8 too,
        // because an arithmetic shift of a negative value rounds toward negative infinity.
        labelTop = (short) (-lineHeight >> 1);
        // 5/4 of a line height, e.g. 16 gives 20.
        labelHeight = (short) (5 * lineHeight >> 2);
    } //end controller::load()

    /** Nullify the fields of this object, freeing up memory for other tasks. */
    public static final void unload() {
        // primaryRows, secondaryRows, labels and the menus survive unload. load must run again
        // before reset(true), drawAll or moveCursors, because those dereference the cursors.
        listRows = null;
        itemRows = null;
        titleBox = null;
        footerRows = null;
        footerBox = null;
        scrollCursor = null;
        cursorOne = null;
        cursorTwo = null;
        cursorThree = null;
        cursorFour = null;
    } //end controller::unload()

    /** Build all menus */
    public static final void buildMenus() {
        //main menu
        final short[] mainIds = {1, 2, 29, 30, 28, 17, 3, 4, 5, 6};
        final short[] mainScores = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        final short[] mainIcons = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
        final boolean[] mainEnabled = new boolean[ 10];
        mainEnabled[0] = true;
        mainEnabled[1] = true;
        mainEnabled[4] = true;
        mainEnabled[5] = true;
        mainEnabled[6] = true;
        mainEnabled[7] = true;
        mainEnabled[8] = true;
        mainEnabled[9] = true;
        mainMenu = new ChoiceList(mainIds, mainScores, mainIcons, mainEnabled,
                new boolean[]{true, true, true, true, true, true, true, true, true, true}, //selectable states
                (short) 1);

        //settings menu
        final short[] gameIds = {7, 33, 20, 27};
        // Ids 7 and 33, whose labels are rewritten at runtime, are the only entries given 4. The
        // pause menu follows the same pattern.
        final short[] gameScores = {4, 4, 1, 1};
        final short[] gameIcons = {3, 3, 3, 3};
        final boolean[] gameEnabled = new boolean[ 4];
        gameEnabled[0] = true;
        gameEnabled[2] = true;
        final boolean[] gameExtra = new boolean[ 4];
        gameExtra[0] = true;
        gameExtra[2] = true;
        settingsMenu = new ChoiceList(gameIds, gameScores, gameIcons, gameEnabled, gameExtra, (short) 20);
        // The settings menu starts on the sound item, and the language (27) and motion (33) items
        // start hidden.
        settingsMenu.selectId((short) 7);
        settingsMenu.setEnabled((short) 27, false);
        settingsMenu.setEnabled((short) 33, false);
        
   
        //help menu
        helpMenu = new ChoiceList(new short[]{18, 19}, new short[]{1, 1}, new short[]{3, 3},
                new boolean[]{true, true}, //enabled states
                new boolean[]{true, true}, //selectable states
                (short) 18);

        //pause menu
        final short[] pauseIds = {8, 7, 33, 4, 9, 6};
        final short[] pauseScores = {1, 4, 4, 1, 1, 1};
        final short[] pauseIcons = {3, 3, 3, 3, 3, 3};
        final boolean[] pauseEnabled = new boolean[ 6];
        pauseEnabled[0] = true;
        pauseEnabled[1] = true;
        pauseEnabled[3] = true;
        pauseEnabled[4] = true;
        pauseEnabled[5] = true;
        pauseMenu = new ChoiceList(pauseIds, pauseScores, pauseIcons, pauseEnabled,
                new boolean[]{true, true, true, true, true, true}, //selectable states
                (short) 8);
        pauseMenu.setEnabled((short) 7, true);
        pauseMenu.setEnabled((short) 33, false);

        //mode menu
        modeMenu = new ChoiceList(new short[]{11, 12}, new short[]{1, 1}, new short[]{3, 3},
                new boolean[]{true, true}, //enabled states
                new boolean[]{true, true}, //selectable states
                (short) 11);

        //difficulty menu
        final short[] confirmIds = {14, 15, 16};
        final short[] confirmScores = {1, 1, 1};
        final short[] confirmIcons = {3, 3, 3};
        final boolean[] confirmEnabled = {true, true, true};
        final boolean[] confirmExtra = new boolean[ 3];
        confirmExtra[0] = true;
        confirmExtra[1] = true;
        difficultyMenu = new ChoiceList(confirmIds, confirmScores, confirmIcons, confirmEnabled, confirmExtra, (short) 14);

        //language menu
        languageMenu = new ChoiceList(new short[]{21, 22, 23, 24, 25, 26}, new short[]{1, 1, 1, 1, 1, 1}, new short[]{3, 3, 3, 3, 3, 3},
                new boolean[]{true, true, true, true, true, true}, //enabled states
                new boolean[]{true, true, true, true, true, true}, //selectable states
                (short) 21);

        //score table menu
        scoreTableMenu = new ChoiceList(new short[]{31, 32}, new short[2], new short[]{3, 3}, new boolean[]{true, true},
                new boolean[2], (short) 31);

        //init the string labels array
        labels = new String[menuIndexMap.length];
        // labels has the same length as menuIndexMap (34), so every menu id must be below 34
        // because updateTitle indexes labels by currentId.
        for (short index = 0; index < labels.length; ++index) {
            if (menuIndexMap[index] != 0) {
                labels[index] = ((GameLoopCanvas) Engine.canvas).getString(menuIndexMap[index]);
            } else {
                labels[index] = "";
            }

        } //end for labels init
        
        // start on main menu
        activeMenu = mainMenu;
    } //end controller::buildMenus()

    public static final void refreshSoundLabel() {
        if (Engine.canvas.task.isActive()) {
            labels[7] = ((GameLoopCanvas) Engine.canvas).getString(19);
        } else {
            labels[7] = ((GameLoopCanvas) Engine.canvas).getString(20);
        } //end if auto mode check
    } //end controller::refreshSoundLabel()

    public static final void refreshMotionLabel() {
        if (Engine.motionControl == 0) {
            // A motionControl other than 0 or 1 leaves the previous label in place.
            labels[33] = ((GameLoopCanvas) Engine.canvas).getString(293);
        } else if (Engine.motionControl == 1) {
            labels[33] = ((GameLoopCanvas) Engine.canvas).getString(292);
        } //end if off check
    } //end controller::refreshMotionLabel()

    /** Reset menu state */
    public static final void reset(boolean clearCursors) {
        if (clearCursors) {
            //init the cursor
            scrollCursor.setSequence(0);
            Engine.resetAnimation(cursorOne);
            Engine.resetAnimation(cursorTwo);
            Engine.resetAnimation(cursorThree);
            Engine.resetAnimation(cursorFour);
        } //end if clear check

        //init the menu
        updateTitle();

        // Every reset ends in the reveal animation of mode 5.
        setMode((short) 5);
    } //end controller::reset()

    /** Activate data for language select menu */
    public static final void showLanguageMenu() {
        activeMenu = languageMenu;

        // Each nextState value here is an action id in handleAction: 10 opens the pause menu, 3
        // opens the settings menu and 6 changes the canvas state.
        if (Engine.state == 103) {
            nextState = 10;
        } else if (Engine.state == 102) {
            nextState = 3;
        } else {
            nextState = 6;
        } //end if state check

        reset(false); //don't clear cursor
    } //end controller::showLanguageMenu()

    /** Activate data for main menu */
    public static final void showMainMenu() {
        activeMenu = mainMenu;

        // The continue item's visibility is set before the limited-mode check, which hides it
        // again regardless.
        mainMenu.setEnabled((short) 2, Engine.canContinue());
        // Any defined value of the app property hides item 28, and only buildMenus shows it again.
        if (Engine.canvas.midlet.getAppProperty("Glu-Upsell-Enabled") != null) {
            mainMenu.setEnabled((short) 28, false);
        } //end if glu upsell check
        if (Engine.limitedMode) {
            mainMenu.setEnabled((short) 1, false);
            mainMenu.setEnabled((short) 2, false);
            mainMenu.setEnabled((short) 29, true);
            mainMenu.setEnabled((short) 30, true);

        } //end if limited mode check

        nextState = 6;
        suspended = false;

        reset(false); //don't clear cursor
    } //end controller::showMainMenu()

    /** Activate data for settings menu */
    public static final void showSettingsMenu() {
        activeMenu = settingsMenu;

        refreshSoundLabel();
        refreshMotionLabel();
        settingsMenu.setEnabled((short) 27, false);

        nextState = 0;
        suspended = false;

        reset(false); //don't clear cursor
    } //end controller::showSettingsMenu()

    /** Activate data for help menu */
    public static final void showHelpMenu() {
        activeMenu = helpMenu;

        if (Engine.state == 103) {
            nextState = 10;
        } else {
            nextState = 0;
        } //end if state check

        suspended = false;
        reset(false); //don't clear cursor
    } //end controller::showHelpMenu()

    /** Activate data for pause menu */
    public static final void showPauseMenu() {
        activeMenu = pauseMenu;

        refreshSoundLabel();
        refreshMotionLabel();

        nextState = 8;
        suspended = false;

        reset(false); //don't clear cursor
    } //end controller::showPauseMenu()

    /** Open menu for game mode choice */
    public static final void showModeMenu() {
        activeMenu = modeMenu;

        nextState = 0;
        suspended = false;

        reset(false);
    } //end controller::showModeMenu()

    public static final void showScoreTableMenu(boolean storyTable) {
        activeMenu = scoreTableMenu;

        if (storyTable) {
            activeMenu.selectId((short) 31);
        } else {
            activeMenu.selectId((short) 32);
        } //end if story table check

        nextState = 0;
        // suspended keeps the normal font and drops the suffix string even though no table item is
        // selectable. The select key does nothing here, so only the soft keys (action 0) leave
        // this menu.
        suspended = true;

        reset(false);
    } //end controller::showScoreTableMenu()

    /** Activate data for confirmation menu */
    public static final void showDifficultyMenu() {
        //init
        activeMenu = difficultyMenu;
        final byte rank = HighScoreTable.ranks[0][0];
        boolean master = rank == HighScoreTable.rankThree;
        final boolean elite = master || rank == HighScoreTable.rankTwo;
        // Id 15 needs rankTwo or rankThree in ranks[0][0], and id 16 needs rankThree. Id 14 stays
        // selectable.
        difficultyMenu.setExtraFlag((short) 15, elite);
        difficultyMenu.setExtraFlag((short) 16, master);

        nextState = 1;
        suspended = false;

        reset(false); //don't clear cursors
    } //end controller::showDifficultyMenu()

    /** Handle user Select command.
    @param id ID of menu item */
    public static final void handleAction(short id) {
        switch (id) {
            case 0:
                showMainMenu();
                break;

            case 1:
            case 29:
                GameController.pauseRequested = true;
                showModeMenu();
                break;

            case 2:
                GameController.pauseRequested = false;
                GameController.subState = 0;
                Engine.canvas.changeState((short) 110, false);
                break;

            case 3:
                showSettingsMenu();
                break;

            case 4:
                showHelpMenu();
                break;
            case 5:
                Engine.canvas.changeState((short) 152, true);
                break;
            case 6:
                Engine.canvas.changeState((short) 158, false);
                break;

            case 7: //toggle mode
                Engine.toggleSound();
                refreshSoundLabel();
                setMode((short) 5);
                break;

            case 8:
                GameController.setPaused(false);
                break;

            case 9:
                Engine.canvas.changeState((short) 144, false);
                break;

            case 10:
                showPauseMenu();
                break;

            case 11:
                showDifficultyMenu();
                break;

            case 12:
            case 14:
            case 15:
            case 16:
                // Each confirm id stores its rank in chosenMode before applySelection reads the
                // selection.
                switch (id) {
                    case 12:
                        chosenMode = HighScoreTable.rankZero;
                        break;
                    case 14:
                        chosenMode = HighScoreTable.rankOne;
                        break;
                    case 15:
                        chosenMode = HighScoreTable.rankTwo;
                        break;
                    case 16:
                        chosenMode = HighScoreTable.rankThree;
                        break;
                } //end switch
                Engine.canvas.applySelection();
                break;

            case 17:
                Engine.canvas.changeState((short) 111, false);
                break;

            case 18:
                Engine.canvas.changeState((short) 150, true);
                break;

            case 19:
                Engine.canvas.changeState((short) 151, true);
                break;

            case 20:
                Engine.canvas.changeState((short) 153, false);
                break;

            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                //language from id
                if (id == 21) {
                    // Language ids 21 to 26 map to indexes 0 to 5, which are used directly into
                    // languagePacks. The steps must stay in this order: save, load the theme, reset
                    // the archive, then rebuild the menus.
                    HighScoreTable.scores[5][0] = 0;
                } else if (id == 22) {
                    HighScoreTable.scores[5][0] = 1;
                } else if (id == 23) {
                    HighScoreTable.scores[5][0] = 2;
                } else if (id == 24) {
                    HighScoreTable.scores[5][0] = 3;
                } else if (id == 25) {
                    HighScoreTable.scores[5][0] = 4;
                } else if (id == 26) {
                    HighScoreTable.scores[5][0] = 5;
                } //end if language id

                //save and apply the selection
                Engine.canvas.saveSettings();
                Engine.canvas.loadStrings(Engine.languagePacks[HighScoreTable.scores[5][0]]);

                //reload the assets and menus
                SpriteArchive.reset();
                // buildMenus resets activeMenu to mainMenu and rebuilds labels, which blanks ids 7
                // and 33. showSettingsMenu is therefore needed afterwards to reselect the menu and
                // refresh those labels.
                buildMenus();
                if (Engine.state == 127) {
                    Engine.canvas.changeState((short) 115, false);
                } else {
                    showSettingsMenu();
                } //end if state check
                break;

            case 27:
                showLanguageMenu();
                break;

            case 28:
                Engine.canvas.changeState((short) 128, false);
                break;

            case 30:
                Engine.canvas.changeState((short) 132, false);
                break;

            case 33: {
                // Only 0 and 1 swap. Any other value is kept, but it is still copied to
                // scores[6][0] and saved.
                if (Engine.motionControl == 1) {
                    Engine.motionControl = 0;
                } else if (Engine.motionControl == 0) {
                    Engine.motionControl = 1;
                } //end if sound status check
                HighScoreTable.scores[6][0] = Engine.motionControl;

                //save and update
                Engine.canvas.saveSettings();
                refreshMotionLabel();
                setMode((short) 5);
                break;
            }

        } //end switch
    } //end controller::handleAction()

    /** Rendering routine for menu
    @param g Drawing surface
    @param cameraY Y-position of the menu text */
    public static final void drawMenu(Graphics g, short cameraY) {
        //init
        clipRect[0] = g.getClipX();
        clipRect[1] = g.getClipY();
        clipRect[2] = g.getClipWidth();
        clipRect[3] = g.getClipHeight();

        //select font
        Engine.canvas.setFontStyle(Engine.fontFor((byte) ((activeMenu.currentExtraFlag() || suspended) ? 1 : 2)));

        //handle text scrolling
        short clipX = 0;
        switch (mode) {
            case 1: //shifting out left
            case 2: //shifting in right
            case 3: //shifting out right
            case 4: //shifting in left
                //calculate the displacement offset
                final int denominator = (mode == 4 || mode == 2) ? 180 : 120;
                // Linear blend from velocity at offset 0 to acceleration at offset == denominator.
                // For example, with screenWidth 240, mode 1 has velocity 0 and acceleration -90,
                // and at offset 60 clipX = (60*0 + 60*-90)/120 = -45.
                clipX = (short) (((denominator - offset) * velocity + offset * acceleration) / denominator);

                //limit shift amount
                if (mode == 2) {
                    // Offset can overshoot 180 by part of a tick before advanceScroll switches to
                    // idle. That makes (denominator - offset) negative, so the clamp stops the
                    // text from passing centre.
                    clipX = (short) Math.max(0, clipX);
                } else if (mode == 4) {
                    clipX = (short) Math.min(0, clipX);
                } //end if shift in right check
                break;
        } //end switch
        Engine.drawOutlinedText(g, Engine.centerX + clipX, cameraY - (lineHeight >> 1), currentText, 0x1b314a, 16777215, (Graphics.TOP | Graphics.HCENTER));

        //draw arrows
        if (!activeMenu.isAtFirst()) {
            Engine.drawLeftArrow(g, (short) 20, cameraY);
        } //end if cursor not on first element check
        if (!activeMenu.isAtLast()) {
            Engine.drawRightArrow(g, (short) (Engine.screenWidth - 20), cameraY);
        } //end if cursor not on last element check
    } //end controller::drawMenu()

    /** Rendering routine for all menu graphics
    @param g drawing surface */
    public static final void drawAll(Graphics g) {
        Engine.canvas.paintBackground(g);

        //draw the static sprite(s)
        cursorOne.draw(g, 0, 0, 0);
        cursorTwo.draw(g, 0, 0, 0);
        cursorThree.draw(g, 0, 0, 0);
        cursorFour.draw(g, 0, 0, 0);

        //draw the overlay on top
        g.drawImage(Engine.overlayImage, 0, 0, 0);
    } //end controller::drawAll()

    /** Perform shifting elements of the menu operations.
    @param idleTicks Ticks since last logic update */
    public static final void moveCursors(short idleTicks) {
        //move the elements along with the shifting
        if (scrollCursor.animId == 0) {
            if (scrollCursor.getRepeats() == 0) {
                scrollCursor.setSequence(1);
            } else {
                scrollCursor.advance(idleTicks);
            } //end if start check
        } else {
            Engine.animate(scrollCursor, idleTicks);
        } //end if first animation check
        // The other cursors animate at half the tick rate, and cursorOne is not animated here.
        idleTicks = (short) (idleTicks >> 1);
        Engine.animate(cursorTwo, idleTicks);
        Engine.animate(cursorThree, idleTicks);
        Engine.animate(cursorFour, idleTicks);
    } //end controller::moveCursors()

    /** Interface for changing the status of scrolling text, according to the mode configuration requested.
    @param mode ID of mode to set */
    public static final void setMode(short mode) {
        //init
        offset = 0;

        switch (mode) {
            case 0: //idle
                slotSpan = textExtent;
                slotTop = slotCenter;
                velocity = 0;
                acceleration = 0;
                break;

            case 1: //shifting out left
            case 3: //shifting out right
                velocity = 0;
                if (mode == 1) {
                    // A shift moves by 3/8 of the screen width, e.g. 3*(240>>3) = 90.
                    acceleration = (short) (-3 * (Engine.screenWidth >> 3));
                } else {
                    acceleration = (short) (3 * (Engine.screenWidth >> 3));
                } //end if shift out left check
                slotTop = 30;
                // Shifts use a fixed 30-pixel margin on each side, e.g. 240 - 60 = 180.
                slotSpan = (short) (Engine.screenWidth - (2 * slotTop));
                break;

            case 2: //shifting in right
            case 4: //shifting in left
                acceleration = 0;
                if (mode == 2) {
                    velocity = (short) (3 * (Engine.screenWidth >> 3));

                    // The item changes at the start of the incoming phase, while the old text has
                    // already slid off.
                    activeMenu.moveDown();
                } else {
                    velocity = (short) (-3 * (Engine.screenWidth >> 3));

                    activeMenu.moveUp();
                } //end if shift in right check

                updateTitle();

                Engine.canvas.setFontStyle(Engine.fontFor((byte) 1));
                // One extra pixel is added to the width. For example, a width of 100 becomes 101,
                // giving slotCenter = (240-101)>>1 = 69.
                textExtent = (short) (((GameLoopCanvas) Engine.canvas).stringWidth(currentText) + 1);
                slotCenter = (short) ((Engine.screenWidth - textExtent) >> 1);
                slotTop = 30;
                slotSpan = (short) (Engine.screenWidth - (2 * slotTop));
                break;

            case 5: //reloading
                updateTitle();

                Engine.canvas.setFontStyle(Engine.fontFor((byte) 1));
                textExtent = (short) (((GameLoopCanvas) Engine.canvas).stringWidth(currentText) + 1);
                slotCenter = (short) ((Engine.screenWidth - textExtent) >> 1);

                // The reveal starts from zero width at the centre, and advanceScroll grows it over
                // 180 ticks.
                slotSpan = 0;
                slotTop = slotCenter;
                velocity = 0;
                acceleration = 0;
                break;

            case 6: //exiting
                //init
                slotSpan = textExtent;
                slotTop = slotCenter;
                velocity = 0;
                acceleration = 0;
                break;
        } //end switch

        // The parameter shadows the field, so the qualified name is required. The field is written
        // last, and offset is zeroed for every mode.
        MenuController.mode = mode;
    } //end controller::setMode()

    /** Execution routine responsible for performing scrolling stage logic.
    @param idleTicks Ticks since last update */
    public static final void advanceScroll(short idleTicks) {
        switch (mode) {
            case 1: //shifting out left
                // offset can pass the limit by up to one step, and the switch happens on the
                // following tick.
                if (offset < 120) {
                    offset += idleTicks;
                } else {
                    setMode((short) 2);
                } //end if mode phase out check
                break;

            case 2: //shifting in right
                if (offset < 180) {
                    offset += idleTicks;
                } else {
                    setMode((short) 0);
                } //end if mode phase out check
                break;

            case 3: //shifting out right
                if (offset < 120) {
                    offset += idleTicks;
                } else {
                    setMode((short) 4);
                } //end if mode phase out check
                break;

            case 4: //shifting in left
                if (offset < 180) {
                    offset += idleTicks;
                } else {
                    setMode((short) 0);
                } //end if mode phase out check
                break;

            case 5: //loading
                if (offset < 180) {
                    // The <<6 and >>6 cancel, so this is textExtent*offset/180 truncated. For
                    // example, 100*90/180 = 50. It is computed before the increment, so it never
                    // reaches the full width here; setMode(0) sets the final value.
                    slotSpan = (short) (((textExtent * offset) << 6) / 180 >> 6);
                    offset += idleTicks;
                } else {
                    setMode((short) 0);
                } //end if mode fade check
                break;

            case 6: //exiting
                //handle shifting out
                if (offset < 200) {
                    // The span shrinks to zero over the first 120 ticks, then stays clamped at 0
                    // until offset reaches 200. For example, textExtent 100 at offset 60 gives 50,
                    // and slotTop moves right by the same 50 so the span keeps its right edge.
                    slotSpan = (short) Math.max(0, (((textExtent * (120 - offset)) << 6) / 120 >> 6));
                    slotTop = (short) (slotCenter + (textExtent - slotSpan));
                    offset += idleTicks;

                } else {
                    //run the chosen action
                    handleAction(target);
                } //end if exit phase check
                break;

        } //end switch

        //handle controller animation
        Engine.updateAnimations(idleTicks);

    } //end controller::advanceScroll()

    /** Cancel the current mode and return
     */
    public static final void cancelMode() {
        int nextMode = 0;
        // Cases 1 and 3 have no break, so they fall through into setMode(0). Cancelling an
        // outgoing shift therefore still runs the incoming mode, which steps the menu and updates
        // the title, and then snaps straight to idle. Modes 0 and 6 are left untouched, so a
        // pending selection cannot be cancelled.
        switch (mode) {
            case 1: //shifting out left
            case 3: //shifting out right
                nextMode = (mode == 1) ? 2 : 4;
                setMode((short) nextMode);
            case 2: //shifting in right
            case 4: //shifting in left
            case 5: //loading
                setMode((short) 0);
                break;
        } //end case
    } //end controller::cancelMode()

    /** Input parsing routine for menu system */
    public static final void handleInput() {
        //free up selector
        if (mode != 0) {
            // While animating, any navigation, select or soft key cancels the animation first. The
            // mode == 0 block below then handles the same key press in this same call.
            if ((Engine.canvas.wasKeyPressed(Engine.keyLeft) && !activeMenu.isAtFirst()) || (Engine.canvas.wasKeyPressed(Engine.keyRight) && !activeMenu.isAtLast()) || Engine.canvas.wasKeyPressed(Engine.keySelect) || Engine.canvas.wasKeyPressed((byte) 27)
                    || ((GameLoopCanvas) Engine.canvas).wasKeyPressed((byte) 15)
                    || ((GameLoopCanvas) Engine.canvas).wasKeyPressed((byte) 4)
                    || ((GameLoopCanvas) Engine.canvas).wasKeyPressed((byte) 29)) {
                cancelMode();
            }
        } //end if active element check

        if (mode == 0) {
            //parse element selector
            if (Engine.canvas.wasKeyPressed(Engine.keyLeft) && !activeMenu.isAtFirst()) {
                // Left leaves to the right (mode 3), then comes back in from the left with
                // previous(). Right mirrors this through modes 1 and 2 with next().
                Engine.leftArrow.setSequence(0); //play left cursor animation
                setMode((short) 3);
            } //end if cursor not on first element check
            // This is not an else branch. If left and right are both pressed, right wins, and a
            // select or soft key below overrides both because the last setMode call decides the
            // mode.
            if (Engine.canvas.wasKeyPressed(Engine.keyRight) && !activeMenu.isAtLast()) {
                Engine.rightArrow.setSequence(1); //play right cursor animation
                setMode((short) 1);
            } //end if cursor not on last element check

            //parse select command
            if ((Engine.canvas.wasKeyPressed(Engine.keySelect) || Engine.canvas.wasKeyPressed((byte) (27)))
                    && activeMenu.currentExtraFlag()) {
                target = activeMenu.currentId();
                setMode((short) 6);
            } //end of action key check

            if (((GameLoopCanvas) Engine.canvas).wasKeyPressed((byte) 15)
                    || ((GameLoopCanvas) Engine.canvas).wasKeyPressed((byte) 4)
                    || ((GameLoopCanvas) Engine.canvas).wasKeyPressed((byte) 29)) {
                // nextState is used as an item id for handleAction. For example, 0 opens the main
                // menu, 8 resumes, 10 opens the pause menu and 3 opens the settings menu.
                target = nextState;
                setMode((short) 6);
            } //end of soft key check
        } //end if not shifting check

    } //end controller::handleInput()

    /** Refresh the dependencies for the title and tab sprites */
    public static final void updateTitle() {
        //title and options based on menu identity
        Engine.setSoftKeys(activeMenu.currentLeftKey(), activeMenu.currentRightKey());
        currentText = labels[activeMenu.currentId()];
        if (!(activeMenu.currentExtraFlag() || suspended)) {
            // Items that are not selectable get string 289 appended unless suspended is set. This
            // matches the font switch in drawMenu.
            currentText = currentText + ((GameLoopCanvas) Engine.canvas).getString(289);
        }

    } //end controller::updateTitle()

} //end class MenuController
