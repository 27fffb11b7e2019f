/*
 * Key and name record; Wine holds a list of these under taginfo.
 */
package com.evnora.swirl.lib.model;

public class Tag {
    public String key;
    public String name;
}
