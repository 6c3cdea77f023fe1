package com.quanetor;

/**
 * 权限升级小助手
 */
public class RightUpdaterHelper
{
    /**
     * 左权限值是否包含右权限值
     * @param leftValue 左权限值
     * @param rightValue 右权限值
     * @return 左权限值总包含右权限值，则返回true；否则，返回false
     */
    public static boolean containsValue(long leftValue, long rightValue)
    {
        // Because of this early check, a numerically larger value is never treated as covering a
        // smaller one. Past it, true means every bit of rightValue is also set in leftValue; e.g.
        // 0b110 contains 0b010.
        if(leftValue < rightValue) return false;
        if(leftValue == rightValue) return true;
        
        if(((leftValue ^ rightValue) & (~leftValue)) == 0) return true;
        
        return false;
    }
}
