import javax.microedition.lcdui.Graphics;

/**
 * A scrollable text box with an optional title and a scrollbar.
 */
public final class ScrollingBanner
{
	// Dialog type
	public final static short DIALOG_NORMAL				= 0;
	public final static short DIALOG_WITH_BUTTONS		= 1;
	public final static short DIALOG_CENTERED			= 2;

	public static short unitWidth;
	public static short unitHeight;
	public static short halfHeight;					// half the height of a GUI unit
	public static short thirdHeight;			// a third of the height of a GUI unit
	public static short thirdWidth;
	public static short iconInset;

	public static TextBlock textBox;			// box for the text
	public static int[] savedClip = new int[4];		// buffer used to save and restore the previous clip specification
	public static short mode;					// Dialog type
	public static short viewHeight, scrollOffset, scrollPos;		// Scrollbar state
	public static short primaryAction, secondaryAction;
	public static short progressHeight;		// height of the wrapped text
	public static byte textStyle;
	public static byte colorIndex;
	public static String bannerText;
	public static short iconOffset;
	public static short originX, originY;		// Position and dimensions for the text box
	public static short width;
	public static int pendingDelta, fractionAccum;		// Scrolling fraction accumulator (for smooth partial-pixel scrolling)
	public static short clipX;
	public static short clipY;
	// Content area (inside margins and scrolling arrows)
	public static short clipW;
	public static short clipH;
	public static short textAreaH;				// visible height of the text area
	public static short contentHeight;			// height of the scrollbar track
	public static int textAnchorFlags;

	// Initialize layout (called once at engine startup)
	public final static void initLayout()
	{
		// Layout units are 1/12 of the width and 1/10 of the height. Example: 240x320 gives
		// unitWidth 20, unitHeight 32, halfHeight 16, thirdHeight 10, thirdWidth 6 and iconInset
		// 3.
		unitWidth = (short)(Engine.screenWidth / 12);
		unitHeight = (short)(Engine.screenHeight / 10);

		halfHeight = (short)(unitHeight >> 1);
		thirdHeight = (short)(unitHeight / 3);
		thirdWidth = (short)(unitWidth / 3);
		iconInset = (short)(thirdWidth >> 1);

		textBox = new TextBlock();
	}

	public final static void showBanner(final String aText1, final byte fontFore, final String aText2, final byte fontFore2 , final short aAction1, final short aAction2)
	{
		// 20 is Graphics.TOP | Graphics.LEFT.
		configure(DIALOG_NORMAL, aText1, fontFore, aText2, fontFore2, 20, aAction1, aAction2,
				(short)0, (short)0, Engine.screenWidth, (short)(Engine.screenHeight - Engine.footerHeight) );
	}

	public final static void showBannerWithButtons(final String aText1, final byte fontFore, final String aText2, final byte fontFore2, final short aAction1, final short aAction2)
	{
		configure(DIALOG_WITH_BUTTONS, aText1, fontFore, aText2, fontFore2, 20, aAction1, aAction2,
				(short)0, (short)0, Engine.screenWidth, (short)(Engine.screenHeight - Engine.footerHeight) );
	}

	public final static void showBannerCentered(final String aText1, final byte fontFore,  final String aText2, final byte fontFore2, final short aAction1, final short aAction2)
	{
		final short width = Engine.screenWidth;
		// Example: a height of 320 gives posY 60.
		final short posY = (short)((Engine.screenHeight * 3) >> 4);
		final short height = (short)(Engine.screenHeight - posY - (Engine.footerHeight << 1));
		final short posX = 0;

		// 17 is Graphics.TOP | Graphics.HCENTER, so the text is centred.
		configure(DIALOG_CENTERED, aText1, fontFore, aText2, fontFore2, 17, aAction1, aAction2, posX, posY, width, height );
	}

	// Configure the banner with the shared parameters
	public final static void configure(final short mode, final String aText1, final byte fontFore, final String aText2, final byte fontFore2, final int aAnchor, final short aAction1, final short aAction2, final short aPosX, final short aPosY, final short aWidth, final short aHeight )
	{
		ScrollingBanner.mode = mode;			// parameters
		ScrollingBanner.bannerText = aText1;
		ScrollingBanner.colorIndex = fontFore;
		ScrollingBanner.textStyle = fontFore2;
		ScrollingBanner.textAnchorFlags = aAnchor;
		ScrollingBanner.primaryAction = aAction1;
		ScrollingBanner.secondaryAction = aAction2;
		ScrollingBanner.originX = aPosX;
		ScrollingBanner.originY = aPosY;
		ScrollingBanner.width = aWidth;

		// reset the current scrolling
		scrollOffset = 0;
		pendingDelta = 0;
		fractionAccum = 0;

		// set the text clip and the scrollbar
		clipX = (short)(aPosX + unitWidth);
		// The centred dialog uses a half-unit top margin; the others use a full unit. A third of a
		// unit is kept at the bottom.
		final short top = mode == DIALOG_CENTERED ? halfHeight : unitHeight;
		clipY = (short)(aPosY + top);
		clipW = (short)(aWidth - (unitWidth << 1));	// Reserve space for scroll arrows
		clipH = (short)(aHeight - top - thirdHeight);
		// A title takes one line of its own font from the top of the text area.
		if( colorIndex != -1 )
		{
			Engine.canvas.setFontStyle( Engine.fontFor( fontFore ) );
			iconOffset = (short)((GameLoopCanvas)Engine.canvas).getLineHeight();
			clipY += iconOffset;
			clipH -= iconOffset;
		}
		contentHeight = clipH;

		// set the text contents and calculate the height of the scrollbar
		Engine.canvas.setFontStyle( Engine.fontFor( fontFore2 ) );
		((GameLoopCanvas)Engine.canvas).getLineHeight();
		textAreaH = clipH;
		textBox.wrap(aText2, clipW, Engine.fontFor( fontFore2 ) );
		textBox.extraSpacing = 2;

		scrollPos = 0;			// it must be reset after creating the textbox
		progressHeight = (short)(textBox.getLineCount() * textBox.lineHeight());
		// The thumb height is proportional to the visible share. Example: a 200 area over 400
		// pixels of text gives 100. An empty text has no lines and gets the full height.
		viewHeight = (short)(progressHeight == 0 ? contentHeight : textAreaH * contentHeight / progressHeight);

		// The button dialog starts its text a quarter of the area lower, so it scrolls in.
		if (mode == DIALOG_WITH_BUTTONS)
			scrollPos += clipH >> 2;
		// Short text is centred vertically. scrollOffset also shifts the title in paint.
		if (mode == DIALOG_CENTERED && progressHeight < textAreaH)
			scrollOffset += (textAreaH - progressHeight) >> 1;
	}

	public final static void paint(final Graphics g)
	{
		if( bannerText != null && colorIndex != -1 )
		{
			Engine.canvas.setFontStyle(Engine.fontFor(colorIndex));
			g.setColor(Engine.colorFor(colorIndex));

			((GameLoopCanvas)Engine.canvas).drawWrapped( g, bannerText, originX + (width >> 1), originY + (iconOffset >> 2) + scrollOffset, Graphics.HCENTER | Graphics.TOP );
		}

		// save the clip, paint the text inside the content area and restore the clip
		savedClip[0] = g.getClipX();
		savedClip[1] = g.getClipY();
		savedClip[2] = g.getClipWidth();
		savedClip[3] = g.getClipHeight();
		g.setClip( clipX, clipY, clipW, clipH);
		textBox.paint(g, clipX, clipY + scrollPos + scrollOffset, textAnchorFlags );
		g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);

		// Draw the scrollbar when the text does not fit (not in the button dialog)
		if (mode != DIALOG_WITH_BUTTONS && progressHeight > textAreaH)
		{
			g.setColor(0x607179);
			g.drawLine(originX + width - (unitWidth >> 1), clipY, originX + width - (unitWidth >> 1), clipY + clipH - 2);
			g.setColor(0x607179);
			// scrollPos is at most 0. Example: -100 with content 200 and text 400 puts the thumb
			// 50 pixels down.
			g.fillRect((short)(originX + width - (unitWidth >> 1) - iconInset), (short)(clipY + ((-scrollPos * contentHeight / progressHeight))), (iconInset << 1) + 1, viewHeight);
		}
	}

	public final static void handleInput( final short frameMillis )
	{
		// Scroll with the left and right keys, except in the button dialog
		if( Engine.canvas.isKeyHeld(Engine.keyLeft) && mode != DIALOG_WITH_BUTTONS )
		{
			// A held left key calls scrollBy with a negative step, which moves the text up toward
			// its end.
			scrollBy( -stepScroll(frameMillis, (short)45) );
			return;
		}

		if( Engine.canvas.isKeyHeld(Engine.keyRight) && mode != DIALOG_WITH_BUTTONS )
		{
			scrollBy( stepScroll(frameMillis, (short)45) );
			return;
		}

		// Secondary action keys
		if (secondaryAction != -1 && (Engine.canvas.wasKeyPressed((byte)15) || Engine.canvas.wasKeyPressed((byte)4) || Engine.canvas.wasKeyPressed((byte)29)))
		{
			Engine.canvas.changeState(secondaryAction, false);
			return;
		}

		// Primary action keys
		if (primaryAction != -1 && (Engine.canvas.wasKeyPressed(Engine.keySelect) || Engine.canvas.wasKeyPressed((byte)27)))
		{
			Engine.canvas.changeState( primaryAction, false );
			return;
		}

		// special case when there is no secondary action in round state 3
		if (secondaryAction == -1 && Engine.roundState == 3 && Engine.canvas.wasKeyPressed((byte)4))
		{
			Engine.canvas.changeState((short)144, false);
			return;
		}

		if (secondaryAction == -1 && primaryAction != -1 && Engine.canvas.wasKeyPressed((byte)4))
		{
			Engine.canvas.changeState(primaryAction, false);
			return;
		}
	}

	// automatic scrolling for the button dialog
	public final static void accumulateScroll(final short frameMillis)
	{
		if (mode == DIALOG_WITH_BUTTONS)
		{
			// Scrolling starts once pendingDelta reaches 0; configure sets it to 0, so it starts
			// at once.
			if ((pendingDelta += frameMillis) >= 0)
				scrollBy(-stepScroll(frameMillis, (short)11));
		}
	}

	// convert the number of pixels to scroll into a small number of steps and keep the remainder as the scrolling fraction accumulator
	// multiply speed x time and divide by the number of milliseconds in a second (1000 => 1 second) to obtain the distance in pixels
	private static short stepScroll(final short millis, final short speed)
	{
		// fractionAccum is in 1/64 pixels, and the step is the product / 1024. Example: 50 and 45
		// add 140, which gives a step of 2 and keeps 12.
		fractionAccum += (millis * speed) << 6 >> 10;
		final short step = (short)(fractionAccum >> 6);
		fractionAccum -= step << 6;
		return step;
	}

	private static void scrollBy(int delta)
	{
		scrollPos += delta;
		// With an action, the button dialog is not clamped and fires the action once the whole
		// text has passed the top.
		if(  (mode == DIALOG_WITH_BUTTONS && primaryAction != -1) )
		{
			if( scrollPos < -progressHeight )
				Engine.canvas.changeState( primaryAction, false );
		}
		else
		{
			// The upper clamp runs last, so text shorter than the area stays at 0.
			if (scrollPos < -progressHeight + textAreaH)
				scrollPos = (short)(-progressHeight + textAreaH);
			if (scrollPos > 0)
				scrollPos = 0;
		}
	}

}
