/**
 * Fixed Chinese labels for the battle, field, system, save-slot, sell, music-level and title
 * menus. skillNames, skillPrices and skillCosts are parallel arrays of five entries each, so one
 * index gives a skill's name, price and cost together.
 */
public final class MenuText {

    public static final String[] battleMenu = {"攻", "武", "物", "逃"};
    public static final String[] fieldMenu = {"状态", "物品", "装备", "武艺", "系统"};
    public static final String[] systemMenu = {"保存", "读取", "音乐", "退出"};
    public static final String[] slotMenu = {"进度壹", "进度贰", "进度叁"};
    public static final String[] sellMenu = {"物品", "装备"};
    public static final String[] musicLevels = {"强", "中", "弱", "关"};
    public static final String[] titleMenu = {"新的历程", "旧的回忆", "音乐选项", "系统帮助", "关于我们", "金盘洗手"};
    public static final String[] skillNames = {"月光刃", "千翼飞", "斗转星移", "漫天飞雪", "万象归一"};
    public static final int[] skillPrices = {50, 80, 100, 120, 140};
    public static final int[] skillCosts = {35, 45, 55, 85, 110};
}
