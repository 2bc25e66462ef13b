package com.evvizo.jingitcore.model.engagement;

import com.evvizo.jingitcore.networking.InterpretException;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents an internal model of the EvvizoRetailers JSON. It is currently not taking advantage
 * of Gson parsing in the same way that EvvizoEngagement is.
 *
 * It has no deps.
 */
public class EvvizoRetailers implements Serializable {

    public int id;
    public String name;

    /**
     * Both "id" and "name" are required; org.json's getInt also accepts a numeric string. A
     * failure becomes InterpretException without being logged here.
     */
    public EvvizoRetailers(JSONObject jsonObject) throws InterpretException {
        try {
            id = jsonObject.getInt("id");
            name = jsonObject.getString("name");
        } catch (JSONException e) {
            throw new InterpretException(e);
        }
    }
}
