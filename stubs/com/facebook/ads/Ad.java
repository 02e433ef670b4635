// Stand-in for the Audience Network ad SDK (com.facebook.ads), which serves no ad here.
package com.facebook.ads;

/**
 * An ad handed to the listener's callbacks.
 */
public interface Ad {
}
