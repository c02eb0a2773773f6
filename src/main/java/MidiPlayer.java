import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound player run as a Runnable; each run plays the queued slot.
 */
public final class MidiPlayer implements Runnable
{
	/**
	 * One Player is shared by all slots. lastPlayedSlot says whose data it holds.
	 */
	private GameLoopCanvas midlet;
	private int numSlots;							// total number of queue slots
	private volatile boolean stopped;				// true after shutdown() has been called
	private int slotToPlay;							// slot to play next
	private int currentSlot;						// slot currently playing
	private byte[][] slots;							// sound data per slot
	private int[] loops;							// needed for Player.setLoopCount()
	private int[] priorities;						// sound priorities
	private String[] mimeType;						// sound mime type
	private Player midiPlayer;
	private int lastPlayedSlot;							// slot whose data the current Player holds

	public MidiPlayer( GameLoopCanvas midlet, int numSlots )
	{
		this.midlet = midlet;

		// allocate a queue of slots
		slotToPlay = -1;
		currentSlot = -1;
		this.numSlots = numSlots;
		slots = new byte[ numSlots ][];			// queue slots for background playing
		mimeType = new String[ numSlots ];		// sound mime type
		loops = new int[ numSlots ];			// Player.setLoopCount() parameter for each sound
		priorities = new int[ numSlots ];		// sound priorities
		lastPlayedSlot = -1;

		// Registers this object as the midlet's task.
		this.midlet.task = this;
	}

	// Release all resources.
	public final synchronized void shutdown()
	{
		if( ! stopped )
		{
			stopped = true;
			releaseSlot( -1 );		// Clear all queued sounds
		}
	}

	public final boolean isActive()
	{
		midlet.initSoundEnabled(false);
		return ! stopped && midlet.soundEnabled;
	}

	// Enable or disable playback.
	public final void setActive(boolean active)
	{
		// Playback is stopped before the flag changes, so no Player survives a disable.
		if( isActive() != active )
		{
			stopPlayback( -1 );
			midlet.soundEnabled = active;
			midlet.initSoundEnabled(true);
		}
	}

	// Return the MIME type for a sound codec id
	public final String mimeTypeFor(byte codec)
	{
		switch (codec)
		{
			case 3: return "audio/amr";
			case 9: return "audio/imelody";
	        case 1: return "audio/x-wav";
	        case 2: return "audio/mpeg";
		}
		// Unknown codec ids fall back to MIDI.
		return "audio/midi";
	}

	public final synchronized void run()
	{
		final int slot;

		// The slot is read before stopPlayback, which clears slotToPlay.
		if( ! isActive() || (slot = slotToPlay) < 0 )
			return;

		if (currentSlot >= 0)
			stopPlayback(0);

		if (lastPlayedSlot != slot && midiPlayer != null)
		{
			midiPlayer.close();
			midiPlayer = null;
			lastPlayedSlot = -1;
		}
		slotToPlay = -1;

		// The Player is reused only when it still holds this slot's data. stopPlayback closes it,
		// so reuse happens only when nothing was playing.
		if (midiPlayer != null && midiPlayer.getState() != Player.CLOSED)
		{
			try
			{
				midiPlayer.setMediaTime( 0L );	// replay from the start
			}
			catch (Throwable e) { }
		}
		else
		{
			try
			{
				midiPlayer = null;
				midiPlayer = Manager.createPlayer( new ByteArrayInputStream( slots[slot] ), mimeType[slot] );
				lastPlayedSlot = slot;
			}
			catch (Throwable e) { return; }
		}

		try
		{
			midiPlayer.setLoopCount(loops[slot]);
		}
		catch (Throwable e) { }

		try
		{
			midiPlayer.start();
			// Set only after start succeeds, so a failed start leaves no slot marked as playing.
			currentSlot = slot;
			return;
		}
		catch (Throwable e) { }
	}

	// Initialize a slot - called by the User (i.e. main) Thread
	public final synchronized void loadSlot(int slot, int id, int loopCount, int priority)
	{
		if( stopped )
			return;

		// Releasing first closes a Player that still uses the old data.
		if( hasData( slot ) )
			releaseSlot( slot );

		byte[] b = SpriteArchive.copyFrame( id );
		// The low 10 bits of id index the codec table.
		byte codec = SpriteArchive.frameCounts[id & 1023];
		mimeType[slot] = mimeTypeFor(codec);  // the sound decoding format

		slots[slot] = b;
		loops[slot] = loopCount;
		priorities[slot] = priority;
	}

	public final synchronized void releaseSlot(int slot)
	{
		// -1 releases every slot.
		if( slot == -1 )
		{
			for (int i=0; i<numSlots; i++)
				releaseSlot(i);
			return;
		}

		// the sound is currently playing or queued:
		if( currentSlot == slot || slotToPlay == slot )
		{
			stopPlayback(0);
			if (midiPlayer != null)
			{
				midiPlayer.close();
				midiPlayer = null;
				lastPlayedSlot = -1;
			}
		}
		slots[slot] = null;
	}

	// Move a sound to the queue, to be started on the next run() call. There can be at most one slot queued.
	public final synchronized void queueSlot(int currentTimeMillis, int slot)
	{
		if( ! isActive() || ! hasData( slot ) )
			return;

		// busy if the queued sound has more priority than this sound
		if (slotToPlay >= 0 && priorities[slotToPlay] > priorities[slot])
			return;

		// busy if the sound that's currently playing has more priority than this sound
		Player mediap = midiPlayer;
		// Equal priority may replace both a queued and a playing sound.
		if (currentSlot >= 0 && mediap != null && mediap.getState() == Player.STARTED && priorities[slot] < priorities[currentSlot])
			return;

		// otherwise queue the sound
		slotToPlay = slot;
	}

	public final synchronized void stopPlayback(int unused)
	{
		// change MIDI player state to STOPPED
		if( currentSlot >= 0)
		{
			try
			{
				if( midiPlayer.getState() == Player.STARTED )
					midiPlayer.stop();
			}
			catch (Throwable e) { }
		}

		// The Player is closed as well, so the next run creates a fresh one.
		if (midiPlayer != null)
		{
			midiPlayer.close();
			midiPlayer = null;
			lastPlayedSlot = -1;
		}

		slotToPlay = -1;
		currentSlot = -1;
	}

	// Check whether the specified slot contains initialized data
	public final boolean hasData(int slot)
	{
		return slots[slot] != null;
	}

	// return whether the specified channel, or any channel if "channel" == -1, is currently playing
	public final synchronized boolean isPlaying(int slot)
	{
		if( slot == -1 )
		{
			for (int i=0; i<numSlots; i++)
				if (isPlaying(i))
					return true;

			return false;
		}

		Player player;
		// Only lastPlayedSlot can be playing, because a single Player is shared.
		if( ! stopped && lastPlayedSlot == slot && (player = midiPlayer) != null && player.getState() == Player.STARTED )
			return true;

		return false;
	}
}
