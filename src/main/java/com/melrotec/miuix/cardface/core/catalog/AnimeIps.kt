/*
 * Decides whether a card title belongs to an anime or related IP, and maps a title to a shared
 * group label. isAnime trims the text, then accepts either an exact match against a fixed title
 * set or a case-insensitive keyword substring match. groupFor works on its own and returns the
 * first group whose key appears in the title, or the title unchanged. Neither method keeps state,
 * so they can be called in any order.
 */
package com.melrotec.miuix.cardface.core.catalog

internal object AnimeIps {
    /**
     * Matched only against the whole trimmed text and case-sensitively, so a title with extra
     * words must rely on the keyword list instead.
     */
    private val exact = setOf(
        "初音未来", "世界计划：无法歌唱的初音未来", "BanG Dream!", "偶像梦幻祭2", "未定事件簿",
        "光与夜之恋", "奇迹暖暖", "恋与深空", "命运-冠位指定", "明日方舟", "少女前线2：追放",
        "蔚蓝档案", "碧蓝航线", "鸣潮", "重返未来：1999", "尘白禁区", "幻塔", "少女乐队的呐喊",
        "迷宫饭", "文豪野犬", "名侦探柯南", "龙珠Z", "机动战士高达", "天官赐福动画", "狐妖小红娘",
        "赛尔号", "东方Project·不可思议的幻想乡", "沧元图", "牧神记", "人鱼陷落",
        "我家大师兄脑子有坑", "凸变英雄X", "雄狮少年2", "你的颜色", "海虎", "火凤燎原",
        "长歌行", "喜羊羊与灰太狼", "加菲猫", "姆明", "米菲miffy", "拓麻歌子", "星瞳", "真白花音",
        "美月もも", "早稻叽", "艾露露Ailurus", "真红莉爱", "艾尔莎_Channel", "2233",
        "黑色信标", "新月同行", "无期迷途", "胜利女神：新的希望", "花亦山心之月", "忘川风华录",
        "剑与远征:启程", "冲呀！饼干人：王国", "P5X", "MUSEDASH", "转生大作战",
        "不/存在的你，和我", "梦乐园", "奥比岛", "艾丝乐小兔", "BanG Dream！", "少女前线", "碧蓝档案",
    )

    /**
     * Each keyword is searched as a case-insensitive substring, so short entries such as "转生"
     * match any title containing them.
     */
    private val keywords = listOf(
        "初音", "碧蓝", "蔚蓝", "少女前线", "少前", "追放", "明日方舟", "崩坏", "原神", "鸣潮",
        "幻塔", "尘白", "无期迷途", "重返未来", "恋与", "未定事件簿", "偶像梦幻祭", "光与夜",
        "奇迹暖暖", "命运-冠位", "FGO", "高达", "战双", "深空之眼", "阴阳师", "第七史诗",
        "白荆回廊", "天气之子", "你的颜色", "剑与远征", "饼干人", "哔哩哔哩", "乐正绫", "洛天依",
        "言和", "墨清弦", "伞少女梦谈", "龙族", "未来有你", "茈凌", "bangdream", "BanG",
        "名侦探柯南", "龙珠", "迷宫饭", "文豪野犬", "天官赐福", "狐妖", "沧元图", "牧神记",
        "长歌行", "火凤燎原", "海虎", "凸变英雄", "雄狮少年", "你的颜色", "赛马娘", "孤独摇滚",
        "芙莉莲", "间谍过家家", "咒术回战", "鬼灭", "排球少年", "我推的孩子", "转生", "异世界",
        "VOCALOID", "Project SEKAI", "虚拟主播", "VTuber",
    )

    fun isAnime(text: String): Boolean {
        val clean = text.trim()
        // Blank or whitespace-only input is rejected before any lookup.
        if (clean.isEmpty()) return false
        if (exact.contains(clean)) return true
        // For example, "崩坏：星穹铁道" is not in the exact set but contains "崩坏", so it returns true.
        return keywords.any { clean.contains(it, ignoreCase = true) }
    }

    fun groupFor(title: String): String {
        val groups = listOf(
            "碧蓝档案" to listOf("碧蓝档案", "蔚蓝档案"),
            "碧蓝航线" to listOf("碧蓝航线"),
            "少女前线" to listOf("少前", "追放"),
            "初音未来" to listOf("初音", "未来有你"),
            "BanG Dream!" to listOf("bangdream", "BanG"),
            "白荆回廊" to listOf("白荆回廊"),
            "天气之子" to listOf("天气之子"),
            "重返未来" to listOf("重返未来"),
            "尘白禁区" to listOf("尘白"),
            "你的颜色" to listOf("你的颜色"),
            "剑与远征" to listOf("剑与远征"),
            "哔哩哔哩" to listOf("哔哩哔哩"),
            "崩坏" to listOf("崩坏"),
            "冲呀！饼干人" to listOf("饼干人"),
            "乐正绫" to listOf("乐正绫"),
            "洛天依" to listOf("洛天依"),
            "言和" to listOf("言和"),
            "墨清弦" to listOf("墨清弦"),
            "伞少女梦谈" to listOf("伞少女梦谈"),
            "深空之眼" to listOf("深空之眼"),
            "阴阳师" to listOf("阴阳师"),
            "龙族" to listOf("龙族"),
            "幻塔" to listOf("幻塔"),
            "战双帕弥什" to listOf("战双"),
            "第七史诗" to listOf("第七史诗"),
            "鸣潮" to listOf("鸣潮"),
            "茈凌" to listOf("茈凌"),
        )
        // List order decides ties because the first hit wins, and the title is not trimmed here:
        // "蔚蓝档案" maps to "碧蓝档案", while "迷宫饭" matches no key and comes back unchanged.
        return groups.firstOrNull { (_, keys) -> keys.any { title.contains(it, ignoreCase = true) } }?.first ?: title
    }
}
