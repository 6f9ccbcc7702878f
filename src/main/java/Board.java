/*
 * Runs the four-lane arrow board: it builds a Lane plus a fixed target arrow sprite at y 23 for
 * each lane, and on every update turns key presses into Lane.checkHit calls that come back through
 * judge to change score, rating counts and combo. Spawning is gated by isActive, which needs a
 * zero cooldown and fewer spawned notes than energy. Because energy starts at 0, no note spawns
 * until resetEnergy is called. init must run before reset, update or paint, because those index
 * the lanes and sprites it creates.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public final class Board {
	/**
	 * Indexed by lane 0..3; both the target sprites and every note sprite (via getArrowImage) use
	 * these images.
	 */
	private Image[] arrowImages = new Image[4];
	public int combo;
	private int lastRating = -1;
	
	private Lane[] lanes;
	private DanceCanvas canvas;
	private LayerManager layers;
	/**
	 * Counts frames down from holdDelay after a spawn; any non-zero value makes isActive false.
	 */
	private int cooldown;
	private int score;
	private int notesSpawned;
	/**
	 * Spawn cap: once notesSpawned reaches it, isActive stays false until reset clears the count.
	 */
	private int energy;
	private boolean started;
	private Sprite[] arrowSprites;
	private boolean[] pressed;

	public Board(DanceCanvas canvas) {
		lanes = new Lane[4];
		arrowSprites = new Sprite[4];
		pressed = new boolean[4];
		cooldown = 0;
		this.canvas = canvas;
		layers = canvas.getLayerManager();
	}

	public final void init() {
		try {
			notesSpawned = 0;
		// A failed load is only logged; the null image then makes new Sprite throw, which the
		// outer catch logs, leaving later lanes unbuilt and reset not run.
		try{
			arrowImages[0] = Image.createImage("/arrow.png");
			arrowImages[1] = Image.createImage("/arrow1.png");
			arrowImages[2] = Image.createImage("/arrow2.png");
			arrowImages[3] = Image.createImage("/arrow3.png");
		}catch(Exception e){
		System.out.println(" arrow image "+e.getMessage());
			e.printStackTrace();
			}
			// The index ties each key to its image and x position: i*24+3 gives 3, 27, 51, 75.
			int keys[] = { GameCanvas.LEFT_PRESSED, GameCanvas.DOWN_PRESSED, GameCanvas.UP_PRESSED, GameCanvas.RIGHT_PRESSED };
			for(int i = 0; i < lanes.length; i++) {
				lanes[i] = new Lane(this, i*24+3, i, keys[i]);
				Sprite newSprite = new Sprite(arrowImages[i], 30, 30);
			
				newSprite.defineReferencePixel(newSprite.getWidth()/2, newSprite.getHeight()/2);
				// Row 23 is the target line that Lane measures hit distance against.
				newSprite.setPosition(i*24+3, 23);
			
				arrowSprites[i] = newSprite;
				layers.insert(newSprite, 0);
			}
			reset();
		}catch(Exception e) {
			System.err.println(e);
			e.printStackTrace();
		}
	}

	/**
	 * Energy, riseSpeed and holdDelay are kept; only counters, combo and lane notes are cleared.
	 */
	public final void reset() {
		//Reset scoreboard here
			perfectCount = 0;
			greatCount = 0;
			goodCount = 0;
			okayCount = 0;
			missedCount = 0;
		bestCombo = 0;
		combo = 0;
		cooldown = 0;
		notesSpawned = 0;

		started = false;
		score = 0;
		for(int i = 0; i < lanes.length; i++) {
			lanes[i].reset();
			arrowSprites[i].setFrame(0);
			pressed[i] = false;
		}
	}

	public final void resetArrows() {
		for(int i = 0; i < lanes.length; i++) {
			arrowSprites[i].setFrame(0);
			pressed[i] = false;
		}
	}
	// Handles key presses, arrow animations and note spawning for every lane
	public final void update() {
		boolean newNotes = false;
		for(int i = 0; i < lanes.length; i++) {
			
			// When canvas.state is 21, a held key is ignored, but the arrow animation and note
			// movement still run.
			if(canvas.isKeyDown(lanes[i].getKey())) {
			if(canvas.state!=21){
				lanes[i].checkHit();
				// While a key is held, each update resets to frame 0 and then advances, so the
				// arrow stays on frame 1.
				arrowSprites[i].setFrame(0);
				pressed[i] = true;
				}
			}
			if(pressed[i]) {
				arrowSprites[i].nextFrame();
				// After release, frames 2 and 3 show, and the next update ends the animation.
				if(arrowSprites[i].getFrame() == 4) {
					arrowSprites[i].setFrame(0);
					pressed[i] = false;
				}
			}
			
 			// When holdDelay is above 0, a spawn makes cooldown non-zero, so later lanes in the
 			// same pass cannot spawn.
 			if(lanes[i].updateNotes()){
				newNotes = true;
				cooldown = holdDelay;
			}
		}
		// The board stays inactive while the cooldown after new notes runs
		if (cooldown>0) cooldown--;
		// Setting this after the decrement keeps the full holdDelay; with 5, spawning resumes on
		// the sixth update.
		if (newNotes) cooldown = holdDelay;
	}

	public final void paint(Graphics g) {
		for(int i = 0; i < lanes.length; i++) {
			lanes[i].paint(g);
		}
	}

	public final void countSpawn() {
		notesSpawned++;
	}

	//these variables are for scoring 
	private int perfectCount;
	private int greatCount;
	private int goodCount;
	private int okayCount;
	private int missedCount;
	private int bestCombo;
	/**
	 * points is the pixel distance from the target line (500 for a note that rose past it): 0-3
	 * Perfect +10, 4-8 Great +6, 9-13 Good +4, 14-19 Okay +2, 20 and up Missed -5. Only Perfect
	 * and Great extend the combo. Distance 10, for example, scores +4 and breaks the combo. Score
	 * can go negative.
	 */
	public final void judge(int points, Lane lane) {
		boolean hit=false;
		if(points < 4) {
			score += 10;
			canvas.currentRating = DanceCanvas.ratingPerfect;
			lane.showMessage("Perfect!", -16711936);
			if(lastRating != canvas.currentRating) {
				lastRating = canvas.currentRating;
			}
			hit=true;
			perfectCount++;
		}else 
		if (points<9) {
		score += 6;
		canvas.currentRating = DanceCanvas.ratingGreat;
		lane.showMessage("Great!", -11154347);
		if(lastRating != canvas.currentRating) {
			lastRating = canvas.currentRating;
		}
		hit=true;
		greatCount++;
	}else 
		if(points < 14) {
			score += 4;
			canvas.currentRating = DanceCanvas.ratingGood; 
			lane.showMessage("Good", -256);
			if(lastRating != canvas.currentRating) {
				lastRating = canvas.currentRating;
			}
			goodCount++;
		}else
		if(points < 20) {
			score += 2;
			canvas.currentRating = DanceCanvas.ratingOkay;
			lane.showMessage("Okay", -16776961);
			if(lastRating != canvas.currentRating) {
				lastRating = canvas.currentRating;
			}
			okayCount++;
		}else{
			score -= 5;
			canvas.currentRating = DanceCanvas.ratingMissed;
			lane.showMessage("Missed", -65536);
			if(lastRating != canvas.currentRating) {
				lastRating = canvas.currentRating;
			}
			missedCount++;
		}
		if(hit){
			combo++;
		}else{
			// bestCombo is only updated when a run breaks.
			if(combo>bestCombo) bestCombo = combo;
			combo = 0;
		}
	}

	public final int getBestCombo(){
		// Folds in the current run so an unbroken final combo counts.
		if(combo>bestCombo) bestCombo = combo;
		return bestCombo;
	}
	
	public final int getScore() {
		return score;
	}

	public final int getEnergy() {
		// Energy 100 is reported as 1000.
		return energy * 10;
	}

	/**
	 * Counts notes still on screen, not all spawned; getSpawnCount gives the spawn total.
	 */
	public final int getTotalNotes() {
		int count = 0;
		for(int i = 0; i < lanes.length; i++) {
			count += lanes[i].getNoteCount();
		}
		return count;
	}

	public final boolean isActive() {
		if (cooldown!=0 || (energy<=notesSpawned)) return false;
		return true;
	}

	public final int getSpawnCount() {
		return notesSpawned;
	}

	public final LayerManager getLayers() {
		return layers;
	}

	public final DanceCanvas getCanvas() {
		return canvas;
	}

	public final Image getArrowImage(int laneValue) {
		return this.arrowImages[laneValue];
	}

	public final int getRiseSpeed() {
		return riseSpeed;
	}

	public final void setRiseSpeed(int i) {
		this.riseSpeed = i;
	}

	public final void setHoldDelay(int i){
		this.holdDelay = i;	
	}
	public final void resetEnergy(int i) {
		// Allows 100 spawns before isActive turns false.
		energy = 100;
	}
	private int riseSpeed;
	private int holdDelay;
	
	 public final int getPerfectCount(){
	 		return perfectCount;
	 }
	 public final int getGreatCount(){
			return greatCount;
	 }
	 public final int getGoodCount(){
			return goodCount;
	 }
	 public final int getOkayCount(){
			return okayCount;
	 }
	 public final int getMissedCount(){
			return missedCount;
	 }
}
