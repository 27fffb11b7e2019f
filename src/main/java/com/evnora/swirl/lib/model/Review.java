/*
 * Plain review record in which the rating is kept as text.
 */
package com.evnora.swirl.lib.model;

import java.util.Date;

public class Review {
    public String key;
    public String name;
    public String body;
    public String rating;
    public Date date;
}
