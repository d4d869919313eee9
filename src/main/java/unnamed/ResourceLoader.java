/*
 * Builds game objects from text resources under /res/data. Each method opens its own TextResource,
 * reads a count key and then one record per index, and clears the resource before returning. Map
 * files res<num>.txt prefix every key with the map number, so loading map 3 reads keys such as
 * "3npccount" and "3npc0". Talk, mission and item files use fixed keys or the bare indices "0",
 * "1" and so on. Fields are parsed by position, with "|" separating sub-values inside a field, and
 * loadEquipment also fills the shared static Equipment.names table.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
	/**
	 * Reads each NPC as a string array by fixed position, so every record needs at least 31 fields
	 * because index 30 is read.
	 */
	public static Npc[] loadNpcs(int num) {
		TextResource resource = new TextResource("/res/data/res" + num + ".txt");
		Npc[] npc = null;
		int count = resource.getInt(new StringBuffer().append(num).append("npccount").toString());
		npc = new Npc[count];
		// The loop count comes from the "<num>npccount" key, and a count of zero returns an empty
		// array.
		for (int i1 = 0; i1 < npc.length; i1++) {
			String[] info = resource.getStringArray(new StringBuffer().append(num).append("npc").append(i1).toString());
			Image image = GameUtil.loadImage(info[0]);
			// Field 2 holds two "|"-separated ints for the constructor, so "24|32" passes 24 and
			// 32; field 3 is split the same way for setPosition.
			npc[i1] = new Npc(image, Integer.parseInt(TextResource.splitText(info[2], "|")[0]),
					Integer.parseInt(TextResource.splitText(info[2], "|")[1]));
			npc[i1].name = info[1];
			npc[i1].setPosition(Integer.parseInt(TextResource.splitText(info[3], "|")[0]), Integer.parseInt(TextResource.splitText(info[3], "|")[1]));
			npc[i1].direction = Integer.parseInt(info[4]);
			// The value "0" means no frame list and sets the field to null; otherwise "1|2|3"
			// becomes {1, 2, 3}. Fields 6 to 8 follow the same rule.
			if (!info[5].equals("0"))
				npc[i1].idleFrames = TextResource.splitToInts(info[5], "|");
			else
				npc[i1].idleFrames = null;
			if (!info[6].equals("0"))
				npc[i1].upFrames = TextResource.splitToInts(info[6], "|");
			else
				npc[i1].upFrames = null;
			if (!info[7].equals("0"))
				npc[i1].rightFrames = TextResource.splitToInts(info[7], "|");
			else
				npc[i1].rightFrames = null;
			if (!info[8].equals("0"))
				npc[i1].downFrames = TextResource.splitToInts(info[8], "|");
			else
				npc[i1].downFrames = null;
			npc[i1].framesPerDir = Integer.parseInt(info[9]);
			npc[i1].dirCount = Integer.parseInt(info[10]);
			// Field 11 gives the animation count n, and field 12 must hold at least n
			// "|"-separated entries, each split on "."; n = 2 with "0.1.2|3.4" gives {{0, 1, 2},
			// {3, 4}}.
			if (!info[11].equals("0")) {
				int n = Integer.parseInt(info[11]);
				String nt[] = TextResource.splitText(info[12], "|");
				npc[i1].animations = new int[n][];
				for (int i = 0; i < n; i++)
					npc[i1].animations[i] = TextResource.splitToInts(nt[i], ".");
			} else
				npc[i1].animations = null;
			// Only the exact string "yes" sets the flag; any other text, including "Yes", clears
			// it.
			if ("yes".equals(info[15]))
				npc[i1].useAltHint = true;
			else
				npc[i1].useAltHint = false;
			// A value of "250" skips the assignment and leaves the field as the Npc already holds
			// it; the same rule applies to the three delays below.
			if (!info[16].equals("250"))
				npc[i1].stepDelay = Integer.parseInt(info[16]);
			if (!info[17].equals("250"))
				npc[i1].frameDelay = Integer.parseInt(info[17]);
			if (!info[18].equals("250"))
				npc[i1].idleDelay = Integer.parseInt(info[18]);
			if (!info[19].equals("250"))
				npc[i1].talkDelay = Integer.parseInt(info[19]);
			if ("yes".equals(info[25]))
				npc[i1].solid = true;
			else
				npc[i1].solid = false;
			npc[i1].actionType = Integer.parseInt(info[26]);
			npc[i1].talkId = Integer.parseInt(info[27]);
			npc[i1].missionId = Integer.parseInt(info[28]);
			npc[i1].location = Integer.parseInt(info[29]);
			// Unlike fields 5 to 8, a "0" here leaves talkFrames untouched instead of setting it
			// to null.
			if (!info[30].equals("0"))
				npc[i1].talkFrames = TextResource.splitToInts(info[30], "|");
			npc[i1].setVisible(true);
			// The box is 14 pixels tall and starts 7 above the sprite's bottom edge, so for a
			// 32-pixel sprite it spans y = 25 to 39.
			npc[i1].defineCollisionRectangle(0, npc[i1].getHeight() - 7, npc[i1].getWidth(), 14);
			// Runs last, after the frames, delays, flags and collision box have all been assigned.
			npc[i1].initialize();
		}
		resource.clear();
		return npc;
	}

	/**
	 * Each box record is an int array whose first six values go straight to the constructor, and
	 * every box shares the one image passed in.
	 */
	public static CollidableSprite[] loadBoxes(Image image, int num) {
		TextResource resource = new TextResource("/res/data/res" + num + ".txt");
		CollidableSprite[] box = null;
		int count = resource.getInt(new StringBuffer().append(num).append("boxcount").toString());
		box = new CollidableSprite[count];
		int[] info = null;
		for (int i = 0; i < box.length; i++) {
			info = resource.getIntArray(new StringBuffer().append(num).append("box").append(i).toString());
			box[i] = new CollidableSprite(image, info[0], info[1], info[2], info[3], info[4], info[5]);
		}
		resource.clear();
		return box;
	}

	/**
	 * Each switch point record supplies eleven ints to the FrameSprite constructor, and all points
	 * share the given image.
	 */
	public static FrameSprite[] loadSwitchPoints(Image image, int num) {
		TextResource resource = new TextResource("/res/data/res" + num + ".txt");
		FrameSprite[] switchPoint = null;
		int count = resource.getInt(new StringBuffer().append(num).append("switchpointcount").toString());
		switchPoint = new FrameSprite[count];
		int[] info = null;
		for (int i = 0; i < switchPoint.length; i++) {
			info = resource.getIntArray(new StringBuffer().append(num).append("switchpoint").append(i).toString());
			switchPoint[i] = new FrameSprite(image, info[0], info[1], info[2], info[3], info[4], info[5], info[6],
					info[7], info[8], info[9], info[10]);
		}
		resource.clear();
		return switchPoint;
	}

	/**
	 * Fills four tables from paired keys: talkbefore into labelTable, talkwait into textTable,
	 * talkmissionover into optionTable and talkmissionend into extraTable.
	 */
	public static StringTables loadTalk(int num) {
		TextResource resource = new TextResource("/res/data/talk" + num + ".txt");
		StringTables table = new StringTables();
		int count = 0;
		// A zero length leaves the table null. Otherwise each string becomes one row split on "|",
		// so length 2 with ["a|b", "c"] gives {{"a", "b"}, {"c"}}.
		if ((count = resource.getInt("talkbeforelen")) != 0) {
			table.labelTable = new String[count][];
			String[] talk = resource.getStringArray("talkbefore");
			for (int i = 0; i < count; i++)
				table.labelTable[i] = GameUtil.split(talk[i], "|");
		} else
			table.labelTable = null;
		if ((count = resource.getInt("talkwaitlen")) != 0) {
			table.textTable = new String[count][];
			String[] talk = resource.getStringArray("talkwait");
			for (int i = 0; i < count; i++)
				table.textTable[i] = GameUtil.split(talk[i], "|");
		} else
			table.textTable = null;
		if ((count = resource.getInt("talkmissionoverlen")) != 0) {
			table.optionTable = new String[count][];
			String[] talk = resource.getStringArray("talkmissionover");
			for (int i = 0; i < count; i++)
				table.optionTable[i] = GameUtil.split(talk[i], "|");
		} else
			table.optionTable = null;
		if ((count = resource.getInt("talkmissionendlen")) != 0) {
			table.extraTable = new String[count][];
			String[] talk = resource.getStringArray("talkmissionend");
			for (int i = 0; i < count; i++)
				table.extraTable[i] = GameUtil.split(talk[i], "|");
		} else
			table.extraTable = null;
		resource.clear();
		return table;
	}

	/**
	 * The "mission" record must have nine fields. cleared is only ever set to true here, so any
	 * value other than "yes" keeps MapData's initial value.
	 */
	public static MapData loadMission(int num) {
		TextResource resource = new TextResource("/res/data/mission" + num + ".txt");
		MapData map = new MapData();
		String[] mission = resource.getStringArray("mission");
		map.id = Integer.parseInt(mission[0]);
		map.name = mission[1];
		if ("yes".equals(mission[2]))
			map.cleared = true;
		map.type = Integer.parseInt(mission[3]);
		map.fromLocation = Integer.parseInt(mission[4]);
		map.state = Integer.parseInt(mission[5]);
		map.toLocation = Integer.parseInt(mission[6]);
		map.retries = Integer.parseInt(mission[7]);
		map.description = mission[8];
		resource.getStringArray("missionprize");
		// Each of the "awardlen" rows is a "|"-split int array. A length of zero gives an empty
		// array rather than null, unlike loadTalk.
		int count = resource.getInt("awardlen");
		String[] award = resource.getStringArray("award");
		map.rewards = new int[count][];
		for (int i = 0; i < count; i++)
			map.rewards[i] = TextResource.splitToInts(award[i], "|");
		String[] elements = null;
		count = resource.getInt("missionelementslen");
		elements = resource.getStringArray("missionelements");
		map.items = new int[count][];
		for (int i = 0; i < count; i++) {
			// When the "missionelements" lookup yields null, every one of the count rows in items
			// stays null.
			if (elements == null)
				continue;
			map.items[i] = TextResource.splitToInts(elements[i], "|");
		}
		resource.clear();
		return map;
	}

	/**
	 * Reads a five-field "mainmission" record. Unlike loadMission, it sets cleared both ways.
	 */
	public static MapData loadMainMission(int num) {
		TextResource resource = new TextResource("/res/data/mainmission" + num + ".txt");
		MapData map = new MapData();
		String[] mission = resource.getStringArray("mainmission");
		map.id = Integer.parseInt(mission[0]);
		map.name = mission[1];
		map.description = mission[2];
		map.state = Integer.parseInt(mission[3]);
		if ("yes".equals(mission[4]))
			map.cleared = true;
		else
			map.cleared = false;
		resource.clear();
		return map;
	}

	/**
	 * value[7] is read only when effectType is 2, so other records may stop at seven fields.
	 */
	public static final StackedItem[] loadMedicines() {
		// Records are keyed by their decimal index, "0" through count minus one.
		TextResource resource = new TextResource("/res/data/medicine.txt");
		StackedItem[] medicine = null;
		int count = resource.getInt("count");
		medicine = new StackedItem[count];
		StackedItem des = null;
		String[] value = null;
		for (int i = 0; i < count; i++) {
			value = resource.getStringArray(Integer.toString(i));
			des = new StackedItem();
			des.id = Integer.parseInt(value[0]);
			des.title = value[1];
			des.text = value[2];
			des.restorePercent = Integer.parseInt(value[3]);
			des.price = Integer.parseInt(value[4]);
			des.tradeFlags = Integer.parseInt(value[5]);
			des.effectType = Integer.parseInt(value[6]);
			if (des.effectType == 2)
				des.slot = Integer.parseInt(value[7]);
			medicine[i] = des;
		}
		resource.clear();
		value = null;
		des = null;
		// Runs once parsing is done and the local references have been dropped.
		System.gc();
		return medicine;
	}

	public static Passive[] loadComboGoods() {
		TextResource resource = null;
		Passive[] goods = null;
		// Assigns the resource inline and then reads "count" from it.
		int count = (resource = new TextResource("/res/data/combogoods.txt")).getInt("count");
		goods = new Passive[count];
		Passive passive = null;
		String[] value = null;
		for (int i = 0; i < count; i++) {
			passive = new Passive();
			value = resource.getStringArray(Integer.toString(i));
			passive.id = Integer.parseInt(value[0]);
			passive.title = value[1];
			passive.text = value[2];
			passive.level3 = Integer.parseInt(value[3]);
			// Level 3 records have no bonus, so tradeFlags sits at value[4]; all others have bonus at 4
			// and tradeFlags at 5.
			if (passive.level3 == 3)
				passive.tradeFlags = Integer.parseInt(value[4]);
			else {
				passive.bonus = Integer.parseInt(value[4]);
				passive.tradeFlags = Integer.parseInt(value[5]);
			}
			goods[i] = passive;
		}
		resource.clear();
		passive = null;
		value = null;
		resource = null;
		System.gc();
		return goods;
	}

	/**
	 * Each mission good has four fields: id, title, text and a quantity int.
	 */
	public static QuantityItem[] loadMissionGoods() {
		TextResource resource = null;
		QuantityItem[] goods = null;
		int count = (resource = new TextResource("/res/data/missiongoods.txt")).getInt("count");
		goods = new QuantityItem[count];
		QuantityItem sn = null;
		String[] value = null;
		for (int i = 0; i < count; i++) {
			sn = new QuantityItem();
			value = resource.getStringArray(Integer.toString(i));
			sn.id = Integer.parseInt(value[0]);
			sn.title = value[1];
			sn.text = value[2];
			sn.quantity = Integer.parseInt(value[3]);
			goods[i] = sn;
		}
		resource.clear();
		sn = null;
		value = null;
		resource = null;
		System.gc();
		return goods;
	}

	/**
	 * Each record needs 23 fields, indices 0 to 22, read in fixed order.
	 */
	public static Equipment[] loadEquipment() {
		TextResource resource = null;
		Equipment[] goods = null;
		int count = (resource = new TextResource("/res/data/equipment.txt")).getInt("count");
		goods = new Equipment[count];
		Equipment sn = null;
		String[] value = null;
		for (int i = 0; i < count; i++) {
			sn = new Equipment();
			value = resource.getStringArray(Integer.toString(i));
			sn.id = Integer.parseInt(value[0]);
			sn.title = value[1];
			sn.text = value[2];
			sn.category = Integer.parseInt(value[3]);
			sn.reqLevel = Integer.parseInt(value[4]);
			sn.kind = Integer.parseInt(value[5]);
			sn.strength = Integer.parseInt(value[6]);
			sn.agility = Integer.parseInt(value[7]);
			sn.intellect = Integer.parseInt(value[8]);
			sn.vigor = Integer.parseInt(value[9]);
			sn.luck = Integer.parseInt(value[10]);
			sn.hpBase = Integer.parseInt(value[11]);
			sn.mpBase = Integer.parseInt(value[12]);
			sn.attackBase = Integer.parseInt(value[13]);
			sn.defenseBase = Integer.parseInt(value[14]);
			sn.hitRateBonus = Integer.parseInt(value[15]);
			sn.lifeStealBonus = Integer.parseInt(value[16]);
			sn.reflectBonus = Integer.parseInt(value[17]);
			sn.stunRateBonus = Integer.parseInt(value[18]);
			sn.mpDrainBonus = Integer.parseInt(value[19]);
			// value[20] is the unit shop price, which buying and selling read.
			sn.price = Integer.parseInt(value[20]);
			sn.tradeFlags = Integer.parseInt(value[21]);
			sn.textColor = Integer.parseInt(value[22]);
			goods[i] = sn;
		}
		// Prefix rows "name0" to "name5": normal prefix, evolved prefix.
		Equipment.names = new String[6][];
		// Every call replaces the static table with a new six-row array, so later readers see the
		// most recent load.
		for (int i = 0; i < 6; i++)
			Equipment.names[i] = resource.getStringArray("name" + i);
		resource.clear();
		sn = null;
		value = null;
		resource = null;
		System.gc();
		return goods;
	}

	/**
	 * Each record needs at least 11 fields, indices 0 to 10.
	 */
	public static final Skill[] loadTicks() {
		TextResource resource = null;
		Skill[] tick = null;
		int count = (resource = new TextResource("/res/data/tick.txt")).getInt("count");
		tick = new Skill[count];
		Skill skill = null;
		String[] value = null;
		for (int i = 0; i < tick.length; i++) {
			skill = new Skill();
			value = resource.getStringArray(Integer.toString(i));
			skill.id = Integer.parseInt(value[0]);
			skill.title = value[1];
			skill.text = value[2];
			skill.extraDamage = Integer.parseInt(value[3]);
			skill.effectType = Integer.parseInt(value[4]);
			// "n" marks a skill with no label; label and description then stay unset, and field 6
			// still takes its slot, so priority is always read from field 7.
			if (!value[5].equals("n")) {
				skill.label = value[5];
				skill.description = value[6];
			}
			skill.priority = Integer.parseInt(value[7]);
			skill.rangeType = Integer.parseInt(value[8]);
			skill.tradeFlags = Integer.parseInt(value[9]);
			skill.turns = Integer.parseInt(value[10]);
			tick[i] = skill;
		}
		resource.clear();
		skill = null;
		value = null;
		resource = null;
		System.gc();
		return tick;
	}
}
