/*
 * Holds one XSL stylesheet: its raw bytes, its digest, and a local URL used for signing and an
 * external URL used for verification. The bytes are compiled into a shared Templates on first use,
 * and every call to getTransformer then gets a fresh Transformer from it. A Templates set with
 * setTemplates skips that compilation.
 */
package ru.fentetec.web.xmlsig.safetouch;

import java.io.ByteArrayInputStream;
import java.net.URL;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

public class SafeTouchXsl {
	/**
	 * Source of the lazy compilation, so it must be set before the first getTransformer call
	 * unless templates were set directly.
	 */
	byte[] content;
	URL externalUrl, localUrl;
	byte[] hash;
	/**
	 * volatile so that a thread seeing a non-null value on the unlocked check in getTransformer
	 * also sees a fully built Templates.
	 */
	volatile Templates templates;

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public URL getExternalUrl() {
		return externalUrl;
	}

	public void setExternalUrl(URL externalUrl) {
		this.externalUrl = externalUrl;
	}

	public URL getLocalUrl() {
		return localUrl;
	}

	public void setLocalUrl(URL localUrl) {
		this.localUrl = localUrl;
	}

	public byte[] getHash() {
		return hash;
	}

	public void setHash(byte[] hash) {
		this.hash = hash;
	}

	public Templates getTemplates() {
		return templates;
	}

	public void setTemplates(Templates templates) {
		this.templates = templates;
	}

	/**
	 * Double-checked locking: the second null test inside the lock stops two threads that both
	 * missed from compiling twice.
	 */
	public Transformer getTransformer() throws TransformerConfigurationException {
		if(templates == null) {
			synchronized (this) {
				if (templates == null)
					createTemplates();
			}
		}
		// Output properties set on the Templates would go to a copy, so each transformer gets them.
		Transformer transformer = templates.newTransformer();
		// Output has no XML declaration and no added indentation, so serialization adds nothing
		// the stylesheet did not write.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.setOutputProperty(OutputKeys.INDENT, "no");
		return transformer;
	}

	/**
	 * Parses the bytes with the default TransformerFactory, and only runs while getTransformer
	 * holds the lock.
	 */
	private void createTemplates() throws TransformerConfigurationException {
		templates = TransformerFactory.newInstance().newTemplates(new StreamSource(new ByteArrayInputStream(content)));
	}

	@Override
	public String toString() {
		// Only the two URLs are printed, never the content or the hash.
		return new StringBuilder()
			.append("{local=").append(localUrl != null ? localUrl.toString() : "NULL")
			.append(", external=").append(externalUrl != null ? externalUrl.toString() : "NULL")
			.append("}").toString();
	}
}
