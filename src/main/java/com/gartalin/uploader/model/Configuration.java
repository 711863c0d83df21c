/*
 * Writes the uploader settings from a JavaScript config map into the app's default
 * SharedPreferences. The broadcast receivers later read keys from there, such as continuousUpload
 * and deleteVideoAfterUpload. A single lazily created instance is shared. context(...) must be
 * called before store(...), because store opens the preferences through that context.
 */
package com.gartalin.uploader.model;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import java.io.Serializable;

public class Configuration implements Serializable{

    private static Configuration instance;
    private ReactApplicationContext context;

    public static Configuration getInstance() {
        if(instance == null){
            instance = new Configuration();
        }
        return instance;
    }

    /**
     * Reads every key without a fallback value, including the nested endpoints map with its four
     * entries. The endpoint URLs are flattened into keys prefixed with "endpoint.", e.g.
     * endpoints.me becomes "endpoint.me".
     */
    public void store(ReadableMap config) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("uploadOnStartup", config.getBoolean("uploadOnStartup"));
        editor.putBoolean("deleteVideoAfterUpload", config.getBoolean("deleteVideoAfterUpload"));
        editor.putBoolean("continuousUpload", config.getBoolean("continuousUpload"));
        editor.putBoolean("uploadOverMobile", config.getBoolean("uploadOverMobile"));
        editor.putString("baseApiUrl", config.getString("baseApiUrl"));

        editor.putString("endpoint.authenticate", config.getMap("endpoints").getString("authenticate"));
        editor.putString("endpoint.me", config.getMap("endpoints").getString("me"));
        editor.putString("endpoint.createVideo", config.getMap("endpoints").getString("createVideo"));
        editor.putString("endpoint.completeVideo", config.getMap("endpoints").getString("completeVideo"));

        editor.apply();
        editor.commit();

    }

    /**
     * Returns this so calls can be chained, as in getInstance().context(ctx).store(map).
     */
    public Configuration context(ReactApplicationContext context) {
        this.context = context;
        return this;
    }
}
