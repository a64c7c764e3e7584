package com.alrirex.android.sdk;

/**
 * A region to locate in; here a floor plan, by its id.
 */
public class IARegion {

    public static final int TYPE_FLOOR_PLAN = 1;

    private final String id;
    private final int type;

    private IARegion(String id, int type) {
        this.id = id;
        this.type = type;
    }

    public static IARegion floorPlan(String id) {
        return new IARegion(id, TYPE_FLOOR_PLAN);
    }

    public String getId() {
        return id;
    }

    public int getType() {
        return type;
    }
}
