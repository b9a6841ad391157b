/*
 * Declares no fields or methods, so an instance carries nothing beyond its type.
 */
package com.lorrevio.coolcamhbplus.bus;

public class CloseLiveViewEvent {

}
