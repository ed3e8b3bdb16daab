/*
 * Marks a DseEvent as a request passed into processEvent.
 */
package com.taltavia.base;

public interface InEvent extends DseEvent {

}
