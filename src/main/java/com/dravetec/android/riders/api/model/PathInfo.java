/*
 * Serializable route summary holding its duration in seconds and its length in meters.
 */
package com.dravetec.android.riders.api.model;

import java.io.Serializable;

public class PathInfo implements Serializable {
    /**
     * in s
     */
    public int seconds;
    /**
     * in m
     */
    public int meters;

	public PathInfo(int seconds, int meters) {
		this.seconds = seconds;
		this.meters = meters;
	}
}
