/**
 * Counts down the updates a lane's rating word stays on screen. run is called once per update.
 */
final class FlashTimer {
	private int remaining;

	FlashTimer(int remaining) {
		this.remaining = remaining;
	}

	public final void start(int updates) {
		remaining = updates;
	}

	public final void run() {
		if(remaining > 0)
			remaining--;
	}

	public final void reset() {
		remaining = 0;
	}

	public final int getRemaining() {
		return remaining;
	}
}
