/*
 * Verifies files attached to a signature and records, for each reference URI, the local file link
 * and the original name. It exchanges these records as an ExtInfo XML element, made of
 * ExtInfo/Attach/File entries with fileLink, originalName and manifestURI children. addReference
 * fills the tables after a digest check, the Element and String constructors rebuild them from
 * existing XML, and toString serializes them. extInfo caches the element: parsing or the first
 * toString sets it, and only the table setters clear it so that the next toString rebuilds. clone
 * copies every linked file under a fresh random name in the temporary directory.
 */
package com.taltavia.xml.dsig;

import com.taltavia.appmod.AppUtils;
import com.taltavia.dom.util.DOMUtil;
import com.taltavia.tools.Cfg;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import ru.fentetec.web.xmlsig.attach.FileReference;
import ru.fentetec.web.xmlsig.attach.InputFileResolver;

public class ExtInf {

    /**
     * Keyed by reference URI; the value is either the local path of the file or its bare name.
     */
    private Properties files = new Properties();  // URI-to-file-link map
    /**
     * Cached element returned by toString; while it is non-null, toString does not look at the
     * tables.
     */
    private Element extInfo = null;
    /**
     * Only its getter and setter use it; nothing else in this class reads it.
     */
    private Properties uris = new Properties();  // Manifest URI table
    /**
     * Keyed by the same URI as files; when parsing, a missing name is stored as an empty string.
     */
    private Properties originalName = new Properties();
    private Logger syslog = LoggerFactory.getLogger(ExtInf.class.getName());
    /**
     * addReference needs it to map a URI to a local file, and the no-argument constructor leaves
     * it null, so addReference needs an instance built with a resolver.
     */
    private InputFileResolver fileResolver;
    /**
     * Stays null until the first reference passes its digest check.
     */
    private Vector<FileReference> attaches = null;

    /**
     * Конструктор для формирования xml-представления дополнительной информации сгенерируемой подписи
     *
     * @param fileResolver резолвер файлов
     */
    public ExtInf(InputFileResolver fileResolver) {
        this.fileResolver = fileResolver;
    }

    public ExtInf() {

    }

    /**
     * Методы для формирования/разбора дополнительной информации
     *
     * @param referenceElement ссылка на файл в соответсвии с XMLDSIG
     * @throws java.security.SignatureException in case of arising error
     */
    public void addReference(Element referenceElement) throws SignatureException {
        String uri = null;
        try {
            uri = referenceElement.getAttribute("URI");
            syslog.debug("::addReference <- URI=" + uri);

            boolean needTransform = false;
            NodeList transformsNodes = referenceElement.getElementsByTagName("Transforms");
            syslog.debug("::addReference: Transforms count =" + transformsNodes.getLength());
            // Only the first Transform of the first Transforms element is checked. It must be the
            // zlib transform, which marks the file as stored compressed so that it is inflated
            // before hashing.
            if (transformsNodes.getLength() != 0) {
                NodeList transformNodes = ((Element) transformsNodes.item(0)).getElementsByTagName("Transform");
                if (transformNodes.item(0) != null) {
                    String algorithm = ((Element)transformNodes.item(0)).getAttribute("Algorithm");
                    if (!"http://www.ftc.ru/xmldsig#zlib".equals(algorithm))
                        throw new SignatureException("Invalid transform: " + algorithm);
                    needTransform = true;
                }
            }

            // getElementsByTagName searches all descendants, so the first DigestMethod anywhere
            // under the reference is used.
            NodeList nl = referenceElement.getElementsByTagName("DigestMethod");
            Element digestMethodElement = (Element) (nl != null && nl.getLength() > 0 ? nl.item(0) : null);
            if (digestMethodElement == null)
                throw new SignatureException("No DigestMethod element found");
            String digestAlgorithm = digestMethodElement.getAttribute("Algorithm");
            DigestMethod digester = DigestMethod.getInstance(digestAlgorithm);
            if (digester == null)
                throw new SignatureException("Unknown digest algorithm [" + digestAlgorithm + "] in reference URI=" + uri);


            nl = referenceElement.getElementsByTagName("DigestValue");
            Element digestValueElement = (Element) (nl != null && nl.getLength() > 0 ? nl.item(0) : null);
            if (digestValueElement == null)
                throw new SignatureException("No DigestValue element found");
            // The declared digest as raw bytes, which are compared byte for byte with the computed
            // digest below.
            byte[] declaredDigestValue = Base64.decode(DOMUtil.getValue(digestValueElement));

            FileReference attachReference = fileResolver.resolve(uri);
            if (attachReference == null) throw new SignatureException("Cant resolve attach with URI=" + uri);

            attachReference.setTransformed(needTransform);
            InputStream is = new FileInputStream(attachReference.getLocalFile());
            // With the transform present the stored file is compressed, so the digest covers the
            // inflated bytes.
            if (attachReference.isTransformed())
                is = new InflaterInputStream(is);
            // Reads in 4096-byte chunks; closing the outer stream in finally also closes the file
            // stream it wraps.
            byte[] buf = new byte[4096];
            int i;
            try {
                while ((i = is.read(buf)) >= 0)
                    digester.write(buf, 0, i);
            } finally {
                is.close();
            }
            byte[] calculatedDigestValue = digester.getDigest();
            if (!Arrays.equals(declaredDigestValue, calculatedDigestValue)) {
                syslog.error("Calculated file digest (" + Base64.encode(calculatedDigestValue)
                        + ") does not match declared reference digest (" + Base64.encode(declaredDigestValue) + ")");
                // The dump reads the raw, not inflated, file and shows at most its first 4096
                // bytes as windows-1251 text; a failure here is only logged, so the mismatch
                // exception still follows.
                if (syslog.isTraceEnabled())
                    try {
                        is = new FileInputStream(attachReference.getLocalFile());
                        int c = is.read(buf);
                        is.close();
                        syslog.trace("local file [" + attachReference.getLocalFile().getAbsolutePath() +
                                "] fileBody (max 4096 bytes):\n" +
                                (c > 0 ? new String(buf, 0, c, "windows-1251") : "[Empty file body]") + "\n");
                    } catch (Throwable t) {
                        syslog.warn("error while dumping file body for debug", t);
                    }
                throw new SignatureException("File digest does not match reference digest.");
            }

            // The tables change only after the digest matches; a repeated URI overwrites its table
            // entries but adds a second entry to attaches.
            files.setProperty(uri, attachReference.getFileLink());
            originalName.setProperty(uri, attachReference.getOriginalName());
            if (attaches == null) attaches = new Vector<FileReference>();
            attaches.add(attachReference);
        } catch (IOException e) {
            // Resolver and file I/O failures surface as a SignatureException that carries the URI.
            throw new SignatureException("Error download attach (for verifying), uri: " + uri + ", cause: " + e, e);
        }
    }


    @Override
    public String toString() {
        // Records whether any File element was produced, so an empty table yields an ExtInfo
        // element with no Attach child.
        boolean add = false;
        if (extInfo == null) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder;
            try {
                builder = factory.newDocumentBuilder();
            } catch (ParserConfigurationException e) {
                syslog.error("::toString:" + e, e);
                // A parser setup failure returns null instead of XML; extInfo stays null, so a
                // later call tries again.
                return null;
            }

            Document doc = builder.newDocument();
            extInfo = doc.createElement("ExtInfo");
            Element attach = doc.createElement("Attach");
            // Properties enumerates in hash order, so the File elements need not follow the order
            // in which references were added.
            for (Enumeration e = files.propertyNames(); e.hasMoreElements();) {
                String uri = (String) e.nextElement();
                String orgName = originalName.getProperty(uri);
                String fileLink = files.getProperty(uri);
                Element fileLinkElement = doc.createElement("fileLink");
                fileLinkElement.appendChild(doc.createTextNode(fileLink));
                Element originalNameElement = doc.createElement("originalName");
                originalNameElement.appendChild(doc.createTextNode(orgName));
                Element xmlManifestURI = doc.createElement("manifestURI");
                xmlManifestURI.appendChild(doc.createTextNode(uri));
                syslog.debug("::toString:fileLink=" + fileLink + ", originalName=" + orgName + ", manifestURI=" + uri);

                Element file = doc.createElement("File");
                file.appendChild(fileLinkElement);
                file.appendChild(originalNameElement);
                file.appendChild(xmlManifestURI);

                attach.appendChild(file);
                add = true;
            }
            if (add) extInfo.appendChild(attach);
        }
        return DOMUtil.toString(extInfo);
    }

    public ExtInf(Element xmlExtInf) {
        // Each check below returns silently, leaving the tables empty and extInfo null, so
        // toString will build an empty ExtInfo.
        if (xmlExtInf == null) return;

        String nodeName = xmlExtInf.getNodeName();
        if (nodeName == null || nodeName.length() == 0) return;
        if (!"ExtInfo".equals(nodeName)) return;

        NodeList attachNodes = xmlExtInf.getElementsByTagName("Attach");
        if (attachNodes.getLength() == 0) return;

        // Only the first Attach element is read.
        NodeList fileList = ((Element) attachNodes.item(0)).getElementsByTagName("File");
        if (fileList.getLength() == 0) return;

        for (int i = 0; i < fileList.getLength(); i++) {
            String link = DOMUtil.getValue((Element) fileList.item(i), "fileLink");
            String name = DOMUtil.getValue((Element) fileList.item(i), "originalName");
            String uri = DOMUtil.getValue((Element) fileList.item(i), "manifestURI");
            try {
                // manifestURI is URL-decoded using the file.encoding system property, with
                // windows-1251 as the default; for example "a%20b.txt" becomes "a b.txt". If that
                // charset is unsupported, the error is logged and the raw URI is kept.
                uri = uri == null ? null : URLDecoder.decode(uri, System.getProperty("file.encoding", "windows-1251"));
            } catch (UnsupportedEncodingException e) {
                syslog.error("Unsupported encoding while decoding ExtInfo manifestUri: " + System.getProperty("file.encoding", "windows-1251"), e);
            }
            // Entries without a manifestURI are dropped, whereas the String constructor falls back
            // to the entry index.
            if (uri == null) continue;
            originalName.setProperty(uri, name == null ? "" : name);
            files.setProperty(uri, link);
        }
        // Keeps the given element, so toString returns it as it is rather than rebuilding it.
        extInfo = xmlExtInf;
    }

    /**
     * Returns the live table; changes made to it do not clear the cached element.
     */
    public Properties getFileTable() {
        return files;
    }

    public ExtInf(String data) throws SAXException {
        // Relative file names are resolved against the temporary directory.
        this(data, true);
    }

    public Properties getURITable() {
        return uris;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        syslog.debug("::clone <-.");
        // The copy shares the resolver but not attaches, which stays null in the copy.
        ExtInf ext = new ExtInf(fileResolver);
        Random rnd = new Random();
        byte[] buf = new byte[8];
        // One 16 KiB buffer is reused for every file copy.
        byte[] data = new byte[0x4000];
        // The name table is copied, so the two objects no longer share the same table.
        ext.setOriginalNameTable((Properties) originalName.clone());
        Properties prop = (Properties) files.clone();
		for (Enumeration e = prop.propertyNames(); e.hasMoreElements();) {
	            String uri = (String) e.nextElement();
	            String fileLink = prop.getProperty(uri);
	            syslog.debug("::clone: Process URI=" + uri + ", fileLink=" + fileLink);
	            // Eight random bytes in hex form the new file name, which is placed in TMPFILESDIR
	            // (default ".").
	            rnd.nextBytes(buf);
	            String suffix = AppUtils.toHexString(buf);
	            String newFileName = Cfg.getProperty("TMPFILESDIR", ".") + File.separator + suffix;

	            // Creates the parent directory if needed; a failure is only logged, and the copy
	            // below then fails with an IOException.
	            int index = newFileName.lastIndexOf(File.separator);
	            if (index > 0) {
	                String path = newFileName.substring(0, index);
	                File pathDir = new File(path);
	                if (!pathDir.exists())
	                    if (!pathDir.mkdirs()) syslog.error("Error create dir: " + pathDir);
	            }
			
			try {
				syslog.debug ("::clone:Copy from fileLink=" + fileLink + " to newFileName=" + newFileName);
		        try (BufferedInputStream fis = new BufferedInputStream (new FileInputStream(fileLink), 0x4000);
			         BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream (newFileName), 0x4000)) {
			        int i;
			        while ((i = fis.read(data)) != -1)
		                fos.write(data, 0, i);
		        }
			} catch (IOException ex)
	        { 
				syslog.error("ExtInf::clone:Can't duplicate file:" + ex, ex);
				// Any copy failure aborts the whole clone with an unchecked exception that carries
				// only the message.
				throw new RuntimeException ("ExtInf::clone:Can't duplicate file:" + ex);
			}
			
            // Stores only the bare name, not the full path; the String constructor with
            // prependTmpDir resolves such names back into TMPFILESDIR.
            prop.setProperty(uri, suffix);
		}

        // Set last, which also clears the copy's cache so that its toString reflects the new
        // names.
        ext.setFileTable(prop);
        return ext;
    }

    public void setURITable(Properties uris) {
        // Keeps the caller's table by reference; clearing the cache makes the next toString
        // rebuild.
        extInfo = null;
        this.uris = uris;
    }

    public void setFileTable(Properties files) {
        extInfo = null;
        this.files = files;
    }

    public Properties getOriginalNameTable() {
        return originalName;
    }

    public void setOriginalNameTable(Properties originalName) {
        extInfo = null;
        this.originalName = originalName;
    }

    /**
     * Конструктор для разбора xml и генерации исходного состояния класса ExtInf
     *
     * @param data - данные для разбора
     */
    public ExtInf(String data, boolean prependTmpDir) throws SAXException {
        if (syslog.isDebugEnabled()) syslog.debug("::ExtInf <- String data=" + data + ", flag=" + prependTmpDir);
        // Null or empty input leaves an empty object.
        if (data == null || data.length() == 0) return;

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setValidating(false);
        Element xmlExtInf;
        try {
            // Reject DTDs so that external entities are never resolved
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(new InputSource(new StringReader(data)));
            xmlExtInf = document.getDocumentElement();
        } catch (Exception e) {
            syslog.error("::ExtInf:" + e, e);
            // Any setup or parse failure becomes a SAXException that carries only the message
            // text.
            throw new SAXException(e.getMessage());
        }
        if (xmlExtInf == null) return;

        String nodename = xmlExtInf.getNodeName();
        if (nodename == null || nodename.length() == 0) return;
        if (!"ExtInfo".equals(nodename)) return;

        NodeList attachNodes = xmlExtInf.getElementsByTagName("Attach");
        if (attachNodes.getLength() == 0) return;

        NodeList fileList = ((Element) attachNodes.item(0)).getElementsByTagName("File");
        if (fileList.getLength() == 0) return;
        for (int i = 0; i < fileList.getLength(); i++) {
            String link = DOMUtil.getValue((Element) fileList.item(i), "fileLink");
            syslog.debug("::ExtInf:link before=" + link);
            // For example, with TMPFILESDIR "/var/tmp" and "/" as separator, the link "3fa1"
            // becomes "/var/tmp/3fa1"; a link containing any separator is kept as it is.
            if (prependTmpDir && link.indexOf(File.separator) == -1)	    // Если имя файла не включает абсолютный путь, прицепим путь из cfg-файла
                link = Cfg.getProperty("TMPFILESDIR", ".") + File.separator + link;
            syslog.debug("::ExtInf:link after=" + link);
            String name = DOMUtil.getValue((Element) fileList.item(i), "originalName");
            String uri = DOMUtil.getValue((Element) fileList.item(i), "manifestURI");
            // Unlike in the Element constructor, manifestURI is not URL-decoded here, and a
            // missing one falls back to the entry index, "0", "1" and so on.
            uri = uri == null ? "" + i : uri;
            originalName.setProperty(uri, name == null ? "" : name);
            files.setProperty(uri, link);
        }
        extInfo = xmlExtInf;
    }

    /**
     * Filled only by addReference; it is null for parsed or cloned instances and before any
     * reference is added.
     */
    public Vector<FileReference> getAttaches() {
        return attaches;
    }
}
