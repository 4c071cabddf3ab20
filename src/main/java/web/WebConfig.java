package web;

import java.util.ArrayList;
import java.util.HashMap;

// The app's web settings
public class WebConfig {
    // Scripts run in every page
    public static WebConfigEntries entries = new WebConfigEntries();
    // A name found in a request's path -> the asset path that answers it
    public static HashMap<String, String> assetMap = new HashMap<>();
    // The only http(s) URLs that pages may open; others are not loaded
    public static ArrayList<String> allowedUrls = new ArrayList<>();

    /**
     * A named ArrayList type with no extra members. All three static fields keep their contents
     * until cleared.
     */
    public static class WebConfigEntries extends ArrayList<String> {
    }
}
