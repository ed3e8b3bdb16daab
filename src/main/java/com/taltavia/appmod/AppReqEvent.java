/*
 * Request event that adds nothing to AppExtEvent beyond a no-arg constructor.
 */
package com.taltavia.appmod;

public class  AppReqEvent extends AppExtEvent {
    
    public AppReqEvent() {
	super();
    }
}
