/*
 * Carries extra message data: an action limited to five fixed names, a free URL, the attached
 * files and the security settings. Attaches and SecureInfo are created with the instance and their
 * setters refuse null, so their getters never return null; action and url start null.
 */
package com.taltavia.appmod.events.ext;

import java.util.Hashtable;
import java.util.Map;

/**
 * Дополнительные данные
 */
public final class ExtInfo {

    public static final String ECHO_RESPONSE_ACTION = "echo-response";
    public static final String FORWARD_ACTION = "forward";
    public static final String RESPONSE_ACTION = "response";
    public static final String REQUEST_ACTION = "request";
    public static final String ECHO_FORWARD_ACTION = "echo-forward";
    public static final int MAX_ACTION_LENGTH = 20;
    private String action;
    private String url;
    private Attaches attaches = new Attaches();
    private SecureInfo secureInfo = new SecureInfo();
    /**
     * Used as a set of allowed action names. The Object values are placeholders, and only
     * containsKey is consulted. The static block fills it during class initialization, before any
     * instance can call setAction.
     */
    private static final Map availableActionNames = new Hashtable();

    static {
        availableActionNames.put(ECHO_RESPONSE_ACTION, new Object());
        availableActionNames.put(FORWARD_ACTION, new Object());
        availableActionNames.put(RESPONSE_ACTION, new Object());
        availableActionNames.put(REQUEST_ACTION, new Object());
        availableActionNames.put(ECHO_FORWARD_ACTION, new Object());
    }

    /**
     * Действие
     */
    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        // Null is allowed and clears the action. Any other value must match an allowed name
        // exactly, case included, so "forward" is stored while "Forward" throws
        // IllegalArgumentException listing the allowed names.
        if (action == null)
            this.action = null;
        else if (action.length() > MAX_ACTION_LENGTH || !availableActionNames.containsKey(action))
            throw new IllegalArgumentException("Illegal action value: " + action +
                    ". Action must be one of the " + availableActionNames.keySet());
        this.action = action;
    }

    /**
     * Ссылка
     */
    public String getUrl() {
        return url;
    }

    /**
     * No check is applied; any string, or null, is stored.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Файлы подписанного сообщения
     */
    public Attaches getAttaches() {
        return attaches;
    }

    public void setAttaches(Attaches attaches) {
        if (attaches == null)
            throw new IllegalArgumentException("attaches is null");
        this.attaches = attaches;
    }

    /**
     * Дополнительные данные сигнатуры
     */
    public SecureInfo getSecureInfo() {
        return secureInfo;
    }

    public void setSecureInfo(SecureInfo secureInfo) {
        if (secureInfo == null)
            throw new IllegalArgumentException("secureInfo is null");
        this.secureInfo = secureInfo;
    }

    public static String classVersion() {
        return "$Id$";
    }

    @Override
    public String toString() {
        return "ExtInfo{" +
                "action='" + action + '\'' +
                ", url='" + url + '\'' +
                ", attaches=" + attaches +
                ", secureInfo=" + secureInfo +
                '}';
    }

}
