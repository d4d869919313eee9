/*
 * Keeps a player's inventory on top of five catalogs loaded at construction: equipment is held as
 * int rows in five per-category lists, while goods types 0, 2, 3 and 4 are an owned counter on
 * their catalog entry. addToStock, removeFromStock and the use and release methods edit those rows
 * and counters, and equipping moves item bonuses into and out of a PlayerStats through the paired
 * restoreItemEffects and removeItemEffects. Lookups turn a row back into an Equipment through the
 * catalog entry whose id matches column 0. load and save stream the five row lists, the positive
 * counters and money in one fixed order that both methods must keep in step.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class GoodsManager
{
	public GoodsManager() {
		// The catalogs must exist before load runs, since load zeroes and refills their counters.
		initCatalogs();
	}
	
	/**
	 * The lookups below scan these arrays without null checks, so each loader must return an
	 * array.
	 */
	private void initCatalogs() {
		soldiers = ResourceLoader.loadTicks();
		missionGoods = ResourceLoader.loadMissionGoods();
		buildings = ResourceLoader.loadMedicines();
		comboGoods = ResourceLoader.loadComboGoods();
		items = ResourceLoader.loadEquipment();
	}
	
	/**
	 * For counter goods, p_prevPrice is the amount added to every catalog entry with the item's
	 * id. For equipment it becomes column 1 of a new row {id, p_prevPrice, 0, p_qty, p_durability,
	 * p_type2}, so each new row starts unequipped. A null p_stuff, an unknown goods type or a
	 * category outside 0 to 4 changes nothing.
	 */
	public final void addToStock(Config p_stuff, int p_prevPrice, int p_qty, int p_durability, int p_type2) {
		if (p_stuff == null)
			return;
		
		switch (p_stuff.goodsType)
		{
		case 0:
			shiftCounters(buildings, p_stuff.id, p_prevPrice);
			break;
		case 1:
			// The cast requires goods type 1 to be an Equipment. Each branch creates its list on
			// first use; otherwise it grows the list by one and re-sorts, so the new row does not
			// stay last.
			if (((Equipment)p_stuff).category == 0)
			{
				if (stock0 == null)
				{
					stock0 = new int[1][];
					stock0[0] = new int[] { p_stuff.id, p_prevPrice, 0, p_qty, p_durability, p_type2 };
				}
				else
				{
					stock0 = resizeRows(stock0, 1);
					stock0[stock0.length - 1] = new int[] { p_stuff.id, p_prevPrice, 0, p_qty, p_durability, p_type2 };
					sortRows(stock0);
				}
			}
			else if (((Equipment)p_stuff).category == 1)
			{
				if (stock1 == null)
				{
					stock1 = new int[1][];
					stock1[0] = new int[] { p_stuff.id, p_prevPrice, 0, p_qty, p_durability, p_type2 };
				}
				else
				{
					stock1 = resizeRows(stock1, 1);
					stock1[stock1.length - 1] = new int[] { p_stuff.id, p_prevPrice, 0, p_qty, p_durability, p_type2 };
					sortRows(stock1);
				}
			}
			else if (((Equipment)p_stuff).category == 2)
			{
				if (stock2 == null)
				{
					stock2 = new int[1][];
					stock2[0] = new int[] { p_stuff.id, p_prevPrice, 0, p_qty, p_durability, p_type2 };
				}
				else
				{
					stock2 = resizeRows(stock2, 1);
					stock2[stock2.length - 1] = new int[] { p_stuff.id, p_prevPrice, 0, p_qty, p_durability, p_type2 };
					sortRows(stock2);
				}
			}
			else if (((Equipment)p_stuff).category == 3)
			{
				if (stock3 == null)
				{
					stock3 = new int[1][];
					stock3[0] = new int[] { p_stuff.id, p_prevPrice, 0, p_qty, p_durability, p_type2 };
				}
				else
				{
					stock3 = resizeRows(stock3, 1);
					stock3[stock3.length - 1] = new int[] { p_stuff.id, p_prevPrice, 0, p_qty, p_durability, p_type2 };
					sortRows(stock3);
				}
			}
			else if (((Equipment)p_stuff).category == 4)
			{
				if (stock4 == null)
				{
					stock4 = new int[1][];
					stock4[0] = new int[] { p_stuff.id, p_prevPrice, 0, p_qty, p_durability, p_type2 };
				}
				else
				{
					stock4 = resizeRows(stock4, 1);
					stock4[stock4.length - 1] = new int[] { p_stuff.id, p_prevPrice, 0, p_qty, p_durability, p_type2 };
					sortRows(stock4);
				}
			}
			break;
		case 2:
			shiftCounters(soldiers, p_stuff.id, p_prevPrice);
			break;
		case 3:
			shiftCounters(missionGoods, p_stuff.id, p_prevPrice);
			break;
		case 4:
			shiftCounters(comboGoods, p_stuff.id, p_prevPrice);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Counter goods lose p_prevPrice from their count. For equipment, p_prevPrice is ignored and
	 * p_idx is the row to drop from the list for the item's category. A one-row list becomes null
	 * whatever p_idx is.
	 */
	public final void removeFromStock(Config p_stuff, int p_prevPrice, int p_idx) {
		switch (p_stuff.goodsType)
		{
		case 0:
			shiftCounters(buildings, p_stuff.id, -p_prevPrice);
			break;
		case 1:
			if (((Equipment)p_stuff).category == 0)
			{
				if (stock0.length == 1)
					stock0 = null;
				else
				{
					// Setting column 2 to Integer.MAX_VALUE makes sortRows move this row to the
					// end, and resizeRows(-1) then cuts it off. Example: slots 0, 0, 3 with p_idx
					// 1 become 0, MAX, 3, sort to 0, 3, MAX, and shrink to 0, 3.
					stock0[p_idx][2] = Integer.MAX_VALUE;
					sortRows(stock0);
					stock0[stock0.length - 1] = null;
					stock0 = resizeRows(stock0, -1);
				}
			}
			else if (((Equipment)p_stuff).category == 1)
			{
				if (stock1.length == 1)
					stock1 = null;
				else
				{
					stock1[p_idx][2] = Integer.MAX_VALUE;
					sortRows(stock1);
					stock1[stock1.length - 1] = null;
					stock1 = resizeRows(stock1, -1);
				}
			}
			else if (((Equipment)p_stuff).category == 2)
			{
				if (stock2.length == 1)
					stock2 = null;
				else
				{
					stock2[p_idx][2] = Integer.MAX_VALUE;
					sortRows(stock2);
					stock2[stock2.length - 1] = null;
					stock2 = resizeRows(stock2, -1);
				}
			}
			else if (((Equipment)p_stuff).category == 3)
			{
				if (stock3.length == 1)
					stock3 = null;
				else
				{
					stock3[p_idx][2] = Integer.MAX_VALUE;
					sortRows(stock3);
					stock3[stock3.length - 1] = null;
					stock3 = resizeRows(stock3, -1);
				}
			}
			else if (((Equipment)p_stuff).category == 4)
			{
				if (stock4.length == 1)
					stock4 = null;
				else
				{
					stock4[p_idx][2] = Integer.MAX_VALUE;
					sortRows(stock4);
					stock4[stock4.length - 1] = null;
					stock4 = resizeRows(stock4, -1);
				}
			}
			break;
		case 2:
			shiftCounters(soldiers, p_stuff.id, -p_prevPrice);
			break;
		case 3:
			shiftCounters(missionGoods, p_stuff.id, -p_prevPrice);
			break;
		case 4:
			shiftCounters(comboGoods, p_stuff.id, -p_prevPrice);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns false for a null list or when nothing is removed. Rows whose id has no catalog entry
	 * are passed over. The removal goes through the catalog item, so the list edited is the one
	 * for that item's category, at row index i.
	 */
	private final boolean removeMatching(int[][] p_list, int p_prevPrice, int p_qty, int p_agility, int p_durability, int p_type2) {
		if (p_list == null)
			return false;
		for (int i = 0; i < p_list.length; i++)
		{
			// Compares columns 0 to 4 with the arguments in order.
			// The matching row is removed through removeFromStock with an amount of 0.
			if (p_list[i][0] == p_prevPrice && p_list[i][1] == p_qty && p_list[i][2] == p_agility && 
				p_list[i][3] == p_durability && p_list[i][4] == p_type2)
			{
				int j = 0;
				while (j < items.length)
					if (items[j].id == p_prevPrice)
					{
						removeFromStock(items[j], 0, i);
						return true;
					}
					else
						j++;
			}
		}
		return false;
	}
	
	/**
	 * p_level picks stock0 to stock4; any other value returns false.
	 */
	private boolean removeMatchingOfType(int p_level, int p_prevPrice, int p_qty, int p_agility, int p_durability, int p_type2) {
		switch (p_level)
		{
		case 0:
			return removeMatching(stock0, p_prevPrice, p_qty, p_agility, p_durability, p_type2);
		case 1:
			return removeMatching(stock1, p_prevPrice, p_qty, p_agility, p_durability, p_type2);
		case 2:
			return removeMatching(stock2, p_prevPrice, p_qty, p_agility, p_durability, p_type2);
		case 3:
			return removeMatching(stock3, p_prevPrice, p_qty, p_agility, p_durability, p_type2);
		case 4:
			return removeMatching(stock4, p_prevPrice, p_qty, p_agility, p_durability, p_type2);
		default:
			return false;
		}
	}
	
	/**
	 * With zeros passed, a row matches only when columns 1 to 4 are all 0. That includes column 2,
	 * so only unequipped rows qualify.
	 */
	public final boolean removeMatchingSimple(int p_level, int p_prevPrice) {
		return removeMatchingOfType(p_level, p_prevPrice, 0, 0, 0, 0);
	}
	
	/**
	 * Unlike removeMatching, this skips column 2 and compares columns 0, 1, 3, 4 and 5, so a row
	 * matches whether or not it is equipped. The result comes from the catalog item's instantiate
	 * with the arguments. Returns null for a null list or no match.
	 */
	private final Equipment findItem(int[][] p_list, int p_prevPrice, int p_qty, int p_agility, int p_durability, int p_type2) {
		if (p_list == null)
			return null;
		for (int i = 0; i < p_list.length; i++)
		{
			if (p_list[i][0] == p_prevPrice && p_list[i][1] == p_qty && p_list[i][3] == p_agility && p_list[i][4] == p_durability && p_list[i][5] == p_type2)
			{
				int j = 0;
				while (j < items.length)
					if (items[j].id == p_prevPrice)
						return items[j].instantiate(p_qty, p_agility, p_durability, p_type2);
					else
						j++;
			}
		}
		return null;
	}
	
	/**
	 * Uses the same p_level dispatch as removeMatchingOfType; other levels give null.
	 */
	public final Equipment findItemOfType(int p_level, int p_prevPrice, int p_qty, int p_agility, int p_durability, int p_type2) {
		switch (p_level)
		{
		case 0:
			return findItem(stock0, p_prevPrice, p_qty, p_agility, p_durability, p_type2);
		case 1:
			return findItem(stock1, p_prevPrice, p_qty, p_agility, p_durability, p_type2);
		case 2:
			return findItem(stock2, p_prevPrice, p_qty, p_agility, p_durability, p_type2);
		case 3:
			return findItem(stock3, p_prevPrice, p_qty, p_agility, p_durability, p_type2);
		case 4:
			return findItem(stock4, p_prevPrice, p_qty, p_agility, p_durability, p_type2);
		default:
			return null;
		}
	}
	
	/**
	 * Only rows whose columns 1, 3, 4 and 5 are all zero can match.
	 */
	public final Equipment findItemSimple(int p_level, int p_prevPrice) {
		return findItemOfType(p_level, p_prevPrice, 0, 0, 0, 0);
	}
	
	/**
	 * p_prevPrice is compared with ids here. Every entry with that id changes, not just the first.
	 * Example: owned 3 with p_delta -1 becomes 2.
	 */
	private static void shiftCounters(Config[] p_arr, int p_prevPrice, int p_delta) {
		for (int i = 0; i < p_arr.length; i++)
			if (p_arr[i].id == p_prevPrice)
				p_arr[i].owned += p_delta;
	}
	
	/**
	 * No bound is applied; a negative p_score lowers money.
	 */
	public final void addScore(int p_score) {
		money += p_score;
	}
	
	/**
	 * Applies a StackedItem by effectType and slot and consumes one unit. Types 0 and 1 restore a
	 * percentage of max HP or MP. Type 2 slot 0 cuts active cooldowns, and slot 1 reinitializes
	 * stats through initByType. Only type 2 slot 2 returns false; it applies and consumes nothing,
	 * as do other slots and types, which return true.
	 */
	public final boolean applyEffect(PlayerStats p_stats, Config p_stuff, int p_idx, int p_agility) {
		switch (((StackedItem)p_stuff).effectType)
		{
		case 0:
			// Multiplies before dividing so integer division keeps the percentage. Example: max HP
			// 250 at restorePercent 20 gives 250*20/100 = 50.
			p_stats.addHp(p_stats.getMaxHp() * ((StackedItem)p_stuff).restorePercent / 100);
			// The amount 1 removes one unit from a counter good. For equipment it is ignored and
			// row p_idx is dropped.
			removeFromStock(p_stuff, 1, p_idx);
			break;
		case 1:
			p_stats.addMp(p_stats.getMaxMp() * ((StackedItem)p_stuff).restorePercent / 100);
			removeFromStock(p_stuff, 1, p_idx);
			break;
		case 2:
			switch (((StackedItem)p_stuff).slot)
			{
			case 0:
				// j is scoped to the whole switch block, so case 1 can use it. It must assign j
				// again, because the case 0 initializer does not run when control jumps to case 1.
				int j = 0;
				switch (p_agility)
				{
				// Values 100 to 102 each pick a set of cooldown indexes. A positive cooldown drops
				// to 1 rather than 0, so it still counts as active for the > 0 checks in claimOnce
				// and listClaimed. Example: 7 becomes 1, and 0 stays 0.
				case 100:
					for (int i = 1; i <= 4; i++)
						if (p_stats.cooldowns[i] > 0)
							p_stats.cooldowns[i] = 1;
					break;
				case 101:
					if (p_stats.cooldowns[1] > 0)
						p_stats.cooldowns[1] = 1;
					if (p_stats.cooldowns[2] > 0)
						p_stats.cooldowns[2] = 1;
					break;
				case 102:
					if (p_stats.cooldowns[0] > 0)
						p_stats.cooldowns[0] = 1;
					if (p_stats.cooldowns[5] > 0)
						p_stats.cooldowns[5] = 1;
					break;
				default:
					break;
				}
				
				// This runs for every p_agility, including values other than 100 to 102.
				p_stats.setStat(0, 4, p_stats.getLevel());
				
				removeFromStock(p_stuff, 1, p_idx);
				return true;
			case 1:
				// j is the first column of the GameMain.equipmentBonus row chosen by p_agility, or
				// 0 for other values. Example: level 10 with a bonus of 5 gives 10*4+5 = 45.
				j = 0;
				switch (p_agility)
				{
				case 100:
					j = GameMain.equipmentBonus[1][0];
					break;
				case 101:
					j = GameMain.equipmentBonus[2][0];
					break;
				case 102:
					j = GameMain.equipmentBonus[0][0];
					break;
				default:
					break;
				}
				
				p_stats.setStat(0, 3, p_stats.getLevel() * 4 + j);
				p_stats.initByType(p_agility);
				
				removeFromStock(p_stuff, 1, p_idx);
				return true;
			case 2:
				return false;
			default:
				return true;
			}
		default:
			return true;
		}
		
		// Reached only by effect types 0 and 1, after their break.
		return true;
	}
	
	/**
	 * Marks row p_idx of p_list as equipped by writing the marker p_agility into column 2.
	 * p_durability is the category index used for equipIds and getItemAt. If that category already
	 * has an item, the row carrying the same marker loses its effects and its marker before the
	 * new item's effects are added.
	 */
	private final void applyItem(Equipment p_item, int[][] p_list, int p_idx, PlayerStats p_stats, int p_agility, int p_durability) {
		if (p_stats.equipIds[p_durability] > 0)
		{
			Equipment l_old = getItemAt(p_durability, p_agility);
			removeItemEffects(p_stats, l_old);
			
			for (int i = 0; i < p_list.length; i++)
				if (p_list[i][2] == p_agility)
				{
					// Clearing without re-sorting keeps p_idx pointing at the row the caller
					// chose. sortRows runs only after the new marker is written.
					p_list[i][2] = 0;
					break;
				}
		}
		
		restoreItemEffects(p_stats, p_item);
		
		p_list[p_idx][2] = p_agility;
		sortRows(p_list);
		
		// equipEffect takes the first threshold reached, in this order: stunRate and mpDrain at 50,
		// then hitRate, lifeSteal and reflect at 100. These early returns leave hasFullSet unchanged, and -1
		// means none was reached.
		p_stats.equipEffect = -1;
		
		if (p_stats.stunRate >= 50)
		{
			p_stats.equipEffect = 4;
			return;
		}
		
		if (p_stats.mpDrain >= 50)
		{
			p_stats.equipEffect = 2;
			return;
		}
		
		if (p_stats.hitRate >= 100)
		{
			p_stats.equipEffect = 0;
			return;
		}
		
		if (p_stats.lifeSteal >= 100)
		{
			p_stats.equipEffect = 1;
			return;
		}
		
		if (p_stats.reflect >= 100)
		{
			p_stats.equipEffect = 3;
			return;
		}
		
		// The count stops at the first category with no row carrying the marker. getItemAt returns
		// null past category 4, so i reaches 5 only when each of categories 0 to 4 holds a marked
		// kind-5 item.
		int i = 0;
		Equipment l_item;
		for (int j = 0; j < p_stats.equipIds.length; j++)
		{
			l_item = getItemAt(j, p_agility);
			
			if (l_item == null)
				break;
			
			if (l_item.kind == 5)
				i++;
		}
		
		p_stats.hasFullSet = false;
		
		if (i == 5)
		{
			p_stats.hasFullSet = true;
			p_stats.equipEffect = 5;
			return;
		}
		
	}
	
	/**
	 * Returns 1 with no change when reqLevel is above the player's level and p_needLevelUp is
	 * false. Otherwise it returns 2, even for a p_agility outside 0 to 4, which equips nothing.
	 * Here p_agility picks the category, and p_durability is the marker passed into applyItem's
	 * p_agility position.
	 */
	public final int useItem(Equipment p_item, int p_idx, int p_agility, PlayerStats p_stats, int p_durability, boolean p_needLevelUp) {
		int l_result = 2;
		
		if (p_item.reqLevel > p_stats.getLevel() && !p_needLevelUp)
		{
			return 1;
		}
		
		switch (p_agility)
		{
		case 0:
			applyItem(p_item, stock0, p_idx, p_stats, p_durability, 0);
			
			break;
		case 1:
			applyItem(p_item, stock1, p_idx, p_stats, p_durability, 1);
			
			break;
		case 2:
			applyItem(p_item, stock2, p_idx, p_stats, p_durability, 2);
			
			break;
		case 3:
			applyItem(p_item, stock3, p_idx, p_stats, p_durability, 3);
			
			break;
		case 4:
			applyItem(p_item, stock4, p_idx, p_stats, p_durability, 4);
			
			break;
		default:
			break;
		}
		
		return l_result;
	}
	
	/**
	 * Each row with a catalog id whose column 2 equals p_stats.equipIds[p_durability] is handled
	 * in turn. The effects of the item getItemAt finds for p_type2 are removed, the row's marker
	 * is cleared, and equipEffect resets to -1. Sorting inside the loop can move later rows. The
	 * break only ends the catalog scan for the current row.
	 */
	private final void releaseItems(int[][] p_list, PlayerStats p_stats, int p_durability, int p_type2) {
		for (int i = 0; i < p_list.length; i++)
		{
			int j = 0;
			while (j < items.length)
			{
				if (p_list[i][0] == items[j].id)
				{
					if (p_list[i][2] == p_stats.equipIds[p_durability])
					{
						Equipment l_old = getItemAt(p_durability, p_type2);
						removeItemEffects(p_stats, l_old);
						
						p_list[i][2] = 0;
						sortRows(p_list);
						
						p_stats.equipEffect = -1;
						
						break;
					}
				}
				
				j++;
			}
		}
	}
	
	/**
	 * Always returns -1. p_level picks both the list and the equipIds index; other values do
	 * nothing.
	 */
	public final int releaseByType(int p_level, PlayerStats p_stats, int p_type) {
		switch (p_level)
		{
		case 0:
			releaseItems(stock0, p_stats, 0, p_type);
			break;
		case 1:
			releaseItems(stock1, p_stats, 1, p_type);
			break;
		case 2:
			releaseItems(stock2, p_stats, 2, p_type);
			break;
		case 3:
			releaseItems(stock3, p_stats, 3, p_type);
			break;
		case 4:
			releaseItems(stock4, p_stats, 4, p_type);
			break;
		default:
			break;
		}
		
		return -1;
	}
	
	/**
	 * Undoes restoreItemEffects. Base and derived stats are subtracted. Each rate is halved when
	 * it is at or above double its restore threshold, then the bonus is subtracted. Example for
	 * stunRate: 20 plus 15 is 35, at least 30, so restore made 70; here 70 is at least 60, halves
	 * to 35, and minus 15 gives 20.
	 */
	private static void removeItemEffects(PlayerStats p_stats, Equipment p_item) {
		p_stats.setStat(4, 3, -(p_item.defenseBase + PlayerStats.calcDefense(p_item.vigor)));
		p_stats.setStat(3, 3, -(p_item.attackBase + PlayerStats.calcCombatStat(p_item.intellect, p_item.luck, p_item.vigor)));
		p_stats.setStat(1, 4, -(p_item.hpBase + PlayerStats.calcVitalMax(p_item.strength)));
		p_stats.setStat(2, 4, -(p_item.mpBase + PlayerStats.calcVitalMaxScaled(p_item.agility)));
		
		p_stats.setStat(1, 1, -p_item.strength);
		p_stats.setStat(2, 1, -p_item.agility);
		p_stats.setStat(3, 1, -p_item.intellect);
		p_stats.setStat(4, 1, -p_item.vigor);
		p_stats.setStat(5, 1, -p_item.luck);
		
		if (p_stats.mpDrain >= 50)
			p_stats.mpDrain >>= 1;
		p_stats.mpDrain -= p_item.mpDrainBonus;
		
		if (p_stats.hitRate >= 100)
			p_stats.hitRate >>= 1;
		p_stats.hitRate -= p_item.hitRateBonus;
		
		if (p_stats.stunRate >= 60)
			p_stats.stunRate >>= 1;
		p_stats.stunRate -= p_item.stunRateBonus;
		
		if (p_stats.reflect >= 100)
			p_stats.reflect >>= 1;
		p_stats.reflect -= p_item.reflectBonus;
		
		if (p_stats.lifeSteal >= 100)
			p_stats.lifeSteal >>= 1;
		p_stats.lifeSteal -= p_item.lifeStealBonus;
	}
	
	/**
	 * Adds the item's values through the same setStat argument pairs that removeItemEffects
	 * negates, so a stat added here must also be added there.
	 */
	private static void restoreItemEffects(PlayerStats p_stats, Equipment p_item) {
		p_stats.setStat(1, 1, p_item.strength);
		p_stats.setStat(2, 1, p_item.agility);
		p_stats.setStat(3, 1, p_item.intellect);
		p_stats.setStat(4, 1, p_item.vigor);
		
		p_stats.setStat(4, 3, p_item.defenseBase + PlayerStats.calcDefense(p_item.vigor));
		p_stats.setStat(3, 3, p_item.attackBase + PlayerStats.calcCombatStat(p_item.intellect, p_item.luck, p_item.vigor));
		p_stats.setStat(1, 4, p_item.hpBase + PlayerStats.calcVitalMax(p_item.strength));
		p_stats.setStat(2, 4, p_item.mpBase + PlayerStats.calcVitalMaxScaled(p_item.agility));
		
		p_stats.setStat(5, 1, p_item.luck);
		
		// Adding and then doubling at a threshold is undone by removeItemEffects, which halves and
		// then subtracts. Example: hitRate at 30 plus a bonus of 30 gives 60, which is doubled to
		// 120. Removing that item halves 120 to 60 and subtracts 30, back to 30.
		p_stats.mpDrain += p_item.mpDrainBonus;
		if (p_stats.mpDrain >= 25)
			p_stats.mpDrain *= 2;
		
		p_stats.hitRate += p_item.hitRateBonus;
		if (p_stats.hitRate >= 50)
			p_stats.hitRate *= 2;
		
		p_stats.stunRate += p_item.stunRateBonus;
		if (p_stats.stunRate >= 30)
			p_stats.stunRate *= 2;
		
		p_stats.reflect += p_item.reflectBonus;
		if (p_stats.reflect >= 50)
			p_stats.reflect *= 2;
		
		p_stats.lifeSteal += p_item.lifeStealBonus;
		if (p_stats.lifeSteal >= 50)
			p_stats.lifeSteal *= 2;
	}
	
	/**
	 * Returns 0 when the skill's priority differs from p_prevPrice. Returns 1 when the cooldown at
	 * the skill's id is already positive. Returns 3 after setting that cooldown to 1 and consuming
	 * one unit. The skill id is used directly as a cooldowns index.
	 */
	public final int claimOnce(PlayerStats p_stats, Config p_stuff, int p_prevPrice) {
		int l_result = 0;
		
		if (((Skill)p_stuff).priority == p_prevPrice)
		{
			if (p_stats.cooldowns[p_stuff.id] > 0)
				l_result = 1;
			else
			{
				p_stats.cooldowns[p_stuff.id] = 1;
				l_result = 3;
				
				removeFromStock(p_stuff, 1, 0);
			}
		}
		
		return l_result;
	}
	
	/**
	 * Index i of cooldowns is paired with soldiers[i], so every positive index must be a valid
	 * soldiers position. Returns null when none is positive. Example: cooldowns {0, 2, 0} yields
	 * just soldiers[1].
	 */
	public final Skill[] listClaimed(PlayerStats p_stats) {
		Vector l_available = new Vector(2, 2);
		
		for (int i = 0; i < p_stats.cooldowns.length; i++)
			if (p_stats.cooldowns[i] > 0)
				l_available.addElement(soldiers[i]);
		
		if (l_available.size() > 0)
		{
			Skill[] l_result = new Skill[l_available.size()];
			for (int i = 0; i < l_available.size(); i++)
				l_result[i] = (Skill) l_available.elementAt(i);
			return l_result;
		}
		else
			return null;
	}
	
	/**
	 * With p_qty above 0, the list is ignored and the catalog entries of p_category with reqLevel
	 * up to p_qty are returned. Otherwise a null list gives null, and each unequipped row (column
	 * 2 at most 0) becomes an item instantiated from columns 1, 3, 4 and 5. An empty result gives
	 * null, not an empty array.
	 */
	private final Equipment[] collectItems(int[][] p_list, int p_category, int p_qty) {
		Vector l_available = new Vector(5, 2);
		
		if (p_qty > 0)
		{
			for (int i = 0; i < items.length; i++)
			{
				if (items[i].category == p_category && items[i].reqLevel <= p_qty)
					l_available.addElement(items[i]);
			}
		}
		else if (p_list == null)
			return null;
		else
			for (int i = 0; i < p_list.length; i++)
				for (int j = 0; j < items.length; j++)
				{
					if (p_list[i][0] != items[j].id)
						continue;
					
					if (p_list[i][2] <= 0)
						l_available.addElement(items[j].instantiate(p_list[i][1], p_list[i][3], p_list[i][4], p_list[i][5]));
					
					break;
				}
		
		if (l_available.size() == 0)
			return null;
		else
		{
			Equipment[] l_result = new Equipment[l_available.size()];
			for (int i = 0; i < l_available.size(); i++)
				l_result[i] = (Equipment) l_available.elementAt(i);
			return l_result;
		}
	}
	
	/**
	 * Lists catalog entries outside p_category whose reqLevel is from 2 up to p_qty. Example:
	 * p_qty 5 takes reqLevel 2 to 5 and skips 1. A p_qty of 0 or less, or no match, gives null.
	 */
	private final Equipment[] collectUpgrades(int p_category, int p_qty) {
		Vector l_available = new Vector(5, 2);
		
		if (p_qty > 0)
		{
			for (int i = 0; i < items.length; i++)
			{
				if (items[i].category == p_category)
					continue;
				
				if (items[i].reqLevel <= p_qty && items[i].reqLevel > 1)
					l_available.addElement(items[i]);
			}
		}
		
		if (l_available.size() == 0)
			return null;
		else
		{
			Equipment[] l_result = new Equipment[l_available.size()];
			for (int i = 0; i < l_available.size(); i++)
				l_result[i] = (Equipment) l_available.elementAt(i);
			return l_result;
		}
	}
	
	/**
	 * Passing 0 as the quantity always sends collectItems down the stock branch, where the
	 * category argument is unused.
	 */
	public final Equipment[] getItemsByType(int p_level) {
		switch (p_level)
		{
		case 0:
			return collectItems(stock0, 0, 0);
		case 1:
			return collectItems(stock1, 0, 0);
		case 2:
			return collectItems(stock2, 0, 0);
		case 3:
			return collectItems(stock3, 0, 0);
		case 4:
			return collectItems(stock4, 0, 0);
		default:
			return null;
		}
	}
	
	/**
	 * p_level is the catalog category and p_price the reqLevel ceiling. A p_price of 0 or less
	 * returns null, because the list passed is null.
	 */
	public final Equipment[] getItemsFor(int p_level, int p_price) {
		return collectItems(null, p_level, p_price);
	}
	
	/**
	 * Builds a new list on each call, so getEntityFromType and save see the counters as they stand
	 * at that moment.
	 */
	private final Config[] collectByType(int p_level) {
		Vector l_stack = new Vector(5, 2);
		
		switch (p_level)
		{
		// Only entries with a positive counter are listed, each copied with its counter as the
		// argument. Goods type 1 always yields null here.
		case 0:
			for (int i = 0; i < buildings.length; i++)
				if (buildings[i].owned > 0)
					l_stack.addElement(buildings[i].multiply(buildings[i].owned));
			break;
		case 2:
			for (int i = 0; i < soldiers.length; i++)
				if (soldiers[i].owned > 0)
					l_stack.addElement(soldiers[i].scaleCopy(soldiers[i].owned));
			break;
		case 3:
			for (int i = 0; i < missionGoods.length; i++)
				if (missionGoods[i].owned > 0)
					l_stack.addElement(missionGoods[i].withMultiplier(missionGoods[i].owned));
			break;
		case 4:
			for (int i = 0; i < comboGoods.length; i++)
				if (comboGoods[i].owned > 0)
					l_stack.addElement(comboGoods[i].copyWithLevel(comboGoods[i].owned));
			break;
		default:
			break;
		}
		
		if (l_stack.size() == 0)
			return null;
		else
		{
			Config[] l_result = new Config[l_stack.size()];
			for (int i = 0; i < l_result.length; i++)
				l_result[i] = (Config) l_stack.elementAt(i);
			return l_result;
		}
	}
	
	public final Config[] getEntitiesByType(int p_level) {
		return collectByType(p_level);
	}
	
	private static Config findById(Config[] p_catalog, int p_prevPrice) {
		for (int i = 0; i < p_catalog.length; i++)
			if (p_catalog[i].id == p_prevPrice)
				return p_catalog[i];
		return null;
	}
	
	private static String findName(Config[] p_catalog, int p_prevPrice) {
		for (int i = 0; i < p_catalog.length; i++)
			if (p_catalog[i].id == p_prevPrice)
				return p_catalog[i].title;
		return null;
	}
	
	/**
	 * Prints the id to standard output on every call. p_level 1 searches the equipment catalog,
	 * and the first entry with the id is returned.
	 */
	public final Config getEntity(int p_level, int p_prevPrice) {
		System.out.println("add goods id" + p_prevPrice);
		switch (p_level)
		{
		case 0:
			return findById(buildings, p_prevPrice);
		case 1:
			return findById(items, p_prevPrice);
		case 2:
			return findById(soldiers, p_prevPrice);
		case 3:
			return findById(missionGoods, p_prevPrice);
		case 4:
			return findById(comboGoods, p_prevPrice);
		default:
			return null;
		}
	}
	
	/**
	 * Same catalog choice as getEntity, but returns the matching entry's title.
	 */
	public final String getEntityName(int p_level, int p_prevPrice) {
		System.out.println("add goods id" + p_prevPrice);
		switch (p_level)
		{
		case 0:
			return findName(buildings, p_prevPrice);
		case 1:
			return findName(items, p_prevPrice);
		case 2:
			return findName(soldiers, p_prevPrice);
		case 3:
			return findName(missionGoods, p_prevPrice);
		case 4:
			return findName(comboGoods, p_prevPrice);
		default:
			return null;
		}
	}
	
	/**
	 * p_prevPrice and p_idx pass straight to removeFromStock, so their meaning depends on the
	 * goods type.
	 */
	public final boolean tryRelease(Config p_stuff, int p_prevPrice, int p_idx) {
		boolean l_result = false;
		
		switch (p_stuff.tradeFlags)
		{
		// tradeFlags 0, 2, 4 and 6 remove the item and return true. Other values leave stock alone and
		// return false.
		case 0:
		case 2:
		case 4:
		case 6:
			removeFromStock(p_stuff, p_prevPrice, p_idx);
			
			l_result = true;
		// Case 6 falls through into this shared break, which only ends the switch.
		case 1:
		case 3:
		case 5:
		default:
			break;
		}
		
		return l_result;
	}
	
	/**
	 * Takes the first row whose column 2 equals p_agility, so a marker of 0 finds the first
	 * unequipped row. Returns null for a null list, no matching row, or an id missing from the
	 * catalog.
	 */
	private final Equipment findByRow(int[][] p_list, int p_agility) {
		if (p_list == null)
			return null;
		
		int[] l_mapping = null;
		
		for (int i = 0; i < p_list.length; i++)
			if (p_list[i][2] == p_agility)
			{
				l_mapping = p_list[i];
				break;
			}
		
		if (l_mapping == null)
			return null;
		
		for (int i = 0; i < items.length; i++)
			if (items[i].id == l_mapping[0])
				return items[i].instantiate(l_mapping[1], l_mapping[3], l_mapping[4], l_mapping[5]);
		return null;
	}
	
	public final Equipment getItemAt(int p_level, int p_agility) {
		switch (p_level)
		{
		case 0:
			return findByRow(stock0, p_agility);
		case 1:
			return findByRow(stock1, p_agility);
		case 2:
			return findByRow(stock2, p_agility);
		case 3:
			return findByRow(stock3, p_agility);
		case 4:
			return findByRow(stock4, p_agility);
		default:
			return null;
		}
	}
	
	// ---- Array matrix helpers ---- //
	private static final int[][] resizeRows(int[][] p_list, int p_delta) {
		// With p_delta -1 the last row is left out; otherwise all rows are copied and the added
		// slots stay null for the caller to fill. Row arrays are shared by reference, not
		// duplicated.
		int[][] l_rows = new int[p_list.length + p_delta][];
		
		System.arraycopy(p_list, 0, l_rows, 0, p_delta == -1 ? p_list.length - 1 : p_list.length);
		
		return l_rows;
	}
	
	// Orders rows by equip slot (column 2), then reorders unequipped rows by id and column 1
	private static final void sortRows(int[][] p_list) {
		// For each i, any later row with a smaller column 2 is swapped in, leaving rows in
		// ascending slot order. Unequipped rows (0) lead, and a MAX_VALUE row ends last.
		for (int i = 0; i < p_list.length; i++)
			for (int j = p_list.length - 1; j > i; j--)
				if (p_list[j][2] < p_list[i][2])
				{
					int[] l_tmp = p_list[i];
					p_list[i] = p_list[j];
					p_list[j] = l_tmp;
				}
		
		// Only rows with column 2 equal to 0 move here, and after the first pass they all sit at
		// the front. They end in descending id, then descending column 1. Example: unequipped ids
		// 3, 7, 5 become 7, 5, 3.
		for (int i = 0; i < p_list.length; i++)
			for (int j = p_list.length - 1; j > i; j--)
				if (p_list[j][2] == 0)
					if (p_list[j][0] > p_list[i][0])
					{
						int[] l_tmp = p_list[i];
						p_list[i] = p_list[j];
						p_list[j] = l_tmp;
					}
					else if (p_list[j][0] == p_list[i][0] && p_list[j][1] > p_list[i][1])
					{
						int[] l_tmp = p_list[i];
						p_list[i] = p_list[j];
						p_list[j] = l_tmp;
					}
	}
	
	/**
	 * Searches the rebuilt positive-counter list. It gives null for an id whose counter is 0, even
	 * when the catalog holds it, and always null for p_level 1.
	 */
	public final Config getEntityFromType(int p_level, int p_prevPrice) {
		Config[] l_collection = collectByType(p_level);
		
		if (l_collection == null)
			return null;
		
		for (int i = 0; i < l_collection.length; i++)
			if (l_collection[i].id == p_prevPrice)
				return l_collection[i];
		
		return null;
	}
	
	/**
	 * Category 2 is the one excluded from the upgrade list.
	 */
	public final Equipment[] getUpgrades(int p_qty) {
		return collectUpgrades(2, p_qty);
	}
	
	public final StackedItem[] getBuildings() {
		Vector l_filtered = new Vector(6, 1);
		
		for (int i = 0; i < buildings.length; i++)
		{
			// Only buildings with tradeFlags 0 to 3 are listed. Returns null rather than an empty array.
			switch (buildings[i].tradeFlags)
			{
			case 0:
			case 1:
			case 2:
			case 3:
				l_filtered.addElement(buildings[i]);
				break;
			}
		}
		
		if (l_filtered.size() == 0)
			return null;
		else
		{
			StackedItem[] l_result = new StackedItem[l_filtered.size()];
			for (int i = 0; i < l_result.length; i++)
				l_result[i] = (StackedItem) l_filtered.elementAt(i);
			return l_result;
		}
	}
	
	/**
	 * Returns the catalog entry itself, not an instantiated copy as findItem does.
	 */
	public final Equipment getItemById(int p_prevPrice) {
		for (int i = 0; i < items.length; i++)
			if (items[i].id == p_prevPrice)
				return items[i];
		return null;
	}
	
	public final StackedItem getBuildingById(int p_prevPrice) {
		for (int i = 0; i < buildings.length; i++)
			if (buildings[i].id == p_prevPrice)
				return buildings[i];
		return null;
	}
	
	public final Skill getSkillById(int p_prevPrice) {
		for (int i = 0; i < soldiers.length; i++)
			if (soldiers[i].id == p_prevPrice)
				return soldiers[i];
		return null;
	}
	
	public final QuantityItem getMissionGoodById(int p_prevPrice) {
		for (int i = 0; i < missionGoods.length; i++)
			if (missionGoods[i].id == p_prevPrice)
				return missionGoods[i];
		return null;
	}
	
	public final Passive getComboGoodById(int p_prevPrice) {
		for (int i = 0; i < comboGoods.length; i++)
			if (comboGoods[i].id == p_prevPrice)
				return comboGoods[i];
		return null;
	}
	
	/**
	 * Types 0 and 4 test the entry's own counter: owned 95 plus p_qty 5 is 100, above 99, so true.
	 * Equipment counts rows across all five lists plus p_qty: 97 rows plus 3 reach 100, so true.
	 * Types 2, 3 and others are never limited.
	 */
	public final boolean exceedsStockLimit(Config p_stuff, int p_qty) {
		switch (p_stuff.goodsType)
		{
		case 0:
		case 4:
			if (p_stuff.owned + p_qty > 99)
				return true;
			else
				return false;
		case 1:
			
			int l_totalQty = 0;
			
			l_totalQty += stock2 == null ? 0 : stock2.length;
			l_totalQty += stock1 == null ? 0 : stock1.length;
			l_totalQty += stock3 == null ? 0 : stock3.length;
			l_totalQty += stock0 == null ? 0 : stock0.length;
			l_totalQty += stock4 == null ? 0 : stock4.length;
			l_totalQty += p_qty;
			
			if (l_totalQty < 100)
				return false;
			else
				return true;
		case 2:
		case 3:
		default:
			return false;
		}
	}
	
	// Equipment rows per category; column 0 is the item id, column 2 the slot it is equipped in (0 when not equipped)
	private int[][] stock0;
	private int[][] stock1;
	private int[][] stock2;
	private int[][] stock3;
	private int[][] stock4;
	/**
	 * The owned counters on these catalog entries are the stock for goods types 0, 2, 3 and 4.
	 */
	public Equipment[] items;
	public StackedItem[] buildings;
	public Skill[] soldiers;
	private QuantityItem[] missionGoods;
	private Passive[] comboGoods;
	/**
	 * Changed by addScore and restored by load.
	 */
	public int money;
	
	private static void resetCounters(Config[] p_arr) {
		for (int i = 0; i < p_arr.length; i++)
			p_arr[i].owned = 0;
	}
	
	// ---- I/O ---- //
	public static final void load(DataInputStream p_in, GoodsManager p_obj) {
		// Reads in the exact order save writes: matrices for categories 0 to 4, then record groups
		// 0, 4, 3 and 2, then money.
		p_obj.stock0 = StreamUtil.readMatrix(p_in);
		p_obj.stock1 = StreamUtil.readMatrix(p_in);
		p_obj.stock2 = StreamUtil.readMatrix(p_in);
		p_obj.stock3 = StreamUtil.readMatrix(p_in);
		p_obj.stock4 = StreamUtil.readMatrix(p_in);
		
		// save writes only entries with a positive counter. Zeroing first leaves any entry missing
		// from the stream at 0 instead of its in-memory count.
		resetCounters(p_obj.buildings);
		resetCounters(p_obj.comboGoods);
		resetCounters(p_obj.soldiers);
		resetCounters(p_obj.missionGoods);
		
		StreamUtil.readRecords(p_in, 0, p_obj);
		StreamUtil.readRecords(p_in, 4, p_obj);
		StreamUtil.readRecords(p_in, 3, p_obj);
		StreamUtil.readRecords(p_in, 2, p_obj);
		
		try {
			// If reading fails, the stack trace is printed and money keeps its previous value.
			p_obj.money = p_in.readInt();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Record groups come from getEntitiesByType, so only positive counters are written. Unlike
	 * load, a failure writing money is rethrown as a RuntimeException after the stack trace is
	 * printed.
	 */
	public static final void save(DataOutputStream p_out, GoodsManager p_obj) {
		StreamUtil.writeMatrix(p_out, p_obj.stock0);
		StreamUtil.writeMatrix(p_out, p_obj.stock1);
		StreamUtil.writeMatrix(p_out, p_obj.stock2);
		StreamUtil.writeMatrix(p_out, p_obj.stock3);
		StreamUtil.writeMatrix(p_out, p_obj.stock4);
		
		StreamUtil.writeRecords(p_out, p_obj.getEntitiesByType(0));
		StreamUtil.writeRecords(p_out, p_obj.getEntitiesByType(4));
		StreamUtil.writeRecords(p_out, p_obj.getEntitiesByType(3));
		StreamUtil.writeRecords(p_out, p_obj.getEntitiesByType(2));
		
		try {
			p_out.writeInt(p_obj.money);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e.toString());
		}
	}
}
