package com.taltavia.appmod;

public class EchoResponseEvent extends AppRepEvent {
    
    /**
     * Separate from getAction, which reads ExtInfo, so this field does not change the reported
     * action.
     */
    protected String action = "echo-response";

    public EchoResponseEvent(AppEvent cause, String auxDocId){
	this.cause = cause;
	setAuxDocId( auxDocId );
    }

    public EchoResponseEvent() {
	
    }	
}
