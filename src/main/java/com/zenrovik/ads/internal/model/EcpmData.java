/*
 * Holds the server's eCPM reply: a reference value, the fetch time and a list of network id and
 * worth pairs. deserialize fills it from JSON text and toJson writes the same keys back, so a
 * stored copy can be read again with deserialize.
 */
package com.zenrovik.ads.internal.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * eCPM reference value and per-network eCPMs from the server. fetch_time is the server time (s)
 * of the fetch; it is stored with the list, so toJson keeps it.
 */
public class EcpmData implements JsonDeserializable {
    private double refer_value;
    private long fetch_time;
    private List<Ecpm> list;

    public double getRefer_value() {
        return refer_value;
    }

    public long getFetch_time() {
        return fetch_time;
    }

    public void setFetch_time(long fetch_time) {
        this.fetch_time = fetch_time;
    }

    public List<Ecpm> getList() {
        return list;
    }

    @Override
    public void deserialize(String json, Type type) throws Exception {
        JSONObject jsonObject = new JSONObject(json);
        // Missing or non-numeric values fall back to 0 for both refer_value and fetch_time.
        refer_value = jsonObject.optDouble("refer_value", 0);
        fetch_time = jsonObject.optLong("fetch_time");
        // The list is always replaced with a new one, empty when the key is absent or not an
        // array, so getList is non-null after deserialize.
        list = new ArrayList<>();
        JSONArray array = jsonObject.optJSONArray("list");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                // Non-object entries are skipped; an entry without network_id gets "" and one
                // without worth gets 0.
                if (item != null) {
                    Ecpm ecpm = new Ecpm();
                    ecpm.network_id = item.optString("network_id");
                    ecpm.worth = item.optDouble("worth", 0);
                    list.add(ecpm);
                }
            }
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("refer_value", refer_value);
        jsonObject.put("fetch_time", fetch_time);
        JSONArray array = new JSONArray();
        // A list still null, as before any deserialize, is written as an empty array.
        if (list != null) {
            for (Ecpm ecpm : list) {
                JSONObject item = new JSONObject();
                item.put("network_id", ecpm.getNetwork_id());
                item.put("worth", ecpm.getWorth());
                array.put(item);
            }
        }
        jsonObject.put("list", array);
        return jsonObject;
    }

    public static class Ecpm {
        private String network_id;
        private double worth;

        public String getNetwork_id() {
            return network_id;
        }

        public double getWorth() {
            return worth;
        }
    }
}
