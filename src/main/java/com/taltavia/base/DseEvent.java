/*
 * Payload shared by inbound and outbound events: extension info, XdrData, a PKCS7 object from the
 * JDK's internal sun.security.pkcs package, and a raw collection of DOM objects, each with a
 * getter and setter.
 */
package com.taltavia.base;

import com.taltavia.appmod.events.ext.ExtInfo;
import com.taltavia.tools.xdr.XdrData;

import java.util.Collection;

import sun.security.pkcs.PKCS7;

public interface DseEvent {

    public ExtInfo getExtInfo();
    
    public void setExtInfo(ExtInfo extInfo);

    public XdrData getXdrData();

    public void setXdrData(XdrData xdrData);
    
    public PKCS7 getPkcs7();
    
    public void setPkcs7(PKCS7 pkcs7);

    public Collection getDOMObjects();
    
    public void setDOMObjects(Collection domObjects);

}
