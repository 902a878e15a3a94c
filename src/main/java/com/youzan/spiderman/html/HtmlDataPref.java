/*
 * Holds HtmlData records keyed by string in one map, tagged with the PrefField annotation under
 * the name html_data_pref; get, put and remove pass straight to the HashMap, so an absent key
 * gives null.
 */
package com.youzan.spiderman.html;

import i6.PrefField;

import java.util.HashMap;
import java.util.Map;

public class HtmlDataPref {

    @PrefField("html_data_pref")
    private Map<String, HtmlData> mHtmlDataMap;

    public HtmlDataPref() {
        mHtmlDataMap = new HashMap<>();
    }

    public HtmlData getData(String key) {
        return mHtmlDataMap.get(key);
    }

    public void putData(String key, HtmlData data) {
        mHtmlDataMap.put(key, data);
    }

    public HtmlData removeData(String key) {
        return mHtmlDataMap.remove(key);
    }
}
