/* Stand-in for the AMap search SDK's driving path: its steps and
 * its tolls in yuan. */
package com.amap.api.services.route;

import java.util.List;

public class DrivePath extends Path {
    private final List<DriveStep> steps;
    private final float tolls;

    DrivePath(float distance, long duration, List<DriveStep> steps, float tolls) {
        super(distance, duration);
        this.steps = steps;
        this.tolls = tolls;
    }

    public List<DriveStep> getSteps() {
        return steps;
    }

    public float getTolls() {
        return tolls;
    }
}
