/*
 * Gson fills this snapshot of the server's advert by reflection: addState picks the ad source, and
 * PREF rotates through the apps list.
 */
package com.app.media.moneitizing.model;

import java.util.List;

/**
 * The promotion server's advert for a host app: its state and the apps it promotes.
 */
public class Advertisement
{
    private String id;
    /** 0 promotion card, 1 Google banner, 2 Facebook path, 3 promotion card on keyboards. */
    private int addState;
    private List<AppData> apps;

    public String getId()
    {
        return id;
    }

    public int getAddState()
    {
        return addState;
    }

    public List<AppData> getApps()
    {
        return apps;
    }
}
