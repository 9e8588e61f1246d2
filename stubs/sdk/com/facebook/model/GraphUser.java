// Stand-in for the Facebook Android SDK 3.x GraphUser (com.facebook.model.GraphUser): a Graph user's
// fields by their Graph names ("id", "first_name", "last_name", "email", ...).
package com.facebook.model;

import java.util.HashMap;
import java.util.Map;

public class GraphUser {
    private final Map<String, Object> mProperties;

    public GraphUser(Map<String, Object> properties) {
        mProperties = new HashMap<String, Object>(properties);
    }

    public String getId() {
        return (String) mProperties.get("id");
    }

    public String getFirstName() {
        return (String) mProperties.get("first_name");
    }

    public String getLastName() {
        return (String) mProperties.get("last_name");
    }

    public Object getProperty(String propertyName) {
        return mProperties.get(propertyName);
    }
}
