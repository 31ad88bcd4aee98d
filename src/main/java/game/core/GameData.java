/*
 * Groups static tables for four billing points, three promoted games and ranking identifiers. The
 * per-point arrays are parallel: index i in each of them, from prompts and flags to numbers and
 * codes, describes the same billing point, so adding a point means extending every such array
 * together with itemCount. priceLevels is the only table that is not final, so its entries can
 * change at run time. The activation price string is derived from the first priceCounts entry,
 * giving "4".
 */
package game.core;

/**
 * {@code GameData} — 计费点、更多游戏与联网排行的常量表（RankingScreen、TextConstants 读取）。
 * 计费点：0--正版激活（开启后续关卡） 1--购买金币 2--原地复活 3--甲虫升级
 */
public final class GameData {
	/** 计费点个数 */
	public static final int itemCount = 4;
	/** 每个计费点需发送的短信条数（JAD 属性 FeeMode 为 1 时 0 号改为 1 条） */
	public static int[] priceLevels = {2, 1, 1, 1};
	/** 每个计费点的信息费（元） */
	public static final int[] priceCounts = {4, 2, 2, 2};
	/** 计费说明（后接价格） */
	public static final String[] introTexts = {
		"激活正版游戏，开启后续全部关卡！",
		"购买1000金币，商店道具任你挑选！",
		"原地复活，继续冒险！",
		"甲虫升至8级，决斗更加强大！"
	};
	/** 发送短信时的提示 */
	public static final String[] successMessages = {"正在发送短信", "正在发送短信", "正在发送短信", "正在发送短信"};
	/** 发送成功的提示，之后发放道具 */
	public static final String[] sendingStatus = {
		"激活成功，后续关卡已全部开启！",
		"购买成功，获得1000金币！",
		"复活成功，继续冒险吧！",
		"甲虫升级成功，已升至8级！"
	};
	/** 发送失败的提示 */
	public static final String[] failureMessages = {
		"短信发送失败，是否重试？",
		"短信发送失败，是否重试？",
		"短信发送失败，是否重试？",
		"短信发送失败，是否重试？"
	};
	/** true--永久道具：记录已发条数，付清后不再收费；false--每次购买都收费 */
	public static final boolean[] enabledFlags = {true, false, false, true};
	/** true--按各计费点的号码与指令发送；false--只发测试短信 */
	public static final boolean debugEnabled = true;
	/** 计费短信的号码 */
	public static final String[] phoneNumbers = {"5550100", "5550101", "5550102", "5550103"};
	/** 计费短信的指令 */
	public static final String[] commandCodes = {"QJZD0", "QJZD1", "QJZD2", "QJZD3"};
	/** 按金额计费（FeeMode 为 0）时的渠道号与计费点号 */
	public static final String[] channelCodes = {"0001", "0001", "0001", "0001"};
	/**
	 * Point codes for the same mode, matched to channelCodes by index.
	 */
	public static final String[] stepCodes = {"001", "002", "003", "004"};
	/** 更多游戏：三款推荐游戏的名称 */
	public static final String[][] headlines = {
		{"星空小勇士"},
		{"极速飞车手"},
		{"快乐小农场"}
	};
	/** 更多游戏：三款推荐游戏的介绍，每款三行 */
	public static final String[][] descriptions = {
		{"横版动作冒险", "勇闯星空十二关", "收集能量救出伙伴"},
		{"刺激竞速游戏", "十条赛道任你驰骋", "氮气加速超越对手"},
		{"轻松休闲游戏", "播种浇水收获果实", "经营你的小农场"}
	};
	/** 联网排行：游戏号、渠道号（数字） */
	public static final String deviceModel = "73";
	/**
	 * Kept as a digit string, like deviceModel.
	 */
	public static final String packageId = "1";
	/** 激活价格（元） */
	public static final String packagePrice = String.valueOf(priceCounts[0]);
}
