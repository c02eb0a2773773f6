import javax.microedition.lcdui.Graphics;

public final class SpriteGroup
{
	/**
	 * Parallel arrays indexed like aIDs.
	 */
	public AnimatedSprite sprites[];
	public int xs[];
    public int ys[];
    public boolean visible[];
    public boolean needsUpdate[];

	public SpriteGroup(SpriteSet aSprite, int aIDs[])
	{
		needsUpdate = new boolean[ aIDs.length ];	// Allocate arrays
		sprites = new AnimatedSprite[ aIDs.length ];
		xs = new int[ aIDs.length ];
		ys = new int[ aIDs.length ];
		visible = new boolean[ aIDs.length ];

		for (int i=0; i < aIDs.length; i++)	// Create each sprite
		{
			sprites[i] = new AnimatedSprite(aSprite);
			sprites[i].setSequence(aIDs[i]);
		}
	}

	// Reset all sprites to their current sequence and flag for repositioning
	public final void refreshAll()
	{
		for (int i=0; i < sprites.length; i++ )
		{
			// Sets needsUpdate, so each sprite waits to be placed again by updateSprites.
			sprites[i].setSequence( sprites[i].animId );
			needsUpdate[ i ] = true;
		}
	}

	// Draw all visible sprites at their positions
	public final void paint( Graphics g )
	{
		for ( int i=0; i < sprites.length; i++)
		{
			if (visible[i])
				sprites[i].draw(g, WorldMap.worldToScreenX( xs[i]), WorldMap.worldToScreenY( ys[i] ), 0 );
		}
	}

	/**
	 * Update sprites each frame with the elapsed time (frame_millis).
	 * A sprite with repeats remaining that needs no repositioning is advanced;
	 * otherwise it is placed at (x1, y1) and shown if restart is set, or hidden.
	 */
	public final void updateSprites( final int frame_millis, final int x1, final int y1, final boolean restart )
	{
		for (int i = 0; i < sprites.length; i++)
		{
			// Advance animation if it has repeats remaining and no reposition requested
			if ( sprites[i].getRepeats() != 0 && needsUpdate[i] == false)
				sprites[i].advance(frame_millis);
			// Show if requested and register the sprite with the engine
			else if (restart)
			{
				xs[i] = x1;
				ys[i] = y1;
				Engine.resetAnimation(sprites[i]);
				needsUpdate[i] = false;
				visible[i] = true;
			}
			else
				visible[i] = false;		// Hide if this sprite has finished its animation and the flag to show it newly is false
		}
	}
}
