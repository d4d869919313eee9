package unnamed;

import javax.microedition.lcdui.Image;

/**
 * 战斗实体类，继承自 {@link AnimSprite}。
 * <p>
 * Fighter 代表战斗中的一个单位，
 * 管理入场位置、关联的玩家状态数据以及精灵动画序列切换。
 * </p>
 *
 * @see AnimSprite
 * @see PlayerStats
 */
public final class Fighter extends AnimSprite {
    public int conditionTurns;
    public int attackBuffTurns;
    public int guardBuffTurns;
    /** 入场时的 X 坐标 */
    public int entryX;
    /** 入场时的 Y 坐标 */
    public int entryY;
    public boolean dodged;
    /** 此实体关联的玩家状态数据 */
    public PlayerStats hero;
    public boolean playerSide;
    public int strikeFrames;
    public int condition;
    public int attackOffsetX;
    public int kind;
    public int attackPath;
    public int holdLimit = 3;
    public int holdTicks = 0;

    /** 构造 Fighter 实例。 */
    public Fighter(String n, Image img, int id) {
        super(n, img);
        // The hero's sprite id less 100, or the enemy id, is stored in monsterId.
        monsterId = id;
    }

    public final void startTurn() {
        // HP and MP are clamped before the state resets to 0 and its sequence is applied.
        hero.clampHpMp();
        loaded = true;
        state = 0;
        updateState();
    }

    /** 进入战场。 */
    public final void enter(int level, String name, boolean playerSide, int x, int y) {
        super.name = name;
        // The level is set only on the enemy side.
        this.playerSide = playerSide;
        if (!playerSide) {
            hero.setLevel(level);
        }
        // The entry position is kept so refresh can return the sprite to it.
        entryX = x;
        entryY = y;
        setPosition(x, y);
        hero.energy = 0;
        state = 0;
        updateState();
    }

    /** 恢复到入场时的位置。 */
    public final void refresh() {
        setPosition(entryX, entryY);
    }

    private void poseStand() {
        setSequence(0);
    }

    private void applyDefend() {
        setSequence(3);
    }

    private void applyHeal() {
        setSequence(4);
    }

    private void poseAttack() {
        setSequence(6);
    }

    private void poseHurt() {
        setSequence(1);
    }

    private void poseDead() {
        setSequence(5);
    }

    private void setPoison() {
        System.out.println("setPoison");
        setSequence(7);
    }

    private void setSwoon() {
        System.out.println(new StringBuffer().append(name).append("setSwoon").toString());
        setSequence(8);
    }

    private void poseWeak() {
        if (playerSide) {
            setSequence(9);
        }
    }

    private void tickSwoon() {
        if (playerSide) {
            setSequence(10);
        }
    }

    private void poseDodge() {
        setSequence(2);
    }

    /** 根据当前状态（state）更新精灵动画序列。
        处理不同 state 值对应的动画切换 */
    public final void updateState() {
        // state maps to a sequence: 0→0, 3→1, 12→2, 10→3, 11→4, 4→5, 1→6, 5→7, 6→8. Codes 2 and
        // 14 change the sequence only when playerSide is true. Other codes leave it unchanged.
        switch (state) {
            case 14:
                if (playerSide) {
                    poseWeak();
                    break;
                }
                break;
            case 12:
                poseDodge();
                break;
            case 0:
                poseStand();
                break;
            case 3:
                poseHurt();
                break;
            case 5:
                setPoison();
                break;
            case 2:
                tickSwoon();
                break;
            case 1:
                poseAttack();
                break;
            case 4:
                poseDead();
                break;
            case 10:
                applyDefend();
                break;
            case 11:
                applyHeal();
                break;
            case 6:
                setSwoon();
                return;
        }
    }

    /** 设置 condition，并将 conditionTurns 设为 turns 的相反数 */
    public final void setCondition(int condition, int turns) {
        this.condition = condition;
        // After this call conditionTurns carries the negated turns, e.g. turns 3 gives -3, which
        // updateBuffs counts up to 0.
        conditionTurns = -turns;
    }
}
