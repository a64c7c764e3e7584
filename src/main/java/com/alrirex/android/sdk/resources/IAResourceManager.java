/*
 * The static factories are the only way to get a manager here; both return an aq built from the
 * given context and extras. Callers then ask the manager for a plan by id through the abstract
 * fetch method, which hands back an IATask.
 */
package com.alrirex.android.sdk.resources;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alrirex.android.sdk._internal.aq;

/**
 * IAResourceManager fetches resources such as floor plans.
 *
 * To obtain an instance, one should do
 * <code>
 * // assuming there is context
 * IAResourceManager man = IAResourceManager.create(context);
 * </code>
 */
public abstract class IAResourceManager {

    /**
     * Create a new instance of resource manager.
     *
     * @see #create(Context, Bundle)
     * @param context Some Android context
     * @return new instance of resource manager
     */
    public static IAResourceManager create(@NonNull Context context) {
        // Passes null extras, so this overload behaves exactly like create(context, null), and
        // every call builds a fresh instance.
        return new aq(context, null);
    }

    /**
     * Creates a new instance of IAResourceManager with optional extra parameters.
     *
     * @param context Some Android context
     * @param extras Extras to configure the manager, may be null
     * @return a new instance of IAResourceManager
     */
    public static IAResourceManager create(@NonNull Context context, @Nullable Bundle extras) {
        // The context and extras go straight to the aq constructor unchanged, and nothing here
        // validates them.
        return new aq(context, extras);
    }

    /**
     * Fetch a floor plan by its id.
     * @param planId The ID of the floor plan
     * @return An IATask which provides the IAFloorPlan when completed
     */
    public abstract IATask<IAFloorPlan> fetchFloorPlanWithId(@NonNull String planId);
}
