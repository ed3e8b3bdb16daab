package com.taltavia.appmod;

import com.taltavia.dom.util.DOMUtil;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AuxAuthProperty extends SignatureProperty {
    AuthMode authMode;
    String authCode;
    String authPhone;
    OtpChannel otpChannel;
    String appChannel;
    String md;
    String pares;
    String fingerprint;
    String mac;
    String idSession;

    public  enum OtpChannel {
        sms, push, ext;
        public static OtpChannel fromCode(String code) {
            if (code==null)
                return null;
            return valueOf(code);
        }
    }

    public AuxAuthProperty() {
        super(AUX_AUTH, null);
    }

    public String getAppChannel() {
        return appChannel;
    }

    public void setAppChannel(String appChannel) {
        this.appChannel = appChannel;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public AuthMode getAuthMode() {
        return authMode;
    }

    public void setAuthMode(AuthMode authMode) {
        this.authMode = authMode;
    }

    public OtpChannel getOtpChannel() {
        return otpChannel;
    }

    public void setOtpChannel(OtpChannel otpChannel) {
        this.otpChannel = otpChannel;
    }

    public String getAuthPhone() {
        return authPhone;
    }

    public void setAuthPhone(String authPhone) {
        this.authPhone = authPhone;
    }

    public String getMd() {
        return md;
    }

    public void setMd(String md) {
        this.md = md;
    }

    public String getPares() {
        return pares;
    }

    public void setPares(String pares) {
        this.pares = pares;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getIdSession() {
        return idSession;
    }

    public void setIdSession(String idSession) {
        this.idSession = idSession;
    }

    private static boolean isEmpty(String s) {
        return s==null||s.trim().length()==0;
    }

    /**
     * authMode must be set: it is always written and dereferenced, so a null mode throws
     * NullPointerException. Every other string attribute is written only when not empty.
     */
    @Override
    public void toDOM(Element parentElement) {
        Element myElement=parentElement.getOwnerDocument().createElement(getName());
        myElement.setAttribute("auth-mode",authMode.toCode());
        if(!isEmpty(authCode))
            myElement.setAttribute("auth-code",authCode);
        if(!isEmpty(authPhone))
            myElement.setAttribute("auth-phone",authPhone);
        if(otpChannel!=null)
            myElement.setAttribute("otp-channel",otpChannel.toString());
        if(!isEmpty(appChannel))
            myElement.setAttribute("app-channel",appChannel);
        if(!isEmpty(fingerprint))
            myElement.setAttribute("fingerprint",fingerprint);
        if(!isEmpty(mac))
            myElement.setAttribute("mac",mac);
        if(!isEmpty(idSession))
            myElement.setAttribute("id-session",idSession);
        parentElement.appendChild(myElement);
        // The auth-3ds block is written only when md and pares are both non-empty; one without the
        // other writes neither.
        if(!(isEmpty(md)||isEmpty(pares))) {
            Element auth3ds=parentElement.getOwnerDocument().createElement("auth-3ds");
            Element mdElement=parentElement.getOwnerDocument().createElement("md");
            mdElement.appendChild(parentElement.getOwnerDocument().createTextNode(md));
            Element paresElement=parentElement.getOwnerDocument().createElement("pares");
            paresElement.appendChild(parentElement.getOwnerDocument().createTextNode(pares));
            auth3ds.appendChild(mdElement);
            auth3ds.appendChild(paresElement);
            myElement.appendChild(auth3ds);
        }
    }

    /**
     * DOM getAttribute returns an empty string for a missing attribute, so unset strings come back
     * as '' rather than null. A missing auth-mode therefore makes AuthMode.fromCode throw
     * IllegalArgumentException, since no code equals ''.
     */
    @Override
    public void fromDOM(Element myElement) {
        String authModeCode=myElement.getAttribute("auth-mode");
        authMode=AuthMode.fromCode(authModeCode);
        authCode=myElement.getAttribute("auth-code");
        authPhone=myElement.getAttribute("auth-phone");
        String otpChannelCode=myElement.getAttribute("otp-channel");
        // otp-channel is parsed only when present and non-empty; otherwise otpChannel keeps its
        // previous value, which is null on a new object.
        if (otpChannelCode != null && otpChannelCode.length() > 0)
            otpChannel=OtpChannel.fromCode(otpChannelCode);
        appChannel=myElement.getAttribute("app-channel");
        fingerprint=myElement.getAttribute("fingerprint");
        mac=myElement.getAttribute("mac");
        idSession=myElement.getAttribute("id-session");
        Element auth3ds=getChildElement(myElement,"auth-3ds");
        // md and pares are set only when their elements exist; otherwise they keep their earlier
        // values.
        if(auth3ds!=null) {
            Element e=getChildElement(auth3ds,"md");
            if(e!=null)
                md=DOMUtil.getStringValue(e);
            e=getChildElement(auth3ds,"pares");
            if(e!=null)
                pares=DOMUtil.getStringValue(e);
        }
    }
    /**
     * getElementsByTagName searches all descendants, not only direct children, and the first match
     * in document order is taken; a null parent or no match gives null.
     */
    private static Element getChildElement(Element parent, String name) {
        if(parent==null)
            return null;
        NodeList nodes=parent.getElementsByTagName(name);
        if(nodes.getLength()>0)
            return (Element)nodes.item(0);
        else
            return null;
    }
}
