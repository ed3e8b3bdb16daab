/*
 * Reply event whose constructor links the event it answers as its cause and stores the auxiliary
 * document id in ExtInfo.
 */
package com.taltavia.appmod;

import com.taltavia.appmod.events.ext.ExtInfo;

public class EchoResponseEvent extends AppRepEvent {
    
    protected String action = ExtInfo.ECHO_RESPONSE_ACTION;

    public EchoResponseEvent(AppEvent cause, String auxDocId){
	this.cause = cause;
	setAuxDocId( auxDocId );
    }

    public EchoResponseEvent() {
	
    }	
}
