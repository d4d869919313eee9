package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A person on the map: a party member, a map NPC loaded by ResourceLoader, or a script actor.
 * Facing codes are 0 down, 1 up, 2 left, 3 right.
 */
public final class Npc extends Sprite {
	/**
	 * Stays null, so setFrameSequence(faceSequence) restores the raw frame order before a
	 * standing frame is picked.
	 */
	public static int[] faceSequence;

	/** 100, 101 and 102 are party sprites; map NPCs keep 0. */
	public int id;
	public String name;
	public PlayerStats stats;
	public int moveSpeed;
	/** Mission the member is currently on, 0 for none. */
	public int eventId;
	public int direction;
	/** Arrival code of the last portal taken. */
	public int arrivalCode;

	// Walk cycles (raw frame lists) and standing frames per facing.
	public int[] upFrames;
	public int[] downFrames;
	public int[] leftFrames;
	public int[] rightFrames;
	public int upStandFrame;
	public int downStandFrame;
	public int leftStandFrame;
	public int rightStandFrame;

	/** Frames per direction row and number of rows, for script actors. */
	public int framesPerDir;
	public int dirCount;
	public int animTick;

	// Map NPC data (res<n>.txt).
	public int[] idleFrames;
	public int[] talkFrames;
	public int[][] animations;
	public int stepDelay = 250;
	public int frameDelay = 250;
	public int idleDelay = 250;
	public int talkDelay = 250;
	public boolean solid;
	public boolean useAltHint;
	/** Talk file number: talk<talkId>.txt. */
	public int talkId;
	/** Mission file number: mission<missionId>.txt, 0 for none. */
	public int missionId;
	/** Screen opened after the talk: 1 to 4 are shops, 0 none. */
	public int actionType;
	/** Place this NPC stands for in a two-place mission. */
	public int location;
	public int spawnType;

	/** 0 idle, 1 talking, 2 touching the leader. */
	public int mode;
	/** 0 leaves the sprite alone in update. */
	public int stateFlag;
	public MapData event;
	public StringTables talkTable;

	private long lastFrameTime;

	public Npc(Image image, int frameWidth, int frameHeight) {
		super(image, frameWidth, frameHeight);
	}

	/**
	 * Faces d and shows the first column of row d.
	 */
	public final void setDirection(int d) {
		this.direction = d;
		// Frames are laid out one row per facing. For example, framesPerDir 4 and d 2 (left) shows
		// frame 8.
		this.setFrame(d * this.framesPerDir);
	}

	/**
	 * Shows the standing frame for the current direction.
	 */
	public final void applyDirection() {
		// The standing frames are raw frame numbers. Sprite.setFrame throws if the index lies
		// outside the current sequence, so the walk sequence is dropped first.
		this.setFrameSequence(faceSequence);
		// Setting a sequence puts the sprite on frame 0, so a facing outside 0..3 shows raw frame
		// 0.
		switch (this.direction) {
		case 0:
			this.setFrame(this.downStandFrame);
			break;
		case 1:
			this.setFrame(this.upStandFrame);
			break;
		case 2:
			this.setFrame(this.leftStandFrame);
			break;
		case 3:
			this.setFrame(this.rightStandFrame);
		}
	}

	/**
	 * Called once the loader has set every field: an NPC with idle frames loops them.
	 */
	public final void initialize() {
		if (this.idleFrames != null) {
			this.setFrameSequence(this.idleFrames);
			// Only NPCs with idle frames animate. The rest keep stateFlag 0, and update skips
			// them.
			this.stateFlag = 1;
		}
	}

	/**
	 * Called every map tick. Advances the loop once frameDelay ms have passed.
	 */
	public final void update() {
		if (this.stateFlag == 0) {
			return;
		}
		long now = System.currentTimeMillis();
		// lastFrameTime starts at 0, so the first update steps at once. The loop runs at
		// frameDelay (250 ms by default, 4 frames a second), not idleDelay.
		if (now - this.lastFrameTime >= this.frameDelay) {
			this.lastFrameTime = now;
			// nextFrame wraps from the last entry of the sequence to the first.
			this.nextFrame();
		}
	}

	/**
	 * The leader touches this NPC.
	 */
	public final void onTouch() {
		// Only the mode changes here; the sprite and its frames are left alone.
		this.mode = 2;
	}
}
