// Stand-in for a Fabric kit, the type that Fabric.with takes.
package io.fabric.sdk.android;

public abstract class Kit {
}
