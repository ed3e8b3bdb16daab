/*
 * Wraps an array of AFile and converts it to and from a collection of FileAttache. The file link
 * maps to the local name and the manifest URI maps to the manifest name. setaFile stores the array
 * reference as given, so callers that share the array see each other's changes.
 */
package com.taltavia.appmod.events.ext;

import com.taltavia.appmod.FileAttache;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public final class Attaches {

    private AFile[] aFile;

    /**
     * Leaves the array null; getFileAttaches then returns an empty collection.
     */
    protected Attaches() {

    }

    public Attaches(AFile[] aFile) {
        setaFile(aFile);
    }

    public AFile[] getaFile() {
        return aFile;
    }

    /**
     * @return коллекция FileAttache,
     * собранная из коллекции AFile
     */
    public Collection getFileAttaches() {
        Collection result;

        // Null and empty arrays both give a new, empty Vector, so callers never receive null.
        if (aFile == null || aFile.length == 0)
            return new Vector();
        result = new Vector(aFile.length);

        for (int i = 0; i < aFile.length; i++) {
            result.add(new FileAttache(aFile[i].getFileLink(),
                    aFile[i].getOriginalName(),
                    aFile[i].getManifestUri()));
        }

        return result;
    }

    /**
     * Устанавливает значение с помощью коллекции объектов класса FileAttache
     *
     * @param files коллекция объектов типа FileAttache
     */
    public void setFileAttaches(Collection files) {
        if (files == null) {
            aFile = null;
            return;
        }

        Iterator it = files.iterator();
        // The new array is filled completely before setaFile runs. If an element is not a
        // FileAttache, or an AFile setter rejects a value, the exception leaves the previous array
        // in place.
        AFile[] aFile = new AFile[files.size()];
        FileAttache attache;
        int counter = 0;

        while (it.hasNext()) {
            attache = (FileAttache) it.next();
            aFile[counter++] = new AFile(attache.getLocalName(),
                    attache.getOriginalName(), attache.getManifestName());
        }

        setaFile(aFile);
    }

    /**
     * Устанавливает значение без каких-либо проверок на null
     *
     * @param aFile Файлы подписанного сообщения
     */
    public void setaFile(AFile[] aFile) {
        this.aFile = aFile;
    }

    public static String classVersion() {
        return "$Id$";
    }

    @Override
    public String toString() {
        return "Attaches{" +
                "aFile=" + (aFile == null ? null : Arrays.asList(aFile)) +
                '}';
    }

}
