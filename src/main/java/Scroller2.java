/**
 * Manages viewport scrolling and smooth camera transitions.
 * Tracks viewport position, handles bounds clamping, and animates movement between positions with configurable duration.
 */
public final class Scroller2
{
	public static int viewX;				// X offset of viewport
	public static int viewY;				// Y offset of viewport
	public static int targetX;			// Target X position
	public static int targetY;			// Target Y position
	public static int deltaX;			// Distance to travel on X axis
	public static int deltaY;			// Distance to travel on Y axis
	public static int minX, minY;		// Minimum bounds (left, top)
	public static int maxX, maxY;		// Maximum bounds (right, bottom)
	public static boolean animating;	// True = smooth transition, False = instant
	public static int animDuration;			// Total animation duration in ms
	public static int animRemaining;			// Time left in current animation
	public static boolean unbounded;		// when true, the bounds are not applied

	// Enable or disable animated transitions.
	public final static void setAnimating(boolean on)
	{
		animating = on;
	}

	// Set duration for animated movement in milliseconds.
	public final static void setAnimDuration(int ms)
	{
		animDuration = ms;
		// This keeps the running animation within the new duration. animDuration must be nonzero
		// while animating, because advance divides by it.
		if (animRemaining > animDuration)
			animRemaining = animDuration;
	}

	// Define bounds for clamping target and position.
	public final static void setBounds(int left, int top, int right, int bottom)
	{
		minX = left;
		minY = top;
		maxX = right;
		maxY = bottom;
	}

	// Set target position for movement.
	public final static void setTarget(int x, int y)
	{
		targetX = x;
		targetY = y;
		clampTarget();

		// Animate to target, or snap instantly
		if (animating)
		{
			// Calculate movement vector
			deltaX = targetX - viewX;
			// The deltas are measured from the current view, so retargeting mid-move starts from
			// where the view is now.
			deltaY = targetY - viewY;

			// A zero move leaves the timer untouched.
			if (deltaX != 0 || deltaY != 0)
				animRemaining = animDuration;
		}
		else
		{
			// Instant jump
			viewX = targetX;
			viewY = targetY;
		}
	}

	// Set position directly, ignoring animation.
	public final static void setPosition(int x, int y)
	{
		// A running animation keeps interpolating from its stored deltas on the next advance.
		viewX = x;
		viewY = y;
		clampPosition();
	}

	// Advance animation. Call every frame.
	// Return true when the view has reached the target
	public final static boolean advance(int elapsed)
	{
		// Update animation progress
		if (animRemaining > 0)
		{
			animRemaining -= elapsed;
			if (animRemaining < 0)
				animRemaining = 0;

			// Interpolate position toward target
			if (animating)
			{
				if (viewX != targetX)
					viewX = targetX - ((animRemaining * deltaX) / animDuration);

				if (viewY != targetY)
					viewY = targetY - ((animRemaining * deltaY) / animDuration);
			}
		}

		// When animating is false and a move is still counting down, the view does not move.
		return viewX == targetX && viewY == targetY;
	}

	private static void clampTarget()
	{
		if( unbounded )
			return;

		if (targetX > maxX)
			targetX = maxX;
		if (targetX < minX)
			targetX = minX;
		if (targetY > maxY)
			targetY = maxY;
		if (targetY < minY)
			targetY = minY;
	}

	private static void clampPosition()
	{
		if( unbounded )
			return;

		if (viewX > maxX)
			viewX = maxX;
		if (viewX < minX)
			viewX = minX;
		if (viewY > maxY)
			viewY = maxY;
		if (viewY < minY)
			viewY = minY;
	}
}
