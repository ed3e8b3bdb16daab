/*
 * Component contract: setup configures it once, and processEvent turns an incoming event into an
 * outgoing one.
 */
package com.taltavia.base;

import com.taltavia.base.exceptions.ComponentConfigurationException;
import com.taltavia.base.exceptions.ComponentProcessException;

public interface Component {

    public void setup() throws ComponentConfigurationException;

    public OutEvent processEvent(InEvent request) throws ComponentProcessException;

}
