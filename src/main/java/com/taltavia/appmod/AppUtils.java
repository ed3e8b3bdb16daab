/*
 * Static helpers for an application module that exchanges signed XML. There are small text
 * utilities: hex conversion, substring removal and console password input. The central part turns
 * a Hashtable of request attributes into ext-info XML in two formats and parses that XML back.
 * Keys such as "req.file.attaches", "oper.action", "oper.url" and "req.srv.auxilary.doc.id" form
 * the contract shared by makeExtInfo, parseExtInfo, validateReply and signDetached. Other methods
 * read one XML document from a stream (raw text or an HTTP POST body), split or assemble an
 * application-data/ext-info wrapper, and write a detached XML signature whose manifest covers an
 * element and its file attachments. The only shared state is the static entity resolver used by
 * the parsers.
 */
package com.taltavia.appmod;

import com.taltavia.dom.util.DOMUtil;
import com.taltavia.tools.Cfg;
import com.taltavia.tools.Fmt;
import com.taltavia.xml.IDGenerator;
import com.taltavia.xml.dsig.Canonicalizer;
import com.taltavia.xml.dsig.DigestMethod;
import com.taltavia.xml.dsig.KeyInfoGenerator;
import com.taltavia.xml.dsig.KeyInfoGeneratorX509;
import com.taltavia.xml.dsig.Manifest;
import com.taltavia.xml.dsig.ObjectReference;
import com.taltavia.xml.dsig.SignatureMethod;
import com.taltavia.xml.dsig.TransformException;
import com.taltavia.xml.dsig.XMLSignature;
import com.taltavia.xml.dsig.transform.Zlib;
import com.taltavia.xml.dsig.transform.Ztransform;
import com.taltavia.xml.util.XMLParserPool;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.Writer;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Public utilities for Application Module
 */
public class AppUtils {

	/**
	 * Resolves every external entity and DTD to empty content
	 */
	private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
		// Every public or system id resolves to an empty source, so a DOCTYPE or external entity
		// in parsed input adds no content instead of being loaded by the parser.
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}
	};

	/**
	 * To convert array of bytes to human readable HEX-string
	 * @param buf array of bytes
	 * @return hexString 
	 */
	public static String toHexString(byte [] buf) {
		
		// A null buffer gives a marker string instead of an exception. Buffers over 2 MiB
		// (2,097,152 bytes) also give a marker, so the builder below never grows past about 4 M
		// chars.
		if (buf == null) return "(null)";
		if (buf.length > 2*1024 * 1024) return "(to big)"; 
		
		// Capacity is two chars per byte. Each byte is appended as whatever Fmt.fmt returns for
		// the arguments 2 and 5.
		StringBuilder str = new StringBuilder(buf.length * 2);
		
		for (int i = 0; i < buf.length; i++) {
			str.append(Fmt.fmt(buf[i], 2, 5));
		}
		
		return str.toString();		
	}
	
	/**
	 * parse Hex string to array of bytes 
	 * @param arg Hex string to parse
	 * @return array of bytes or NULL if error
	 */
	public static byte [] parseHexString(String arg) {
		int i = 0;
		// The result holds one byte per two input chars, so the input must have even length and
		// must not be null. For "0a1" the buffer gets length 1, and the second substring(2, 4) is
		// out of range, so the method returns null.
		byte [] buf = new byte[arg.length()/2];
		
		while (i < arg.length()) {
			try {
				// Each pair is parsed in base 16 and narrowed, so "ff" gives 255 and stores (byte)
				// -1. A non-hex pair such as "zz" throws NumberFormatException, which is printed
				// before null is returned.
				buf[i/2] = (byte)Integer.parseInt(arg.substring(i, i+2), 16);
				i += 2;
			} catch (NumberFormatException | IndexOutOfBoundsException e) {
				System.err.println("Bad string format to parse :<" + arg + ">" + " " + e.toString());
				return null;
			}
		}
		return buf;
	}
	
	/**
	 * Method which remove substring from string
	 * @param str String from to remove  substring
	 * @param pat Substring to remove
	 * @return String without pat substring
	 */
	public static String remove(String str, String pat) {
		// A null or empty pattern returns str unchanged. This guard also matters because
		// indexOf("") is 0 at every step, so the loop would never end.
		if (str == null || pat == null || pat.length() == 0) return str;		
		String tmpstr = str;   								 
		              	        
	    int i = tmpstr.indexOf(pat);     		            
	    int len = pat.length();     							 
		              	        
	    while (i != -1) {                         
			// The search restarts from the beginning after each cut, so occurrences formed by
			// joining are removed too: remove("aabb", "ab") gives "ab", then "".
			tmpstr = tmpstr.substring(0, i) + tmpstr.substring(i + len, tmpstr.length());  
	        i = tmpstr.indexOf(pat);              
	        }
		return tmpstr;		
	    }	
	
	/**
	 * Input password from console
	 * @param is InputStream
	 * @param os OutputStream
	 * @param prompt String message
	 * @return String password, or null if the input ends first
	 */
    public static String getPassword(InputStream is, PrintStream os, String prompt) {
      String pas = null;
      // A new reader wraps the stream on every call. The caller keeps ownership of the stream and
      // of os.
      BufferedReader in = new BufferedReader(new InputStreamReader(is));
      try {
        os.print(prompt);

        // Empty lines print the prompt again. The first non-empty line is returned, or null when
        // the input ends before one arrives.
        while ((pas = in.readLine()) != null && pas.equals("")) {
          os.print(prompt);
        }
      } catch(IOException io) {
        // A read failure is printed and reported as null, the same result the caller sees at end
        // of input.
        io.printStackTrace();
        return(null);
      }
      return(pas);
    } 	
    
	
	
	
	/**
	 * Build ext-info XML from request attributes
	 * @param request request attributes
	 * @param version 1 for 'ExtInfo' format, 2 for 'ext-info' format
	 * @return ext-info string or null
	 */
	public static String makeExtInfo(Hashtable request, int version) {
		
		// A null or empty table gives null for either version, before any parser is created.
		if (request == null || request.size() == 0) return null;
		
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder builder = null;
	    try {
	      builder = factory.newDocumentBuilder();
	    } catch (ParserConfigurationException e) {
	    	e.printStackTrace();
	    	return null;
	    }
	    
	    // The document only serves as a node factory. The built elements are never attached to it
	    // and are serialized directly by DOMUtil.toString.
	    Document doc = builder.newDocument();    // Create a new Document object
	    
	    // Request section
	    Element extInfo = null;
	    Iterator certs = null;
	    Iterator files = null;
	    
	    String action = null;
	    String url = null;
	    String needSign = null;
	    String clnt_auxilary_doc_id = null;
	    String srv_auxilary_doc_id = null;
	    Vector signers = new Vector();
	
	    // The values must have the expected types or the casts throw ClassCastException:
	    // "req.file.attaches" must be a Collection of FileAttache, "req.signers.x509" a Vector,
	    // and the "oper." and other "req." single values Strings.
	    Object obj = request.get("req.certs");       // get container for certificates
	    if (obj != null)
	    	certs = ((Collection) obj).iterator();
	    
	    obj = request.get("req.file.attaches");		// get container for file attaches
	    if (obj != null)
	    	files = ((Collection) obj).iterator();
	    
	    obj = request.get("req.signers.x509");			// get container for digest signers
	    if (obj != null)			
	    	signers = (Vector) obj;
	    
	    obj = request.get("oper.action");				// 'action' attribute
	    if (obj != null)
	    	action = (String) obj;

	    obj = request.get("oper.url");					// 'url' attribute
	    if (obj != null)
	    	url = (String) obj;

	    obj = request.get("req.need.sign");				// 'need-sign' attribute
	    if (obj != null)
	    	needSign = (String) obj;

	    obj = request.get("req.srv.auxilary.doc.id");				// 'auxilary-doc-id'(server) attribute
	    if (obj != null)
	    	srv_auxilary_doc_id = (String) obj;
	    
	    obj = request.get("req.clnt.auxilary.doc.id");				// 'auxilary-doc-id'(client) attribute
	    if (obj != null)
	    	clnt_auxilary_doc_id = (String) obj;
	    
	    // Version 1 lists attachments only. Without a "req.file.attaches" container it returns
	    // null even when other attributes are set.
	    if (version == 1) {
	       	if (files == null) return null;
	    	
	    	extInfo = doc.createElement("ExtInfo");
	    	Element attach = doc.createElement("Attach");
    	
	    	while(files.hasNext()) {
	    		FileAttache fa = (FileAttache)files.next();
	    		Element fileLinkElement = doc.createElement("fileLink");
	    		// The "" + concatenation turns a null local or original name into the text "null"
	    		// rather than failing.
	    		fileLinkElement.appendChild(doc.createTextNode("" + fa.getLocalName()));
	    		
	    		Element originalNameElement = doc.createElement("originalName");
	    		originalNameElement.appendChild(doc.createTextNode("" + fa.getOriginalName()));
	    		
				Element xmlManifestURI = doc.createElement("manifestURI");
    			xmlManifestURI.appendChild(doc.createTextNode(fa.getManifestName()));
    			
    			Element file = doc.createElement("File");
    			file.appendChild(fileLinkElement);
    			file.appendChild(originalNameElement);
    			file.appendChild(xmlManifestURI);
    			
    			attach.appendChild(file);
	    	}
	    	extInfo.appendChild(attach);
		    
	    	return DOMUtil.toString(extInfo);
	    }
	    else if (version == 2) {
    	
    		// The namespace is set as a plain attribute on an element from a non-namespace-aware
    		// factory.
    		extInfo = doc.createElement("ext-info");
    		extInfo.setAttribute("xmlns", "http://www.ftc.ru/XMLSignature#ext-info");
    	
	    	if (url != null) extInfo.setAttribute("url", url);
	    	
	    	if (action != null) extInfo.setAttribute("action", action);
	    	
	    	if (needSign != null) extInfo.setAttribute("need-sign", needSign);
	    	
	    	// Client and server ids both write the same "auxilary-doc-id" attribute. The server id
	    	// is set second, so it replaces the client id when both are present. parseExtInfo
	    	// reads the attribute back under "req.srv.auxilary.doc.id".
	    	if (clnt_auxilary_doc_id != null)	extInfo.setAttribute("auxilary-doc-id", clnt_auxilary_doc_id);
	    	

	    	if (srv_auxilary_doc_id != null)	extInfo.setAttribute("auxilary-doc-id", srv_auxilary_doc_id);
	    	
	    	// Make section <signers>
	    	Element signersElement = doc.createElement("signers");
	    	
	    	// Make section <attaches>
	    	Element attaches = doc.createElement("attaches");
	    	
	    	// attaches
	    	if (files != null) {
		    	while(files.hasNext()) {
		    		FileAttache fa = (FileAttache)files.next();
		    		Element file = doc.createElement("file");
		    		// file-link is always written ("null" for a null name). original-name and
		    		// manifest-uri are left out when null.
		    		file.setAttribute("file-link", "" + fa.getLocalName());
		    		if (fa.getOriginalName() != null)
		    			file.setAttribute("original-name", fa.getOriginalName());
		    		if (fa.getManifestName() != null)
		    			file.setAttribute("manifest-uri", fa.getManifestName());
		    		
		    		attaches.appendChild(file);	    		
		    	}
	    	}
	    	
	    	// X.509 signers
	    	if(signers.size() != 0) {
	    		for (int i = 0; i < signers.size(); i++) {
	    			// Entries that are not X509Signer are skipped without error. meaning-code="1"
	    			// appears only when getMeaning() is true, and is otherwise absent.
	    			if (signers.get(i) instanceof X509Signer) {
	    				Element x509Data = doc.createElement("x509-data");
	    				x509Data.setAttribute("issuer-name", "" + ((X509Signer) signers.get(i)).getIssuer());
	    				x509Data.setAttribute("subject-name", "" + ((X509Signer) signers.get(i)).getSubject());
	    		    	if (((X509Signer) signers.get(i)).getMeaning())	x509Data.setAttribute("meaning-code", "1");
	    				
	    		    	signersElement.appendChild(x509Data);
	    			}
	    		}
	    	}
	    
	    	// signers comes first and attaches second. Both are always emitted, even as empty
	    	// elements, so the version 2 output has a fixed shape.
	    	extInfo.appendChild(signersElement);
	    	extInfo.appendChild(attaches);
	    	
    	return DOMUtil.toString(extInfo);
	    }
	    else {
	    	// Any version other than 1 or 2 gives null.
	    	return null;
	    }
	
	}
	
	
	/**
	 * Parse ext-info XML into request attributes
	 * @param extInfo ext-info string in 'ExtInfo' or 'ext-info' format
	 * @return attributes, empty if extInfo is null or empty
	 * @throws SAXException
	 */
	public static Hashtable parseExtInfo(String extInfo) throws SAXException {
	    Hashtable attrs = new Hashtable();
	    
	    if (extInfo == null || extInfo.length() == 0) return attrs; 

		Document document = null;
	    try {
	      // The builder is borrowed from XMLParserPool with the arguments false and 8000L and
	      // returned with the same size value after parsing. The resolver is set on it before each
	      // parse.
	      DocumentBuilder builder = XMLParserPool.getDocumentBuilder(false, 8000L);
	      builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
	      InputSource src = new InputSource(new StringReader(extInfo));
	      document = builder.parse(src);
	      XMLParserPool.putDocumentBuilder(builder, 8000L);
	    } catch (ParserConfigurationException e) {
	      // Configuration and I/O failures are rethrown as SAXException carrying only the message
	      // text.
	      throw new SAXException(e.getMessage());
	    } catch (IOException ioe) {	    	
	      throw new SAXException(ioe.getMessage());
	    }	   
	    Element root = document.getDocumentElement();
	    // Which format to read is chosen by DOMUtil.getLocalPart of the root, not by its full tag
	    // name.
	    String rootName = DOMUtil.getLocalPart(root);
	    
	    if("ExtInfo".equals(rootName)) {
	    	// req.file.attaches
	    	NodeList attaches = root.getElementsByTagName("Attach");
	    	// Only the first Attach element is read. A missing Attach or an Attach with no File
	    	// gives a table without "req.file.attaches" instead of an error.
	    	if (attaches.getLength() == 0) return attrs;
	    	
	    	NodeList fileList = ((Element) attaches.item(0)).getElementsByTagName("File");
	    	if (fileList.getLength() == 0) return attrs;
	    	
	    	Vector fileRes = new Vector();
	    	for (int i = 0; i < fileList.getLength(); i++) {
	    		FileAttache fa = new FileAttache();
	    		String localName = DOMUtil.getValue((Element)fileList.item(i), "fileLink");
	    		// fileLink is required for each File. originalName and manifestURI are optional
	    		// and are left unset on the FileAttache when missing.
	    		if (localName == null)
	    			throw new SAXException("AppUtils:: no 'fileLink' element found");
	    		
	    		fa.setLocalName(localName);
	    		
	    		String orName = DOMUtil.getValue((Element)fileList.item(i), "originalName");
	    		if (orName != null)
	    			fa.setOriginalName(orName);
	    		
	    		String mfFile = DOMUtil.getValue((Element)fileList.item(i), "manifestURI");
	    		if (mfFile != null)
	    			fa.setManifestName(mfFile);
	    		
				fileRes.add(fa);
	    	}
	    	attrs.put("req.file.attaches", fileRes);
	    }
	    else if("ext-info".equals(rootName)) {
	    	
	    	// <auxilary-doc-id> attribute
	    	String att = root.getAttribute("auxilary-doc-id");
	    	// The id is always stored under the server key, whichever side wrote it, and only when
	    	// non-empty.
	    	if (att != null && att.length() != 0) attrs.put("req.srv.auxilary.doc.id", att);
	    	// 'action' attribute
	    	att = root.getAttribute("action");
	    	if (att != null && att.length() != 0) attrs.put("oper.action", att);
	    	// 'need-sign' attribute, "no" when absent
	    	att = root.getAttribute("need-sign");
	    	// DOM getAttribute returns "" for a missing attribute, so the null tests are in effect
	    	// empty-string tests. A missing need-sign becomes "no".
	    	if (att == null || att.length() == 0) attrs.put("req.need.sign", "no");
	    	else attrs.put("req.need.sign", att);
	    	// 'url' attribute
	    	att = root.getAttribute("url");
	    	if (att != null && att.length() != 0) attrs.put("oper.url", att);
	    	
	    	// req.file.attaches
	    	Element attaches = (Element) root.getElementsByTagName("attaches").item(0);
	    	if (attaches != null) {
	    		NodeList nl = attaches.getElementsByTagName("file");
	    		if (nl.getLength() != 0) {
	    			Vector fileRes = new Vector();
	    			for (int i = 0; i < nl.getLength(); i++) {
	    				// The list is queried again on each pass. It has the same content and
	    				// order as nl, so item(i) is the same file element.
	    				Element file = (Element) attaches.getElementsByTagName("file").item(i);
	    				FileAttache fa = new FileAttache();
	    	    		att = file.getAttribute("file-link");
	    	    		// A missing file-link attribute comes back as "" and is rejected.
	    	    		if (att.length() == 0)
	    	    			throw new SAXException("AppUtils:: no 'file-link' element found");
	    	    		
	    	    		fa.setLocalName(att);
	    	    		
	    	    		att = file.getAttribute("original-name");
	    	    		// Because getAttribute yields "" for an absent attribute, original and
	    	    		// manifest names are always set, as "" when missing. signDetached treats
	    	    		// an empty original name as "reference the local file without zipping and
	    	    		// posting".
	    	    		if (att != null) 
	    	    			fa.setOriginalName(att);
	    	    		
	    	    		att = file.getAttribute("manifest-uri");
	    	    		if (att != null) 
	    	    			fa.setManifestName(att);
	    	    		
	    	    		fileRes.add(fa);
	    			}
	    			attrs.put("req.file.attaches", fileRes);
	    		}
	    	}

	    	// req.signers.x509
	    	Element signers = (Element) root.getElementsByTagName("signers").item(0);
	    	if(signers != null) {
	    		// X509
	    		NodeList nl = signers.getElementsByTagName("x509-data");
	    		// getElementsByTagName returns a list, never null, so once a signers element
	    		// exists "req.signers.x509" is always stored, possibly as an empty Vector.
	    		if (nl != null) {
	    			Vector x509Signers = new Vector();
	    	    	String [] curSigner = new String[2];
	    			for (int i = 0; i < nl.getLength(); i++) {
	    	    		Element signer = (Element) signers.getElementsByTagName("x509-data").item(i);	    		
	    	    		// get 'issuer-name' attribute
	    	    		curSigner[0] = signer.getAttribute("issuer-name");
	    	    		// get 'subject-name' attribute
	    	    		curSigner[1] = signer.getAttribute("subject-name");
	    		
	    				// Under DOM rules both values are non-null, so every x509-data element
	    				// yields a signer. A missing name becomes "".
	    				if (curSigner[0] != null && curSigner[1] != null) {
	    					x509Signers.add(new X509Signer(curSigner[0], curSigner[1]));
	    				}
	    			}
	    			
	    			attrs.put("req.signers.x509", x509Signers);
	    		}
	    		// SKS
	    		nl = signers.getElementsByTagName("sks-data");
	    		if (nl != null) {
	    			Vector sksSigners = new Vector();
	    	    	String [] curSigner = new String[2];
	    			for (int i = 0; i < nl.getLength(); i++) {
	    	    		Element signer = (Element) signers.getElementsByTagName("sks-data").item(i);	    		
	    	    		// get 'issuer-name' attribute
	    	    		curSigner[0] = signer.getAttribute("issuer-name");
	    	    		// get 'version' attribute
	    	    		curSigner[1] = signer.getAttribute("version");
	    		
	    				if (curSigner[0] != null && curSigner[1] != null) {
	    					// Each SKS entry is a new two-element array {issuer-name, version}.
	    					// The reused curSigner array is not stored, so later passes do not
	    					// alter earlier entries.
	    					sksSigners.add(new String[] {curSigner[0], curSigner[1]});
	    				}
	    			}
	    			
	    			// As with x509, a signers element without sks-data still stores an empty
	    			// Vector under "req.signers.sks".
	    			attrs.put("req.signers.sks", sksSigners);
	    		}
	    	}
	    }
	    else throw new SAXException("AppUtils::parseExtInfo:Invalid root element:" + rootName);    
		
		return attrs;
	}	
	

	
	/**
	 * Read an XML document, raw or as the body of an HTTP POST request, from the stream
	 * @param is input stream
	 * @param enc character encoding
	 * @return container with raw bytes and root element
	 * @throws IOException
	 * @throws SAXException
	 */
	public static AppDocumentContainer  getRootElement(InputStream is, String enc) throws IOException, SAXException {
		// The buffer first collects header lines in "name=value" form for a POST. It is then
		// replaced by the decoded body, or in the text branch it collects the document lines.
		StringBuilder buf = new StringBuilder(4096);
	
		try {
			String line = null;	
			do {
				// Leading empty lines are skipped. readLine pulls one byte at a time, so no byte
				// after the line is consumed, which keeps the POST body intact for the raw reads
				// below.
				line = readLine(is, enc);
			} while(line != null && line.length() == 0);
				
			if (line == null) throw new IOException("unexpected end of stream");
				
			// '.' counts as a delimiter, so "POST / HTTP/1.1" splits into POST, /, HTTP/1 and 1.
			// Only the path "/" is accepted, with any HTTP/1.x minor version.
			StringTokenizer st = new StringTokenizer(line, " \t\n\r\f.");

			// read first line of POST HTTP request
			if (st.hasMoreTokens() && "POST".equals(st.nextToken()) &&
					 st.hasMoreTokens() && "/".equals(st.nextToken()) &&
					 st.hasMoreTokens() && "HTTP/1".equals(st.nextToken())) {
				
				// read Content-Length and Content-Type
				while ((line = readLine(is, enc)) != null && line.length() != 0) {
					// Headers are read up to the blank line. A line without ':' ends header
					// reading early. "Content-Length: 42" is rewritten as "Content-Length= 42" so
					// Properties can load it.
					int i = 0;
					if ((i = line.indexOf(":")) == -1)
						break;
					buf.append(line.substring(0, i));
					buf.append("=");
					buf.append(line.substring(i + 1) + "\n");
				}
				
				Properties prop = new Properties();
				InputStream in = new ByteArrayInputStream(buf.toString().getBytes());
				// Properties skips whitespace after the separator, so the value is "42". Lookups
				// are case-sensitive, so the header names must be spelled exactly.
				prop.load(in);
				String contLength = prop.getProperty("Content-Length");
				String contType = prop.getProperty("Content-Type");
					
				// read body depending on length
				if (contLength != null && ("text/xml".equals(contType) || "text/plain".equals(contType))) {
					int len = new Integer(contLength).intValue();
					// Bodies over 10,000,000 bytes are refused before any buffer is allocated.
					if (len > 10000000) throw new IOException("Unsupported (too big) Content-Length [" + len + "]");

					byte [] data = new byte[4096];
					ByteArrayOutputStream baos = new ByteArrayOutputStream(len);
					int i = 0;
					// Reads go in chunks of up to 4096 bytes until the declared length is
					// consumed. An early end of stream raises IOException naming the declared
					// length.
					while (len > 0) {
						i = is.read(data);
						if (i == -1) throw new IOException("Request ends before Content-Length [" + contLength + "]");
						baos.write(data, 0, i);
						len -= i;
					}
					baos.flush();baos.close();
					// The body bytes are decoded with enc and replace the collected header text.
					buf = new StringBuilder(new String(baos.toByteArray(), enc));
				}
				else throw new IOException("Unsupported Content-Type [" + contType + "] or Content-Length [" + contLength + "]");
			}
			// textual form of request
			else {
				// After the first line, the rest of the stream is read as text in enc through this
				// reader.
				BufferedReader r = new BufferedReader(new InputStreamReader(is, enc));
				// An XML declaration is stripped only when it opens and closes on the first line.
				// If nothing follows it, the next line is read instead.
				if (line != null && line.indexOf("<?xml") != -1 && line.indexOf("?>") != -1) {
					line = line.substring(line.indexOf("?>") + 2);
					if (line.length() == 0)
						line = r.readLine();
				}
		
				// A DOCTYPE on that line is cut up to its first '>', with the same next-line
				// fallback.
				if (line != null && line.indexOf("<!DOCTYPE") != -1 && line.indexOf(">") != -1) {
					line = line.substring(line.indexOf(">") + 1);
					if (line.length() == 0)
						line = r.readLine();
				}
				if (line != null)  {
					buf.append(line + "\n");
					// The first token gives the root tag name. For "<ns:doc id='1'>" the token is
					// "ns:doc", split into ns "ns" and strEl "doc", and reading stops at the first
					// line containing "</ns:doc>".
					st = new StringTokenizer(line, "< />");
					String strEl = st.nextToken();
					String ns = null;
					int i = 0;
					if ((i = strEl.indexOf(":")) != -1) {
						ns = strEl.substring(0, i);
						strEl = strEl.substring(i + 1);
					}
				
					// read until the closing tag of the root element
					if (line.indexOf("</" + (ns == null ? "" : (ns + ":")) + strEl + ">") == -1) {
						while ((line = r.readLine()) != null) {
							buf.append(line + "\n");
							if (line.indexOf("</" + (ns == null ? "" : (ns + ":")) + strEl + ">") != -1)
								break;
						}
					}	
				}
			}	
	    } catch (EOFException e) {}
	    // Surrounding whitespace is trimmed. The stored raw bytes are this reassembled text
	    // re-encoded in enc, so in the text branch they lack the stripped declaration and DOCTYPE
	    // and have "\n" line ends.
	    String xml = buf.toString().trim();
	    AppDocumentContainer container = new AppDocumentContainer();
	    container.setRawBytes(xml.getBytes(enc));
	    
		Document document = null;
	    try {
	      // The text length is passed to the pool as the size value for both borrowing and
	      // returning.
	      DocumentBuilder builder = XMLParserPool.getDocumentBuilder(false, xml.length());
	      builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
	      InputSource src = new InputSource(new StringReader(xml));
	      document = builder.parse(src);
	      XMLParserPool.putDocumentBuilder(builder, xml.length());
	    } catch (ParserConfigurationException e) {
	      throw new SAXException(e.getMessage());
	    }
	   
	    container.setRawElement(document.getDocumentElement());

	    return container;
	}
	
	/**
	 * Reads one line byte by byte. '\n' ends the line, and '\r' is dropped wherever it appears, so
	 * "abc\r\n" gives "abc". An empty line gives "", and null comes back only when the stream ends
	 * before any byte of the line.
	 */
	private static String readLine(InputStream is, String enc) throws IOException {
		int i = 0;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		while ((i = is.read()) != -1 && i != '\n') {
			if (i == '\r')
				continue;
			baos.write(i);
		}
		baos.flush();baos.close();
		byte [] buf = baos.toByteArray();
		if (buf.length == 0 && i == -1)
			return null;
		return new String(buf, enc);
	}
	

	/**
	 * Validation of AddInfo data for Server reply.
	 * AddInfo must be valid for Application Module.
	 * 
	 * @param appData String holds application data
	 * @param extInfo Hashtable holds parsed ext-info data
	 * @throws SAXException
	 * @throws AppmodProtocolException
	 * @see AppUtils#makeExtInfo(Hashtable, int)
	 */
	@SuppressWarnings("unchecked")
	public static void validateReply(String appData, Hashtable extInfo) throws AppmodProtocolException, SAXException {
		// A missing ext-info table is a protocol error rather than a null result.
		if (extInfo == null)
			throw new AppmodProtocolException("Invalid reply Application System (ext-info is NULL)");	

	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder builder = null;
	    Document document = null;
	    Node node = null;
	    // Any failure, including a null appData, which StringReader rejects, leaves node null.
	    // This is treated as "no application data" by the checks below.
	    try {
	      builder = factory.newDocumentBuilder();
	      builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
	      InputSource src = new InputSource(new StringReader(appData));
	      document = builder.parse(src);
	      node = document.getFirstChild();	      
	    } catch (Exception e) {}
	    
		String action = (String) extInfo.get("oper.action");
		String auxilary_doc_id = (String) extInfo.get("req.srv.auxilary.doc.id");
		String url = (String) extInfo.get("oper.url");
		
		// Empty strings count as absent. An empty action becomes "response", while a missing
		// action (null) or an unlisted one matches no branch and passes unchecked.
		if (url != null && url.length() == 0) url = null;
		if (auxilary_doc_id != null && auxilary_doc_id.length() == 0) auxilary_doc_id = null;
		if (action != null && action.length() == 0) action = "response";
		if ("response".equals(action)) {
			// A "response" passes only with application data present and no url, with the aux id
			// optional. So aux "7", url null and data present passes, while any url or missing
			// data fails.
			if (auxilary_doc_id != null || url != null || node == null) {
				if (auxilary_doc_id != null && url == null && node != null) { /*ok*/}
				else throw new AppmodProtocolException("Incorrect 'response' format");					
			}
		}
		else if ("echo-response".equals(action)) {
			// An "echo-response" needs an aux id and must have neither url nor application data.
			if (auxilary_doc_id == null || url != null || node != null)
				throw new AppmodProtocolException("Incorrect 'echo-response' format");
		}		
		else if ("forward".equals(action)) {
			// "forward" is always rejected.
			throw new AppmodProtocolException("Not implemented yet");
		}
		else if ("echo-forward".equals(action)) {			 
			// An "echo-forward" needs both url and aux id and no application data.
			if (url == null || auxilary_doc_id == null || node != null)
				throw new AppmodProtocolException("Incorrect 'echo-forward' format");
		}	
	}
	
	/**
	 * Parse request for detached sign
	 * @param e Element holds request
	 * @return String[2] with application data and ext-info, or null if e is null
	 * @throws Exception
	 */
	public static String [] getDetachedRequest(Element e) throws Exception {
		if (e == null) return null;
		
		String [] reply = new String[2];
		Node appData = null;
		Node trueAppData = null;
		// The search covers all descendants in document order, and the first match is used.
		NodeList appList = e.getElementsByTagName("application-data");
		
		if (appList != null) {
			appData = appList.item(0);
			if (appData != null) {
	    		// When the local part matches, the first element child is taken, skipping leading
	    		// text and comments.
	    		if (DOMUtil.getLocalPart(appData).equals("application-data")) {
		    		Node n = appData.getFirstChild();
		    		if (n != null) {
			    		while (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
			    			n = n.getNextSibling();
			    		}	
			    		if(n != null) trueAppData = n;
		    		}
		    	}
				else {
		    		// Otherwise the second child node is taken, for example an element after a
		    		// whitespace text node. With a single child, item(1) is null and reply[0] ends
		    		// up null.
		    		if (appData.getChildNodes().getLength() >= 1) {
		    			trueAppData = appData.getChildNodes().item(1);
		    		}
		    	}
			}
		}
		
		Node extInfo = null;
	    // The first ext-info anywhere below e is taken, which can include one nested inside the
	    // application data.
	    appList = e.getElementsByTagName("ext-info");
	    if (appList != null && appList.getLength() != 0) {
	    	extInfo = appList.item(0);
	    }
	    
	    if (trueAppData == null)
	    	reply[0] = null;
	    else
	    	reply[0] = DOMUtil.toString(trueAppData);
	    
		if (extInfo == null)
			reply[1] = null;
		else
			reply[1] = DOMUtil.toString(extInfo);

		// The array has the same {application data, ext-info} layout that formRequestMode3
		// consumes.
		return reply;
	}
	
	/**
	 * Method make valid XML document root element
	 * @param s data to make root element
	 * @return root element from document
	 * @throws Exception
	 */
	public static Element getDocumentElement(String s) throws Exception {
	    // A new factory with default settings is created on each call. Parse errors propagate to
	    // the caller.
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder builder = null;
	    builder = factory.newDocumentBuilder();
	    builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
	    
	    Document document = null;
	    InputSource src = new InputSource(new StringReader(s));
	    document = builder.parse(src);

	    return document.getDocumentElement();
	}  
	
	
	/**
	 * Form request string from application data and ext-info
	 * @param req String array of 2 elements 
	 * @return String content of <app-root-element>
	 */
	public static String formRequestMode3(String [] req) {
		// The wrapper element name comes from the Cfg key "appRootElement", defaulting to
		// "approot".
		String approot = Cfg.getProperty("appRootElement" , "approot");
		
		// Both parts are inserted verbatim, so they must already be well-formed markup. req must
		// have at least two entries. For {"<a/>", null} the result is
		// "<approot><application-data><a/></application-data></approot>".
		if (req[0] != null)	
			return "<" + approot + "><application-data>" + req[0] + "</application-data>" + (req[1] == null ? "" : req[1]) + "</" + approot + ">";
		else
			return "<" + approot + "><application-data/>" + (req[1] == null ? "" : req[1]) + "</" + approot + ">";
	}	

	/**
	 * Method make sign for initial XML elements
	 * @param writer Write signed elements to stream
	 * @param element Elements for sign
	 * @param key Private key of Application
	 * @param cert Certificate of Application
	 * @param ext Information about resource links to made Manifest
	 * @throws IOException
	 * @throws KeyStoreException
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws SignatureException
	 * @throws UnrecoverableKeyException
	 * @throws TransformException
	 */
	public static void signDetached(Writer writer, Element element, PrivateKey key, 
			Certificate cert, Hashtable ext) 
			throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException, 
			InvalidKeyException, SignatureException, UnrecoverableKeyException, TransformException {

		// The suffix marks the temporary zipped copy of each posted attachment.
		String zipExtension = ".z";
		SignatureMethod signatureMethod = null;
		
		// cert must be an X509Certificate, or the cast throws ClassCastException.
		KeyInfoGenerator keyInfoGenerator = new KeyInfoGeneratorX509((X509Certificate) cert);
			
		DigestMethod digestMethod = null;
  		// GOST R 34.10-94
  		if ("1.2.643.2.2.20".equals(cert.getPublicKey().getAlgorithm())) {
  			signatureMethod = SignatureMethod.getInstance("http://www.w3.org/2000/01/xmldsig/GOST_R34.11-94withGOST_R34.10-94");
  		}
  		// RSA SHA-1
  		else {
  			signatureMethod = SignatureMethod.getInstance("http://www.w3.org/2000/01/xmldsig/rsa-sha1");
  		}		
		// SHA-256 is the digest for every reference and for the manifest, whichever signature
		// method was chosen.
		digestMethod = DigestMethod.getInstance(DigestMethod.URI_SHA256);
      
    	XMLSignature signature = new XMLSignature();   
    	
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder builder = null;
    
	    try {
	    	builder = factory.newDocumentBuilder();
	    } catch (ParserConfigurationException e) {
	    	throw new SignatureException(e.getMessage());	
	    }
    
	    // The signature and the manifest each get their own empty document as a node factory.
	    signature.setNodeFactory(builder.newDocument());
		signature.setCanonicalizer(Canonicalizer.getInstance(Canonicalizer.W3C));
		signature.setSignatureMethod(signatureMethod);
		signature.setKeyInfoGenerator(keyInfoGenerator);
		signature.setDefaultDigestMethod(digestMethod);
		
		// One generator supplies ids for both the signed element and the timestamp properties, so
		// the two references get distinct ids with the "Res" prefix.
		IDGenerator idg = new IDGenerator("Res", 0);
		
		// The first manifest entry is the element itself.
		ObjectReference obj = signature.createObjectReference(true, element, idg.generate(element));

		Manifest manifest = new Manifest("metaData");	
		manifest.setDigestMethod(digestMethod);			
		manifest.setNodeFactory(builder.newDocument());		
		manifest.addObjectReference(obj);		
	
		// Attachments come only from "req.file.attaches", as parseExtInfo produces it.
		if (ext != null && ext.size() != 0 && ext.get("req.file.attaches") != null) {
			for (Iterator files = ((Collection) ext.get("req.file.attaches")).iterator(); files.hasNext(); ) {						
				FileAttache fah = (FileAttache) files.next();
			
					String uri = fah.getManifestName();
				
					String fileLink = fah.getLocalName();		
					String orgName = fah.getOriginalName();			
					// getOriginalName() is dereferenced, so it must not be null. With a non-empty
					// name, the file is zipped to fileLink + ".z", posted to the "TRNMOD" target,
					// and the URI returned by post replaces the manifest name before the temporary
					// file is deleted. With an empty name, the manifest name is used as the URI.
					if (orgName.length() != 0) {
						Zlib.zip(fileLink, fileLink + zipExtension);
						FilePoster fp = new FilePoster();
						uri = fp.post(new File(fileLink + zipExtension), Cfg.getProperty("TRNMOD"), orgName);
					
						// delete temporary file
						File f = new File(fileLink + zipExtension);
						f.delete();
					}
				
					// The reference reads the local, unzipped file. Ztransform is added only for
					// attachments that were zipped and posted.
					FileInputStream fis = new FileInputStream(fileLink);	
					obj = signature.createObjectReference(fis, uri);
					if (orgName.length() != 0)
						obj.addTransform(new Ztransform());			
					manifest.addObjectReference(obj);
			}
		}
		
		// The manifest is both added as a reference and set as the signature's manifest.
		signature.addObjectReference(manifest);
		signature.setManifest(manifest);	
	
		// The properties element is created in the signed element's document but never appended to
		// it. It exists only as a referenced object of the signature.
		Element signatureProperties = element.getOwnerDocument().createElement("SignatureProperties");
		Element signatureProperty = element.getOwnerDocument().createElement("SignatureProperty"); 
		Element timeStamp = element.getOwnerDocument().createElement("timestamp");
		Date d = new Date();
		Element date = element.getOwnerDocument().createElement("date");
		// Date and time both come from the same Date in the default time zone. The time pattern
		// puts a colon before the milliseconds.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		date.appendChild(element.getOwnerDocument().createTextNode(df.format(d)));
		Element time = element.getOwnerDocument().createElement("time");
		df = new SimpleDateFormat("HH:mm:ss:SSS");
		time.appendChild(element.getOwnerDocument().createTextNode(df.format(d)));
		signatureProperty.appendChild(date);
		signatureProperty.appendChild(time);
		signatureProperty.setAttribute("Target", "TimeStamp");
		signatureProperties.appendChild(signatureProperty);
		obj = signature.createObjectReference(true, signatureProperties, idg.generate(signatureProperties));
		signature.addObjectReference(obj);
	
		// The manifest is written first and the signature follows in the same writer, so readers
		// find them in that order.
		manifest.write(writer);
		signature.sign(key, writer);		
		
	}
}
