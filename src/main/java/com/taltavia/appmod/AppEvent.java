/*
 * Event used both as incoming and outgoing event. Most of its data (action, URL, sign flag,
 * auxiliary document id, file attachments, X.509 signers) lives in one ExtInfo tree, and those
 * accessors only reach into it. Other state (XDR data, a PKCS7 block, DOM objects, XML strings,
 * attributes, a cause event and a Communication) is kept directly in fields. toString walks both
 * to build a single debug line.
 */
package com.taltavia.appmod;

import com.taltavia.appmod.events.ext.ExtInfo;
import com.taltavia.base.InEvent;
import com.taltavia.base.OutEvent;
import com.taltavia.dom.util.DOMUtil;
import com.taltavia.tools.xdr.XdrData;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import org.w3c.dom.Element;

import sun.security.pkcs.PKCS7;


public class AppEvent implements InEvent, OutEvent {

    /**
     * Starts as an empty ExtInfo and setExtInfo rejects null, so getExtInfo never returns null and
     * the delegating accessors call it without a check.
     */
    private ExtInfo extInfo = new ExtInfo();
    private XdrData xdrData;
    private PKCS7 pkcs7;

    protected Hashtable attrs;
    private Collection domObjects;
    protected String[] xmlObject;
    protected AppEvent cause;
    protected Communication communication;

    public void setXdrData(XdrData xdrData) {
	this.xdrData = xdrData;
    }
	
    public XdrData getXdrData() {
    	return xdrData;
    }

  
    public String getAction() {
	return getExtInfo().getAction();
    }

    public void setAction( String aAction ) {
	getExtInfo().setAction(aAction);
    }


    public String getUrl() {
	return getExtInfo().getUrl();
    }

    public void setUrl( String aUrl ) {
	getExtInfo().setUrl( aUrl );
    }

    /**
     * The sign flag is the content-integrity setting of the ExtInfo data integrity; setNeedSign
     * writes that same flag.
     */
    public boolean getNeedSign() {
        return getExtInfo().getSecureInfo().getDataIntegrity().isContentIntegrity();
    }

    public void setNeedSign( boolean aNeedSign ) {
       getExtInfo().getSecureInfo().getDataIntegrity().setContentIntegrity(aNeedSign);
    }

    /**
     * The auxiliary document id is stored under origin non-repudiation in the ExtInfo secure info.
     */
    public String getAuxDocId(){
       return getExtInfo().getSecureInfo().getNonRepudation().getOriginNonRepudation().getAuxilaryDocId();
    }

    public void setAuxDocId( String aAuxDocId ){
       getExtInfo().getSecureInfo().getNonRepudation().getOriginNonRepudation().setAuxilaryDocId(aAuxDocId);
    }


    /**
     * DOM objects are kept in this object, outside ExtInfo, and the collection is stored as
     * passed, not copied.
     */
    public Collection getDOMObjects() {
	return domObjects;
    }

    public void setDOMObjects( Collection aDOMObjects ) {
	domObjects = aDOMObjects;
    }

    public Collection getFileAttaches() {
	return getExtInfo().getAttaches().getFileAttaches();
    }

    public void setFileAttaches(Collection aFileAttaches) {
	getExtInfo().getAttaches().setFileAttaches(aFileAttaches);
    }

    public AppEvent getCause() {
	return cause;
    }

    public void setCause( AppEvent aCause ) {
	cause = aCause;
    }

    /**
     * Signers are the X.509 signers of the ExtInfo authentication part; after setSigners with a
     * non-null argument this is a new filtered list, not the collection passed in.
     */
    public Collection getSigners() {
	return getExtInfo().getSecureInfo().getAuthentication().getX509Signers();
    }

    public void setSigners( Collection aSigners ) {
	// ExtInfo holds X.509 signers only: the SKSSigners of a request from SKS certificates are left out.
	if (aSigners != null) aSigners = (Collection) aSigners.stream().filter(s -> !(s instanceof SKSSigner)).collect(java.util.stream.Collectors.toList());
	getExtInfo().getSecureInfo().getAuthentication().setX509Signers(aSigners);
    }

    /**
     * Every DOM object must be an Element and every file attachment a FileAttache, since the loops
     * cast them; null collections are skipped. Items are numbered from 0, e.g. obj[0]=...,
     * obj[1]=..., and the cause is appended through its own toString, so a chain of causes is
     * printed in full.
     */
    public String toString() {
	StringBuilder buf = new StringBuilder();
	buf.append(" Event (");
        buf.append("action=").append(getAction());
	buf.append(", url=").append(getUrl());
	buf.append(", xdrData= ").append(getXdrData());
	buf.append(", needSign=").append(getNeedSign());
	buf.append(", auxDocId=").append(getAuxDocId());
	if (domObjects != null) {
	    Iterator it = domObjects.iterator();
	    int i = 0;
            while (it.hasNext()) {
		buf.append(" obj[" + i + "]=");
		buf.append(DOMUtil.toString((Element)it.next()));
		i++;
	    }
	}
	if ( getFileAttaches() != null) {
	    Iterator it = getFileAttaches().iterator();
	    int i = 0;
	    while (it.hasNext()) {
		buf.append(" attache[" + i + "]=");
		buf.append((FileAttache)it.next());
		i++;
	    }
	}
	buf.append(", cause=").append(cause);
	if (getSigners() != null) {
	    Iterator it = getSigners().iterator();
	    int i = 0;
	    while (it.hasNext()) {
		buf.append(" signer[" + i + "]=");
		buf.append(it.next());
		i++;
	    }
	}
        buf.append(getExtInfo());
	buf.append(")");
	return buf.toString();
    }
	   
    public String[] getXmlObject(){
	return xmlObject;
    }

    public void setXmlObject( String[] xmlObject ){
	this.xmlObject = xmlObject;
    }

    public Hashtable getAttrs(){
	return attrs;
    }
	
    public void setAttrs( Hashtable attrs ){
	this.attrs = attrs;
    }

    public Communication getCommunication(){
	return communication;
    }

    public void setCommunication(Communication communication){
	this.communication = communication;
    }

    public ExtInfo getExtInfo() {
        return extInfo;
    }

    public void setExtInfo(ExtInfo extInfo) {
        if (extInfo == null){
            throw new IllegalArgumentException("extInfo is null");
        }
        this.extInfo = extInfo;
    }	

    public PKCS7 getPkcs7() {
        return pkcs7;
    }	

    public void setPkcs7(PKCS7 pkcs7) {
	this.pkcs7 = pkcs7;
    }

}
