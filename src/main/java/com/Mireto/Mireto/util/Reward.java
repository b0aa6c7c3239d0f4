/*
 * Serializable data holder for one reward: text fields, image references, flags and a list of
 * Location entries, with plain getters and setters and one lookup of a location by id. Every field
 * has a reference type, so any unset value reads back as null. Unboxing a missing Boolean or
 * Integer, for example in if (getPrepay()), throws NullPointerException. Java serialization of an
 * instance also needs each stored Location to be serializable.
 */
package com.Mireto.Mireto.util;

import java.io.Serializable;
import java.util.List;

public class Reward implements Serializable {

    /**
     * Field names are in snake_case. If an instance is filled by Gson, as GsonVolleyRequest does
     * for its target class, each name must equal its JSON key, so renaming a field leaves it null
     * without any error.
     */
    private String about;
    private String brochure;
    private String created;
    private String default_identification_instructions;
    private String detail;
    private String detail_plain;
    private Boolean identification_mode;
    private String image;
    private String modified;
    private String name;
    /**
     * Held as a String rather than a number, so comparing two values compares text: "10" sorts
     * before "9".
     */
    private String priority;
    private Integer reward_category_id;
    private String summary_1;
    private String summary_2;
    private String summary_3;
    private String term;
    private String term_contact;
    private String term_identification;
    private String term_other;
    private String term_plain;
    private String term_validity;
    private String thumbnail_image;
    private String validity_field;
    private String website_url;
    private String men_invalidate;

    /**
     * These flags have three states: true, false and null. Boolean.TRUE.equals(getPrepay()) treats
     * null as false without throwing.
     */
    private Boolean prepay;
    private Boolean can_validate;

    /**
     * Stays null until setLocations is called, and getLocationById needs it set.
     */
    private List<Location> locations;

    /**
     * Boxed, so it can be null, and comparing two ids with == compares references for values
     * outside Integer's small cached range (-128 to 127); use equals.
     */
    private Integer id;

    public Integer getId() {
        return  id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getAbout() {
        return about;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public String getBrochure() {
        return brochure;
    }

    public void setBrochure(String brochure) {
        this.brochure = brochure;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getDefault_identification_instructions() {
        return default_identification_instructions;
    }

    public void setDefault_identification_instructions(String default_identification_instructions) {
        this.default_identification_instructions = default_identification_instructions;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getDetail_plain() {
        return detail_plain;
    }

    public void setDetail_plain(String detail_plain) {
        this.detail_plain = detail_plain;
    }

    public Boolean getIdentification_mode() {
        return identification_mode;
    }

    public void setIdentification_mode(Boolean identification_mode) {
        this.identification_mode = identification_mode;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getModified() {
        return modified;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public Integer getReward_category_id() {
        return reward_category_id;
    }

    public void setReward_category_id(Integer reward_category_id) {
        this.reward_category_id = reward_category_id;
    }

    public String getSummary_1() {
        return summary_1;
    }

    public void setSummary_1(String summary_1) {
        this.summary_1 = summary_1;
    }

    public String getSummary_2() {
        return summary_2;
    }

    public void setSummary_2(String summary_2) {
        this.summary_2 = summary_2;
    }

    public String getSummary_3() {
        return summary_3;
    }

    public void setSummary_3(String summary_3) {
        this.summary_3 = summary_3;
    }

    public String getTerm() {
        return term;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    public String getTerm_contact() {
        return term_contact;
    }

    public void setTerm_contact(String term_contact) {
        this.term_contact = term_contact;
    }

    public String getTerm_identification() {
        return term_identification;
    }

    public void setTerm_identification(String term_identification) {
        this.term_identification = term_identification;
    }

    public String getTerm_other() {
        return term_other;
    }

    public void setTerm_other(String term_other) {
        this.term_other = term_other;
    }

    public String getTerm_plain() {
        return term_plain;
    }

    public void setTerm_plain(String term_plain) {
        this.term_plain = term_plain;
    }

    public String getTerm_validity() {
        return term_validity;
    }

    public void setTerm_validity(String term_validity) {
        this.term_validity = term_validity;
    }

    public String getThumbnail_image() {
        return thumbnail_image;
    }

    public void setThumbnail_image(String thumbnail_image) {
        this.thumbnail_image = thumbnail_image;
    }

    public String getValidity_field() {
        return validity_field;
    }

    public void setValidity_field(String validity_field) {
        this.validity_field = validity_field;
    }

    public String getWebsite_url() {
        return website_url;
    }

    public void setWebsite_url(String website_url) {
        this.website_url = website_url;
    }

    public List<Location> getLocations() {
        return locations;
    }

    /**
     * The list is stored as given, not copied, so later changes the caller makes to it show up
     * here and in getLocationById.
     */
    public void setLocations(List<Location> locations) {
        this.locations = locations;
    }

    public Boolean getPrepay() {
        return prepay;
    }

    public void setPrepay(Boolean prepay) {
        this.prepay = prepay;
    }

    public Boolean getCan_validate() {
        return can_validate;
    }

    public void setCan_validate(Boolean can_validate) {
        this.can_validate = can_validate;
    }

    public String getMen_invalidate() {
        return men_invalidate;
    }

    public void setMen_invalidate(String men_invalidate) {
        this.men_invalidate = men_invalidate;
    }

    /**
     * Linear scan that returns the first location whose id matches, or null when none does or the
     * list is empty. With ids 4, 7, 7, a call with 7 returns the second entry. Throws
     * NullPointerException if locations was never set or was set to null.
     */
    public Location getLocationById(int id) {

        Location location = null;

        for(Location l : locations) {
            if (l.getId() == id) {
                location = l;
                break;
            }
        }

        return location;
    }
}
