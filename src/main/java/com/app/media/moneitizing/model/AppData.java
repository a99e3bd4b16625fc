/*
 * Holds one promoted app's texts, link and colours as Gson reads them from the advert JSON. Text
 * getters return the stored strings unchanged. Colour getters run Color.parseColor on every call,
 * so a missing or malformed colour string makes only that getter throw, at the moment it is read
 * rather than when the advert is parsed.
 */
package com.app.media.moneitizing.model;

import android.graphics.Color;

/**
 * One promoted app of an advert. Colours arrive as "#RRGGBB" strings.
 */
public class AppData
{
    private String id;
    private String name;
    private String packageName;
    private String icon;
    private String accountName;
    private String desc1;
    private String desc2;
    private String desc3;
    private String desc4;
    private String desc5;
    private String installText;
    private String UTPLink;
    private String backgroundColor;
    private String titleTextColor;
    private String descTextColor;
    private String accountNameTextColor;
    private String installTextColor;
    private String installBgColor;
    private String aDBgColor;

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getPackageName()
    {
        return packageName;
    }

    public String getIcon()
    {
        return icon;
    }

    public String getAccountName()
    {
        return accountName;
    }

    /**
     * BannerTest expects the card to cycle desc1 to desc5 and to skip slots that are empty.
     */
    public String getDesc1()
    {
        return desc1;
    }

    public String getDesc2()
    {
        return desc2;
    }

    public String getDesc3()
    {
        return desc3;
    }

    public String getDesc4()
    {
        return desc4;
    }

    public String getDesc5()
    {
        return desc5;
    }

    public String getInstallText()
    {
        return installText;
    }

    public String getUTPLink()
    {
        return UTPLink;
    }

    /**
     * The colour is parsed on each call. A six-digit string gets full alpha, so "#2E7D32" gives
     * 0xFF2E7D32.
     */
    public int getBackgroundColor()
    {
        return Color.parseColor(backgroundColor);
    }

    public int getTitleTextColor()
    {
        return Color.parseColor(titleTextColor);
    }

    public int getDescTextColor()
    {
        return Color.parseColor(descTextColor);
    }

    public int getAccountNameTextColor()
    {
        return Color.parseColor(accountNameTextColor);
    }

    public int getInstallTextColor()
    {
        return Color.parseColor(installTextColor);
    }

    public int getInstallBgColor()
    {
        return Color.parseColor(installBgColor);
    }

    public int getaDBgColor()
    {
        return Color.parseColor(aDBgColor);
    }
}
