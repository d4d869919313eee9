/*
 * Keeps a character's level, experience, HP, MP and combat numbers in a six-row int matrix, along
 * with equipment slots, skill cooldowns, energy and flat bonuses. initStats or readFrom must fill
 * the matrix before any method that reads it. setStat writes a base value and recomputes the
 * values derived from it, gainExp raises levels and refills HP and MP, and the getters add extras
 * and bonuses on top. readFrom and writeTo move the saved fields in one fixed order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PlayerStats
{
    /**
     * Shared by every instance; once the level reaches this value, gainExp stops levelling.
     */
    public static byte levelCap = 25;
    public static int lowHpPercent = 10;

    // Bonuses added on top of the base values.
    public int hpBonus;
    public int mpBonus;
    public int attackBonus;
    public int guardBonus;
    public int shieldBonus;
    public int magicBonus;
    public int speedBonus;

    public int hitRate;
    public int lifeSteal;
    public int reflect;
    public int stunRate;
    public int mpDrain;

    public byte equipEffect = -1;
    public boolean hasFullSet;
    /**
     * Read by the methods as: row 0 level, experience, experience needed, stat points, skill
     * points; rows 1 and 2 HP and MP as base, extra, current, max, extra max; rows 3 and 4 base,
     * extra, derived value, extra on it; row 5 base, extra, primary, primary extra, secondary,
     * secondary extra. Row widths are whatever initStats or readFrom stored.
     */
    private int[][] stats;
    /**
     * Only addEnergy keeps this within 0 and maxEnergy, and writeTo does not save it.
     */
    public int energy;
    public int maxEnergy;
    /**
     * One slot per skill; readFrom swaps in whatever array length was saved.
     */
    public int[] cooldowns = new int[Skill.skillCount];
    /**
     * Five slots, each -1 at start; readFrom replaces the array with the saved one.
     */
    public int[] equipIds = {-1, -1, -1, -1, -1};

    /**
     * Resets six of the flat bonuses; shieldBonus and the effect rates keep their values.
     */
    public final void clearBonuses()
    {
        this.speedBonus = 0;
        this.magicBonus = 0;
        this.guardBonus = 0;
        this.attackBonus = 0;
        this.mpBonus = 0;
        this.hpBonus = 0;
    }

    /**
     * Changes only the level cell, leaving experience, its requirement and the point counts as
     * they were, then refills HP and MP.
     */
    public final void setLevel(int level)
    {
        this.stats[0][0] = level;
        this.clampHpMp();
    }

    /**
     * Adding the full maximum and letting addHp and addMp cap it turns any current value of 0 or
     * more into the maximum, e.g. HP 40 of 198 becomes 198.
     */
    public final void clampHpMp()
    {
        this.addHp(getMaxHp());
        this.addMp(getMaxMp());
    }


    /**
     * Each setStat call recomputes what depends on it, and setting row 4 last makes the final
     * attack use all three new bases, e.g. type 100 gives 18*2+18+5 = 59. Current HP and MP are
     * not refilled here, and unlisted types change nothing.
     */
    public final void initByType(int type)
    {
        switch (type)
        {
            case 100:
            case 1033:
                setStat(1, 0, 18);
                setStat(2, 0, 8);
                setStat(5, 0, 5);
                setStat(3, 0, 18);
                setStat(4, 0, 18);
                return;
            case 101:
                setStat(1, 0, 14);
                setStat(2, 0, 13);
                setStat(5, 0, 12);
                setStat(3, 0, 13);
                setStat(4, 0, 13);
                return;
            case 102:
                setStat(1, 0, 9);
                setStat(2, 0, 20);
                setStat(5, 0, 15);
                setStat(3, 0, 9);
                setStat(4, 0, 15);
                return;
            default:
        }
    }

    /**
     * Sets current and max HP to the same value; the extra max and hpBonus still add on top in
     * getMaxHp.
     */
    public final void setMaxHp(int value)
    {
        this.stats[1][3] = this.stats[1][2] = value;
    }

    public final void setHp(int value)
    {
        this.stats[1][2] = value;
    }

    // Cap between 0 and max HP.
    public final void addHp(int amount)
    {
        // The upper cap is applied before the lower one, e.g. HP 190 of max 198 plus 20 ends at
        // 198, and HP 10 minus 30 ends at 0.
        this.stats[1][2] += amount;
        if (this.stats[1][2] > this.getMaxHp())
        {
            this.stats[1][2] = this.getMaxHp();
        }
        if (this.stats[1][2] < 0)
        {
            this.stats[1][2] = 0;
        }
    }

    // Cap between 0 and max MP.
    public final void addMp(int amount)
    {
        this.stats[2][2] += amount;
        if (this.stats[2][2] > this.getMaxMp())
        {
            this.stats[2][2] = this.getMaxMp();
        }
        if (this.stats[2][2] < 0)
        {
            this.stats[2][2] = 0;
        }
    }

    /**
     * Returns the raw cell without extras or bonuses; a column past the row's width throws, e.g.
     * column 4 of row 3 in the matrices initStats builds for types 100 to 103.
     */
    public final int getStat(int row, int col)
    {
        return this.stats[row][col];
    }

    /**
     * Row 0 stores any column as given. Column 0 of rows 1 to 5 replaces a base and recomputes
     * what depends on it; the other listed columns add to the stored value, and unlisted columns
     * are ignored.
     */
    public final void setStat(int row, int col, int value)
    {
        switch (row)
        {
            case 0:
                this.stats[row][col] = value;
                return;
            case 1:
            case 2:
                switch (col)
                {
                    case 0:
                        // A zero base is ignored and leaves the row as it was.
                        if (value != 0)
                        {
                            this.stats[row][col] = value;
                            // Max is base times 11, e.g. 18 gives 198; the current value is left
                            // unchanged.
                            this.stats[row][col + 3] = calcVitalMax(this.stats[row][col]);
                            this.recalcDerived();
                            return;
                        }
                        break;
                    case 1:
                    case 4:
                        this.stats[row][col] += value;
                        return;
                }
                return;
            case 3:
                switch (col)
                {
                    case 0:
                        this.stats[row][col] = value;
                        // Attack is twice its base plus the defense and row 5 bases, e.g. 18, 18
                        // and 5 give 59.
                        this.stats[row][col + 2] = calcCombatStat(this.stats[row][col], this.stats[4][0], this.stats[5][0]);
                        this.recalcDerived();
                        return;
                    case 1:
                    case 3:
                        this.stats[row][col] += value;
                        return;
                }
                return;
            case 4:
                switch (col)
                {
                    case 0:
                        this.stats[row][col] = value;
                        // Defense is base times 3, e.g. 18 gives 54, and attack is rebuilt because
                        // it reads the defense base.
                        this.stats[row][col + 2] = calcDefense(this.stats[row][col]);
                        this.stats[3][col + 2] = calcCombatStat(this.stats[3][col], this.stats[row][col], this.stats[5][0]);
                        this.recalcDerived();
                        return;
                    case 1:
                    case 3:
                        this.stats[row][col] += value;
                        return;
                }
                return;
            case 5:
                switch (col)
                {
                    case 0:
                        this.stats[row][col] = value;
                        // Attack counts this base too, as in rows 3 and 4.
                        this.stats[3][2] = calcCombatStat(this.stats[3][0], this.stats[4][0], this.stats[row][col]);
                        this.recalcDerived();
                        return;
                    case 1:
                        this.stats[row][col] += value;
                        // Only this column triggers recalcSecondary, so extras written to other
                        // rows reach the secondary pair the next time this column changes.
                        this.recalcSecondary();
                        return;
                    case 3:
                    case 5:
                        this.stats[row][col] += value;
                        return;
                }
                return;
            default:
        }
    }

    private final void recalcDerived()
    {
        // With bases 5, 18, 18 and 8 this gives (20+18+36+16)/20 = 4, plus 10 = 14; integer
        // division drops the remainder.
        this.stats[5][2] = calcPrimaryStat(this.stats[5][0], this.stats[3][0], this.stats[4][0], this.stats[2][0]) + 10;
        // With 5, 18 and 18: (10+18+18)/20 = 2, plus 10 = 12.
        this.stats[5][4] = calcCompanionStat(this.stats[5][0], this.stats[4][0], this.stats[1][0]) + 10;
    }

    /**
     * The same formulas applied to the column 1 extras, without the +10.
     */
    private final void recalcSecondary()
    {
        this.stats[5][3] = calcPrimaryStat(this.stats[5][1], this.stats[3][1], this.stats[4][1], this.stats[2][1]);
        this.stats[5][5] = calcCompanionStat(this.stats[5][1], this.stats[4][1], this.stats[1][1]);
    }

    // Add energy, kept between 0 and the cap.
    public final void addEnergy(int amount)
    {
        this.energy += amount;
        if (this.energy > this.maxEnergy)
        {
            this.energy = this.maxEnergy;
        }
        if (this.energy < 0)
        {
            this.energy = 0;
        }
    }

    public final int getExpNeeded()
    {
        return this.stats[0][2];
    }

    public final int getExp()
    {
        return this.stats[0][1];
    }

    /**
     * This and the next three getters add base and extra only; derived values and bonuses are left
     * out.
     */
    public final int getMpBase()
    {
        return this.stats[2][0] + this.stats[2][1];
    }

    public final int getAttackBase()
    {
        return this.stats[3][0] + this.stats[3][1];
    }

    public final int getDefenseBase()
    {
        return this.stats[4][0] + this.stats[4][1];
    }

    public final int getCompanionBase()
    {
        return this.stats[5][0] + this.stats[5][1];
    }

    // Add EXP and handle level up behavior.
    public final boolean gainExp(int amount)
    {
        // At the cap, experience grows only up to the requirement and is held there, and no level
        // is gained.
        if (this.stats[0][0] >= levelCap)
        {
            this.stats[0][1] += amount;
            if (this.stats[0][1] >= this.stats[0][2])
            {
                this.stats[0][1] = this.stats[0][2];
                return false;
            }
        }
        else
        {
            this.stats[0][1] += amount;
            if (this.stats[0][1] >= this.stats[0][2])
            {
                // Returns true once even when several levels are gained, because levelUp handles
                // the carried-over experience itself.
                this.levelUp();
                return true;
            }
        }
        return false;
    }

    public final void setExp(int value)
    {
        this.stats[0][1] = value;
    }

    private final void levelUp()
    {
        // e.g. level 1 with 200 experience becomes level 2 with 120 left, a requirement of
        // 2*2*20+60 = 140, 4 more stat points and 1 more skill point.
        this.stats[0][0]++;
        this.stats[0][1] -= this.stats[0][2];
        this.stats[0][2] = calcExpNeeded(this.stats[0][0]);
        this.stats[0][3] += 4;
        this.stats[0][4]++;
        // The zero-gain call levels up again while the carried experience still covers the new
        // requirement, or holds it at the requirement once the cap is reached.
        this.gainExp(0);
        this.clampHpMp();
    }

    public final void addSkillPoints(int amount)
    {
        this.stats[0][4] += amount;
    }

    public final void addStatPoints(int amount)
    {
        this.stats[0][3] += amount;
    }

    public final int getLevel()
    {
        return this.stats[0][0];
    }

    public final int getHp()
    {
        return this.stats[1][2];
    }

    // Max HP including bonus.
    public final int getMaxHp()
    {
        // Max, extra max and hpBonus, e.g. 198 + 0 + 10 = 208.
        return this.stats[1][3] + this.stats[1][4] + this.hpBonus;
    }

    public final int getMaxMp()
    {
        return this.stats[2][3] + this.stats[2][4] + this.mpBonus;
    }

    public final int getMp()
    {
        return this.stats[2][2];
    }

    public final int setAttack(int value)
    {
        // This message runs on every call, and derived attack is overwritten until column 0 of row
        // 3, 4 or 5 is set again.
        System.out.println("设置攻击" + value);
        this.stats[3][2] = value;
        return value;
    }

    // Attack including bonus.
    public final int getAttack()
    {
        return this.stats[3][2] + this.stats[3][3] + this.attackBonus;
    }

    // Defense including bonuses.
    public final int getDefense()
    {
        // shieldBonus counts here but is not reset by clearBonuses.
        return this.stats[4][2] + this.stats[4][3] + this.guardBonus + this.shieldBonus;
    }

    public final void setCompanionSecondary(int value)
    {
        this.stats[5][4] = value;
    }

    public final int getCompanionSecondary()
    {
        return this.stats[5][4] + this.stats[5][5] + this.magicBonus;
    }

    public final void setCompanionPrimary(int value)
    {
        this.stats[5][2] = value;
    }

    public final int getCompanionPrimary()
    {
        return this.stats[5][2] + this.stats[5][3] + this.speedBonus;
    }

    public static final int calcCompanionStat(int first, int second, int third)
    {
        return (first * 2 + second + third) / 20;
    }

    public static final int calcPrimaryStat(int first, int second, int third, int fourth)
    {
        return (first * 4 + third + second * 2 + fourth * 2) / 20;
    }

    public static final int calcVitalMax(int level)
    {
        return level * 11;
    }

    public static final int calcVitalMaxScaled(int level)
    {
        return level * 11;
    }

    public static final int calcCombatStat(int first, int second, int third)
    {
        return first * 2 + second + third;
    }

    public static final int calcDefense(int level)
    {
        return level * 3;
    }

    private static int calcExpNeeded(int level)
    {
        // e.g. level 1 needs 80 and level 15 needs 4560, the values initStats stores for those
        // levels.
        return level * level * 20 + 60;
    }

    /**
     * Replaces the whole matrix; types 100 and 103 share their starting values, and any unlisted
     * type gets a 6x6 matrix of zeros.
     */
    public static final void initStats(int type, PlayerStats target)
    {
        switch (type)
        {
            case 100:
            case 103:
                target.stats = new int[][]{{1, 0, 80, 0, 1}, {18, 0, 198, 198, 0}, {8, 0, 88, 88, 0}, {18, 0, 59, 0}, {18, 0, 54, 0}, {5, 0, 14, 0, 12, 0}};
                return;
            case 101:
                target.stats = new int[][]{{15, 0, 4560, 0, 15}, {17, 0, 187, 187, 0}, {40, 0, 440, 440, 0}, {15, 0, 78, 0}, {18, 0, 55, 0}, {30, 0, 14, 0, 12, 0}};
                break;
            case 102:
                target.stats = new int[][]{{16, 0, 5180, 0, 16}, {20, 0, 220, 220, 0}, {20, 0, 220, 220, 0}, {24, 0, 109, 0}, {31, 0, 94, 0}, {30, 0, 14, 0, 12, 0}};
                return;
            default:
                target.stats = new int[6][6];
        }
    }

    /**
     * The read order must match writeTo exactly. If any read fails, the stack trace is printed and
     * the error passed on as an IOException, so the caller stops loading; the fields already read
     * stay on the target.
     */
    public static final void readFrom(DataInputStream in, PlayerStats target) throws IOException
    {
        try
        {
            target.stats = StreamUtil.readMatrix(in);
            target.equipIds = StreamUtil.readInts(in);
            target.cooldowns = StreamUtil.readInts(in);
            // The saved level cap byte is read and dropped, so loading leaves the static levelCap
            // unchanged.
            in.readByte();
            // equipEffect is stored offset by 10, so the default -1 is stored as 9.
            target.equipEffect = (byte)(in.readByte() - 10);
            target.hasFullSet = in.readBoolean();
            // Effect rates pass through a single signed byte, so only values from -128 to 127
            // survive the round trip.
            target.hitRate = in.readByte();
            target.lifeSteal = in.readByte();
            target.reflect = in.readByte();
            target.stunRate = in.readByte();
            target.mpDrain = in.readByte();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw new IOException(ex.toString());
        }
    }

    /**
     * Writes the fields in the fixed order readFrom mirrors; energy, maxEnergy and the flat
     * bonuses are not written. A write failure is printed and rethrown as a RuntimeException.
     */
    public static final void writeTo(DataOutputStream out, PlayerStats source)
    {
        try
        {
            StreamUtil.writeMatrix(out, source.stats);
            StreamUtil.writeInts(out, source.equipIds);
            StreamUtil.writeInts(out, source.cooldowns);
            out.writeByte(levelCap);
            out.writeByte(source.equipEffect + 10);
            out.writeBoolean(source.hasFullSet);
            out.writeByte(source.hitRate);
            out.writeByte(source.lifeSteal);
            out.writeByte(source.reflect);
            out.writeByte(source.stunRate);
            out.writeByte(source.mpDrain);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw new RuntimeException(ex.toString());
        }
    }

    /**
     * Flips the sign of each cooldown, e.g. 5 becomes -5, so two calls restore the original
     * values.
     */
    public final void negateCooldowns()
    {
        for (int i = 0; i < this.cooldowns.length; i++)
        {
            this.cooldowns[i] = -this.cooldowns[i];
        }
    }
}
