/*
 * Marks a DseEvent as the result that processEvent returns.
 */
package com.taltavia.base;

public interface OutEvent extends DseEvent {

}
