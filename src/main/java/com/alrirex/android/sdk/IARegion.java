package com.alrirex.android.sdk;

/**
 * A region to locate in; here a floor plan, by its id.
 */
public class IARegion {

    private final String id;

    private IARegion(String id) {
        this.id = id;
    }

    public static IARegion floorPlan(String id) {
        return new IARegion(id);
    }

    public String getId() {
        return id;
    }
}
