/*
 * Declares a single hook for detaching a static buffer from the implementing object.
 */
package com.soldarel.client;

public interface ManagedHarmonicaChannel {
    void soldarel$detachStaticBuffer();
}
