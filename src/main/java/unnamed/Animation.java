package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Plays the effect of one skill in battle. BattleEngine sets it up (setup, start, prepare,
 * addTarget) and moves its sprites; FightScene steps it once per update through
 * BattleEngine.stepAnim and paints it after the fighters.
 * <p>
 * Skill id n uses /res/fightImg/sprite/skill&lt;n&gt;.b with skill&lt;n&gt;.png. Sequence 0 is drawn
 * at the caster, sequence 1 (sequence 0 if there is only one) at each target. Both should have the
 * same number of steps; that step count is totalFrames.
 * </p>
 */
public final class Animation {
	/**
	 * Movement by skill id: 1 hero-side arc and 2 enemy-side arc (the caster-side sprite leaps
	 * while the caster is hidden), 4 the target sprites fly from the caster to their targets, 5
	 * they drop onto their targets. Any other value plays in place.
	 */
	public static int[] animModes = { 0, 0, 4, 5, 0, 4, 5, 5, 5, 5, 5 };
	/**
	 * By skill id: the step from which the sprites start to move.
	 */
	public static int[] startFrames = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	public int animMode;
	public int startFrame;
	/**
	 * One effect sprite per target slot, made by start. A slot stays null when the skill's
	 * sprite file could not be read.
	 */
	public AnimSprite[] targets;
	private AnimSprite effect;
	private int skillId = -1;
	private int frame;
	private boolean active;

	/**
	 * Loads the sprite of the skill (kept while the same skill is used again) and places its
	 * caster-side part at the caster, back at step 0.
	 */
	public final void setup(int skillId, Fighter caster) {
		// clear sets skillId to -1, so the next setup always reloads the sprite.
		if (this.effect == null || this.skillId != skillId) {
			String path = new StringBuffer().append("/res/fightImg/sprite/skill").append(skillId).toString();
			this.effect = new AnimSprite(new StringBuffer().append(path).append(".b").toString(),
					GameUtil.loadImage(new StringBuffer().append(path).append(".png").toString()));
			this.skillId = skillId;
		}
		this.frame = 0;
		// Targets of the previous skill are dropped, so step and paint do not show them before
		// start makes new ones.
		this.targets = null;
		if (hasSteps(this.effect)) {
			this.effect.setSequence(0);
			this.effect.setPosition(centreX(caster), caster.posY);
		}
	}

	/**
	 * Makes one target sprite per slot.
	 */
	public final void start(int skillId, int targetCount, Skill skill, boolean playerSide) {
		this.frame = 0;
		this.targets = new AnimSprite[targetCount];
		// When the effect has no sequences the array still exists but every slot stays null;
		// addTarget and moveByAt skip null slots.
		if (!hasSteps(this.effect)) {
			return;
		}
		for (int i = 0; i < targetCount; i++) {
			// Each copy shares the image but keeps its own position and step, so every target
			// moves on its own.
			this.targets[i] = new AnimSprite(this.effect);
			this.targets[i].setSequence(this.effect.sequenceCount > 1 ? 1 : 0);
		}
	}

	public final void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Puts the caster-side sprite on the caster. In the arc modes that sprite is the caster's
	 * leap, so the caster itself is hidden until BattleEngine shows it again.
	 */
	public final void prepare(Fighter caster) {
		if (hasSteps(this.effect)) {
			this.effect.setPosition(centreX(caster), caster.posY);
		}
		if (this.animMode == 1 || this.animMode == 2) {
			caster.loaded = false;
		}
	}

	/**
	 * Mode 4 starts the sprite at the caster, mode 5 above the target by the target's height
	 * and its own, any other mode on the target.
	 */
	public final void addTarget(Fighter caster, Fighter target, int slot) {
		if (this.targets == null || slot >= this.targets.length || this.targets[slot] == null) {
			return;
		}
		AnimSprite sprite = this.targets[slot];
		if (this.animMode == 4) {
			sprite.setPosition(centreX(caster), caster.posY);
		} else if (this.animMode == 5) {
			// For example, a target at y 200 that is 40 high with a 30-high sprite starts the
			// sprite at 130.
			sprite.setPosition(centreX(target), target.posY - target.getHeight() - sprite.getHeight());
		} else {
			sprite.setPosition(centreX(target), target.posY);
		}
	}

	public final int currentFrame() {
		return this.frame;
	}

	/**
	 * Steps of the caster-side sequence.
	 */
	public final int totalFrames() {
		// Needs a loaded effect; this reads it without a null check.
		return this.effect.sequences[0][1];
	}

	/**
	 * step is {dx, rise, fall}. Only the arc modes move the caster-side sprite: hero side to the
	 * left, enemy side to the right, rising before half of the steps and falling after.
	 */
	public final void moveBy(Fighter caster, int[] step) {
		if (this.frame < this.startFrame || !hasSteps(this.effect)) {
			return;
		}
		if (this.animMode == 1 || this.animMode == 2) {
			// Negative dy moves up, so with 8 steps, steps 0..3 rise by step[1] and steps 4..7
			// fall by step[2].
			this.effect.translate(caster.playerSide ? -step[0] : step[0],
					this.frame < totalFrames() / 2 ? -step[1] : step[2]);
		}
	}

	/**
	 * step is {dx, dy}. Only modes 4 and 5 move a target sprite.
	 */
	public final void moveByAt(Fighter caster, int[] step, int slot) {
		if (this.frame < this.startFrame || this.targets == null || slot >= this.targets.length
				|| this.targets[slot] == null) {
			return;
		}
		if (this.animMode == 4 || this.animMode == 5) {
			this.targets[slot].translate(caster.playerSide ? -step[0] : step[0], step[1]);
		}
	}

	public final void finish() {
		this.active = false;
		this.frame = 0;
		this.targets = null;
	}

	/**
	 * Called on every update: one step forward while active, holding at the last step.
	 */
	public final void step() {
		if (!this.active) {
			return;
		}
		// With 6 steps the frame stops at 5 and stays there until finish.
		if (this.frame < totalFrames() - 1) {
			++this.frame;
		}
		showStep(this.effect, this.frame);
		if (this.targets != null) {
			for (int i = 0; i < this.targets.length; i++) {
				showStep(this.targets[i], this.frame);
			}
		}
	}

	public final void clear() {
		this.active = false;
		this.effect = null;
		this.targets = null;
		this.skillId = -1;
	}

	public final void paint(Graphics g) {
		if (!this.active) {
			return;
		}
		if (hasSteps(this.effect)) {
			this.effect.paint(g);
		}
		if (this.targets != null) {
			for (int i = 0; i < this.targets.length; i++) {
				if (this.targets[i] != null) {
					this.targets[i].paint(g);
				}
			}
		}
	}

	private static boolean hasSteps(AnimSprite sprite) {
		return sprite != null && sprite.sequenceCount > 0;
	}

	private static void showStep(AnimSprite sprite, int step) {
		if (hasSteps(sprite)) {
			// A target sequence shorter than the caster's holds on its own last step.
			sprite.setFrame(step < sprite.getFrameCount() ? step : sprite.getFrameCount() - 1);
		}
	}

	/**
	 * Heroes stand left of their x and enemies right of it, so the middle is half a width to
	 * that side.
	 */
	private static int centreX(Fighter f) {
		// For example, a hero at x 100 that is 40 wide has its middle at 80; an enemy there, at
		// 120.
		return f.playerSide ? f.posX - f.getWidth() / 2 : f.posX + f.getWidth() / 2;
	}
}
