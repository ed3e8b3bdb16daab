/*
 * Extends the library's signature-method factory with one more entry that names the SafeTouch
 * implementation together with two URIs.
 */
package ru.fentetec.web.xmlsig.safetouch;

import com.taltavia.xml.dsig.SignatureMethodFactoryImpl;

public class SignatureMethodFactorySafeTouchImpl extends SignatureMethodFactoryImpl{

	public SignatureMethodFactorySafeTouchImpl() {
		super();
		addImplementation("http://www.w3.org/TR/1999/WD-xml-c14n-19991115#safetouch", "SafeTouch", "http://www.w3.org/2001/04/xmldsig-more#gostr3411");
	}
}
