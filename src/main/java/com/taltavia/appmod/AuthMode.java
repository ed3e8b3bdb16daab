/*
 * Authentication modes, each with a wire code; fromCode maps a code back to its mode, returning
 * null for null and throwing IllegalArgumentException for any unknown code.
 */
package com.taltavia.appmod;

public enum AuthMode {
    otp("otp"), shortCode("short-code"), autopay("autopay"), atm("atm"), auth3ds("3ds"), trustedpay("trustedpay");
    String code;

    AuthMode(String code) {
        this.code=code;
    }

    public String toCode() {
        return code;
    }

    public static AuthMode fromCode(String code) {
        if (code==null)
            return null;
        for (AuthMode m : values()) {
            // Matching is exact and case-sensitive: 'short-code' gives shortCode, but 'shortCode'
            // throws.
            if(m.toCode().equals(code)) {
                return m;
            }
        }
        throw new IllegalArgumentException("Неизвестное значение AuthMode: "+code);
    }
}
