/*
 * Principal that wraps another principal and presents its name re-decoded as windows-1251,
 * treating each character of the original name as one byte. The decoded name is computed on the
 * first getName or toString call and then cached, and equality comes from the wrapped principal.
 */
package com.taltavia.security.cert.mespro;

import java.io.UnsupportedEncodingException;
import java.security.Principal;

public class MessageProPrincipal implements Principal {
    
    private Principal principal;
    private String name = null;

    public MessageProPrincipal(Principal principal) {
        this.principal = principal;
    }
    
    @Override
    public String getName() {
        return toString();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MessageProPrincipal) {
            return principal.equals(((MessageProPrincipal)obj).principal);
        }
        // Against any other object the wrapped principal is compared directly, so a wrapper can
        // equal a plain principal.
        return principal.equals(obj);
    }
    
    @Override
    public String toString() {
        if (name == null) {
            return generateName();
        }
        return name;
    }
    
    /**
     * Uses the same conversion as MessageProCertificate.createX500: each char's low 8 bits become
     * a byte, so U+00C0 becomes 0xC0 and decodes to the Cyrillic capital A. If the charset is
     * missing, the name is returned unchanged.
     */
    public static String getPrincipalName(Principal principal) {
        String name = principal.getName();
        
        // treat each char as a raw byte and re-decode it as windows-1251
        byte[] bytes = new byte[name.length()];
        for (int i=0; i<name.length(); i++) {
            bytes[i] = (byte)name.charAt(i);
        }
        
        try {
            String decoded = new String(bytes, "windows-1251");
            return decoded;
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            return name;
        }
    }
    
    private String generateName() {
        // Caches the result so later toString calls skip the conversion.
        name = getPrincipalName(principal);
        return name;
    }
    
}
