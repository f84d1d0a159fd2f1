/*
 * Builds card records as fixed-width, space-padded text encoded UTF-16LE. It checks that
 * ParsePersonData decodes and trims every field and maps the sex and nation codes.
 */
package com.ks.serial.utils;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ParsePersonDataTest {
    private static UserInfo parse(String sex, String nation) {
        // The widths 15, 1, 2, 8, 35, 18, 15, 8, 8 and 18 characters are half the byte lengths
        // parse cuts. They add up to 128 characters, or 256 bytes. A value longer than its width
        // is not cut and would shift every later field.
        String text = String.format("%-15s%-1s%-2s%-8s%-35s%-18s%-15s%-8s%-8s%-18s", "李明", sex, nation, "19900101",
                "北京市东城区示例路1号", "110101199001010011", "北京市公安局东城分局", "20200101", "20300101", "");
        return ParsePersonData.parse(text.getBytes(StandardCharsets.UTF_16LE));
    }

    @Test
    public void fieldsComeOutTrimmedAndDecoded() {
        UserInfo userInfo = parse("1", "01");
        assertEquals("李明", userInfo.name);
        assertEquals("19900101", userInfo.brithday);
        assertEquals("北京市东城区示例路1号", userInfo.address);
        assertEquals("110101199001010011", userInfo.id);
        assertEquals("北京市公安局东城分局", userInfo.issue);
        assertEquals("20200101", userInfo.exper);
        assertEquals("20300101", userInfo.exper2);
    }

    @Test
    public void codesAreShownByNameAndUnknownCodesKept() {
        assertEquals("男", parse("1", "01").sex);
        assertEquals("女", parse("2", "01").sex);
        // Codes with no name come back as decoded: sex 9, and nation 57, one past the last of the
        // 56 names.
        assertEquals("9", parse("9", "01").sex);
        assertEquals("汉", parse("1", "01").nation);
        assertEquals("基诺", parse("1", "56").nation);
        assertEquals("57", parse("1", "57").nation);
    }
}
