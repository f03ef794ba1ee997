package com.torrorio.httpcanary.ui.action;

/**
 * One query parameter or header row of a rewrite rule. type is the index picked in the type list:
 * follow the captured value, drop it, or set a custom value. index picks which of several
 * same-named entries the rule applies to.
 */
public class RewriteKeyValue {

    public static final int TYPE_FOLLOW = 0;
    public static final int TYPE_DISABLE = 1;
    public static final int TYPE_CUSTOM = 2;

    public String key;
    public String value;
    public int type;
    public int index;

    public RewriteKeyValue(String key, String value, int type) {
        this.key = key;
        this.value = value;
        this.type = type;
    }
}
