/*
 * Mutable record for one attached file, holding its link, original name, manifest URI, local copy,
 * remote URI and a transformed flag. Accessors read and write the fields directly with no checks;
 * unset fields stay null and the flag false. The fields are protected, so subclasses can set them
 * without the setters.
 */
package ru.fentetec.web.xmlsig.attach;

import java.io.File;

public class FileReference {

	protected String fileLink;	
	protected String originalName;	
	protected String manifestUri;
	protected File localFile;
	protected boolean transformed;
	protected String remoteUri;

	public String getFileLink() {
		return fileLink;
	}

	public void setFileLink(String fileLink) {
		this.fileLink = fileLink;
	}
		
	public String getOriginalName() {
		return originalName;
	}

	public void setOriginalName(String originalName) {
		this.originalName = originalName;
	}

	public String getManifestUri() {
		return manifestUri;
	}

	public void setManifestUri(String manifestUri) {
		this.manifestUri = manifestUri;
	}

	public File getLocalFile() {
		return localFile;
	}

	public void setLocalFile(File localFile) {
		this.localFile = localFile;
	}

	public boolean isTransformed() {
		return transformed;
	}

	public void setTransformed(boolean transformed) {
		this.transformed = transformed;
	}

	public String getRemoteUri() {
		return remoteUri;
	}

	public void setRemoteUri(String remoteUri) {
		this.remoteUri = remoteUri;
	}
}
