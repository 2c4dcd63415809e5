/*
 * Holds metadata for one widget; its item number and version are the only values readable through
 * accessors.
 */
package com.drabetec.bukiphone.services.dom;

public class WidgetInfo {

    String id;
    String title;
    String shortDesc;
    String launchLocation;
    String itemNum;
    int version;
    String[] files;

    public String getItemNum(){
        return itemNum;
    }

    public int getVersion(){
        return version;
    }

}
