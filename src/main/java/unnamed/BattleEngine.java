/*
 * Runs turn-based combat between two arrays of Fighter objects: it animates melee and skill
 * attacks frame by frame, resolves damage, dodges, crits, stuns, buffs and item use, picks
 * scripted boss actions and builds the victory reward log. attack, skillAttack and
 * groupSkillAttack are called once per frame and share the single phase field. The first call
 * stores per-frame movement in attackAdd or targetOffsets, later calls move the sprites, and the
 * finishing call resets phase to 0 and returns effect rows from counterAttack, applySkill or
 * applySkillToAll, while every other call returns null. Because phase is shared, one attack must
 * run to its end before another starts. turnCount and lastDrainTurn link the boss script in
 * chooseAction to the once-per-turn MP drain in counterAttack.
 */
package unnamed;

import java.util.Vector;

public final class BattleEngine
{
	/**
	 * Step counter shared by attack, skillAttack and groupSkillAttack. 0 means the next call sets
	 * up and 1 means the move is running. The skill methods use 2 for the one extra call after the
	 * last frame, and each method puts it back to 0 when it returns its effect rows.
	 */
	private int phase = 0;
	/**
	 * Index into actionSequence in chooseAction and the clock for the MP drain gate in
	 * counterAttack. Within this class it is only written when the boss script wraps, where it
	 * becomes 1.
	 */
	public int turnCount = 0;
	/**
	 * Holds the turnCount at which counterAttack last drained MP; a drain needs turnCount above
	 * it, so it fires at most once per turnCount value.
	 */
	public int lastDrainTurn = 0;
	/**
	 * Per-frame movement of the current single attack or skill: x step, y step, and for arcs the
	 * descending y step. Filled by computeAttackAdd or computeAnimOffsets during setup and read on
	 * each later frame.
	 */
	private int[] attackAdd = new int[3];
	/**
	 * One movement row per animated target of the current group skill, rebuilt by
	 * computeGroupOffsets each time a group skill starts; row 0 also moves the caster.
	 */
	private int[][] targetOffsets;
	/**
	 * Boss script read by chooseAction: each entry picks the action kind, 0 through 5, for the
	 * matching turnCount.
	 */
	public int[] actionSequence;
	public int round = 0;
	
	/**
	 * Drops the per-battle arrays; phase and the turn counters keep their values. attack and
	 * skillAttack write into attackAdd, so they need it non-null when they start.
	 */
	public final void reset()
	{
		targetOffsets = null;
		attackAdd = null;
		actionSequence = null;
	}
	
	/**
	 * Calls startTurn on every fighter in array order; a null entry throws before the rest are
	 * reached.
	 */
	public static void advanceAll(Fighter[] fighterArray)
	{
		for (int i = 0; i < fighterArray.length; i++)
		{
			fighterArray[i].startTurn();
		}
	}
	
	/**
	 * Negative conditionTurns, attackBuffTurns and guardBuffTurns act as turn countdowns that rise
	 * by one per call. Once attackBuffTurns is no longer negative, attackBonus is cleared; once
	 * guardBuffTurns is not, guardBonus is cleared.
	 * With skill.turns 3 the bonus lasts three calls and is cleared on the fourth.
	 */
	public final void updateBuffs(Fighter[] updateHeros)
	{
		// Each fighter's three countdowns are handled independently in the same pass, so one call
		// can end a fighter's condition and both bonuses together.
		for (int i = 0; i < updateHeros.length; i++)
		{
			if (updateHeros[i].conditionTurns < 0)
			{
				++updateHeros[i].conditionTurns;
				System.out.println(new StringBuffer().append(updateHeros[i].name).append("当前状态")
						.append(updateHeros[i].state).append("needTurn").append(updateHeros[i].conditionTurns).toString());
				// The condition ends on the call that brings the count to 0: with conditionTurns
				// -2 it survives one call and clears on the second.
				if (updateHeros[i].conditionTurns >= 0)
				{
					if (updateHeros[i].condition != 0)
					{
						updateHeros[i].setCondition(0, 0);
					}
					
					// State 6 is the held pose that counterAttack sets together with a stun;
					// refreshState moves the fighter to 0, 14 or 4 by its HP once the condition
					// runs out.
					if (updateHeros[i].state == 6)
					{
						refreshState(updateHeros[i]);
					}
				}
			}
			
			if (updateHeros[i].attackBuffTurns < 0)
			{
				++updateHeros[i].attackBuffTurns;
				System.out.println(new StringBuffer().append(updateHeros[i].name).append("当前加攻 还剩")
						.append(updateHeros[i].guardBuffTurns).append("回合").toString());
			}
			else
			{
				updateHeros[i].hero.attackBonus = 0;
			}
			
			if (updateHeros[i].guardBuffTurns < 0)
			{
				++updateHeros[i].guardBuffTurns;
				System.out.println(new StringBuffer().append(updateHeros[i].name).append("当前加防 还剩")
						.append(updateHeros[i].guardBuffTurns).append("回合").toString());
			}
			else
			{
				updateHeros[i].hero.guardBonus = 0;
			}
		}
	}
	
	/**
	 * Takes 100000 HP from every fighter and forces state 4 on each, whatever its HP was.
	 */
	public static void finishTurn(Fighter[] fighterArray)
	{
		for (int fighter = 0; fighter < fighterArray.length; fighter++)
		{
			fighterArray[fighter].hero.addHp(-100000);
			fighterArray[fighter].state = 4;
			fighterArray[fighter].updateState();
		}
	}
	
	/**
	 * Each buildInfo row is {slot, min level, max level}. Returns randomRange(1, 3) rows of {slot,
	 * level}. Picks can repeat.
	 */
	public static int[][] pickEnemies(int[][] buildInfo, Fighter fighter)
	{
		int[][] targetArray = null;
		int pickCount;
		// The row count is drawn once. Every row then takes its slot and level from one random
		// buildInfo row id; the elite swap below can replace the slot but never the level range
		// used.
		targetArray = new int[(pickCount = GameUtil.randomRange(1, 3))][2];

		for (int t = 0; t < pickCount; t++)
		{
			int id = GameUtil.randomRange(0, buildInfo.length - 1);
			targetArray[t][0] = buildInfo[id][0];
			// With a roll under 90, an elite pick (enemyKinds above 0) is swapped for the first
			// normal enemy in buildInfo order. If there is none, the pick is kept.
			if (FightScene.enemyKinds[targetArray[t][0]] > 0
					&& GameUtil.randomRange(0, 100) < 90)
			{
				for (int i2 = 0; i2 < buildInfo.length; i2++)
				{
					if (FightScene.enemyKinds[buildInfo[i2][0]] == 0)
					{
						targetArray[t][0] = buildInfo[i2][0];
						break;
					}
				}
			}
			// A row whose min and max level match gives that exact level, with no roll against the
			// fighter's level.
			if (buildInfo[id][2] == buildInfo[id][1])
			{
				targetArray[t][1] = buildInfo[id][2];
			}
			else
			{
				// Otherwise the level is drawn from the fighter's level minus 7 (at least 1) up to
				// the fighter's level, then clamped into the row's range. A level-5 fighter
				// against a 3..10 row draws from 1..5, and a draw of 2 becomes 3. A level-20
				// fighter against 8..12 draws from 13..20, and every such draw is cut to 12.
				targetArray[t][1] = GameUtil.randomRange(
						fighter.hero.getLevel() - 7 <= 0 ? 1 : fighter.hero
								.getLevel() - 7, fighter.hero.getLevel());
				if (targetArray[t][1] < buildInfo[id][1])
				{
					targetArray[t][1] = buildInfo[id][1];
				}
				if (targetArray[t][1] > buildInfo[id][2])
				{
					targetArray[t][1] = buildInfo[id][2];
				}
			}
		}
		return targetArray;
	}
	
	/**
	 * Returns the index of the first fighter with HP above 0 that is not excludeIdx, or -1 when
	 * there is none. The loop counts the leading dead or excluded entries, so that count is the
	 * index: HP {0, 50, 30} with excludeIdx 1 stops at i 2 and returns 2. An excludeIdx of -1
	 * excludes nothing.
	 */
	public static int findAliveIndex(int excludeIdx, Fighter[] aliveCheck)
	{
		int deadCount = 0;
		for (int i = 0; i < aliveCheck.length
				&& (aliveCheck[i].hero.getHp() <= 0 || i == excludeIdx); i++)
		{
			++deadCount;
		}
		return deadCount >= aliveCheck.length ? -1 : deadCount;
	}
	
	/**
	 * Advances an animation one step and ignores a null animation, so callers can pass an optional
	 * one.
	 */
	public static void stepAnim(Animation anim)
	{
		if (anim == null)
			return;
		anim.step();
	}
	
	/**
	 * Drives a plain melee attack, one frame per call. The first call sets the attacker to state
	 * 1, works out the per-frame steps and returns null. Later calls move the attacker and resolve
	 * dodge and crit on the hit frame. On the last frame they reset phase and return
	 * counterAttack's effect rows. Every call before that returns null, so the caller keeps
	 * calling until it gets rows.
	 */
	public final int[][] attack(Fighter heroFrom, Fighter heroTo)
	{
		int[][] effectsArray = null;

		System.out.println(new StringBuffer().append("heroFrom.getState()")
				.append(heroFrom.state).toString());
		if (phase == 0)
		{
			heroFrom.state = 1;
			heroFrom.updateState();
			computeAttackAdd(heroFrom, heroTo);
			phase = 1;
			return effectsArray;
		}
		// && binds tighter than ||, so an attacker in state 16, the crit pose set below, keeps
		// running this block whatever phase holds, and the rest of a crit animation still plays
		// out.
		if (phase == 1 && heroFrom.state == 1 || heroFrom.state == 16)
		{
			// frameLimit is the last frame on which the attacker moves: with duration 10 and
			// strikeFrames 4 it moves on frames 0 to 6 and holds during the strike. Enemy monsters
			// 9, 1 and 20 use strikeFrames instead. For 1 and 20 the second check then sets it to
			// 1.
			int frameLimit = heroFrom.getFrameCount() - heroFrom.strikeFrames;
			if (!heroFrom.playerSide
					&& (heroFrom.monsterId == 9 || heroFrom.monsterId == 1 || heroFrom.monsterId == 20))
			{
				frameLimit = heroFrom.strikeFrames;
			}
			if (!heroFrom.playerSide
					&& (heroFrom.monsterId == 1 || heroFrom.monsterId == 20))
			{
				frameLimit = 1;
			}
			// For a player-side monsterId 0 the frame interval drops to 200 three frames after the
			// move ends; the last frame sets it back to 120.
			if (heroFrom.frameIndex == frameLimit + 3
					&& heroFrom.monsterId == 0 && heroFrom.playerSide)
			{
				GameMain.frameInterval = 200;

			}
			if (heroFrom.frameIndex <= frameLimit)
			{
				if (heroFrom.playerSide)
				{
					// attackPath selects the path: 1 is a straight line and 2 is an arc.
					// Player-side attackers move left, and with attackPath 2 they do not move at
					// all.
					if (heroFrom.attackPath == 1)
					{
						heroFrom.translate(-attackAdd[0], attackAdd[1]);
					}
					else
					{
						if (heroFrom.attackPath == 2)
						{
							;
						}
					}
				}
				else
				{
					if (heroFrom.attackPath == 1)
					{
						heroFrom.translate(attackAdd[0], attackAdd[1]);
					}
					else
					{
						if (heroFrom.attackPath == 2)
						{
							// The arc climbs on the first half of the travel frames and descends
							// until travel ends. Duration 10 with strikeFrames 2 gives 8 travel
							// frames, climbing on frames 0 to 3 and descending on 4 to 7.
							if (heroFrom.frameIndex < (heroFrom.getFrameCount() - heroFrom.strikeFrames) / 2)
							{
								heroFrom.translate(attackAdd[0], -attackAdd[1]);
							}
							else
							{
								if (heroFrom.frameIndex < heroFrom.getFrameCount() - heroFrom.strikeFrames)
								{
									heroFrom.translate(attackAdd[0], attackAdd[2]);
								}
							}
						}
					}
				}
			}
			// Hit frame is duration minus half of max(strikeFrames, 2). With duration 10 and
			// strikeFrames 4 it is frame 8; with strikeFrames 0 or 1 it is frame 9.
			if (heroFrom.frameIndex == heroFrom.getFrameCount() - (heroFrom.strikeFrames > 1 ? heroFrom.strikeFrames : 2) / 2)
			{
				if (heroTo.condition != 2)
				{
					heroTo.state = 3;
				}

				System.out.println(new StringBuffer().append("闪躲")
						.append(heroTo.hero.getCompanionSecondary()).toString());
				System.out.println(new StringBuffer().append("暴击")
						.append(heroFrom.hero.getCompanionPrimary()).toString());
				// An immune target (condition -1) always shows the dodge pose. counterAttack
				// also zeroes its damage.
				if (heroTo.condition == -1)
				{
					heroTo.state = 12;
				}
				else
				{
					// Dodge chance is the target's secondary companion value scaled down by the
					// attacker's hitRate. With 20 and 25 that is 20 * 75 / 100 = 15. dodged
					// marks the dodge so counterAttack deals no damage.
					if (GameUtil.randomRange(1, 100) <= heroTo.hero.getCompanionSecondary()
							* (100 - heroFrom.hero.hitRate) / 100)
					{
						heroTo.state = 12;
						heroTo.dodged = true;
					}
					else
					{
						// A crit switches the attacker to state 16, which counterAttack reads to
						// double the attack and apply full defense; the target still takes the hit
						// pose.
						if (GameUtil.randomRange(1, 100) <= heroFrom.hero.getCompanionPrimary())
						{
							System.out.println(new StringBuffer().append(heroFrom.name)
									.append("暴击").toString());
							heroFrom.state = 16;
						}
						heroTo.state = 3;
					}
				}
				heroTo.updateState();
			}
			// On the last frame the attacker returns to its idle pose, the frame interval returns
			// to 120 and damage is resolved. phase goes to 0 first, so the next call starts a new
			// attack.
			if (heroFrom.frameIndex >= heroFrom.getFrameCount() - 1)
			{
				heroFrom.refresh();
				GameMain.frameInterval = 120;
				phase = 0;
				effectsArray = counterAttack(heroFrom, heroTo);
			}
		}
		return effectsArray;
	}
	
	/**
	 * Runs a single-target skill animation, one call per frame, and like attack returns null until
	 * done. The setup call also moves to phase 1 and goes on to the move step in the same call.
	 * The skill resolves one call after the last frame is first seen: that call moves phase to 2,
	 * and the next call at or past the last frame ends the animation and returns applySkill's
	 * rows. With 10 frames the target takes the hit pose at frame 8.
	 */
	public final int[][] skillAttack(Fighter heroFrom, Fighter heroTo,
			Skill skill, Animation skillAnim)
	{
		int[][] effectsArray = null;

		if (phase == 0)
		{
			skillAnim.setup(skill.id, heroFrom);
			skillAnim.start(skill.id, 1, skill, heroFrom.playerSide);
			skillAnim.startFrame = Animation.startFrames[skill.id];
			skillAnim.animMode = Animation.animModes[skill.id];
			skillAnim.setActive(true);
			computeAnimOffsets(heroFrom, heroTo, skillAnim);
			skillAnim.prepare(heroFrom);
			skillAnim.addTarget(heroFrom, heroTo, 0);
			++phase;
		}
		// The caster and target slot 0 both move by attackAdd until the second-to-last frame.
		if (skillAnim.currentFrame() <= skillAnim.totalFrames() - 2)
		{
			skillAnim.moveBy(heroFrom, attackAdd);
			skillAnim.moveByAt(heroFrom, attackAdd, 0);
		}
		// Only hostile skills, with negative effectType, show the hit pose here; heals and buffs
		// leave the target's pose to applySkill.
		if (skillAnim.currentFrame() == skillAnim.totalFrames() - 2
				&& skill.effectType < 0)
		{
			heroTo.state = 3;
			heroTo.updateState();
		}
		if (skillAnim.currentFrame() >= skillAnim.totalFrames() - 1
				&& phase == 1)
		{
			phase = 2;
		}
		else
		{
			if (skillAnim.currentFrame() >= skillAnim.totalFrames() - 1
					&& phase == 2)
			{
				skillAnim.setActive(false);
				heroFrom.loaded = true;
				heroFrom.refresh();
				skillAnim.finish();
				phase = 0;
				effectsArray = applySkill(heroFrom, heroTo, skill);
			}
		}
		return effectsArray;
	}
	
	/**
	 * Group version of skillAttack. The setup call counts targets, builds targetOffsets and gives
	 * each included target a consecutive animation slot. Later calls move those slots. The call
	 * after the last frame returns applySkillToAll's rows, one per target index.
	 */
	public final int[][] groupSkillAttack(Fighter caster, Fighter[] targets,
			Skill skill, Animation skillAnim)
	{
		int[][] effectsArray = null;

		if (phase == 0)
		{
			skillAnim.setup(skill.id, caster);
			// Only dead enemy-side targets are subtracted, so dead player-side targets still count
			// toward targetCount and the animation size.
			int targetCount = targets.length;
			for (int t = 0; t < targets.length; t++)
			{
				if (!targets[t].playerSide && targets[t].hero.getHp() <= 0)
				{
					--targetCount;
				}
			}
			// With no countable target the call returns null with phase still 0, so nothing starts
			// and the next call tries the setup again.
			if (targetCount <= 0)
			{
				System.out.println("敌人都死光了 还打个毛啊");
				return effectsArray;
			}
			skillAnim.start(skill.id, targetCount, skill,
					caster.playerSide);
			skillAnim.startFrame = Animation.startFrames[skill.id];
			skillAnim.animMode = Animation.animModes[skill.id];
			skillAnim.setActive(true);
			computeGroupOffsets(caster, targets, skillAnim, targetCount);
			skillAnim.prepare(caster);
			int slot = 0;
			for (int i2 = 0; i2 < targets.length; i2++)
			{
				// A target is included when it is alive, or when both it and the caster are
				// player-side. An enemy caster facing one living and one dead player target
				// includes only the living one, at slot 0. The same test is repeated below, so
				// slots keep the same numbering on every frame.
				if ((targets[i2].playerSide || targets[i2].hero.getHp() > 0)
						&& (caster.playerSide || targets[i2].hero.getHp() > 0))
				{
					skillAnim.addTarget(caster, targets[i2], slot++);
				}
			}
			++phase;
		}
		if (skillAnim.currentFrame() < skillAnim.totalFrames() - 2)
		{
			// The caster moves with row 0, the same step as the first included target.
			skillAnim.moveBy(caster, targetOffsets[0]);
			int slot = 0;
			for (int i2 = 0; i2 < targets.length; i2++)
			{
				if ((targets[i2].playerSide || targets[i2].hero.getHp() > 0)
						&& (caster.playerSide || targets[i2].hero.getHp() > 0))
				{
					skillAnim.moveByAt(caster, targetOffsets[slot], slot++);
				}
			}
		}
		// Hostile skills put every included target into the hit pose on the second-to-last frame,
		// as in skillAttack.
		if (skillAnim.currentFrame() == skillAnim.totalFrames() - 2)
		{
			for (int i2 = 0; i2 < targets.length; i2++)
			{
				if ((targets[i2].playerSide || targets[i2].hero.getHp() > 0)
						&& (caster.playerSide || targets[i2].hero.getHp() > 0)
						&& skill.effectType < 0)
				{
					targets[i2].state = 3;
					targets[i2].updateState();
				}
			}
		}
		if (skillAnim.currentFrame() >= skillAnim.totalFrames() - 1
				&& phase == 1)
		{
			phase = 2;
		}
		else
		{
			if (skillAnim.currentFrame() >= skillAnim.totalFrames() - 1
					&& phase == 2)
			{
				skillAnim.setActive(false);
				caster.loaded = true;
				caster.refresh();
				skillAnim.finish();
				phase = 0;
				effectsArray = applySkillToAll(caster, targets, skill);
			}
		}
		return effectsArray;
	}
	
	/**
	 * Run once per frame. When a one-shot pose reaches its last frame, the fighter goes through
	 * refreshState. Then update runs for every fighter, whatever its state. A null list is
	 * ignored.
	 */
	public final void updateStates(Fighter[] fighterList)
	{
		if (fighterList == null)
			return;
		for (int i = 0; i < fighterList.length; i++)
		{
			switch (fighterList[i].state)
			{
			default:
				break;
			case 1:
			{
				if (fighterList[i].frameIndex < fighterList[i].getFrameCount() - 1)
					break;
				refreshState(fighterList[i]);
				break;
			}
			// State 2 ends only for player-side fighters; enemy fighters stay in it.
			case 2:
			{
				if (!fighterList[i].playerSide
						|| fighterList[i].state != 2
						|| fighterList[i].frameIndex < fighterList[i].getFrameCount() - 1)
					break;
				refreshState(fighterList[i]);
				break;
			}
			case 3:
			case 12:
				if (fighterList[i].frameIndex < fighterList[i].getFrameCount() - 1)
				{
					break;
				}
				refreshState(fighterList[i]);
				break;

			case 4:
			{
				// A finished death animation clears loaded (hides) enemy-side fighters only.
				if (fighterList[i].frameIndex >= fighterList[i].getFrameCount() - 1
						&& !fighterList[i].playerSide)
				{
					fighterList[i].loaded = false;
				}
				break;
			}
			// State 10 ends only for player-side fighters and state 11 only for enemy-side ones;
			// fighters on the other side keep the pose.
			case 10:
			{
				if (fighterList[i].frameIndex < fighterList[i].getFrameCount() - 1
						|| !fighterList[i].playerSide)
					break;
				BattleEngine.refreshState(fighterList[i]);
				break;
			}
			case 11:
			{
				if (fighterList[i].frameIndex < fighterList[i].getFrameCount() - 1
						|| fighterList[i].playerSide)
					break;
				BattleEngine.refreshState(fighterList[i]);
				break;
			}
			case 15:
			{
				// holdTicks counts frames here. With holdLimit 3 the fighter stays four calls and
				// moves to state 4 on the fifth.
				if (fighterList[i].holdTicks++ <= fighterList[i].holdLimit)
					break;
				fighterList[i].holdTicks = 0;
				fighterList[i].state = 4;
				fighterList[i].updateState();
			}
			}
			fighterList[i].update();
		}
	}
	
	/**
	 * Return codes: -1 means the level is below minLevel or the effect type is unhandled, -4
	 * means the cooldowns entry is not positive, and -3 means there is not enough MP. Otherwise
	 * the result comes from coversAll: 2 or 3 for single target by effect type, 4 for case 1, and
	 * for case 2 either 2 with full energy or -2 without.
	 */
	public static int canUseSkill(Fighter caster, Skill skill)
	{
		// Any coversAll result outside 0, 1 and 2 keeps this -1.
		int enough = -1;
		if (skill.minLevel > caster.hero.getLevel())
		{
			return -1;
		}
		// The cooldowns entry for skill.id feeds mpCost and coversAll here and calcDamage in
		// applySkill, so a non-positive entry is rejected before any of them runs.
		if (caster.hero.cooldowns[skill.id] <= 0)
		{
			return -4;
		}
		if (caster.hero.getMp() < skill.mpCost(
				caster.hero.cooldowns[skill.id]))
		{
			return -3;
		}
		switch (skill.coversAll(caster.hero.cooldowns[skill.id]))
		{
		case 0:
		{
			switch (skill.effectType)
			{
			case -5:
			{
				break;
			}
			case -4:
			case -3:
			case -2:
			case -1:
			{
				enough = 2;
				break;
			}
			case 2:
			{
				enough = 3;
				break;
			}
			case 0:
			case 3:
			{
				enough = 3;
				break;
			}
			case 4:
			{
				break;
			}
			}
			break;
		}
		case 1:
		{
			enough = 4;
			break;
		}
		case 2:
		{
			// Case 2 needs a full energy bar; counterAttack adds 20 energy per resolved attack, so
			// with maxEnergy 100 that takes five attacks from empty.
			if (caster.hero.energy >= caster.hero.maxEnergy)
			{
				enough = 2;
				break;
			}

			enough = -2;
		}
		}

		return enough;
	}
	
	/**
	 * Applies one unit of item to fighterList[index] and returns one {value, x, y, effect kind}
	 * row, or null when nothing was used. Stock drops by one only after an effect has been
	 * applied.
	 */
	public final int[][] useItem(Fighter[] fighterList, int index, StackedItem item)
	{
		if (item.owned <= 0)
		{
			return null;
		}
		// Unknown effectType values return a zero-valued row.
		int[][] effectTable = new int[1][4];
		int val = item.restorePercent;
		switch (item.effectType)
		{
		case 0:
		{
			// Restores a percentage of the maximum. A maxHp of 400 with restorePercent 25 restores 100.
			effectTable[0][0] = fighterList[index].hero.getMaxHp() * val / 100;
			fighterList[index].hero.addHp(effectTable[0][0]);
			effectTable[0][3] = 1;
			break;
		}
		case 1:
		{
			// MP restore works the same way on maxMp, with effect kind 5.
			effectTable[0][0] = fighterList[index].hero.getMaxMp() * val / 100;
			fighterList[index].hero.addMp(effectTable[0][0]);
			effectTable[0][3] = 5;
			break;
		}
		case 2:
		{
			// Only items with slot 2 apply condition -1, with restorePercent passed as the second
			// setCondition argument. Any other slot returns null without using the item.
			if (item.slot == 2)
			{
				effectTable[0][3] = 6;
				fighterList[index].setCondition(-1, val);
				break;
			}

			return null;
		}
		}
		--item.owned;
		// The number is placed at the fighter's middle for player-side fighters and one and a half
		// widths right of x for enemy-side ones.
		if (fighterList[index].playerSide)
		{
			effectTable[0][1] = fighterList[index].getX()
					+ fighterList[index].getWidth() / 2;
		}
		else
		{
			effectTable[0][1] = fighterList[index].getX()
					+ fighterList[index].getWidth()
					+ fighterList[index].getWidth() / 2;
		}
		effectTable[0][2] = fighterList[index].getY() + 10;
		// refreshState returns the fighter to 0, or to 14 if a player-side fighter is still at low
		// HP after the restore.
		refreshState(fighterList[index]);
		return effectTable;
	}
	
	// Each row holds {value, x, y, effect kind}; row 1 is the attacker's own side effect or null.
	private int[][] counterAttack(Fighter heroFrom, Fighter heroTo)
	{
		// Row 1 starts as zeros and becomes null when the hit was dodged or no side effect
		// applied, so callers must check it for null.
		int[][] effectsArray = new int[2][4];

		// A dodge deals no damage, clears dodged for the next attack and leaves no side-effect
		// row.
		if (heroTo.state == 12 || heroTo.dodged)
		{
			effectsArray[0][0] = 0;
			heroTo.dodged = false;
			effectsArray[1] = null;
		}
		else
		{
			System.out.println(new StringBuffer()
					.append("heroTo.property.getSprite_defend()").append(
							heroTo.hero.getDefense()).toString());
			// Normal damage is attack minus half the target's defense: 50 against 30 is 35. A crit
			// doubles attack and subtracts the whole defense, 100 - 30 = 70, with effect kind 7.
			// Either result is raised to at least 1.
			effectsArray[0][0] = heroFrom.hero.getAttack()
					- heroTo.hero.getDefense() / 2;
			if (heroFrom.state == 16)
			{
				effectsArray[0][0] = heroFrom.hero.getAttack() * 2
						- heroTo.hero.getDefense();
				effectsArray[0][3] = 7;
				FightScene.showHurt = true;
			}

			if (effectsArray[0][0] <= 0)
			{
				effectsArray[0][0] = 1;
			}
		}
		if (effectsArray[0][0] > 0)
		{
			// Every hit that was not dodged gets 0 to 7 extra, and gets another 0 to 7 further
			// down when a side-effect row with a value is kept; 35 could become 38 and then 41.
			effectsArray[0][0] += GameUtil.randomRange(0, 7);
		}

		System.out.println(new StringBuffer().append("吸血")
				.append(heroFrom.hero.lifeSteal).toString());
		System.out.println(new StringBuffer().append("吸蓝")
				.append(heroFrom.hero.mpDrain).toString());
		System.out.println(new StringBuffer().append("反弹")
				.append(heroFrom.hero.reflect).toString());
		System.out.println(new StringBuffer().append("命中")
				.append(heroFrom.hero.hitRate).toString());
		if (effectsArray[0][0] > 0)
		{
			// A player-side attacker heals lifeSteal percent of the damage dealt. An enemy
			// attacker takes back reflect percent of its own attack from the player target's
			// reflect. Both are at least 1.
			if (heroFrom.playerSide)
			{
				if (heroFrom.hero.lifeSteal > 0)
				{
					// With 38 damage and lifeSteal 10 this heals 38 * 10 / 100 = 3.
					effectsArray[1][0] = effectsArray[0][0]
							* heroFrom.hero.lifeSteal / 100;
					if (effectsArray[1][0] <= 0)
					{
						effectsArray[1][0] = 1;
					}
					effectsArray[1][3] = 10;
					effectsArray[1][1] = heroFrom.entryX + 5
							- heroFrom.getWidth() / 2;
					effectsArray[1][2] = heroFrom.getY() + heroFrom.getHeight()
							- 40;
					heroFrom.hero.addHp(effectsArray[1][0]);
					System.out.println(new StringBuffer().append(
							heroFrom.name).append("吸血").append(
							effectsArray[1][0]).toString());
				}
			}
			else
			{
				if (heroTo.hero.reflect > 0)
				{
					// Reflect uses the attacker's attack, not the damage dealt: attack 60 against
					// reflect 20 takes 12 HP back from the attacker.
					effectsArray[1][0] = heroFrom.hero.getAttack()
							* heroTo.hero.reflect / 100;
					if (effectsArray[1][0] <= 0)
					{
						effectsArray[1][0] = 1;
					}
					effectsArray[1][1] = heroFrom.getX() + heroFrom.getWidth()
							+ 5;
					effectsArray[1][2] = heroFrom.getY() + heroFrom.getHeight()
							- 40;
					effectsArray[1][3] = 8;
					System.out.println(new StringBuffer().append(
							heroFrom.name).append("被反弹").append(
							effectsArray[1][0]).toString());
					heroFrom.hero.addHp(-effectsArray[1][0]);
				}
			}
			// MP drain is tried only when neither lifesteal nor reflect produced a value, and only
			// once per turnCount value. mpDrain 5 with maxMp 200 restores 10 MP.
			if (effectsArray[1][0] <= 0)
			{
				if (turnCount > lastDrainTurn && heroFrom.hero.mpDrain > 0)
				{
					effectsArray[1][0] = heroFrom.hero.mpDrain
							* heroFrom.hero.getMaxMp() / 100;
					if (effectsArray[1][0] <= 0)
					{
						effectsArray[1][0] = 1;
					}
					effectsArray[1][3] = 5;
					effectsArray[1][2] = heroFrom.getY() + 10;
					if (heroFrom.playerSide)
					{
						effectsArray[1][1] = heroFrom.entryX + 5
								- heroFrom.getWidth() / 2;
					}
					else
					{
						effectsArray[1][1] = heroFrom.getX()+heroFrom.getWidth()
								+ heroFrom.getWidth() / 2;
					}
					heroFrom.hero.addMp(effectsArray[1][0]);
					System.out.println(new StringBuffer().append(
							heroFrom.name).append("吸蓝").append(
							effectsArray[1][0]).toString());
					lastDrainTurn = turnCount;

				}
				else
				{
					// No side effect on this hit, so row 1 becomes null.
					effectsArray[1] = null;
				}
			}
		}
		// The target's number sits 5 pixels into it on the player side and 5 past its right edge
		// on the enemy side, 40 pixels above its bottom.
		if (heroTo.playerSide)
		{
			effectsArray[0][1] = heroTo.getX() + 5;
		}
		else
		{
			effectsArray[0][1] = heroTo.getX() + heroTo.getWidth() + 5;
		}
		effectsArray[0][2] = heroTo.getY() + heroTo.getHeight() - 40;
		if (effectsArray[1] != null && effectsArray[1][0] > 0)
		{
			effectsArray[0][0] += GameUtil.randomRange(0, 7);
		}
		// Immunity zeroes the damage after both random additions, so an immune target loses no HP
		// here, while any lifesteal or reflect above has already run.
		if (heroTo.condition == -1)
		{
			effectsArray[0][0] = 0;
			System.out.println("无敌什么药 免疫");
		}
		heroTo.hero.addHp(-effectsArray[0][0]);
		// A target at 0 HP or below goes straight to death state 4, and neither the stun nor the
		// stun wake-up applies.
		if (heroTo.hero.getHp() <= 0)
		{
			heroTo.state = 4;
			heroTo.updateState();
		}
		else
		{
			System.out.println(new StringBuffer().append("眩晕").append(
					heroFrom.hero.stunRate).toString());
			// A target stunned with condition 2 wakes when hit. Otherwise a new stun needs an
			// stunRate percent roll and positive damage.
			if (heroTo.condition == 2)
			{
				System.out.println(new StringBuffer().append(
						heroTo.name).append("被攻击则去掉眩晕状态")
						.toString());
				heroTo.state = 0;
				heroTo.updateState();
				heroTo.setCondition(0, 0);
				refreshState(heroFrom);
			}
			else
			{
				if (GameUtil.randomRange(1, 100) <= heroFrom.hero.stunRate
						&& effectsArray[0][0] > 0)
				{
					System.out.println(new StringBuffer().append(
							heroTo.name).append("被攻击 定身 眩晕状态")
							.toString());
					effectsArray[0][3] = 9;
					heroTo.state = 6;
					heroTo.setCondition(2, 4);
					heroTo.updateState();
				}
			}
		}
		// Whether the hit was dodged or not, the attacker returns to its idle pose and gains 20
		// energy; canUseSkill's full-energy check reads this energy.
		refreshState(heroFrom);
		heroFrom.hero.addEnergy(20);
		return effectsArray;
	}
	
	/**
	 * Applies one skill from caster to target and returns a single {value, x, y, effect kind} row,
	 * with effectType choosing the branch. The effect kinds set are 1 for heals, 3 for the defense
	 * buff, 2 for the attack buff, 4 for type 4, 0 or 7 for type -1 and 11 for type 5.
	 */
	private int[][] applySkill(Fighter caster, Fighter target, Skill skill)
	{
		int[][] effectsArray = new int[1][4];

		switch (skill.effectType)
		{
		case 0:
		{
			// Enemy healers restore a fifth of the target's max HP plus 1 to 7, so 300 max HP
			// heals 61 to 67; player healers use the skill's calcDamage plus 1 to 7.
			if (!caster.playerSide)
			{
				effectsArray[0][0] = target.hero.getMaxHp() / 5
						+ GameUtil.randomRange(1, 7);
			}
			else
			{
				effectsArray[0][0] = skill.calcDamage(
						caster.hero.cooldowns[skill.id], caster.hero)
						+ GameUtil.randomRange(1, 7);
			}
			effectsArray[0][3] = 1;
			target.hero.addHp(effectsArray[0][0]);
			refreshState(target);
			break;
		}
		case 1:
		{
			break;
		}
		case 2:
		{
			// The bonus is a calcDamage percentage of getDefense with guardBonus subtracted first:
			// calcDamage 20 on defense 50 with no bonus gives 10. A target at 0 HP gets 0.
			effectsArray[0][0] = skill.calcDamage(
					caster.hero.cooldowns[skill.id], caster.hero)
					* (target.hero.getDefense() - target.hero.guardBonus) / 100;
			effectsArray[0][3] = 3;
			if (target.hero.getHp() <= 0)
			{
				effectsArray[0][0] = 0;
			}
			// Storing the duration as a negative count lets updateBuffs tick it up to 0 and then
			// clear guardBonus.
			target.guardBuffTurns = -skill.turns;
			System.out.println(new StringBuffer().append("加防 原来")
					.append(target.hero.getDefense()).toString());
			target.hero.guardBonus = effectsArray[0][0];
			System.out.println(new StringBuffer().append("加防 变为")
					.append(target.hero.getDefense()).toString());
			refreshState(target);
			break;
		}
		case 3:
		{
			// Same scheme for attack: calcDamage 20 on attack 80 with attackBonus 0 gives a bonus
			// of 16, held for skill.turns calls of updateBuffs.
			effectsArray[0][0] = skill.calcDamage(
					caster.hero.cooldowns[skill.id], caster.hero)
					* (target.hero.getAttack() - target.hero.attackBonus) / 100;
			effectsArray[0][3] = 2;
			if (target.hero.getHp() <= 0)
			{
				effectsArray[0][0] = 0;
			}
			System.out.println(new StringBuffer().append("加攻 原来")
					.append(target.hero.getAttack()).toString());
			target.attackBuffTurns = -skill.turns;
			target.hero.attackBonus = effectsArray[0][0];
			System.out.println(new StringBuffer().append("加攻 变为")
					.append(target.hero.getAttack()).toString());
			refreshState(target);
			break;
		}
		case 4:
		{
			effectsArray[0][3] = 4;
			refreshState(target);
			break;
		}
		case -1:
		{
			// Player casters roll dodge and crit like a melee hit. A crit deals twice calcDamage
			// plus attack, 2 * (30 + 50) = 160, and puts the caster in state 16. A normal hit
			// deals calcDamage plus attack, at least 1.
			if (caster.playerSide)
			{
				if (GameUtil.randomRange(1, 100) <= target.hero
						.getCompanionSecondary()
						* (100 - caster.hero.hitRate) / 100)
				{
					effectsArray[0][0] = 0;
					target.state = 12;
					System.out.println("使用技能 敌人 躲闪");
				}
				else
				{
					if (GameUtil.randomRange(1, 100) <= caster.hero
							.getCompanionPrimary())
					{
						effectsArray[0][0] = 2
								* (skill.calcDamage(
										caster.hero.cooldowns[skill.id],
										caster.hero) + caster.hero.getAttack());
						effectsArray[0][3] = 7;
						FightScene.showHurt = true;
						caster.state = 16;
						System.out.println("使用技能 玩家暴击");
					}
					else
					{
						effectsArray[0][0] = skill.calcDamage(
								caster.hero.cooldowns[skill.id], caster.hero)
								+ caster.hero.getAttack();
						if (effectsArray[0][0] <= 0)
						{
							effectsArray[0][0] = 1;
						}
						effectsArray[0][3] = 0;
						target.state = 3;
					}
				}
			}
			else
			{
				// Enemy casters skip dodge and crit and deal their plain attack, at least 1,
				// without calcDamage.
				effectsArray[0][0] = caster.hero.getAttack();
				if (effectsArray[0][0] <= 0)
				{
					effectsArray[0][0] = 1;
				}
				effectsArray[0][3] = 0;
				target.state = 3;
			}
			if (target.condition == -1)
			{
				effectsArray[0][0] = 0;
			}
			target.hero.addHp(-effectsArray[0][0]);
			break;
		}
		case -5:
		{
			// Leaves the target at exactly 1 HP: with 80 HP it deals 79. A target already at 1 HP
			// takes 0.
			effectsArray[0][0] = target.hero.getHp() - 1;
			target.hero.addHp(-effectsArray[0][0]);
			target.state = 5;
			break;
		}
		case -4:
		case -3:
		case -2:
		{
			target.state = 3;
			break;
		}
		case 5:
		{
			// Restarts the target's turn and sets it idle with effect kind 11; no value is set in
			// the row.
			target.startTurn();
			target.state = 0;
			effectsArray[0][3] = 11;
		}
		}
		if (target.playerSide)
		{
			effectsArray[0][1] = target.getX() + target.getWidth() / 2 - 10;
		}
		else
		{
			effectsArray[0][1] = target.getX() + target.getWidth()
					+ target.getWidth() / 2;
		}
		effectsArray[0][2] = target.getY() + 10;
		// Any skill that leaves the target at 0 HP or below ends in death state 4, overriding the
		// states set above.
		if (target.hero.getHp() <= 0)
		{
			target.state = 4;
		}
		// Only player casters pay MP, once per applySkill call; applySkillToAll credits back the
		// extra charges.
		if (caster.playerSide)
		{
			caster.hero.addMp(-skill.mpCost(
					caster.hero.cooldowns[skill.id]));
		}
		target.updateState();
		return effectsArray;
	}
	
	/**
	 * Applies the skill to each target in order and returns one row per target index, null for
	 * dead opponents of the caster. Each applySkill call charges a player caster, and each applied
	 * target after the first is credited back. So three living targets cost one mpCost: 3 charges
	 * less 2 credits.
	 */
	private int[][] applySkillToAll(Fighter caster, Fighter[] targets, Skill skill)
	{
		int teamAllyCount = targets.length;
		int[][] effectsArray = new int[teamAllyCount][4];
		
		int index = 0;
		int applied = 0;
		for (int t = 0; t < targets.length; t++)
		{	
			// Dead targets on the caster's own side are still applied, so a skill aimed at allies
			// also reaches dead ones.
			if (caster.playerSide && !targets[t].playerSide && targets[t].hero.getHp() <= 0)
			{
				effectsArray[index] = null;
			}
			else if (!caster.playerSide && targets[t].playerSide && targets[t].hero.getHp() <= 0)
			{
				effectsArray[index] = null;
			}
			else
			{
				// every applied target after the first gets the skill's MP cost credited back
				if (applied++ > 0)
				{
					caster.hero.addMp(skill.mpCost(caster.hero.cooldowns[skill.id]));
				}
				effectsArray[index] = applySkill(caster, targets[t], skill)[0];
			}
			++index;
		}
		return effectsArray;
	}
	
	/**
	 * Returns the first equipment whose reqLevel equals the tier and whose kind equals a random
	 * rarity from 0..5. Returns -1 when nothing matches or the tier is not positive.
	 */
	private static int findItemId(int targetLevel, Equipment[] equipTable)
	{
		if (targetLevel <= 0)
			return -1;

		int rarity = GameUtil.randomRange(0, 5);
		// The rarity is drawn once per call, so the scan looks for one exact kind. If the table
		// lacks that kind at this tier, the call returns -1 even when other kinds exist there.
		for (int e = 0; e < equipTable.length; e++)
		{
			if (targetLevel == equipTable[e].reqLevel
					&& rarity == equipTable[e].kind)
			{
				return equipTable[e].id;
			}
		}
		return -1;
	}

	/**
	 * Builds a display name. Types 0 to 5 take names[type][0] as prefix and append +quality;
	 * higher types take names[type - 6][1] and add no quality. Type 2 with quality 3 gives
	 * names[2][0] + baseName + "+3".
	 */
	private static String buildItemName(int type, int quality, String baseName)
	{
		if (type > 5)
		{
			return new StringBuffer().append(Equipment.names[type - 6][1])
					.append(baseName).toString();
		}
		return new StringBuffer().append(Equipment.names[type][0])
				.append(baseName).append("+").append(quality).toString();
	}

	/**
	 * Stocks up to three rewards of one category and adds matching lines to rewardLog; ids of 0 or
	 * below mean no reward. Category 0 adds building-table items by id and merges equal ids into
	 * one line with a count. Category 1 adds equipment, each id rolling its own grade.
	 */
	private void awardItems(int primary, int secondary, int tertiary,
			Vector rewardLog, int category, GoodsManager dispatcher)
	{
		System.out.println(new StringBuffer().append("t").append(category)
				.append("id1").append(primary).append("id2").append(secondary)
				.append("id3").append(tertiary).toString());

		switch (category)
		{
		case 0:
		{
			String prefix = "获得药品：";
			if (primary > 0)
			{
				dispatcher.addToStock(
						dispatcher.getBuildingById(primary), 1, 0, 0, 0);
			}
			if (secondary > 0)
			{
				dispatcher.addToStock(
						dispatcher.getBuildingById(secondary), 1, 0, 0, 0);
			}
			if (tertiary > 0)
			{
				dispatcher.addToStock(
						dispatcher.getBuildingById(tertiary), 1, 0, 0, 0);
			}
			// Merging is checked from most to least equal. All three equal give one X3 line. The
			// first two equal give X2 plus the third as X1. The first and third equal give X2 plus
			// the second as X1. Otherwise each present id gets its own X1 line, in the order
			// secondary, primary, tertiary.
			if (primary == secondary && primary == tertiary && secondary > 0)
			{
				rewardLog.addElement(new StringBuffer().append(prefix)
						.append(dispatcher.getEntityName(category, primary))
						.append("X3").toString());
				System.out.println(new StringBuffer().append(prefix)
						.append(dispatcher.getEntityName(category, primary))
						.append("X3").toString());
				break;
			}
			if (primary == secondary && secondary > 0)
			{
				rewardLog.addElement(new StringBuffer().append(prefix)
						.append(dispatcher.getEntityName(category, primary))
						.append("X2").toString());
				System.out.println(new StringBuffer().append(prefix)
						.append(dispatcher.getEntityName(category, primary))
						.append("X2").toString());
				if (tertiary > 0)
				{
					rewardLog.addElement(new StringBuffer().append(prefix)
							.append(
									dispatcher.getEntityName(category,
											tertiary)).append("X1").toString());
					System.out.println(new StringBuffer().append(prefix)
							.append(
									dispatcher.getEntityName(category, primary))
							.append("X1").toString());
				}
				break;
			}
			if (primary == tertiary && tertiary > 0)
			{
				rewardLog.addElement(new StringBuffer().append(prefix)
						.append(dispatcher.getEntityName(category, primary))
						.append("X2").toString());
				System.out.println(new StringBuffer().append(prefix)
						.append(dispatcher.getEntityName(category, primary))
						.append("X3").toString());
				if (secondary > 0)
				{
					rewardLog.addElement(new StringBuffer().append(prefix)
							.append(
									dispatcher.getEntityName(category,
											secondary)).append("X1").toString());
					System.out.println(new StringBuffer().append(prefix)
							.append(
									dispatcher.getEntityName(category,
											secondary)).append("X1").toString());
				}
				break;
			}
			if (secondary > 0)
			{
				rewardLog.addElement(new StringBuffer().append(prefix)
						.append(dispatcher.getEntityName(category, secondary))
						.append("X1").toString());
				System.out.println(new StringBuffer().append(prefix)
						.append(dispatcher.getEntityName(category, secondary))
						.append("X1").toString());

			}
			if (primary > 0)
			{
				rewardLog.addElement(new StringBuffer().append(prefix)
						.append(dispatcher.getEntityName(category, primary))
						.append("X1").toString());
				System.out.println(new StringBuffer().append(prefix)
						.append(dispatcher.getEntityName(category, primary))
						.append("X1").toString());
			}
			if (tertiary > 0)
			{
				rewardLog.addElement(new StringBuffer().append(prefix)
						.append(dispatcher.getEntityName(category, tertiary))
						.append("X1").toString());
				System.out.println(new StringBuffer().append(prefix)
						.append(dispatcher.getEntityName(category, tertiary))
						.append("X1").toString());

			}
			break;
		}
		case 1:
		{
			String prefix = "获得装备：";
			boolean found = false;
			if (primary > 0)
			{
				// The first equipment's roll is drawn from 0 to 100 / difficulty, so a higher
				// difficulty leaves fewer rolls outside the graded range 1 to 36: difficulty 2
				// rolls 0..50. The second and third use 0..100.
				int rand = GameUtil.randomRange(0, 100 / GameMain.difficulty);
				int upgType = gradeOf(rand);
				if (upgType > 0)
				{
					System.out.println(new StringBuffer().append("获得前缀装备")
							.append(upgType).toString());
					int nameIdx = GameUtil.randomRange(1, 5);
					// Grade 8 becomes name index 6 with quality 1; other grades get a random name
					// index 1..5 and keep their grade as the quality.
					if (upgType == 8)
					{
						nameIdx = 6;
						upgType = 1;
					}
					dispatcher.addToStock(
							dispatcher.getEntity(1, primary), 0, nameIdx, upgType, 0);

					rewardLog.addElement(new StringBuffer().append(prefix)
							.append(buildItemName(nameIdx - 1, upgType,
									dispatcher.getEntityName(1, primary)))
							.append("X1").toString());
					System.out.println(new StringBuffer().append(prefix)
							.append(buildItemName(nameIdx - 1, upgType,
									dispatcher.getEntityName(1, primary)))
							.append("X1").toString());
				}
				else
				{
					rewardLog.addElement(new StringBuffer().append(prefix)
							.append(dispatcher.getEntityName(category, primary))
							.append("X1").toString());
					dispatcher.addToStock(
							dispatcher.getEntity(1, primary), 0, 0, 0, 0);
				}
			}
			if (secondary > 0)
			{
				int rand = GameUtil.randomRange(0, 100);
				int upgType = gradeOf(rand);
				if (upgType > 0)
				{
					System.out.println(new StringBuffer().append("获得前缀装备")
							.append(upgType).toString());
					int nameIdx = GameUtil.randomRange(1, 5);
					if (upgType == 8)
					{
						nameIdx = 6;
						upgType = 1;
					}
					dispatcher.addToStock(
							dispatcher.getEntity(1, secondary), 0, nameIdx, upgType, 0);
					rewardLog.addElement(new StringBuffer().append(prefix)
							.append(buildItemName(nameIdx - 1, upgType,
									dispatcher.getEntityName(1, secondary)))
							.append("X1").toString());
					System.out.println(new StringBuffer().append(prefix)
							.append(buildItemName(nameIdx - 1, upgType,
									dispatcher.getEntityName(1, secondary)))
							.append("X1").toString());
				}
				else
				{
					dispatcher.addToStock(
							dispatcher.getEntity(1, secondary), 0, 0, 0, 0);

					rewardLog.addElement(new StringBuffer().append(prefix)
							.append(dispatcher.getEntityName(category, secondary))
							.append("X1").toString());
				}
			}
			if (tertiary > 0)
			{
				int rand = GameUtil.randomRange(0, 100);
				int upgType = gradeOf(rand);
				if (upgType >= 1)
				{
					int nameIdx = GameUtil.randomRange(1, 5);
					if (upgType == 8)
					{
						nameIdx = 6;
						upgType = 1;
					}
					dispatcher.addToStock(
							dispatcher.getEntity(1, tertiary), 0, nameIdx, upgType, 0);
					rewardLog.addElement(new StringBuffer().append(prefix)
							.append(buildItemName(nameIdx - 1, upgType,
									dispatcher.getEntityName(1, tertiary)))
							.append("X1").toString());

					System.out.println(new StringBuffer().append(prefix)
							.append(buildItemName(nameIdx - 1, upgType,
									dispatcher.getEntityName(1, tertiary)))
							.append("X1").toString());

				}
				else
				{
					dispatcher.addToStock(
							dispatcher.getEntity(1, tertiary), 0, 0, 0, 0);
					rewardLog.addElement(new StringBuffer().append(prefix)
							.append(dispatcher.getEntityName(category, tertiary))
							.append("X1").toString());
				}
			}
		}
		}
	}

	/**
	 * Maps a roll to a grade: 36 gives 8, 34-35 gives 7, 31-33 gives 6, 27-30 gives 5, 22-26 gives
	 * 4, 16-21 gives 3, 9-15 gives 2 and 1-8 gives 1. Anything else gives 0, and a roll of 20
	 * gives 3.
	 */
	private static int gradeOf(int roll)
	{
		if (roll == 36)
			return 8;
		if (roll < 36 && roll >= 34)
			return 7;
		if (roll < 34 && roll >= 31)
			return 6;
		if (roll < 31 && roll >= 27)
			return 5;
		if (roll < 27 && roll >= 22)
			return 4;
		if (roll < 22 && roll >= 16)
			return 3;
		if (roll < 16 && roll >= 9)
			return 2;
		if (roll < 9 && roll >= 1)
			return 1;
		return 0;
	}

	/**
	 * Builds the victory log and grants gold, experience and drops; index 0 of both arrays is read
	 * first, so neither may be empty. Gold and experience come from every enemy, drops depend only
	 * on the strongest enemy's kind, and the quest items depend on whether any enemy has monsterId
	 * 9.
	 */
	public final Vector battleRewards(Fighter[] heroArray,
			Fighter[] enemyArray, GoodsManager dispatcher, TaskManager quests)
	{
		int nameOffset = 0;
		Vector vector = new Vector();
		vector.addElement("战斗胜利");
		int gold = 0;
		int xp = 0;
		int strongest = 0;
		int maxLvl = 0;
		int minLvl = heroArray[0].hero.getLevel();
		for (int i = 1; i < heroArray.length; i++)
		{
			if (heroArray[i].hero.getLevel() < minLvl)
			{
				minLvl = heroArray[i].hero.getLevel();
			}
		}
		for (int i = 0; i < enemyArray.length; i++)
		{
			// The strongest enemy has the highest kind, with ties broken by level. It alone
			// decides the drop table below.
			if (enemyArray[i].kind > enemyArray[strongest].kind
					|| enemyArray[i].kind == enemyArray[strongest].kind
					&& enemyArray[i].hero.getLevel() > enemyArray[strongest].hero.getLevel())
			{
				strongest = i;

			}
			if (enemyArray[i].hero.getLevel() > maxLvl)
			{
				maxLvl = enemyArray[i].hero.getLevel();
			}
			xp += enemyArray[i].hero.getExp();
			// Gold per enemy kind: 0 gives 50 plus 5 per level, 1 gives 10 per level, and 2 gives
			// 25 per level plus 1000. Two kind-0 enemies at level 4 give 140, and other kinds give
			// no gold.
			switch (enemyArray[i].kind)
			{
			case 0:
			{
				gold += 50 + 5 * enemyArray[i].hero.getLevel();
				break;
			}
			case 1:
			{
				gold += 10 * enemyArray[i].hero.getLevel();
				break;
			}
			case 2:
			{
				gold += 25 * enemyArray[i].hero.getLevel() + 1000;
				break;
			}
			}
		}
		System.out.println(new StringBuffer().append("经验倍数")
				.append(GameMain.stage).toString());
		// Experience drops to 75 percent when the highest enemy level is more than 5 away from the
		// lowest hero level: enemies up to level 12 against a level-6 hero lose a quarter.
		if (maxLvl < minLvl - 5 || maxLvl > minLvl + 5)
		{
			xp = xp * 75 / 100;
		}
		if (gold > 0)
		{
			vector.addElement(new StringBuffer().append("奖励金钱").append(gold)
					.toString());
			dispatcher.addScore(gold);
		}
		int expTotal;
		// Total experience is multiplied by GameMain.stage and split evenly, so 100 over 3 heroes
		// gives 33 each and the remainder is lost. A total of zero or less skips the whole block.
		if ((expTotal = xp * GameMain.stage) > 0)
		{
			int xpPerHero = expTotal / heroArray.length;
			for (int i = 0; i < heroArray.length; i++)
			{
				vector.addElement(new StringBuffer().append(heroArray[i].name)
						.append("奖励经验").append(xpPerHero).toString());
				int prevLvl = heroArray[i].hero.getLevel();
				if (heroArray[i].hero.gainExp(xpPerHero))
				{
					vector.addElement(new StringBuffer().append(heroArray[i].name)
							.append("升级到").append(heroArray[i].hero.getLevel())
							.append("级").toString());

					// The log reports 4 attribute points and 1 skill point per level gained, from
					// the level difference before and after gainExp.
					vector.addElement(new StringBuffer().append(heroArray[i].name)
							.append("获得属性点：").append(4 * (heroArray[i].hero.getLevel() - prevLvl))
							.toString());

					vector.addElement(new StringBuffer().append(heroArray[i].name)
							.append("获得技能点：").append(1 * (heroArray[i].hero.getLevel() - prevLvl))
							.toString());
				}
				else
				{
					if (heroArray[i].hero.getLevel() >= PlayerStats.levelCap)
					{
						vector.addElement(new StringBuffer().append(heroArray[i].name)
								.append("等级已经达到上限，不能升级！").toString());
					}
				}
			}
		}
		int id1 = -1;
		int id2 = -1;
		int id3 = -1;
		System.out.println(new StringBuffer().append(
				"enemy[index].enemyGrade")
				.append(enemyArray[strongest].kind).append(
						"enemy[index].property.getGrade()").append(
						enemyArray[strongest].hero.getLevel()).toString());
		switch (enemyArray[strongest].kind)
		{
		case 0:
		{
			// Each equipment roll succeeds when a draw from 0 to 100 / rank is at most 3 * (22 -
			// level / 7); a level-14 enemy with rank 1 needs 60 or less from 0..100. Each success
			// still needs findItemId to find a match.
			if (GameUtil.randomRange(0, 100 / GameMain.rank) <= 3
					* (22 - enemyArray[strongest].hero.getLevel() / 7))
			{
				// Rounds the level down to a multiple of 7, matched against Equipment.reqLevel.
				// Level 20 gives tier 14.
				int tier = enemyArray[strongest].hero.getLevel() / 7 * 7;
				id1 = findItemId(tier, dispatcher.items);
			}
			if (GameUtil.randomRange(0, 100 / GameMain.rank) <= 3
					* (22 - enemyArray[strongest].hero.getLevel() / 7))
			{
				int tier = enemyArray[strongest].hero.getLevel() / 7 * 7;
				id2 = findItemId(tier, dispatcher.items);
			}
			awardItems(id1, id2, -1, vector, 1, dispatcher);
			int itemId1 = -1;
			int itemId2 = -1;
			System.out.println(new StringBuffer().append(
					dispatcher.buildings.length)
					.append("pack.getMedicine().length").toString());
			// Medicine ids are drawn from 0 to buildings.length - 4, and awardItems then ignores
			// an id of 0.
			if (GameUtil.randomRange(0, 100 / GameMain.rank) <= 5)
			{
				itemId1 = GameUtil
						.randomRange(0, dispatcher.buildings.length - 4);
				System.out.println(new StringBuffer().append(itemId1).append(
						"id1").toString());
			}
			if (GameUtil.randomRange(0, 100 / GameMain.rank) <= 5)
			{
				itemId2 = GameUtil
						.randomRange(0, dispatcher.buildings.length - 4);
				System.out.println(new StringBuffer().append(itemId2).append(
						"id2").toString());
			}
			awardItems(itemId1, itemId2, -1, vector, 0, dispatcher);

			// The materials use ids 3, 2 and 1 of getComboGoodById, each with its own roll against
			// 100 / rank.
			if (GameUtil.randomRange(0, 100 / GameMain.rank) <= 16)
			{
				vector.addElement("获得劣质兽皮 X1");
				dispatcher.addToStock(
						dispatcher.getComboGoodById(3), 1, 0, 0, 0);
			}
			if (GameUtil.randomRange(0, 100 / GameMain.rank) <= 4)
			{
				vector.addElement("获得劣质矿石 X1");
				dispatcher.addToStock(
						dispatcher.getComboGoodById(2), 1, 0, 0, 0);

			}
			if (GameUtil.randomRange(0, 100 / GameMain.rank) <= 20)
			{
				vector.addElement("获得劣质宝石 X1");
				dispatcher.addToStock(
						dispatcher.getComboGoodById(1), 1, 0, 0, 0);
			}
			break;
		}
		case 1:
		{
			if (GameUtil.randomRange(0, 100 / GameMain.rank) <= 3
					* (22 - enemyArray[strongest].hero.getLevel() / 7))
			{
				int tier = enemyArray[strongest].hero.getLevel() / 7 * 7;

				id1 = findItemId(tier, dispatcher.items);
			}
			if (GameUtil.randomRange(0, 100 / GameMain.rank) <= 3
					* (22 - enemyArray[strongest].hero.getLevel() / 7))
			{
				int tier = enemyArray[strongest].hero.getLevel() / 7 * 7;

				id2 = findItemId(tier, dispatcher.items);
			}
			if (GameUtil.randomRange(0, 100 / GameMain.rank) <= 3
					* (22 - enemyArray[strongest].hero.getLevel() / 7))
			{
				int tier = enemyArray[strongest].hero.getLevel() / 7 * 7;
				id3 = findItemId(tier, dispatcher.items);
			}
			awardItems(id1, id2, id3, vector, 1, dispatcher);

			int itemId1 = -1;
			int itemId2 = -1;
			if (GameUtil.randomRange(0, 100 / GameMain.rank) <= 5)
			{
				itemId1 = GameUtil
						.randomRange(0, dispatcher.buildings.length - 4);

			}
			if (GameUtil.randomRange(0, 100 / GameMain.rank) <= 5)
			{
				itemId2 = GameUtil
						.randomRange(0, dispatcher.buildings.length - 4);

			}
			awardItems(itemId1, itemId2, -1, vector, 0, dispatcher);
			if (GameUtil.randomRange(0, 100 / GameMain.rank) <= 5)
			{
				vector.addElement("获得属性重置丸 X1");
				dispatcher.addToStock(
						dispatcher.getBuildingById(8), 1, 0, 0, 0);
			}
			if (GameUtil.randomRange(0, 100 / GameMain.rank) <= 64)
			{
				vector.addElement("获得劣质兽皮 X1");
				dispatcher.addToStock(
						dispatcher.getComboGoodById(3), 1, 0, 0, 0);
			}
			if (GameUtil.randomRange(0, 100 / GameMain.rank) <= 16)
			{
				vector.addElement("获得劣质矿石 X1");
				dispatcher.addToStock(
						dispatcher.getComboGoodById(2), 1, 0, 0, 0);

			}
			if (GameUtil.randomRange(0, 100 / GameMain.rank) <= 80)
			{
				vector.addElement("获得劣质宝石 X1");
				dispatcher.addToStock(
						dispatcher.getComboGoodById(1), 1, 0, 0, 0);
			}
			break;
		}
		case 2:
		{
			// The first equipment roll always happens for kind 2, as do the three material
			// drops below.
			int tier = enemyArray[strongest].hero.getLevel() / 7 * 7;
			id1 = findItemId(tier, dispatcher.items);
			if (GameUtil.randomRange(0, 100 / GameMain.rank) <= 3
					* (22 - enemyArray[strongest].hero.getLevel() / 7))
			{
				tier = enemyArray[strongest].hero.getLevel() / 7 * 7;
				id2 = findItemId(tier, dispatcher.items);
			}
			awardItems(id1, id2, -1, vector, 1, dispatcher);

			int itemId1 = -1;
			int itemId2 = -1;
			if (GameUtil.randomRange(0, 100 / GameMain.rank) <= 5)
			{
				itemId1 = GameUtil
						.randomRange(0, dispatcher.buildings.length - 4);

			}
			if (GameUtil.randomRange(0, 100 / GameMain.rank) <= 5)
			{
				itemId2 = GameUtil
						.randomRange(0, dispatcher.buildings.length - 4);

			}
			awardItems(itemId1, itemId2, -1, vector, 0, dispatcher);
			if (GameUtil.randomRange(0, 100 / GameMain.rank) <= 10)
			{
				vector.addElement("获得属性重置丸 X1");
				dispatcher.addToStock(
						dispatcher.getBuildingById(8), 1, 0, 0, 0);
			}
			if (GameUtil.randomRange(0, 100 / GameMain.rank) <= 5)
			{
				vector.addElement("获得潜力重置丸 X1");
				dispatcher.addToStock(
						dispatcher.getBuildingById(7), 1, 0, 0, 0);
			}
			vector.addElement("获得劣质兽皮 X1");
			dispatcher.addToStock(
					dispatcher.getComboGoodById(3), 1, 0, 0, 0);
			vector.addElement("获得劣质矿石 X1");
			dispatcher.addToStock(
					dispatcher.getComboGoodById(2), 1, 0, 0, 0);
			vector.addElement("获得劣质宝石 X1");
			dispatcher.addToStock(
					dispatcher.getComboGoodById(1), 1, 0, 0, 0);
			break;
		}
		}
		boolean hasWildBoar = false;
		for (int i = 0; i < enemyArray.length; i++)
		{
			if (enemyArray[i].monsterId == 9)
			{
				hasWildBoar = true;
				break;
			}
		}
		// Two separate quest checks, each needing an enemy with monsterId 9, the task active and
		// not done, and a roll of 50 or less; both can pay out in one battle.
		if (hasWildBoar
				&& quests.containsTask(31) && !quests.isTaskDone(31)
				&& GameUtil.randomRange(0, 100) <= 50)
		{
			vector.addElement("获得物品 野猪獠牙 X1");
			dispatcher.addToStock(
					dispatcher.getMissionGoodById(1), 1, 0, 0, 0);
		}
		if (hasWildBoar
				&& quests.containsTask(50) && !quests.isTaskDone(50)
				&& GameUtil.randomRange(0, 100) <= 50)
		{
			vector.addElement("获得物品 野猪獠牙 X1");
			dispatcher.addToStock(
					dispatcher.getMissionGoodById(1), 1, 0, 0, 0);
		}
		return vector;
	}
	
	/**
	 * Dead fighters go to state 4. Player-side fighters at or below lowHpPercent percent of max HP go
	 * to 14 (lowHpPercent 30 with maxHp 200 means 60 or less). Everyone else goes to 0.
	 */
	public static void refreshState(Fighter pFighter)
	{
		if (pFighter.hero.getHp() <= 0)
		{
			pFighter.state = 4;
			pFighter.updateState();
			return;
		}
		if (pFighter.hero.getHp() > 0 &&
				( pFighter.hero.getHp() <= PlayerStats.lowHpPercent * pFighter.hero
						.getMaxHp() / 100) && pFighter.playerSide)
		{
			pFighter.state = 14;
		}
		else
		{
			pFighter.state = 0;
		}
		pFighter.updateState();
	}
	
	/**
	 * True when no fighter has HP above 0, which includes an empty array.
	 */
	public static boolean allDead(Fighter[] checkArray)
	{
		for (int i = 0; i < checkArray.length; i++)
		{
			if (checkArray[i].hero.getHp() > 0)
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Scans inventory, indexed in parallel with source.soldiers, and returns the id of the first
	 * positive entry whose skill fits type. Type 1 is effectType -1 with extraDamage 0, 2 is
	 * effectType -1 with extraDamage 1, 3 is effectType 0, 4 is effectType 5 and 5 is effectType
	 * -5. Returns -1 when nothing fits; chooseAction passes a fighter's cooldowns as inventory.
	 */
	private static int findSkillByType(int[] inventory, int type, GoodsManager source)
	{
		for (int i = 0; i < inventory.length; i++)
		{
			if (inventory[i] > 0)
			{
				switch (type)
				{
				case 1:
				{
					if (source.soldiers[i].effectType == -1
							&& source.soldiers[i].extraDamage == 0)
					{
						return source.soldiers[i].id;
					}
					break;
				}
				case 2:
				{
					if (source.soldiers[i].effectType == -1
							&& source.soldiers[i].extraDamage == 1)
					{
						return source.soldiers[i].id;
					}
					break;
				}
				case 3:
				{
					if (source.soldiers[i].effectType == 0)
					{
						System.out.println(new StringBuffer().append(
								"pack.getTrick()[i].id")
								.append(source.soldiers[i].id).toString());
						return source.soldiers[i].id;
					}
					break;
				}
				case 4:
				{
					if (source.soldiers[i].effectType == 5)
					{
						return source.soldiers[i].id;
					}
					break;
				}
				case 5:
				{
					if (source.soldiers[i].effectType == -5)
					{
						return source.soldiers[i].id;
					}
				}
				}
			}
		}
		return -1;
	}
	
	// Returns {skill id or -1 for a plain attack, target (100 = all, negative = ally index + 1), actor index}.
	public final int[] chooseAction(Fighter[] targets, Fighter[] enemies,
			int actorIndex, GoodsManager inventory)
	{
		int curActor = actorIndex;
		int[] actionArr = { -2, -1, -1 };
		// Target choice walks the living targets in order. One that draws 0 from randomRange(0, 2)
		// is taken at once, and so is one with less HP than the previous living target. Otherwise
		// the last living target visited is kept. HP {50, 30} without a lucky draw ends on index
		// 1, and with no living target the result stays index 0.
		int curTarget = targets[0].hero.getHp();
		int target = 0;
		for (int i = 0; i < targets.length; i++)
		{
			if (targets[i].hero.getHp() > 0)
			{
				if (GameUtil.randomRange(0, 2) == 0
						&& targets[i].hero.getHp() > 0)
				{
					target = i;
					break;
				}
				if (targets[i].hero.getHp() < curTarget && curTarget > 0)
				{
					target = i;
					break;
				}
				curTarget = targets[i].hero.getHp();
				target = i;
			}
		}
		// Without a boss script the action is a plain attack (-1) by actorIndex on that target.
		actionArr[0] = -1;
		actionArr[1] = target;
		actionArr[2] = curActor;
		if (FightScene.isBoss && actionSequence != null
				&& enemies[actorIndex].hero.cooldowns != null)
		{
			if (turnCount >= actionSequence.length)
			{
				// The script wraps to entry 1, not 0, so entry 0 runs only on the first pass.
				// lastDrainTurn is reset too, so the MP drain gate in counterAttack opens again.
				turnCount = lastDrainTurn = 1;
			}
			// Each kind that asks findSkillByType for a skill keeps -1, a plain attack on the
			// chosen target, when the caster has none. Kinds 2 and 5 retarget all (100), 3 targets
			// the actor itself and 4 targets the first dead ally.
			switch (actionSequence[turnCount])
			{
			case 0:
			{
				System.out.println("普攻");
				break;
			}
			case 1:
			{
				System.out.println("单体技能攻击");
				actionArr[0] = findSkillByType(
						enemies[actorIndex].hero.cooldowns, 1, inventory);
				break;
			}
			case 2:
			{
				System.out.println("群攻攻");
				actionArr[0] = findSkillByType(
						enemies[actorIndex].hero.cooldowns, 2, inventory);
				if (actionArr[0] >= 0)
				{
					actionArr[1] = 100;
				}
				if (actionArr[0] >= 0)
				{
					FightScene.showHurt = true;
				}
				break;
			}
			case 3:
			{
				if (0 < enemies.length)
				{
					actionArr[0] = findSkillByType(
							enemies[actorIndex].hero.cooldowns, 3, inventory);
					System.out.println("加血");
					if (actionArr[0] >= 0)
					{
						actionArr[1] = -(actorIndex + 1);
					}
					break;
				}
				break;
			}
			case 4:
			{
				for (int i = 0; i < enemies.length; i++)
				{
					if (enemies[i].hero.getHp() <= 0)
					{
						actionArr[0] = findSkillByType(
								enemies[actorIndex].hero.cooldowns, 4, inventory);
						if (actionArr[0] >= 0)
						{
							System.out.println("boss 是用复活技能");
							actionArr[1] = -(i + 1);
						}
						break;
					}
				}
				break;
			}
			case 5:
			{
				System.out.println("即死");
				actionArr[0] = findSkillByType(
						enemies[actorIndex].hero.cooldowns, 5, inventory);
				if (actionArr[0] >= 0)
				{
					FightScene.showHurt = true;
					actionArr[1] = 100;
				}
			}
			}
		}
		return actionArr;
	}
	
	private void computeAttackAdd(Fighter heroFrom, Fighter heroTo)
	{

		// Sets the global frame interval from the attacker's frame count: 3 frames give 500, up to
		// 4 give 200, 5 to 8 give 150, 9 to 11 give 100 and 12 or more give 60. Enemy monster 9 is
		// then forced to 100, and attack restores 120 at its end.
		if (heroFrom.getFrameCount() == 3)
		{
			GameMain.frameInterval = 500;
		}
		else if (heroFrom.getFrameCount() <= 4)
		{
			GameMain.frameInterval = 200;
		}
		else
		{
			if (heroFrom.getFrameCount() > 4 && heroFrom.getFrameCount() <= 8)
			{
				GameMain.frameInterval = 150;
			}
			else
			{
				if (heroFrom.getFrameCount() > 8 && heroFrom.getFrameCount() < 12)
				{
					GameMain.frameInterval = 100;
				}
				else
				{
					GameMain.frameInterval = 60;
				}
			}
		}
		if(!heroFrom.playerSide && heroFrom.monsterId == 9)
		{
			GameMain.frameInterval = 100;
		}
		if (heroFrom.playerSide)
		{
			if (heroFrom.attackPath == 1)
			{
				// The x step spreads over the travel frames the gap to a point two target widths
				// past the target's x, plus a per-monster offset and 10. attack subtracts it, so
				// the player side moves left. From x 200 to a target at 40 with width 30 and no
				// offset: (200 - 40 - 60 + 10) / (10 - 4) = 18 per frame.
				this.attackAdd[0] = (heroFrom.getX()
						- heroTo.getX() - 2 * heroTo.getWidth()
						+ FightScene.heroAttackOffsetsX[heroFrom.monsterId] + 10)
						/ (heroFrom.getFrameCount() - heroFrom.strikeFrames);
				this.attackAdd[1] = (-heroFrom.getY()
						- heroFrom.getHeight() + heroTo.getY()
						+ heroTo.getHeight() + FightScene.heroAttackOffsetsY[heroFrom.monsterId])
						/ (heroFrom.getFrameCount() - heroFrom.strikeFrames);
				System.out.println(new StringBuffer().append("heroFrom.getX()")
						.append(heroFrom.getX() + heroFrom.getWidth())
						.toString());
				System.out.println(new StringBuffer().append("heroTo.getX()")
						.append(heroTo.getX() + heroTo.getWidth()).toString());
				System.out.println(new StringBuffer().append("attackAddArry[1]")
						.append(this.attackAdd[1]).toString());
			}
		}
		else
		{
			int[] arrayRef;
			int index;
			int value;
			int divisor;
			// Enemy arcs climb 2 * height / travel per frame for the first half, then descend by
			// attackAdd[2] over the remaining frames. Height 40 with 8 travel frames climbs 10 per
			// frame for 40 pixels, then descends (40 + target y - attacker y) / 4 per frame, so
			// the fall is the climb plus the vertical gap.
			if (heroFrom.attackPath == 2)
			{
				int distX = heroFrom.getHeight();
				this.attackAdd[0] = (-heroFrom.getX()
						+ heroTo.getX() - 2 * heroFrom.getWidth()
						+ heroTo.getWidth())
						/ (heroFrom.getFrameCount() - heroFrom.strikeFrames);
				this.attackAdd[1] = 2 * distX
						/ (heroFrom.getFrameCount() - heroFrom.strikeFrames);
				arrayRef = this.attackAdd;
				index = 2;
				value = distX - heroFrom.getY() + heroTo.getY();
				divisor = heroFrom.getFrameCount() - heroFrom.strikeFrames
						- (heroFrom.getFrameCount() - heroFrom.strikeFrames) / 2;
			}
			else
			{
				// Paths other than 1 and 2 leave attackAdd as it was. Enemy straight paths with
				// strikeFrames 0 or 1 use divisor 1 and cover the whole distance in one step.
				if (heroFrom.attackPath != 1)
					return;
				this.attackAdd[0] = (-heroFrom.getX()
						+ heroTo.getX() - 2 * heroFrom.getWidth()
						+ heroFrom.attackOffsetX)
						/ (heroFrom.strikeFrames > 1 ? heroFrom.getFrameCount()
								- heroFrom.strikeFrames : 1);
				arrayRef = this.attackAdd;
				index = 1;
				value = -heroFrom.getY() + heroTo.getY() - heroFrom.getHeight()+ heroTo.getHeight();
				divisor = heroFrom.strikeFrames > 1 ? heroFrom.getFrameCount()
						- heroFrom.strikeFrames : 1;
			}
			// Integer division truncates each step, so the sprite can stop a few pixels short of
			// the exact target; the divisor (duration - strikeFrames, or 1) must not be zero.
			arrayRef[index] = value / divisor;
		}
	}

	/**
	 * Fills attackAdd for a single-target skill animation from animMode. Modes not handled for the
	 * caster's side leave attackAdd as the previous attack set it. Every divisor here comes from
	 * frame counts and must not be zero; in mode 1, totalFrames / 2 - 4 is zero for 8 or 9 frames.
	 */
	private void computeAnimOffsets(Fighter heroFrom, Fighter heroTo, Animation anim)
	{
		// Mode 5 falls straight down: no x step, and a y step of the animation sprite's height
		// plus the target's height over its frame count minus one. The y step is left unchanged
		// when the animation has no first sprite.
		if (anim.animMode == 5)
		{
			this.attackAdd[0] = 0;
			if (anim.targets != null && anim.targets[0] != null)
			{
				this.attackAdd[1] = (anim.targets[0].getHeight() + heroTo.getHeight())
						/ (anim.targets[0].getFrameCount() - 1);
			}
			return;
		}
		if (heroFrom.playerSide)
		{
			if (anim.animMode == 4)
			{
				this.attackAdd[0] = (heroFrom.getX() - heroTo.getX()
						- heroTo.getWidth() - 15 + FightScene.heroAttackOffsetsX[heroFrom.monsterId])
						/ (anim.totalFrames() - 1);
				this.attackAdd[1] = (-heroFrom.getY() + heroTo.getY() - 15 + FightScene.heroAttackOffsetsY[heroFrom.monsterId])
						/ (anim.totalFrames() - 1);
			}
			else
			{
				// Player arc: x travels over totalFrames - 5 frames, the climb step uses
				// totalFrames / 2 - 4 and the descent uses totalFrames - totalFrames / 2 + 1; with
				// 20 frames those divisors are 15, 6 and 11.
				if (anim.animMode == 1)
				{
					int distY = heroFrom.getY() - heroTo.getY() - 80
							+ 2 * heroFrom.getHeight();
					this.attackAdd[0] = (heroFrom.getX()
							- heroTo.getX() - heroTo.getWidth() - 25)
							/ (anim.totalFrames() - 5);
					this.attackAdd[1] = distY / (anim.totalFrames() / 2 - 4);
					this.attackAdd[2] = (distY
							- heroFrom.getY() + heroTo.getY())
							/ (anim.totalFrames() - anim.totalFrames() / 2 + 1);
				}
			}
		}
		else
		{
			if (anim.animMode == 2)
			{
				// Enemy arc: the climb step is twice the rise over totalFrames - 1, and the
				// descent is the rise over the second half. With 11 frames and a rise of 50 that
				// is 100 / 10 = 10 and 50 / 6 = 8.
				int distY = heroFrom.getY() - heroTo.getY() - 40
						+ heroFrom.getHeight();
				this.attackAdd[0] = (-heroFrom.getX()
						+ heroTo.getX() - heroTo.getWidth() - 20)
						/ (anim.totalFrames() - 1);
				this.attackAdd[1] = distY * 2 / (anim.totalFrames() - 1);
				this.attackAdd[2] = distY
						/ (anim.totalFrames() - anim.totalFrames() / 2);
			}
			else
			{
				if (anim.animMode == 4)
				{
					this.attackAdd[0] = (-heroFrom.getX()
							+ heroTo.getX() - 2 * heroFrom.getWidth()
							+ heroFrom.getWidth() + heroFrom.getWidth() / 2)
							/ (anim.totalFrames() - 1);
					this.attackAdd[1] = (-heroFrom.getY() + heroTo.getY())
							/ (anim.totalFrames() - 1);
				}
			}
		}
	}

	/**
	 * Fills targetOffsets with one {x step, y step, 0} row per animation slot for a group skill;
	 * groupSkillAttack moves slot n by row n and the caster by row 0.
	 */
	private void computeGroupOffsets(Fighter caster, Fighter[] targets,
			Animation anim, int targetCount)
	{
		// Living targets fill rows, in target order, and in mode 4 from a player-side caster dead
		// player-side targets too, as they hold animation slots there. Rows left over because dead
		// player-side targets were counted stay zero, as do all rows for modes other than 4 and 5.
		this.targetOffsets = new int[targetCount][3];
		int slot = 0;
		if (anim.animMode == 5)
		{
			for (int i = 0; i < targets.length; i++)
			{
				if (targets[i].hero.getHp() > 0)
				{
					this.targetOffsets[slot][0] = 0;
					if (anim.targets != null && anim.targets[0] != null)
					{
						this.targetOffsets[slot][1] =
								(anim.targets[0].getHeight() + targets[i].getHeight())
								/ (anim.targets[0].getFrameCount() - 1);
					}
					++slot;
				}
			}
			return;
		}
		if (caster.playerSide)
		{
			if (anim.animMode == 4)
			{
				int slot2 = 0;
				for (int i = 0; i < targets.length; i++)
				{
					if (targets[i].playerSide || targets[i].hero.getHp() > 0)
					{
						// Player casters aim at a point 15 pixels past each target's right edge,
						// adjusted by the per-monster offsets as in mode 4 of computeAnimOffsets,
						// over totalFrames - 1 steps.
						this.targetOffsets[slot2][0] = (caster.getX()
								- targets[i].getX() - targets[i].getWidth() - 15 + FightScene.heroAttackOffsetsX[caster.monsterId])
								/ (anim.totalFrames() - 1);
						this.targetOffsets[slot2][1] = (-caster.getY() + targets[i].getY() - 15 + FightScene.heroAttackOffsetsY[caster.monsterId])
								/ (anim.totalFrames() - 1);
						++slot2;
					}
				}
			}
		}
		else
		{
			if (anim.animMode == 4)
			{
				slot = 0;
				for (int i = 0; i < targets.length; i++)
				{
					if (targets[i].hero.getHp() > 0)
					{
						// Enemy casters aim from two of their own widths away, shifted by one and
						// a half target widths, over totalFrames - 1 steps.
						this.targetOffsets[slot][0] = (-caster.getX()
								+ targets[i].getX() - 2 * caster.getWidth()
								+ targets[i].getWidth() + targets[i].getWidth()
								/ 2)
								/ (anim.totalFrames() - 1);
						this.targetOffsets[slot][1] = (-caster.getY()
								+ targets[i].getY())
								/ (anim.totalFrames() - 1);
						++slot;
					}
				}
			}
		}
	}
}
