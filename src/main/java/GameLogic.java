/**
 * Static state and rules for one level: the timer, the progress goal, energy, the combo
 * multiplier, per-category levels and the meter. Energy and the time and progress bonuses are kept
 * in 1/64 units; getEnergy and getTotalScore shift them down.
 */
public final class GameLogic
{
	public static short smallEnergyFound;
	public static short smallEnergyTotal, largeEnergyFound, largeEnergyTotal , specialFound, specialTotal;
	public static short goldFound;
	public static short goldTotal;
	public static short itemsTotal;

	public static short []foundItemTypes = new short[4];
	public static short itemsFound;
	public static int elapsedTime;
	public static boolean timerRunning;
	public static int timeLimit;

	public final static int BASE_TIME_LIMITS[] = { 0, 30000, 15000, 0 };

	public static int progress;
	public static int progressMax;
	public static boolean dirtyFlag;
	public static int energy;
	public static int runTotal;

	public static int[] categoryProgress = new int[ 4 ];   // progress value per category
	public static byte[] categoryLevel = new byte[ 4 ];    // integral level per category
	public static String categoryFormat;               					// Format string for threshold reached
	public static String[] categoryNames = new String[ 4 ]; // Name for each category
	public final static int[] categoryThresholds = {
		16000, 32000, 48000, 64000, 76800, 89600, 102400, 115200, 128000
	};

	public static int meterValue;                   // Current value (up to 6400)
	public static int decayRate;           // Decay per ms during burst
	public static boolean meterFull;
	public static boolean drainMode;         // Continuous drain active
	public static boolean warnShown;
	public static int burstTimer;          // Time remaining for decay burst
	public static int comboDecayTimer;		// Time remaining for linear decay (ms)
	public static int pendingComboBonus;	// Bonus awaiting linear distribution
	public static int comboBase;			// Energy accumulated during the current combo
	public static int comboLevel2;
	public static int comboMeter;
	public static int beatAccum;
	public final static int COMBO_PERIOD = 256;   // bonus period in ms
	/**
	 * Meter levels that raise the multiplier to 2, 3 and 4. With three entries the multiplier
	 * never goes above 4.
	 */
	public final static int[] comboTable = { 75 * 256, 250 * 256, 500 * 256 };
	public final static int comboMeterMax = comboTable[comboTable.length - 1] << 1;		// the combo meter maximum level is twice the last threshold
	public static String comboFormat;

	// Time remaining → level
	public final static int[] [] gradeTable = {
			{ 50000, 284 },
			{ 35000, 285 },
			{ 20000, 286 },
			{ 10000, 287 },
			{ 0, 288 }
	};

		// Initialize the mission logic for a new level.
		public static final void init( )
		{
			elapsedTime = 0;
			timerRunning = true;
			progress = 0;
			// The minus binds before the shift, so this is an arithmetic shift of a negative
			// value. Example: progressMax 1280 gives -44800 >> 7 = -350, which is progress per
			// 1024 ms while a burst runs (about 35/128 of the goal per second).
			decayRate = - ( progressMax * 35 ) >> 7;
			energy = 0;
			meterValue = 0;
			meterFull = false;
			drainMode = false;
			burstTimer = 0;
			comboDecayTimer = 0;
			pendingComboBonus = 0;
			comboBase = 0;
			comboLevel2 = 0;
			comboMeter = 0;
			comboFormat = ((GameLoopCanvas)Engine.canvas).getString(239);
			beatAccum = 0;
			smallEnergyFound = 0;
			largeEnergyFound = 0;
			specialFound = 0;
			goldFound = 0;
			itemsFound = 0;
			categoryFormat = ((GameLoopCanvas)Engine.canvas).getString(237);
			for (int i = 0; i < LookupTables.categoryTextIds.length; i++)
				categoryNames[i] = ((GameLoopCanvas)Engine.canvas).getString(LookupTables.categoryTextIds[i]);
			dirtyFlag = false;
		}


	public final static void update(int ticks)
	{
		if (timerRunning && Scroller.mode == 0)
		{
			// The clock stops while a transition is pending or once the goal is met, so the time
			// bonus is fixed from that moment.
			if (GameController.pendingTransition == 0 && ! isProgressComplete())	// don't advance time once the progress goal has been reached
				elapsedTime += ticks;
			beatAccum += ticks;
			if (beatAccum >= COMBO_PERIOD)
			{
				// Each full period drains the combo meter in proportion to the multiplier.
				// Example: beatAccum 256 at multiplier 1 gives -(256 * 19200 / 12000) = -409; at
				// multiplier 3 it gives -1228.
				int newPendingBonus = -(beatAccum * comboTable[0] * getComboMultiplier() / 12000);
				addComboMeter(newPendingBonus);
				beatAccum = 0;
			}
		}

		// Drain mode removes 7 units per ms. Otherwise the meter fills by one unit per 16 ms, and
		// the remainder of each call is dropped, so a 15 ms frame adds nothing.
		if ( drainMode )
		{
			addMeter( ticks * -7 );	// continuous drain
		}
		else if (! GameController.isAltMode())
			addMeter(ticks * 64 >> 10);

		if ( burstTimer > 0 )
		{
			burstTimer -= ticks;
			addProgress( ticks * decayRate >> 10 );
		}

		// the level ends if the progress goal has been reached in alternate mode or the time has expired
		if (GameController.isAltMode() && isProgressComplete())
			GameController.pendingTransition = 2;

		// This runs before the normal-mode completion check, so a goal reached on the same update
		// as time expiry still ends with transition 1.
		if ( getTimeRemaining() <= 0 )
		{
			GameController.timeExpired = true;
			GameController.pendingTransition = 2;
		}

		// the level is completed if the progress goal has been reached in normal mode
		if (! GameController.isAltMode() && isProgressComplete() )
			GameController.pendingTransition = 1;

		// addProgress sets this flag; it is cleared once per update.
		dirtyFlag = false;
	}

	// Called every frame to distribute pending bonus
	public final static void distributePendingBonus( int ticks )
	{
		int bonusThisFrame;

		// Nothing is paid while more than one second remains. In the last second the rest is paid
		// linearly. Example: after a frame leaves 500 ms, a 50 ms frame pays 50/500 of what is
		// left. Because the timer is decremented first and is still above ticks, the divisor is
		// always positive.
		if ( comboDecayTimer > ticks )
		{
			comboDecayTimer -= ticks;
			if (comboDecayTimer > 1000)
				bonusThisFrame = 0;
			else
				bonusThisFrame = ticks * pendingComboBonus / comboDecayTimer;
		}
		else
		{
			// The final frame pays whatever remains, so rounding in the linear share never loses
			// bonus.
			bonusThisFrame = pendingComboBonus;
			comboDecayTimer = 0;
		}

		// Give bonus
		addEnergy( bonusThisFrame );
		pendingComboBonus -= bonusThisFrame;
	}

	public final static void addComboMeter(int trigger)
	{
		// Clamped to 0..256000 (twice the 128000 top threshold).
		comboMeter = Math.max( 0, Math.min( comboMeterMax, comboMeter + trigger ) );

		if (comboLevel2 == 0 && comboMeter < 0)
			comboMeter = 0;

		// Any call that leaves the meter positive pays the whole pending bonus at once, which cuts
		// short the slow payout in distributePendingBonus.
		if (comboMeter > 0 && pendingComboBonus > 0)
		{
			addEnergy(pendingComboBonus);		// award immediately and clear
			pendingComboBonus = 0;
		}

		// Increase level if threshold reached
		while (comboLevel2 < comboTable.length && comboMeter >= comboTable[comboLevel2] && ! isProgressComplete())
		{
			// Several levels can be gained in one call, each with its own popup. No level is
			// gained once the progress goal is met.
			comboLevel2++;
			StringBuffer newBuffer;
			TextBlock.replaceAll( newBuffer = new StringBuffer( comboFormat ), "{COMBO}", String.valueOf( getComboMultiplier() ) );
			GameScreen.leftBarEffect.spawn( newBuffer.toString(), Engine.textX, GameScreen.comboY, 0, 0, (byte)1, 0, 1800, true );
		}

		// reset the combo if the meter reaches to zero
		if (comboMeter <= 0)
			resetCombo();
	}

	public final static void resetCombo()
	{
		comboMeter = 0;
		// This must be read before comboLevel2 is reset below. From multiplier 2 upward the combo
		// pays out over the 2000 ms timer, rounded down to a multiple of 64. Example: comboBase
		// 1000 at x3 gives (15 * 3) << 6 = 2880. At x1 it is paid at once.
		if( getComboMultiplier() >= 2 )
		{
			addEnergy(pendingComboBonus);		// Award previous pending bonus immediately
			pendingComboBonus = ((comboBase >> 6) * getComboMultiplier() ) << 6;
			comboDecayTimer = 2000;
		}
		else
			addEnergy(comboBase * getComboMultiplier());

		comboLevel2 = 0;
		comboBase = 0;
	}


	public final static int getComboMultiplier()
	{
		return comboLevel2 + 1;
	}

	/**
	 * Never negative, so the expiry check in update fires at exactly zero.
	 */
	public final static int getTimeRemaining()
	{
		if( GameController.isAltMode() )
		{
			return Math.max( 0, timeLimit - elapsedTime );
		}
		else
			return Math.max( 0, timeLimit - elapsedTime );
	}


	/**
	 * Example: 125000 ms gives "2:05"; seconds are zero-padded to two digits.
	 */
	public static final String formatTime(int time)
	{
		int seconds = msToSeconds(time);
		int mins = secondsToMinutes(seconds);
		String secondsText = String.valueOf(seconds % 60);

		if  (secondsText.length() < 2)
			secondsText = "0" + secondsText;

		String res = String.valueOf(mins) + ":" + secondsText;

		if (seconds < 0 || mins < 0)
			res = "-" + res;

		return res;
	}

	public static final int msToSeconds(int ms)
	{
		return ms / 1000;
	}

	public static final int secondsToMinutes(int seconds)
	{
		return seconds / 60;
	}


	/**
	 * Fixed point 0..128 of the goal. Example: 640 of 1280 gives 64. It is 0 when progressMax is
	 * not positive.
	 */
	public final static int getProgressRatio()
	{
		int ratio = 0;

		if( progressMax > 0 )
			ratio = (progress << 7) / progressMax;

		return ratio;
	}


	public final static void addProgress(int ammount)
	{
		// The result stays within 0..progressMax whatever the sign of the amount.
		progress = Math.min(progressMax, Math.max(0, progress + ammount));
		dirtyFlag = true;
	}

	public final static void addProgressScaled(int scale)
	{
		// The scale is in 1/64 of the goal. Example: 16 with progressMax 1280 adds 320.
		int ammount = scale * progressMax >> 6;
		addProgress( ammount );
	}


	public final static int getEnergy()
	{
		return energy >> 6;
	}

	public final static void addEnergy(int energySum)
	{
		energy = Math.max( 0, energy + energySum );
	}


	public final static int getTotalScore()
	{
		return getEnergy() + (getTimeBonus() >> 6) + (getProgressBonus() >> 6);
	}

	public final static int getTimeBonus()
	{
		// Requires a nonzero timeLimit. The remaining fraction is taken as 0..128, times 640000
		// per cell. Example: half the time left with one cell gives 320000, which is 5000 points
		// after the >> 6 in getTotalScore. 128 * 640000 * cellCount stays within int only up to 26
		// cells.
		return ((timeLimit - elapsedTime) << 7) /  timeLimit * (640000 * LevelBattle.cellCount) >> 7;
	}

	public final static int getProgressBonus()
	{
		if( GameController.isAltMode() )
			return (128 - getProgressRatio()) * (320000 * LevelBattle.cellCount) >> 7;
		else
			return 0;
	}

	public final static void addCategoryProgress(int index, int amount)
	{
		categoryProgress[index] += amount;		// Update category value
		if (categoryLevel[index] == 0 && categoryProgress[index] < 0)
			categoryProgress[index] = 0;
		// The strict > means landing exactly on a threshold does not level up. The excess carries
		// over. Example: level 0 with 20000 becomes level 1 with 4000. The level never exceeds the
		// table length of 9, and the popup shows level + 1.
		while (categoryLevel[index] < getCategoryLevelCount() && categoryProgress[index] > categoryThresholds[categoryLevel[index]])		// Check if threshold reached (ascending)
		{
			categoryProgress[index] -= categoryThresholds[categoryLevel[index]];
			categoryLevel[index]++;
			StringBuffer reachedCombo;
			TextBlock.replaceAll( reachedCombo = new StringBuffer(categoryFormat), "{CATEGORY}", String.valueOf( categoryLevel[index] + 1) );
			TextBlock.replaceAll( reachedCombo, "{FORCE_TYPE}", categoryNames[index]);
			ScrollBanner.start(reachedCombo.toString());
			// The cost follows the currently selected category, which need not be index.
			Scroller.moveCost = Scroller.computeCost(categoryLevel[Scroller.currentIndex], GameController.isAltMode() );	// update the movement cost according to the level of the category selected
		}

		// Going down to level L adds back thresholds[L], mirroring the subtraction on the way up.
		// Example: level 2 at -1000 becomes level 1 at 31000.
		while (categoryLevel[index] > 1 && categoryProgress[index] < 0)		// Descending threshold (level 2+)
		{
			categoryLevel[index]--;		// Decrease level
			categoryProgress[index] += categoryThresholds[categoryLevel[index]];	// Add threshold of new level
			Scroller.moveCost = Scroller.computeCost(categoryLevel[Scroller.currentIndex], GameController.isAltMode() );	// update the movement cost according to the level of the category selected
		}
	}

	public final static int getCategoryLevelCount()
	{
		return categoryThresholds.length;
	}

	public final static void setCategoryLevel(int category, int value)
	{
		categoryProgress[category] = 0;
		// The value is cast to byte. It must be 0..9 so that later threshold lookups stay in
		// range.
		categoryLevel[category] = (byte)value;
		Scroller.moveCost = Scroller.computeCost(categoryLevel[Scroller.currentIndex], GameController.isAltMode() );	// update the movement cost according to the level of the category selected
	}

	// managing the meter
	public final static void addMeter(int variation)
	{
		// Only the top is clamped; a negative variation outside drain mode can take the value
		// below zero.
		meterValue = Math.min( 6400, meterValue + variation );

		if( ! meterFull && meterValue >= 6400 )
		{
			meterFull = true;
			// init does not clear warnShown, so the message shows only the first time the meter
			// fills.
			if( ! warnShown )
			{
				MessageBox.showMessage( 1, Engine.canvas.getString( GameController.isAltMode() ? 168 : 169 ) );
				warnShown = true;
				HighScoreTable.recordFlag(4, GameController.isAltMode() ? 13 : 14, warnShown );
			}
		}
		else if( meterFull && meterValue < 6400 )
			meterFull = false;

		if( drainMode && meterValue <= 0 )
		{
			// Drain mode ends at empty and snaps the value to 0, so it cannot stay negative.
			drainMode = false;
			meterValue = 0;
		}
	}

	// Iniciar drenaje continuo
	public final static void startDrain()
	{
		// Clearing the flag lets the next fill to 6400 pass the full check again.
		meterFull = false;
		drainMode = true;
	}

	public final static void resetMeter()
	{
		meterValue = 0;
		meterFull = false;
	}

	// Obtener valor para renderizado (0 — 128)
	public final static int getMeterRatio ()
	{
		// Example: 3200 gives 64.
		return ( meterValue << 7 ) / 6400;
	}

	public final static void addScore( int energySum )
	{
		// add to the energy, the combo base and the combo meter
		addEnergy(energySum);
		// comboBase never drops below 0, even when a negative score is added.
		comboBase = Math.max( 0, comboBase + energySum );
		addComboMeter(energySum);
	}

	// comprobar si el logro ha sido completado
	public final static boolean isProgressComplete()
	{
		if( progress >= progressMax )
			return true;
		else
		return false;
	}

	// Text id of the grade for the time remaining
	public final static int getGradeTextId()
	{
		// The first row whose threshold is at most the time remaining wins, so the rows must stay
		// in descending order. Example: 25000 ms left gives 286.
		int res = -1;
		int i = 0;
		while( i < gradeTable.length && res < 0 )
		{
			if( getTimeRemaining() >= gradeTable[ i ][ 0 ] )
				res = gradeTable[ i ][ 1 ];
			++i;
		}

		if( res < 0 )
			res = gradeTable[ gradeTable.length - 1 ][ 1 ];

		return res;
	}

}
