// Stand-in for the Batch SDK (com.batch.android), which no registry serves: reads the deeplink
// ("l") from the JSON of a push's "com.batch" extra.
package com.batch.android;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class BatchPushPayload {
    private final String deeplink;

    private BatchPushPayload(String deeplink) { this.deeplink = deeplink; }

    public String getDeeplink() { return deeplink; }

    /** The payload of a Batch push, or null when the extras hold none. */
    public static BatchPushPayload payloadFromReceiverExtras(Bundle extras) {
        Object data = extras != null ? extras.get("com.batch") : null;
        if (data == null) return null;
        try {
            JSONObject json = new JSONObject(data.toString());
            return new BatchPushPayload(json.has("l") ? json.getString("l") : null);
        } catch (JSONException e) {
            return null;
        }
    }
}
