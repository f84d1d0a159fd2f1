/*
 * Turns the 256-byte text record of an ID card into a UserInfo. parse cuts fixed byte ranges from
 * the record, and text decodes each range as UTF-16LE and trims its padding. Sex and nation codes
 * are then replaced by their names where known.
 */
package com.ks.serial.utils;

import java.nio.charset.StandardCharsets;

/**
 * 解析身份证文字信息: 256 字节, UTF-16LE, 以空格补齐
 */
public class ParsePersonData {
    private static final String[] NATIONS = {"汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依", "朝鲜",
            "满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳",
            "佤", "畲", "高山", "拉祜", "水", "东乡", "纳西", "景颇", "柯尔克孜", "土",
            "达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南", "仡佬", "锡伯", "阿昌", "普米",
            "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂", "保安", "裕固", "京", "塔塔尔",
            "独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺"};

    /**
     * Each field is a fixed byte range at two bytes per character, so name 0–29 holds 15
     * characters and address 52–121 holds 35. The last field ends at byte 220, so shorter data
     * makes the String constructor throw IndexOutOfBoundsException. Bytes 220–255 are never read.
     */
    public static UserInfo parse(byte[] data) {
        UserInfo userInfo = new UserInfo();
        userInfo.name = text(data, 0, 30);
        String sex = text(data, 30, 2);
        // A sex code other than 1 or 2 is passed through as decoded, so "9" stays "9".
        userInfo.sex = "1".equals(sex) ? "男" : "2".equals(sex) ? "女" : sex;
        userInfo.nation = nation(text(data, 32, 4));
        userInfo.brithday = text(data, 36, 16);
        userInfo.address = text(data, 52, 70);
        userInfo.id = text(data, 122, 36);
        userInfo.issue = text(data, 158, 30);
        userInfo.exper = text(data, 188, 16);
        userInfo.exper2 = text(data, 204, 16);
        return userInfo;
    }

    /**
     * Compares the code with "01" to "56", the array position plus one, so "56" gives 基诺. A code
     * without its leading zero, such as "1", or one out of range, such as "57", is returned
     * unchanged.
     */
    private static String nation(String code) {
        for (int i = 0; i < NATIONS.length; i++) {
            if (code.equals(String.format("%02d", i + 1))) {
                return NATIONS[i];
            }
        }
        return code;
    }

    private static String text(byte[] data, int offset, int length) {
        return new String(data, offset, length, StandardCharsets.UTF_16LE).trim();
    }
}
