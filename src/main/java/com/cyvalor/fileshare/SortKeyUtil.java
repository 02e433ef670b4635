package com.cyvalor.fileshare;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * The text a name sorts by: each Chinese character becomes its pinyin, everything else stays as
 * it is. For example, "文件a" gives "wenjiana".
 */
public class SortKeyUtil
{
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static
    {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    }

    public static String getSortKey(String name)
    {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            String[] pinyin = null;
            try
            {
                pinyin = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            }
            catch (BadHanyuPinyinOutputFormatCombination e)
            {
            }
            // A character without pinyin, such as a letter or a digit, gives null.
            if (pinyin != null && pinyin.length > 0)
            {
                key.append(pinyin[0]);
            }
            else
            {
                key.append(c);
            }
        }
        return key.toString();
    }
}
