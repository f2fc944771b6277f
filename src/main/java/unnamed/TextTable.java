/*
 * The game's short texts, one array per use; only the indexes the screens read hold text.
 */
package unnamed;

/**
 * Every array is read by index, so moving or removing a cell shifts every text after it in that
 * array.
 */
public final class TextTable {
    // cell 0 is the capital, cell m + 1 is map m
    public String[] mapNames = {"王都", "翠林", "古井村", "石桥", "黑沼", "风之丘", "废矿", "雪原", "海湾", "火山口", "龙谷",
            "天空塔", "魔王城"};
    /**
     * Cell 3 is empty so that the text in cell 4 keeps its index.
     */
    public String[] settingsText = {"开", "关", "音量", "", "教学提示"};
    /**
     * The order matches the entry values the tests pass to PartyTest.menu: 1 quests, 2 equipment,
     * 3 skills, 4 gems, and 7 is the save screen.
     */
    public String[] pauseMenuText = {"返回游戏", "任务", "装备", "技能", "宝石", "设置", "简介", "存档", "回到标题", "退出游戏",
            "提示"};
    public String[] noticeText = {"", "没有可用的宝石", "没有可购买的物品", "没有可出售的物品", "没有装备", "现在无法交易", "战斗中无法存档",
            "没有角色可以使用"};
    public String[] miscText = new String[75];
    public String[] saveLabels = {"地点", "时间", "等级", "任务", "金钱"};
    public String[] questKindNames = {"进行中的任务", "已完成的任务"};
    public String[] statNames = {"力量", "敏捷", "体质", "智力", "精神", "", "等级", "属性点"};
    public String[] statTitles = {"基本属性"};
    // per skill group: its title, then its skills (GameScene.skillRanges)
    public String[] skillNames = {"剑术", "斩击", "重击", "旋风斩", "守护", "格挡", "铁壁", "挑衅", "战意", "怒吼", "狂暴", "坚忍", "火系",
            "火球", "烈焰", "陨石", "冰系", "冰箭", "冰墙", "暴风雪", "雷系", "雷击", "连锁闪电", "雷暴", "射术", "瞄准", "连射", "陷阱", "绊索",
            "爆炸陷阱", "野性", "鹰眼", "疾风", "猎豹", "治愈", "治疗", "净化", "复苏", "祝福", "暗影", "潜行", "背刺", "毒刃", "烟雾"};
    public String[] skillLabels = {"", "", "", "", "", "技能等级"};
    /**
     * Indexed by card id: 0 to 35 are equipment in runs of six of one kind, which PartyTest.card
     * finds in game.items, and 36 to 40 are the gems it finds in game.gems.
     */
    public String[] itemNames = {"铁剑", "钢剑", "骑士剑", "破军剑", "龙牙剑", "圣剑", "皮甲", "锁子甲", "骑士铠", "重铠", "龙鳞铠", "圣铠",
            "木杖", "橡木杖", "水晶杖", "星辰杖", "贤者杖", "神谕杖", "布袍", "丝袍", "法师袍", "星辰袍", "贤者袍", "神谕袍", "短弓", "长弓", "猎弓",
            "风行弓", "鹰羽弓", "神射弓", "皮衣", "猎装", "游侠甲", "风行甲", "鹰羽甲", "神射甲", "红宝石", "蓝宝石", "绿宝石", "黄宝石", "紫宝石"};
    /**
     * Indexed by the values in Card.actions: a card that is not worn showed 0 and 2, a worn one
     * with a gem 1 and 3, and a worn one without a gem 1 and 2.
     */
    public String[] actionNames = {"装备", "卸下", "镶嵌宝石", "取出宝石"};
    public String[] shopText = {"购买", "出售", "金钱", "价格", "", "金钱不足", "购买", "出售"};
    // gems 36 to 40
    public String[] itemDescriptions = {"红宝石：力量+2，攻击+5。", "蓝宝石：智力+2，法攻+5。", "绿宝石：体质+2，生命+30。",
            "黄宝石：敏捷+2，暴击率+3%。", "紫宝石：精神+2，火抗+2。"};
    // names of the Stats values, 9 to 56
    public String[] attributeNames = {"", "", "", "", "", "", "", "", "", "力量", "敏捷", "体质", "智力", "精神", "生命",
            "法力", "攻击", "防御", "法攻", "法防", "速度", "命中", "闪避", "暴击", "", "", "", "火抗", "冰抗", "雷抗", "风抗", "土抗",
            "暗抗", "生命回复", "法力回复", "韧性", "暴击率", "格挡率", "吸血率", "", "剑术", "守护", "战意", "火系", "冰系", "雷系", "",
            "射术", "陷阱", "", "野性", "治愈", "", "", "暗影", "", ""};
    public String[] eventListText = {"", "事件汇报"};

    /**
     * Every cell starts as an empty string, so the cells left unset below read as empty text
     * rather than null.
     */
    public TextTable() {
        for (int i = 0; i < miscText.length; i++) {
            miscText[i] = "";
        }
        miscText[0] = "档位";
        miscText[1] = "此档位已有记录";
        miscText[2] = "再按确定键覆盖";
        miscText[7] = "获得战利品";
        miscText[8] = "经验";
        miscText[9] = "金钱";
        miscText[10] = "收获";
        // Shown when the skill screen's point changes are confirmed, as PartyTest checks.
        miscText[11] = "点数分配已生效";
        miscText[12] = "确定吗？";
        miscText[14] = "确定出售吗？";
        miscText[15] = "该装备正在使用，按*键确认出售";
        miscText[16] = "确定购买吗？";
        miscText[17] = "暂时没有需要汇报的事情";
        miscText[18] = "左右键选择角色，确定键选定";
        miscText[50] = "升级！";
        // the marks of a higher, lower and equal value
        miscText[74] = "+-=";
    }
}
