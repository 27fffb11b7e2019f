/*
 * Plain record that pairs a key with a name and holds no logic.
 */
package com.evnora.swirl.lib.model;

public class Pairing {
    public String key;
    public String name;
}
