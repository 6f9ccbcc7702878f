import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Lane {
	private Board board;
	private int xPos;
	private int laneType;
	private int key;
	private Vector notes = new Vector();
	private FlashTimer flashTimer = new FlashTimer(0);
	private String message = new String();
	private int color;
	private int flashFrame = 0; 
	
	public Lane(Board board, int x, int type, int _key) {
		this.board = board;
		xPos = x;
		key = _key;
		laneType = type;
	}

	public final void reset() {
		for(int i = 0; i < notes.size(); i++) {
			Note note = (Note)notes.elementAt(i);
			board.getLayers().remove(note.getSprite());
		}
		notes.removeAllElements();
		flashTimer.reset();
	}


	/**
	 * Spawns at most one note per call, and only while the board is active. The note starts at the
	 * canvas bottom, and countSpawn adds it to the count that isActive checks. Returns true on a
	 * spawn so Board restarts its cooldown.
	 */
	public final boolean updateNotes() {
		boolean newNote = false;
		if(board.isActive())
			if(DanceCanvas.nextRandom(6) == 0) {

			Sprite newSprite = new Sprite(board.getArrowImage(laneType), 30, 30);
			newSprite.defineReferencePixel(newSprite.getWidth()/2, newSprite.getHeight()/2);
			newSprite.setPosition(xPos, board.getCanvas().getHeight());
			board.getLayers().insert(newSprite, 0);
			notes.addElement(new Note(this, newSprite, this));
			board.countSpawn();
			newNote = true;
		}
		// Newest first, so removing a note here or in its own update shifts no note still to visit.
		for(int i = notes.size() - 1; i >= 0; i--) {
			Note n = (Note)notes.elementAt(i);
			n.update();
			// A note whose bottom edge has passed y 23 is judged with 500, which always rates
			// Missed.
			if(n.getSprite().getY() + n.getSprite().getHeight() < 23) {
				board.judge(500, this);
				board.getLayers().remove(n.getSprite());
				notes.removeElementAt(i);
			}
		}
		flashTimer.run();
		return newNote;
	}

	public final int getKey() {
		return key;
	}

	public final Board getBoard() {
		return board;
	}

	/**
	 * Examines at most two notes not yet judged, oldest first, and stops sooner after one within
	 * 25 px. Example: distances 30 then 10 rate Missed, then Good, and the loop ends.
	 */
	public final void checkHit() {
		try{
		int breakNum = 0;
		for(int i = 0; i < notes.size(); i++) {
			// A judged note only plays out its animation and is not judged again.
			if(((Note)notes.elementAt(i)).isLaunched()) {
				continue;
			}
			breakNum++;
			if(notes.isEmpty()) {
				continue;
			}
			Note n = (Note)notes.elementAt(i);
			// getY is the sprite's top edge; 23 is the row of Board's fixed arrows.
			int noteTopY = n.getSprite().getY();
			int distance = Math.abs(noteTopY - 23);
			if(distance < 50) {
				board.judge(distance, this);
				n.launch();
				if(distance < 4)
					n.fade();			
			}
			if(distance < 25) {
				breakNum = 10;
			}
			// Stop after the second note or after a note close to the target line
			if(breakNum == 10 ||  breakNum==2) {
				break;
			}
		}
}
catch(Exception e)
{
System.out.println("  exception is "+e.getMessage());
}
	}

	public final void showMessage(String message, int colour) {
		flashTimer.start(10);
		this.message = message;
		this.color = colour;
		
	}

	/**
	 * While the timer runs, the text rises one pixel per paint for 20 paints, then starts over.
	 * Text in the Missed colour is drawn 10 px higher.
	 */
	public final void paint(Graphics g) {
		if(flashTimer.getRemaining() != 0 && flashFrame < 20) {
			g.setColor(color);
			if(flashFrame < 20) {
				flashFrame++;
			}else{
				flashFrame = 0;
			}
			if(color == -65536) {
			g.drawString(message, xPos,
						23 - flashFrame - 20,
						0);
			}else{
			
				g.drawString(message, xPos,
						13 - flashFrame, 						
						0);			
			}
		}else{
			flashFrame = 0;
		}
	}
	public final int getNoteCount() {
		return notes.size();
	}

	static Vector getNotes(Lane lane) {
		return lane.notes;
	}

	
}
