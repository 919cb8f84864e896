/*
 * Wraps a JSONObject so each read returns null, or false for booleans, when a key is missing or
 * holds JSON null, instead of throwing. The converters use it for optional fields.
 */
package com.telvabex.vahs.calfbook.sync.converters;

import java.math.BigDecimal;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONWrapper {
    private final JSONObject json;

    public JSONWrapper(JSONObject json) {
        this.json = json;
    }

    public boolean getBoolean(String name) throws JSONException {
        return json.isNull(name) ? false : json.getBoolean(name);
    }

    public Date getDate(String name) throws JSONException {
        return json.isNull(name) ? null : new Date(json.getLong(name));
    }

    public BigDecimal getBigDecimal(String name) throws JSONException {
        // Reading through the string form keeps the exact decimal digits; a non-numeric value
        // throws NumberFormatException.
        return json.isNull(name) ? null : new BigDecimal(json.getString(name));
    }

    public Double getDouble(String name) throws JSONException {
        return json.isNull(name) ? null : json.getDouble(name);
    }

    public Short getShort(String name) throws JSONException {
        // The int is narrowed without a range check, so 70000 becomes 4464.
        return json.isNull(name) ? null : (short) json.getInt(name);
    }

    public Integer getInt(String name) throws JSONException {
        return json.isNull(name) ? null : json.getInt(name);
    }

    public Long getLong(String name) throws JSONException {
        return json.isNull(name) ? null : json.getLong(name);
    }

    public String getString(String name) throws JSONException {
        return json.isNull(name) ? null : json.getString(name);
    }

    public Object get(String name) throws JSONException {
        return json.isNull(name) ? null : json.get(name);
    }

}
