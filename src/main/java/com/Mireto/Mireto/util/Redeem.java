package com.Mireto.Mireto.util;

/**
 * A redeem as the API answers it, filled by Gson; created is an ISO date and time
 * ("2026-12-17T10:20:30.123").
 */
public class Redeem {

    private Integer id;
    private Integer reward_id;
    private Integer location_id;
    private String email;
    private String created;

    public Integer getId() {
        return id;
    }

    public Integer getLocation_id() {
        return location_id;
    }

    public String getEmail() {
        return email;
    }

    public String getCreated() {
        return created;
    }
}
