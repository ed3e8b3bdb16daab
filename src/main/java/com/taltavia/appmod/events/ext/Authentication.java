/*
 * Records which signers authenticated the data and, separately, who authenticated the origin. The
 * rest of the code exchanges signers as X509Signer objects, which are stored as DataAuthentication
 * entries. Each entry pairs the issuer and subject, held in an X509Data, with the operator id,
 * held in a PrincipalId, plus the meaning flag. setX509Signers and getX509Signers convert between
 * the two forms in iteration order.
 */
package com.taltavia.appmod.events.ext;

import com.taltavia.appmod.X509Signer;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Аутентификация
 */
public final class Authentication {

    private DataAuthentication[] dataAuthentication;
    private OriginAuthentication originAuthentication;

    /**
     * Эти данные аутентифицированы
     */
    public DataAuthentication[] getDataAuthentication() {
        return dataAuthentication;
    }

    public void setDataAuthentication(DataAuthentication[] dataAuthentication) {
        this.dataAuthentication = dataAuthentication;
    }

    /**
     * @param x509Signers коллекция объектов класса X509Signer
     */
    public void setX509Signers(Collection x509Signers) {
        // A null collection clears the entries, while an empty one stores a zero-length array;
        // both read back as an empty collection.
        if (x509Signers == null) {
            dataAuthentication = null;
            return;
        }

        DataAuthentication[] dataAuthentication = new DataAuthentication[x509Signers.size()];
        Iterator it = x509Signers.iterator();
        int counter = 0;
        X509Signer signer;

        while (it.hasNext()) {
            // Every element must be an X509Signer, or a ClassCastException stops the loop. The
            // field is assigned only after the loop, so a failure leaves the old entries
            // untouched.
            signer = (X509Signer) it.next();
            dataAuthentication[counter] =
                    new DataAuthentication(new X509Data(signer.getIssuer(), signer.getSubject()),
                            new PrincipalId(signer.getOperatorId()));
            dataAuthentication[counter].setMeaning(signer.getMeaning());
            counter++;
        }

        this.dataAuthentication = dataAuthentication;
    }

    /**
     * @return коллекция объектов класса X509Signer
     */
    public Collection getX509Signers() {
        if (dataAuthentication == null)
            return new Vector();

        Collection x509Signers = new Vector();

        for (int i = 0; i < dataAuthentication.length; i++) {
            // Entries built through the one-argument DataAuthentication constructors may lack an
            // X509Data or a PrincipalId, so each missing part yields a null issuer, subject or
            // operator id instead of an exception. A new X509Signer is created on every call, so
            // edits to the returned objects do not change this instance.
            String issuer =
                    dataAuthentication[i].getX509Data() == null ? null : dataAuthentication[i].getX509Data().getIssuerName();
            String subject =
                    dataAuthentication[i].getX509Data() == null ? null : dataAuthentication[i].getX509Data().getSubjectName();
            String operatorId =
                    dataAuthentication[i].getPrincipalId() == null ? null : dataAuthentication[i].getPrincipalId().getId();
            X509Signer s = new X509Signer(issuer, subject, operatorId);
            s.setMeaning(dataAuthentication[i].isMeaning());
            x509Signers.add(s);
        }

        return x509Signers;
    }

    /**
     * Аутентификация источника
     */
    public OriginAuthentication getOriginAuthentication() {
        return originAuthentication;
    }

    public void setOriginAuthentication(OriginAuthentication originAuthentication) {
        this.originAuthentication = originAuthentication;
    }

    public static String classVersion() {
        return "$Id$";
    }

    @Override
    public String toString() {
        return "Authentication{" +
                "dataAuthentication=" + (dataAuthentication == null ? null : Arrays.asList(dataAuthentication)) +
                ", originAuthentication=" + originAuthentication +
                '}';
    }

}
