// Stand-in for a Google Analytics tracker, an outside service that no registry serves.
package com.google.android.gms.analytics;

public class Tracker {
}
