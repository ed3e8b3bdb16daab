/*
 * Principal whose identity is a certificate serial number and whose name is a distinguished name
 * built from that number.
 */
package com.taltavia.security.cert.mespro;

import java.math.BigInteger;
import java.security.Principal;

public class MdmPrincipal implements Principal {
    
    /**
     * Must be non-null, because equals and hashCode call methods on it.
     */
    private BigInteger serial;
    private String name = null;

    public MdmPrincipal(BigInteger serial) {
        this.serial = serial;
    }
    
    @Override
    public String getName() {
        return toString();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MdmPrincipal) {
            // Equality and hashing depend only on the serial number, never on the cached name.
            return serial.equals(((MdmPrincipal)obj).serial);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return serial.hashCode();
    }
    
    @Override
    public String toString() {
        // The name is built on the first call and kept in name for later calls.
        if (name == null) {
            return generateName();
        }
        return name;
    }
    
    private String generateName() {
        // toByteArray is two's-complement big-endian and may add a leading zero byte; for example,
        // serial 255 gives bytes 00 FF, so the name starts CN=00FF.
        byte[] serBytes = serial.toByteArray();
        StringBuilder sb = new StringBuilder();
        sb.append("CN=");
        for (byte b: serBytes) {
            sb.append(String.format("%02X", b));
        }
        sb.append(", OU=MDM Client, O=MDM, L=Novosibirsk, C=RU");
        name = sb.toString();
        return name;
    }
    
    
}
