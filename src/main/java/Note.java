import javax.microedition.lcdui.game.Sprite;

final class Note {
	private Lane lane;
	private Sprite sprite;
	private boolean launched;
	private boolean fading;

	/**
	 * Only _lane is stored; the first Lane argument is not kept.
	 */
	Note(Lane lane, Sprite sprite, Lane _lane) {
		this.sprite = sprite;
		this.lane = _lane;
		launched = false;
	}

	/**
	 * Unlaunched notes rise by the board's riseSpeed on each call. A launched note is removed at
	 * frame 4, and a faded one when its frame wraps back to 0.
	 */
	public final void update() {
		if(launched) {
			sprite.nextFrame();
			if(fading) {
				if(sprite.getFrame() == 0) {
					lane.getBoard().getLayers().remove(sprite);
					Lane.getNotes(lane).removeElement(this);
				}
			} else
				if(sprite.getFrame() == 4) {
					lane.getBoard().getLayers().remove(sprite);
					Lane.getNotes(lane).removeElement(this);
				}
		}else
			sprite.move(0, -lane.getBoard().getRiseSpeed());		
	}
	public final void launch() {
		launched = true;
	}

	public final boolean isLaunched() {
		return launched;
	}

	public final void fade() {
		sprite.setFrame(4);
		fading = true;
	}
	public final Sprite getSprite() {
		return sprite;
	}

}
