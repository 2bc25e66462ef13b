/*
 * Holds one answer choice that Gson fills from answerId and answerText, and copies both values
 * into a response parameter map.
 */
package com.evvizo.jingitcore.model.engagement;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;

public class Answer implements Serializable {

    @SerializedName("answerId")
    private int answerId;
    @SerializedName("answerText")
    private String answerText;

    public Answer() { }


    /**
     * Builds a new map on each call under the JSON key names, with answerId boxed to Integer.
     */
    public final HashMap<String, Object> getResponseParams() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("answerId", answerId);
        map.put("answerText", answerText);
        return map;
    }


    public final int getAnswerId() {
        return answerId;
    }

    public final String getAnswerText() {
        return answerText;
    }
}
