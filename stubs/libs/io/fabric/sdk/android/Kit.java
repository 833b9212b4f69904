/*
 * Stand-in for Fabric's Kit (not served by Maven Central): a component that Fabric.with starts.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
