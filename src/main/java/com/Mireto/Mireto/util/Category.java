package com.Mireto.Mireto.util;

/**
 * A reward category as App creates it: the API's category id, its name, and the resources and
 * colour the screens show it with.
 */
public class Category {

    private int id;
    private String name;
    private int image;
    private int icon;
    private int icon_gray;
    private int color;
    private int marker_img;

    public Category(int id, String name, int image, int icon, int icon_gray, int color, int marker_img) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.icon = icon;
        this.icon_gray = icon_gray;
        this.color = color;
        this.marker_img = marker_img;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getImage() {
        return image;
    }

    public int getIcon() {
        return icon;
    }

    public int getIcon_gray() {
        return icon_gray;
    }

    public int getColor() {
        return color;
    }

    public int getMarker_img() {
        return marker_img;
    }
}
