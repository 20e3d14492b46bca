// Stand-in for the Batch SDK (com.batch.android), which no registry serves: the configuration,
// holding the API key it is given.
package com.batch.android;

public class Config {
    public final String apiKey;

    public Config(String apiKey) { this.apiKey = apiKey; }
}
