/*
 * Holds one document in two forms, raw and application-level, each as bytes and as a DOM element,
 * through plain setters and getters. Every InEventProcessor method here, including both init
 * overloads and setProperties, throws UnsupportedOperationException, so the class serves only as a
 * data holder. The static log helper writes text at debug level to the logger it is given.
 */
package com.taltavia.appmod;

import com.taltavia.base.DseEvent;
import com.taltavia.base.InEvent;
import com.taltavia.base.OutEvent;
import com.taltavia.protocol.IOBean;
import com.taltavia.protocol.InEventProcessor;

import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.w3c.dom.Element;

public class AppDocumentContainer implements InEventProcessor {
    /**
     * The four fields are independent: setting bytes does not parse or update the matching
     * element, so callers must keep each pair in step themselves.
     */
    protected byte[] rawBytes;
    protected byte[] appBytes;
    protected Element rawElement;
    protected Element appElement;

    public InEvent receiveInEvent() throws IOException {
	throw new UnsupportedOperationException();
    }

    public ResponseEvent receiveOutEvent() throws IOException {
	throw new UnsupportedOperationException();
    }

    public void sendEvent(DseEvent event) throws IOException{
	throw new UnsupportedOperationException();
    }

    public void sendOutEvent(OutEvent event) throws IOException {
	throw new UnsupportedOperationException();
    }

    public void sendError(Throwable ex) {
	throw new UnsupportedOperationException();
    }

    public IOBean getIO(){
	throw new UnsupportedOperationException();
    }

    public void init(IOBean io) throws IOException {
	throw new UnsupportedOperationException();
    }
    public void setProperties(Properties properties) throws IOException {
	throw new UnsupportedOperationException();
    }

    public void init(Properties parameters) throws IOException{
	throw new UnsupportedOperationException();	
    }

    public void setRawBytes( byte[] rawBytes ) { this.rawBytes = rawBytes ;}
    public void setAppBytes( byte[] appBytes ) { this.appBytes = appBytes ;}
    public void setRawElement( Element rawElement ) { this.rawElement = rawElement  ;}
    public void setAppElement( Element appElement ) { this.appElement = appElement ;}
    public byte[] getRawBytes() { return rawBytes ;}
    public byte[] getAppBytes() { return appBytes ;}
    public Element getRawElement() { return rawElement ;}
    public Element getAppElement() { return appElement ;}
    
    /**
     * The logger is dereferenced directly, so a null syslog throws NullPointerException.
     */
    public static void log(String text, Logger syslog){
	syslog.debug( text ); 
    }
    
}
