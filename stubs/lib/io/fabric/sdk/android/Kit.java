// Stand-in for the Fabric SDK (io.fabric.sdk.android) in this project, written from the project's callers.
package io.fabric.sdk.android;

/**
 * A service that Fabric.with registers and Fabric.getKit hands back.
 */
public abstract class Kit {
}
