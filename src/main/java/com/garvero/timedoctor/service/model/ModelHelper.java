package com.garvero.timedoctor.service.model;

import de.greenrobot.dao.query.WhereCondition;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModelHelper
{
    /**
     * NAME equal to the name, which is a parameter with its % and _ escaped so they match only
     * themselves. LIKE compares ASCII letters case-insensitively.
     */
    public static WhereCondition conditionNameIs(String name)
    {
        return new WhereCondition.StringCondition("NAME LIKE ? ESCAPE '\\'", name.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_"));
    }

    /**
     * True only when the first "/digits." segment parses to exactly userId. A null argument, no
     * match, stray hyphens or a number too large for int all give false.
     */
    public static boolean validateAvatarUrl(String avatarUrl, Integer userId)
    {
        if (avatarUrl == null || userId == null)
            return false;

        Matcher matcher = Pattern.compile(ModelConstants.PATTERN_AVATAR_VALIDATION).matcher(avatarUrl);
        if (matcher.find())
        {
            try
            {
                Integer avatarId = Integer.parseInt(matcher.group(1));
                return avatarId.equals(userId);
            }
            catch (NumberFormatException ex)
            {
                return false;
            }
        }

        return false;
    }
}
