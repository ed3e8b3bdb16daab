/*
 * Parses and verifies XML signatures attached to a manifest. The element constructor builds a
 * Manifest from the given element and keeps the first child element of each parsed dsig object as
 * signed data. Then, for every Signature element below the root, it checks that SignedInfo
 * references the manifest with a matching digest, takes the certificate from KeyInfo, and reads
 * the signature properties into an X509Signer. Finally it verifies SignatureValue over canonical
 * SignedInfo with the algorithm named in SignatureMethod. Entry i of certificates, sigValues and
 * signers all belong to the i-th Signature element, and any failed check ends construction with a
 * SignatureException or SecurityException.
 */
package com.taltavia.xml.dsig;

import com.taltavia.appmod.AppUtils;
import com.taltavia.appmod.AuxAuthProperty;
import com.taltavia.appmod.X509Signer;
import com.taltavia.appmod.XmlUtils;
import com.taltavia.dom.util.DOMUtil;
import com.taltavia.security.cert.mespro.MessageProPublicKey;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.fentetec.web.xmlsig.attach.InputFileResolver;
import ru.fentetec.web.xmlsig.safetouch.SafeTouchCanonicalizer;
import ru.fentetec.web.xmlsig.safetouch.SafeTouchPublicKey;

@SuppressWarnings("unused")
public class XMLSignature extends XSignature
{

    /**
     * One logger shared by all instances and by the static helpers below.
     */
    private static Logger syslog = LoggerFactory.getLogger(XMLSignature.class.getName());

    /**
     * Сертификаты подписи
     */
    protected X509Certificate[] certificates = new X509Certificate[0];

    /**
     * Элемент, из которого разобрана подпись
     */
    protected Element elem;

    /**
     * Данные данной подписи
     */
    protected Element[] elData = new Element[0];

    /**
     * Значение подписи base64-кодированное
     */
    protected String[] sigValues = new String[0];

    /**
     * Что подписано
     */
    private String extInfo = null;

    /**
     * Возвращает Сертификаты подписи
     *
     * @return массив сертификатов
     */
    public X509Certificate[] getCertificates() {
        return certificates;
    }

    public XMLSignature(byte[] data) throws SignatureException {
    }

    /**
     * Инициализация и проверка подписи
     *
     * @param el           элемент с подписанными данными
     * @param fileResolver источник присоединённых файлов
     * @throws SignatureException
     */
    public XMLSignature(Element el, InputFileResolver fileResolver) throws SignatureException {
        // Field initializers, including the signers vector declared further down, run before this
        // call, so init can append to it.
        init(el, fileResolver);
    }

    /**
     * @return дополнительная информация
     */
    public String getExtInfo() {
        return extInfo;
    }

    private void init(Element el, InputFileResolver fileResolver) throws SignatureException {
        // The root is kept before any check runs, so it is set even when verification later
        // throws.
        elem = el;
        // DOM-элемент с тегом "Signature"
        NodeList nl = el.getElementsByTagName("Signature");
        // The manifest is parsed once, before the loop, because every signature's Reference check
        // and the SafeTouch branch read the same Manifest instance.
        Manifest m = new Manifest(el, fileResolver);
        // A manifest Id is required because checkManifest compares every Reference URI against it
        // with equals.
        if (m.getId() == null) {
            throw new SignatureException("Mainfest Id is empty");
        }

        // The array follows the iteration order of the parsed objects map, and getSignedData
        // returns entry 0; an entry is null when its object has no child element.
        this.elData = new Element[m.getParsedDsigObjects().size()];
        int n = 0;
        for (Element e : m.getParsedDsigObjects().values()) {
            elData[n++] = XmlUtils.getFirstChildElement(e);
        }

        syslog.debug("init:Manifest correct");

        /*
         *	проверяем все подписи
         */
        // Проверка подписи на неизмененность
        this.certificates = new X509Certificate[nl.getLength()];
        // getElementsByTagName searches all descendants in document order; with no Signature
        // element the loop never runs, nothing is verified, and extInfo and manifest stay unset.
        this.sigValues = new String[nl.getLength()];
        for (int i = 0; i < nl.getLength(); i++) {

            Element signatureElement = (Element) nl.item(i);
            ///////////////////////////////////////////////////////////////////////////////////////////////////
            // Находим SignedInfo для текущей подписи и проверяем ссылку на manifest
            Element signedInfoElement = DOMUtil.getChildElement(signatureElement, "SignedInfo");
            if (signedInfoElement == null) {
                throw new SignatureException("No SignedInfo element in Signature Id=" + signatureElement.getAttribute("Id"));
            }
            // A false result means no Reference points at the manifest; a Reference that matches
            // but has a wrong digest throws inside checkManifest instead.
            if (!checkManifest(m, signedInfoElement)) {
                throw new SignatureException(
                        "Can't find SignedInfo/Reference for manifest Id=\"" + m.getId() + "\" in signature " + i);
            }

            ///////////////////////////////////////////////////////////////////////////////////////////////////

            X509Certificate cert = getCertificate(signatureElement);
            // The certificate is recorded before the signature is verified, so the arrays are only
            // meaningful when construction completes.
            certificates[i] = cert;

            // Основные (общие) реквизиты подписи
            X509Signer signer = new X509Signer();
            signer.setCertificate(cert);
            // Concatenating with an empty string turns the Principal into its toString form.
            signer.setIssuer("" + cert.getIssuerDN());
            signer.setSubject("" + cert.getSubjectDN());

            // signatureValue
            Element signatureValue = DOMUtil.getChildElement(signatureElement, "SignatureValue");
            String strSignatureValue = DOMUtil.getStringValue(signatureValue);
            // The decoded bytes are what verify checks, while sigValues keeps the original base64
            // text.
            byte[] binSignatureValue = Base64.decode(strSignatureValue);
            sigValues[i] = strSignatureValue;

            // Получаем информацию из раздела SignatureProperties
            NodeList list = signatureElement.getElementsByTagName("SignatureProperty");
            // Only the first SignatureProperty found anywhere inside this Signature is read; any
            // later ones are ignored.
            if (list != null && list.getLength() != 0) {
                processSignatureProperties((Element) list.item(0), signer);
            }

            ///////////////////////////////////////////////////////////////////////////////////////////////////
            // Узнаем используемый в подписи алгоритм

            Element signatureMethodElement = DOMUtil.getChildElement(signedInfoElement, "SignatureMethod");
            String signatureAlgorithm = signatureMethodElement.getAttribute("Algorithm");
            signer.setSignatureAlgorithm(signatureAlgorithm);
            // The signer is added before verification, so a failure leaves this entry in place on
            // an object whose construction has thrown.
            signers.add(signer);

            try {
                SignatureMethod sigProcessor = SignatureMethod.getInstance(signatureAlgorithm);

                // SecurityException is unchecked and none of the catch clauses below handle it, so
                // it reaches the caller unchanged.
                if (sigProcessor == null) {
                    throw new SecurityException("Unsupported signature alogorithm [" + signatureAlgorithm + "]");
                }

                syslog.debug("init:Signature Algorithm = " + signatureAlgorithm + ", processor: "
                        + sigProcessor.getClass().getName());

                // получение информации, что подписывалось
                // при безопасном касании (SafeTouch) к проверяемым данным добавляется TLV
                Canonicalizer canonicalizer = CanonicalizeUtil.getCanonicalizer(signedInfoElement);
                // These canonical bytes are what gets verified, unless the SafeTouch branch below
                // replaces them.
                byte[] canonicSignedInfo = CanonicalizeUtil.getCanonic(signedInfoElement, canonicalizer);
                boolean isSafeTouchSigProcessor = false;
                if (canonicalizer instanceof SafeTouchCanonicalizer) {
                    try {
                        // If no signature method can be obtained from the canonicalizer URI, the
                        // exception is swallowed, the processor from SignatureMethod stays in use,
                        // and the flag remains false.
                        sigProcessor = SignatureMethod.getInstance(canonicalizer.getURI());
                        isSafeTouchSigProcessor = true;
                    } catch (Exception e) {
                    }

                    SafeTouchCanonicalizer safeTouch = (SafeTouchCanonicalizer) canonicalizer;

                    // findMainDataElement throws when more than one candidate exists, so the TLV
                    // is always built from a single element.
                    Element mainDataElement = findMainDataElement(m.getParsedDsigObjects().values());
                    if (mainDataElement == null) {
                        throw new SecurityException("No main data element found");
                    }

                    // From here on, the signature is checked against the TLV output instead of the
                    // plain canonical SignedInfo.
                    canonicSignedInfo = safeTouch.buildTLV(mainDataElement, canonicSignedInfo);
                    signer.setSafeTouch(true);
                }
                PublicKey key;
                // Certificates recognised by MessageProPublicKey get that wrapper as the key; all
                // others use the certificate's own public key.
                if (MessageProPublicKey.isMessageProPublicKey(cert)) {
                    key = new MessageProPublicKey(cert);
                } else {
                    key = cert.getPublicKey();
                }

                // установка полученного сертификата и открытого ключа в качестве параметра верификации в наш алгоритм
                if (signer.isSafeTouch() && isSafeTouchSigProcessor) {
                    sigProcessor.initVerify(cert, new SafeTouchPublicKey(cert));
                } else {
                    sigProcessor.initVerify(cert, key);
                }

                if (syslog.isDebugEnabled()) {
                    syslog.debug("init: Public Key = " + key);
                }

                sigProcessor.update(canonicSignedInfo);

                if (syslog.isTraceEnabled()) {
                    syslog.trace("verifySignature:\nCanonic signed info (document) = " + AppUtils.toHexString(
                            canonicSignedInfo).toUpperCase() + "\nSignature value (document)     = " + AppUtils.toHexString(
                            binSignatureValue).toUpperCase());
                }

                // A false result becomes a SecurityException, so a returning constructor means
                // every signature passed.
                if (!sigProcessor.verify(binSignatureValue)) {
                    throw new SecurityException("Signature verification failed (sigProceeder.verify(der)==false)");
                }
            } catch (SignatureException e) {
                // Signature object is not initialized properly,
                // the passed-in signature is improperly encoded or of the wrong type
                throw new SecurityException(
                        "Signature object is not initialized properly, the passed-in signature is improperly encoded or of the wrong type: " + e.getMessage());
            } catch (InvalidKeyException e) {
                // Checked key and encoding failures are rethrown as unchecked SecurityException
                // carrying only the message text.
                throw new SecurityException("Public key is invalid: " + e.getMessage());
            } catch (CertificateEncodingException e) {
                throw new SecurityException("Public key (MessagePro) is invalid: " + e.getMessage());
            }

            // Both assignments repeat on each pass with the same Manifest, so the final values do
            // not depend on the number of signatures.
            extInfo = m.getExtInf().toString();
            this.manifest = m;
        } // for
    }

    /**
     * Finds {@code Element} which is containing of data to be signed.<p/>
     * Throws {@code SecurityException} in case of more than one data element found.<p/>
     *
     * @param objectElements - parsed dsig object elements of the manifest.
     * @return data to be signed container element, or {@code null} if none found.
     */
    public static Element findMainDataElement(Collection<Element> objectElements) {
        // Just try to find element which is not "SignatureProperties".

        Element mainDataElement = null;
        // Example: children [SignatureProperties, Document] return Document; [A, B] throws on B;
        // an empty collection or only empty objects return null.
        for (Element objectElement : objectElements) {
            Element e = XmlUtils.getFirstChildElement(objectElement);
            if (e == null || "SignatureProperties".equals(e.getNodeName())) {
                // skip empty elements and properties
                continue;
            }

            if (mainDataElement != null) {
                throw new SecurityException("More then one main data element found");
            }

            mainDataElement = e;
        }

        return mainDataElement;
    }

    private boolean checkManifest(Manifest m, Element signedInfoElement) throws SignatureException {
        NodeList nl;
        nl = signedInfoElement.getElementsByTagName("Reference");
        // This lookup searches all descendants of SignedInfo, so nested Reference elements are
        // examined as well.
        for (int r = 0; r < nl.getLength(); r++) {
            Element ref = (Element) nl.item(r);
            String uri = ref.getAttribute("URI");
            // IDREF is consulted only when URI is missing or blank.
            if (uri == null || uri.trim().length() == 0) {
                uri = ref.getAttribute("IDREF");
            }
            if (uri == null || uri.trim().length() == 0) {
                throw new SignatureException("No URI or IDREF attribute found in SignedInfo/Reference: " + DOMUtil.toString(ref));
            }
            // A same-document reference such as "#m1" is reduced to "m1" before being compared
            // with the manifest Id.
            if (uri.startsWith("#")) {
                uri = uri.substring(1);
            }

            // References to anything other than the manifest are skipped without any digest check.
            if (!m.getId().equals(uri)) {
                continue;
            }

            NodeList dmList = ref.getElementsByTagName("DigestMethod");
            if (dmList.getLength() < 1) {
                throw new SignatureException("No DigestMethod element found in Reference URI=" + m.getId());
            }
            Element dm = (Element) dmList.item(0);
            String digestMethod = dm.getAttribute("Algorithm");
            if (digestMethod == null) {
                throw new SignatureException("No algorithm name found in DigestMethod Reference URI=" + m.getId());
            }
            String digestValueBase64 = DOMUtil.getValue(ref, "DigestValue");
            if (digestValueBase64 == null) {
                throw new SignatureException("No DigestValue found in Reference URI=" + m.getId());
            }

            // The declared digest is compared as raw bytes, so its base64 text form does not
            // matter.
            byte[] digestValue = Base64.decode(digestValueBase64);
            if (syslog.isDebugEnabled()) {
                syslog.debug(
                        "Manifest reference\nId="
                                + m.getId()
                                + "\ndigestMethod="
                                + digestMethod
                                + "\ndigestValue(base64)="
                                + digestValueBase64
                                + "\ndigestValue(hex)="
                                + new BigInteger(digestValue).toString(16).toUpperCase());
            }

            DigestMethod digester = DigestMethod.getInstance(digestMethod);
            if (digester == null) {
                throw new SignatureException("Unknown digest algorithm [" + digestMethod + "] in manifest reference");
            }
            // The digest covers the canonical form of the parsed manifest element, not its raw
            // source text.
            digester.write(CanonicalizeUtil.getCanonic(m.getParsedManifestElement()));
            byte[] manifestDigest = digester.getDigest();
            // A byte-by-byte mismatch throws rather than returning false, so the caller sees a
            // digest error instead of a missing-reference error.
            if (!Arrays.equals(manifestDigest, digestValue)) {
                syslog.debug(
                        "Manifest digest not matched.\n"
                                + "\nmanifest digest(base64)="
                                + Base64.encode(manifestDigest)
                                + "\nmanifest digest(hex)="
                                + new BigInteger(manifestDigest).toString(16).toUpperCase()
                                + "\ndeclared digest(base64)="
                                + digestValueBase64
                                + "\ndeclared digest(hex)="
                                + new BigInteger(digestValue).toString(16).toUpperCase());

                throw new SignatureException("Manifest digest does not match");
            }

            // The first matching Reference decides the result; any later reference to the same Id
            // is not examined.
            return true;
        } // for

        return false;
    }

    /**
     * Извлекает из раздела SignatureProperty(-ies) дополнительную информацию о подписи.
     *
     * @param sp     элемент SignatureProperty
     * @param signer структура, где должны быть сделаны установки
     */
    public static void processSignatureProperties(Element sp, X509Signer signer) {
        syslog.trace("processSignatureProperties(+)");

        // <1> Meaning
        NodeList nodes = sp.getElementsByTagName("MeaningCode");
        // Only the exact text "1" sets meaning; any other value leaves the signer unchanged.
        if (nodes != null && nodes.getLength() != 0) {
            String mcValue = XmlUtils.getValue(sp, "MeaningCode");
            if ("1".equals(mcValue)) {
                signer.setMeaning(true);
            }
        }

        // <2> Date
        String date = XmlUtils.getValue(sp, "date");
        // The date uses the pattern yyyy-MM-dd; text that does not parse is ignored and leaves the
        // date unset.
        if (date != null) {
            SimpleDateFormat isoFmt = new SimpleDateFormat("yyyy-MM-dd");
            try {
                signer.setSignatureDate(isoFmt.parse(date));
            } catch (ParseException pe) {
            }
        }

        // <3> OnBehalfOf
        nodes = sp.getElementsByTagName("OnBehalfOf");
        // OnBehalfOf is read only when exactly one such element exists; zero or several are
        // ignored.
        if (nodes != null && nodes.getLength() == 1) {
            Element e = (Element) nodes.item(0);
            signer.setOnBehalfOf(new X509Signer(e.getAttribute("issuer"), e.getAttribute("subject")));
            // This copies the date parsed in step 2, so it must come after that step.
            signer.getOnBehalfOf().setSignatureDate(signer.getSignatureDate());
        }

        // <4> LiteLoginType
        nodes = sp.getElementsByTagName("LiteLoginType");
        if (nodes != null && nodes.getLength() == 1) {
            Element e = (Element) nodes.item(0);
            signer.setLiteLoginType(XmlUtils.getTextValue(e));
        }

        // <5> xsl_uri
        nodes = sp.getElementsByTagName("xsl_uri");
        if (nodes != null && nodes.getLength() == 1) {
            Element e = (Element) nodes.item(0);
            signer.setXslUri(XmlUtils.getTextValue(e));
        }

        // <6> AuxAuth
        nodes = sp.getElementsByTagName("AuxAuth");
        // As with the other optional properties, the auxiliary data is applied only when exactly
        // one element is present.
        if (nodes != null && nodes.getLength() == 1) {
            Element e = (Element) nodes.item(0);
            AuxAuthProperty p = new AuxAuthProperty();
            p.fromDOM(e);
            signer.setAuxAuthProperty(p);
        }

        syslog.trace("processSignatureProperties(-)");
    }

    /**
     * Возвращает DOM дерево подписанных данных
     *
     * @return дерево данных подпиcи
     */
    public Element getSignedData() {
        // Only the first object's data is returned, in the manifest map's iteration order.
        return (elData != null && elData.length > 0) ? elData[0] : null;
    }

    /**
     * Возвращает сертификат из первой секции X509Data элемента KeyInfo.
     *
     * @param el элемент Signature
     * @return сертификат подписи
     * @throws SignatureException если сертификат некорректен
     */
    private X509Certificate getCertificate(Element el) throws SignatureException {
        // Only the first KeyInfo and its first X509Data section are used, even if more exist.
        Element elKeyInfo = (Element) el.getElementsByTagName("KeyInfo").item(0);
        // Получаем секцию X509 сертификатов
        Element xData = (Element) elKeyInfo.getElementsByTagName("X509Data").item(0);

        try {
            X509DataResolver xResolver = new X509DataResolver();
            xResolver.process(xData);
            return (X509Certificate) xResolver.getCertificate();
        } catch (SignatureVerifyException e) {
            // The resolver's failure is turned into a checked SignatureException, which the
            // element constructor passes on to its caller.
            throw new SignatureException("Invalid certificate in the XMLSignature." + "Code is untrusted.");
        }
    }

    public XMLSignature() {
    }

    /**
     * Creates a new {@link ObjectReference} instance associated with this signature. Referenced external data is read
     * from the given {@link InputStream} and digested with the default {@link DigestMethod}.
     *
     * @param in  stream to new reference.
     * @param uri local name of reference.
     * @return a new {@link ObjectReference} instance associated with this signature.
     * @throws TransformException if the child cannot be created because of Transformation errors.
     */
    public ObjectReference createObjectReference(InputStream in, String uri) throws TransformException {
        // The reference uses the digester inherited from XSignature, and the stream is passed to
        // ObjectReference.File.
        return new ObjectReference.File(in, uri, this.defaultDigester);
    }

    /**
     * @return Manifest of signature
     */
    public Manifest getManifest() {
        return manifest;
    }

    /**
     * @param aManifest set signature`s Manifest
     */
    public void setManifest(Manifest aManifest) {
        manifest = aManifest;
    }

    /**
     * Подписыватели
     */
    private Vector<X509Signer> signers = new Vector<X509Signer>();

    /**
     * Set by init from the manifest that was checked against the signatures, or replaced later
     * through setManifest.
     */
    private Manifest manifest;

    /**
     * @return подписыватели
     */
    public Vector<X509Signer> getSigners() {
        return signers;
    }

    /**
     * @param signers подписыватели
     */
    public void setSigners(Vector<X509Signer> signers) {
        this.signers = signers;
    }
}
