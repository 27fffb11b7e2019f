/*
 * Plain record of a note tied to a wine by wineKey, with public fields only.
 */
package com.evnora.swirl.lib.model;

import java.util.Date;

public class Note {
    public String body;
    public Date date;
    public String key;
    public double price;
    public int quantity;
    public double rating;
    public String wineKey;
    public String location;
}
