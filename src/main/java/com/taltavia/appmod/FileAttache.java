/*
 * Plain holder for three names of one attached file (local, original and manifest), with toString
 * printing all three.
 */
package com.taltavia.appmod;

public class FileAttache {
    private String localName;
    private String originalName;
	private String manifestName;

	/**
	 * Arguments are stored as given without checks; the no-arg constructor leaves all three names
	 * null.
	 */
	public FileAttache(String LocalName, String OriginalName, String ManifestName) {
		this.localName = LocalName;
		this.originalName = OriginalName;
		this.manifestName = ManifestName;
	}

	public FileAttache(){
	}
	
	public String getLocalName() {
	    return localName;
	}
	
	public void setLocalName( String aLocalName ) {
	    localName = aLocalName;
	}
	
	public String getOriginalName() {
	    return originalName;
	}
	
	public void setOriginalName( String aOriginalName ) {
	    originalName = aOriginalName;
	}
	
	public String getManifestName() {
	    return manifestName;
	}
	
	public void setManifestName( String aManifestName ) {
	    manifestName = aManifestName;
	}
	
	/**
	 * Null names print as the text null, e.g. localName=[null].
	 */
	public String toString(){
	    return "localName=[" + localName + "], originalName=[" + originalName + "], manifestName=[" + manifestName + "]"; 
	}
}
