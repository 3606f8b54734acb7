package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

/**
 * Stand-in for the APICloud engine's call context: the options a page script passed to one
 * jsmethod, and its answers, handed to whoever runs the module.
 */
public class UZModuleContext {

    public interface Answer {
        void success(JSONObject ret, boolean delete);

        void error(JSONObject ret, JSONObject err, boolean delete);
    }

    private final JSONObject options;
    private final Answer answer;

    public UZModuleContext(JSONObject options, Answer answer) {
        this.options = options;
        this.answer = answer;
    }

    /**
     * As org.json's optString: "" when the option is missing, JSON text for an object.
     */
    public String optString(String name) {
        return options.optString(name);
    }

    public void success(JSONObject ret, boolean delete) {
        answer.success(ret, delete);
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        answer.error(ret, err, delete);
    }
}
