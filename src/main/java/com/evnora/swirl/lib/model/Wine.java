/*
 * Wine record that Gson maps to and from JSON. SerializedName sets JSON keys that differ from the
 * field names: code for key, image for image_URI, tags for keywords, taginfo for the Tag list and
 * link for link_URI. Expose marks the fields that a Gson built to honor that annotation reads and
 * writes, including the nested Note. reviews lacks Expose, so such a Gson leaves it out.
 */
package com.evnora.swirl.lib.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Wine {
    @SerializedName("code") @Expose
    public String key;
    @Expose
    public String type;
    @Expose
    public Note note;
    @Expose
    public double price;
    @Expose
    public String winery;
    @Expose
    public String varietal;
    @Expose
    public String name;
    @Expose
    public String vintage;
    @SerializedName("image") @Expose
    public String image_URI;
    @Expose
    public String region;
    @SerializedName("tags") @Expose
    public String keywords;
    @SerializedName("taginfo") @Expose
    public List<Tag> tags;
    @Expose
    public String source;
    @Expose
    public String wm_notes;
    @Expose
    public double snoothrank;
    public List<Review> reviews;
    @SerializedName("link") @Expose
    public String link_URI;
    @Expose
    public boolean available;
    @Expose
    public String barcode;
}
