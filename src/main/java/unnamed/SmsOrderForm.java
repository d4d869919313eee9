/*
 * Runs a paid SMS purchase for one entry of a MoneyTable offer. It sends the order messages and
 * grants the matching reward once enough of them have gone through. A small state machine drives
 * the flow. onCommand sends from the prompt or failure screen and switches to sending. update
 * polls MyMidlet's send flags to reach the sent or failed screen. Back on the sent screen applies
 * the reward and releases the form. Offers that need several messages loop back to the prompt
 * until the count reaches offer.amounts[index]; that count is kept in GameMain.itemCounts, or in
 * sentCount when unlimited is set.
 */
package unnamed;

import com.MyMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class SmsOrderForm extends Scene {

    private GameMain game;
    /**
     * The offer supplies parallel arrays (names, descriptions, amounts, bonuses), and index picks
     * one entry from each.
     */
    public  MoneyTable offer;
    /**
     * The same index also serves as the reward id passed to applyReward and as the slot used in
     * GameMain.itemCounts and GameMain.equipLevels.
     */
    public  int       index;
    /**
     * The form lays out text against a fixed 240x320 area rather than asking the canvas for its
     * size.
     */
    private int       width     = 240;
    private int       height    = 320;
    // 0: prompt, 1: sending, 2: send failed, 3: sent
    private int state;
    /**
     * Only release sets this flag.
     */
    public  boolean finished;
    /**
     * Back from the prompt or failure screen sets this to true, and completing a purchase on the
     * sent screen sets it to false.
     */
    public  boolean active    = true;
    /**
     * When set, messages are counted in the per-form sentCount, and completion skips the
     * totalScore update, the count reset and the reward.
     */
    public  boolean unlimited;
    /**
     * This count belongs to this instance, so every new form starts it at zero, unlike the
     * GameMain.itemCounts entry.
     */
    private int sentCount;
    public  String    confirmText;

    public SmsOrderForm(GameMain game, int index, MoneyTable offer) {
        this.game = game;
        this.index = index;
        this.offer = offer;
        this.loadAssets();
    }

    /**
     * There is nothing to load, so this always reports success.
     */
    public final boolean loadAssets() {
        return true;
    }

    public final void paint(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.width, this.height);
        graphics.setColor(0xFFFFFF);
        // This is rebuilt on every paint because amounts may change. The quoted total is 2 per
        // message times the message count, so an offer of 3 messages shows 6.
        this.confirmText = "，2元/条（不含通信费），合计" + 2 * this.offer.amounts[this.index] + "元，客服电话:12345678900，确认发送吗？";
        switch(this.state) {
            case 0: {
                // An offer with zero messages only shows its name and description, and the OK
                // label further down is left out.
                if(this.offer.amounts[this.index] == 0) {
                    GameUtil.drawClippedText(graphics, this.offer.names[this.index] + this.offer.descriptions[this.index], 20, 20, this.width - 40, this.height - 40, GameUtil.defaultFont, 0xFFFFFF);
                }
                else if(this.offer.amounts[this.index] == 1) {
                    // Single-message offers choose their wording by index. An index outside 0 to
                    // 13 draws no body text, only the command labels.
                    switch(this.index) {
                        case 0: {
                            // When the game is in state 6, the wording for offers 0 and 1 changes.
                            if(this.game.currentState == 6) {
                                GameUtil.drawClippedText(graphics, "发送短信获取死亡复活（超爽）（贴心）,只需要发送" + this.offer.amounts[this.index] + "条短信" + this.confirmText, 20, 20, this.width - 40, this.height - 40, GameUtil.defaultFont, 0xFFFFFF);
                            }
                            else {
                                GameUtil.drawClippedText(graphics, "发送短信获取超爽无敌药（超爽）,只需要发送" + this.offer.amounts[this.index] + "条短信" + this.confirmText, 20, 20, this.width - 40, this.height - 40, GameUtil.defaultFont, 0xFFFFFF);
                            }

                            break;
                        }
                        case 1: {
                            if(this.game.currentState == 6) {
                                GameUtil.drawClippedText(graphics, "发送短信获取“灭”技（超爽）（贴心）,只需要发送" + this.offer.amounts[this.index] + "条短信" + this.confirmText, 20, 20, this.width - 40, this.height - 40, GameUtil.defaultFont, 0xFFFFFF);
                            }
                            else {
                                GameUtil.drawClippedText(graphics, "发送短信提高等级（超爽）,只需要发送" + this.offer.amounts[this.index] + "条短信" + this.confirmText, 20, 20, this.width - 40, this.height - 40, GameUtil.defaultFont, 0xFFFFFF);
                            }

                            break;
                        }
                        case 2: {
                            GameUtil.drawClippedText(graphics, "发送短信获取掉落翻倍（超爽）,只需要发送" + this.offer.amounts[this.index] + "条短信" + this.confirmText, 20, 20, this.width - 40, this.height - 40, GameUtil.defaultFont, 0xFFFFFF);
                            break;
                        }
                        case 3: {
                            GameUtil.drawClippedText(graphics, "发送短信获取技能点（超爽）,只需要发送" + this.offer.amounts[this.index] + "条短信" + this.confirmText, 20, 20, this.width - 40, this.height - 40, GameUtil.defaultFont, 0xFFFFFF);
                            break;
                        }
                        case 4: {
                            GameUtil.drawClippedText(graphics, "发送短信获取超值炫酷套装,只需要发送" + this.offer.amounts[this.index] + "条短信" + this.confirmText, 20, 20, this.width - 40, this.height - 40, GameUtil.defaultFont, 0xFFFFFF);
                            break;
                        }
                        case 5: {
                            GameUtil.drawClippedText(graphics, "发送短信获取超爽白花花银两,只需要发送" + this.offer.amounts[this.index] + "条短信" + this.confirmText, 20, 20, this.width - 40, this.height - 40, GameUtil.defaultFont, 0xFFFFFF);
                            break;
                        }
                        case 6: {
                            GameUtil.drawClippedText(graphics, "发送短信获取属性点（超爽）,只需要发送" + this.offer.amounts[this.index] + "条短信" + this.confirmText, 20, 20, this.width - 40, this.height - 40, GameUtil.defaultFont, 0xFFFFFF);
                            break;
                        }
                        case 7: {
                            GameUtil.drawClippedText(graphics, "发送短信开通记录存储（超爽）,只需要发送" + this.offer.amounts[this.index] + "条短信" + this.confirmText, 20, 20, this.width - 40, this.height - 40, GameUtil.defaultFont, 0xFFFFFF);
                            break;
                        }
                        case 8: {
                            GameUtil.drawClippedText(graphics, "发送短信获取双倍经验（超爽）,只需要发送" + this.offer.amounts[this.index] + "条短信" + this.confirmText, 20, 20, this.width - 40, this.height - 40, GameUtil.defaultFont, 0xFFFFFF);
                            break;
                        }
                        case 9: {
                            GameUtil.drawClippedText(graphics, "发送短信开通等级上限（超爽）,只需要发送" + this.offer.amounts[this.index] + "条短信" + this.confirmText, 20, 20, this.width - 40, this.height - 40, GameUtil.defaultFont, 0xFFFFFF);
                            break;
                        }
                        case 10: {
                            GameUtil.drawClippedText(graphics, "发送短信获取避怪、骑马（超爽）,只需要发送" + this.offer.amounts[this.index] + "条短信" + this.confirmText, 20, 20, this.width - 40, this.height - 40, GameUtil.defaultFont, 0xFFFFFF);
                            break;
                        }
                        case 11: {
                            GameUtil.drawClippedText(graphics, "发送短信获取人品大爆发（超爽）,只需要发送" + this.offer.amounts[this.index] + "条短信" + this.confirmText, 20, 20, this.width - 40, this.height - 40, GameUtil.defaultFont, 0xFFFFFF);
                            break;
                        }
                        case 12: {
                            GameUtil.drawClippedText(graphics, "发送短信获取优惠大礼包（超爽）,只需要发送" + this.offer.amounts[this.index] + "条短信" + this.confirmText, 20, 20, this.width - 40, this.height - 40, GameUtil.defaultFont, 0xFFFFFF);
                            break;
                        }
                        case 13: {
                            GameUtil.drawClippedText(graphics, "发送短信消除装备等级限制,只需要发送" + this.offer.amounts[this.index] + "条短信" + this.confirmText, 20, 20, this.width - 40, this.height - 40, GameUtil.defaultFont, 0xFFFFFF);
                            break;
                        }
                    }
                }
                else {
                    // Multi-message offers also show how many messages have already been sent,
                    // read from the persistent GameMain.itemCounts entry.
                    GameUtil.drawClippedText(graphics, "发送短信获取" + this.offer.names[this.index] + "," + "只需要发送" + this.offer.amounts[this.index] + "条短信" + this.confirmText + "您已经发送了" + GameMain.itemCounts[this.index] + "条。", 20, 20, this.width - 40, this.height - 40, GameUtil.defaultFont, 0xFFFFFF);
                }

                // The OK label appears only when the offer needs at least one message.
                if(this.offer.amounts[this.index] != 0) {
                    graphics.drawString("确定", 5, this.height - graphics.getFont().getHeight() - 5, 0);
                }

                graphics.drawString("返回", this.width - graphics.getFont().stringWidth("返回") - 5, this.height - graphics.getFont().getHeight() - 5, 0);
                break;
            }
            // No labels are drawn while waiting, and onCommand ignores every command in state 1.
            case 1: {
                GameUtil.drawClippedText(graphics, "正在发送，请稍后", 20, 20, this.width - 40, this.height - 40, GameUtil.defaultFont, 0xFFFFFF);
                break;
            }
            // The left label offers a retry, which onCommand handles like OK on the prompt.
            case 2: {
                GameUtil.drawClippedText(graphics, "发送失败，请检查网络", 20, 20, this.width - 40, this.height - 40, GameUtil.defaultFont, 0xFFFFFF);
                graphics.drawString("继续发送", 5, this.height - graphics.getFont().getHeight() - 5, 0);
                graphics.drawString("返回", this.width - graphics.getFont().stringWidth("返回") - 5, this.height - graphics.getFont().getHeight() - 5, 0);
                break;
            }
            // Only Back has an effect on this screen; it settles the purchase in onCommand.
            case 3: {
                GameUtil.drawClippedText(graphics, "wap.portal.example分享", 20, 20, this.width - 40, this.height - 40, GameUtil.defaultFont, 0xFFFFFF);
                graphics.drawString("返回", this.width - graphics.getFont().stringWidth("返回") - 5, this.height - graphics.getFont().getHeight() - 5, 0);
            }
        }
    }

    /**
     * Reward ids 0 to 13 match offer indexes. Ids 14 and 15 are bonus packs triggered from
     * onCommand when totalScore hits a threshold. Any other id only saves the game.
     */
    private void applyReward(int rewardId) {
        switch(rewardId) {
            case 0: {
                // The building with id 9 gets 10 more in stock, and GameMain.medicineCount mirrors
                // the amount added.
                this.game.gameData.addToStock(this.game.gameData.getBuildingById(9), 10, 0, 0, 0);
                GameMain.medicineCount += 10;
                break;
            }
            case 1: {
                int i;
                // Each member gains up to 4 levels without passing levelCap. With level 48 and a
                // cap of 50 the gain is 2, giving 8 stat points and 2 skill points.
                for(i = 0; i < this.game.party.members.length; ++i) {
                    int gain = 4;
                    if(this.game.party.members[i].stats.getLevel() + 4 >= PlayerStats.levelCap) {
                        gain = PlayerStats.levelCap - this.game.party.members[i].stats.getLevel();
                    }

                    this.game.party.members[i].stats.setLevel(this.game.party.members[i].stats.getLevel() + gain);
                    // GameMain.equipmentBonus keeps per-member totals of what rewards granted:
                    // column 0 for stat points, 1 for levels, 2 for skill points.
                    GameMain.equipmentBonus[i][1] += gain;
                    this.game.party.members[i].stats.addStatPoints(gain * 4);
                    this.game.party.members[i].stats.addSkillPoints(gain);
                }

                break;
            }
            case 2: {
                // The flag-style rewards (2, 8 and 11) double a GameMain global each time they are
                // bought, so two purchases multiply it by 4.
                GameMain.rank *= 2;
                break;
            }
            case 3: {
                int i;
                for(i = 0; i < this.game.party.members.length; ++i) {
                    this.game.party.members[i].stats.addSkillPoints(15);
                    GameMain.equipmentBonus[i][2] += 15;
                }

                break;
            }
            case 4: {
                // One random quality is drawn and applied to all five items. It is also recorded
                // as a string in GameMain.preEquipmentList.
                int quality = GameUtil.randomRange(7, 11);
                this.game.gameData.addToStock(this.game.gameData.items[9], 5, quality, 10, 75);
                this.game.gameData.addToStock(this.game.gameData.items[20], 5, quality, 10, 75);
                this.game.gameData.addToStock(this.game.gameData.items[31], 5, quality, 10, 75);
                this.game.gameData.addToStock(this.game.gameData.items[42], 5, quality, 10, 75);
                this.game.gameData.addToStock(this.game.gameData.items[53], 5, quality, 10, 75);
                GameMain.preEquipmentList.addElement(Integer.toString(quality));
                break;
            }
            case 5: {
                this.game.gameData.addScore(50000);
                // packCount tracks the money granted here alongside the actual addScore call.
                GameMain.packCount += 50000;
                break;
            }
            case 6: {
                int i;
                for(i = 0; i < this.game.party.members.length; ++i) {
                    this.game.party.members[i].stats.addStatPoints(15);
                    GameMain.equipmentBonus[i][0] += 15;
                }

                break;
            }
            case 7: {
                int i;
                // The first of the three partyLevels slots that is still 0 is set to 1. If all
                // three are already nonzero, nothing changes.
                for(i = 0; i < 3; ++i) {
                    if(this.game.partyLevels[i] == 0) {
                        this.game.partyLevels[i] = 1;
                        break;
                    }
                }

                // This case saves and returns on its own, so the shared save at the end of the
                // method is not reached.
                this.game.saveGameData();
                return;
            }
            case 8: {
                GameMain.stage *= 2;
                break;
            }
            case 9: {
                // The level cap is set to a fixed 70 rather than raised, so buying this again has
                // no further effect.
                PlayerStats.levelCap = 70;
                break;
            }
            case 10: {
                GameMain.isEquipmentUnlocked = true;
                GameMain.isSkillUnlocked = true;
                break;
            }
            case 11: {
                GameMain.difficulty *= 2;
                break;
            }
            // This pack combines a smaller money grant of 3000 with the effects of rewards 8, 10,
            // 11 and 4.
            case 12: {
                this.game.gameData.addScore(3000);
                GameMain.packCount += 3000;
                GameMain.stage *= 2;
                GameMain.isEquipmentUnlocked = true;
                GameMain.isSkillUnlocked = true;
                GameMain.difficulty *= 2;
                int quality = GameUtil.randomRange(7, 11);
                this.game.gameData.addToStock(this.game.gameData.items[9], 5, quality, 10, 75);
                this.game.gameData.addToStock(this.game.gameData.items[20], 5, quality, 10, 75);
                this.game.gameData.addToStock(this.game.gameData.items[31], 5, quality, 10, 75);
                this.game.gameData.addToStock(this.game.gameData.items[42], 5, quality, 10, 75);
                this.game.gameData.addToStock(this.game.gameData.items[53], 5, quality, 10, 75);
                GameMain.preEquipmentList.addElement(Integer.toString(quality));
                break;
            }
            case 13: {
                GameMain.isFirstRun = true;
                GameMain.lastSaveTime += 5;
                break;
            }
            // Bonus packs 14 and 15 scale the same grant: money, per-member stat and skill points,
            // and stock of building 9.
            case 14: {
                this.game.gameData.addScore(50000);
                GameMain.packCount += 50000;
                int i;
                for(i = 0; i < this.game.party.members.length; ++i) {
                    this.game.party.members[i].stats.addStatPoints(10);
                    this.game.party.members[i].stats.addSkillPoints(5);
                    GameMain.equipmentBonus[i][0] += 10;
                    GameMain.equipmentBonus[i][2] += 5;
                }

                this.game.gameData.addToStock(this.game.gameData.getBuildingById(9), 5, 0, 0, 0);
                GameMain.medicineCount += 5;
                break;
            }
            case 15: {
                System.out.println("用了30块钱了送东西给你啦");
                this.game.gameData.addScore(100000);
                GameMain.packCount += 100000;
                int i;
                for(i = 0; i < this.game.party.members.length; ++i) {
                    this.game.party.members[i].stats.addStatPoints(20);
                    this.game.party.members[i].stats.addSkillPoints(10);
                    GameMain.equipmentBonus[i][0] += 20;
                    GameMain.equipmentBonus[i][2] += 10;
                }

                this.game.gameData.addToStock(this.game.gameData.getBuildingById(9), 15, 0, 0, 0);
                GameMain.medicineCount += 15;
                break;
            }
        }

        // Every reward except case 7 persists through this save.
        this.game.saveGameData();
    }

    /**
     * Only the sending state reacts here; update polls the send flags once per call until they
     * settle.
     */
    public final void update() {
        switch(this.state) {
            case 1: {
                // Success needs both flags set. sendoff alone marks a failure. With sendoff clear
                // the state stays at 1 and keeps waiting.
                if(MyMidlet.sendOver && MyMidlet.sendoff) {
                    // The state moves to sent, then falls back to the prompt if the offer needs
                    // more messages. With amounts 3 and a count going from 1 to 2, the form
                    // returns to the prompt for the third message.
                    this.state = 3;
                    if(this.unlimited) {
                        ++this.sentCount;
                        if(this.sentCount < this.offer.amounts[this.index]) {
                            this.state = 0;
                        }
                    }
                    else {
                        ++GameMain.itemCounts[this.index];
                        if(GameMain.itemCounts[this.index] < this.offer.amounts[this.index]) {
                            this.state = 0;
                        }
                    }
                }
                else if(!MyMidlet.sendOver && MyMidlet.sendoff) {
                    this.state = 2;
                }
            }
        }
    }

    /**
     * release clears MyMidlet's sending flag and marks the form finished; every path that leaves
     * the form goes through here.
     */
    public final void release() {
        MyMidlet.isSendMesage = false;
        this.finished = true;
    }

    public final void onKeyPressed(int keyCode) {
    }

    public final void onKeyReleased(int keyCode) {
    }

    public final void onCommand(Command command) {
        // OK is ignored for offers 14 and 15 unless unlimited is set, so those packs cannot be
        // bought directly. Other commands still pass through.
        if(command != this.game.uiController.okCommand || this.unlimited || this.index != 14 && this.index != 15) {
            switch(this.state) {
                case 0: {
                    if(command != this.game.uiController.okCommand) {
                        if(command != this.game.uiController.backCommand) {
                            return;
                        }

                        // Backing out keeps active set to true before the form is released.
                        this.active = true;
                    }
                    else {
                        // The message body is built from the offer's bonuses entry, then sending
                        // starts and update takes over.
                        MyMidlet.message = GameConfig.buildSmsMessage(this.offer.bonuses[this.index]);
                        MyMidlet.sendMsg();
                        this.state = 1;
                        return;
                    }

                    this.state = -1;
                    this.release();
                    return;
                }
                case 1: {
                    return;
                }
                case 2: {
                    if(command != this.game.uiController.okCommand) {
                        if(command != this.game.uiController.backCommand) {
                            return;
                        }

                        this.active = true;
                    }
                    else {
                        // A retry from the failure screen resends the same message and returns to
                        // the sending state.
                        MyMidlet.message = GameConfig.buildSmsMessage(this.offer.bonuses[this.index]);
                        MyMidlet.sendMsg();
                        this.state = 1;
                        return;
                    }

                    this.state = -1;
                    this.release();
                    return;
                }
                case 3: {
                    // Only Back completes the purchase, so the reward is applied only after the
                    // user leaves the sent screen.
                    if(command != this.game.uiController.backCommand) {
                        return;
                    }

                    if(!this.unlimited) {
                        // The checks are exact matches, so each bonus pack fires only when the
                        // running total lands exactly on 10 or 30. With a price of 2, going from 8
                        // to 10 grants pack 14.
                        GameMain.totalScore += GameConfig.price;
                        if(GameMain.totalScore == 10) {
                            this.applyReward(14);
                        }
                        else if(GameMain.totalScore == 30) {
                            this.applyReward(15);
                        }
                    }

                    this.active = false;
                    if(!this.unlimited) {
                        // Resetting the count lets the offer be bought again from zero.
                        // equipLevels counts completed purchases of each offer.
                        GameMain.itemCounts[this.index] = 0;
                        ++GameMain.equipLevels[this.index];
                        // The bonus pack, if any, is applied and saved before this offer's own
                        // reward, which saves again.
                        this.applyReward(this.index);
                    }

                    this.state = -1;
                    this.release();
                }
            }
        }
    }
}
