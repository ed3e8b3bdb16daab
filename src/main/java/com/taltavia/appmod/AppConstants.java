/*
 * Shared constants: a property name, an access-object key, a timeout value, numeric error codes
 * and string keys. Interface fields are implicitly public, static and final, so any implementing
 * class can use these names unqualified.
 */
package com.taltavia.appmod;

public interface AppConstants {
    static final String APP_MGR_PROPERTY_NAME="appMgr";
    
    static final String DB_ACCESS_OBJECT = "db.access.object";
    
    static final int PROT_TIMEOUT=60;

    /**
     * Error codes are plain ints; ERR_GATE and ERR_TMP both hold 30, so a received 30 does not
     * tell them apart and one switch cannot list both as cases.
     */
    static final int ERR_OK = 0;
    static final int ERR_XML = 10;
    static final int ERR_INVALID_FORMAT = 20;
    static final int ERR_INVALID_DATA = 50;
    static final int ERR_APP = 11;
    static final int ERR_GATE = 30;
    static final int ERR_TMP = 30;
    static final int ERR_SIGNATURE = 54;
    static final int ERR_PROT = 31;
    static final int ERR_BAD_CLIENT = 105;
    static final int ERR_DUP_DOC = 103;
    static final int ERR_DUP_CLIENT = 104;

    /**
     * These keys are grouped by the prefixes 'oper.' and 'req.'; code comparing the strings
     * depends on the values, so changing a value matters while renaming a constant does not.
     */
    static final String OPER_ACTION = "oper.action";
    static final String OPER_PERS_MGR = "oper.persmgr";
    static final String REQ_DOM_OBJS = "req.dom.objs";
    static final String REQ_CERTS = "req.certs";
    static final String OPER_DOC_FACTORY = "oper.doc.factory";

    static final String REQ_FILE_ATTACHES = "req.file.attaches";
    static final String OPER_SRV_PROT_VERSION = "oper.srv.prot.version";
    static final String REQ_CLNT_AUXILARY_DOC_ID = "req.clnt.auxilary.doc.id";
    static final String REQ_SRV_AUXILARY_DOC_ID = "req.srv.auxilary.doc.id";
    static final String REQ_NEED_SIGN = "req.need.sign";
    static final String OPER_URL = "oper.url";

    static final String REQ_CLNT_SSL_CERT = "req.clnt.ssl.cert";
    static final String REQ_CLNT_SSL_CERT_ID = "req.clnt.ssl.cert.id";

    static final String REQ_SIGNRES_X509 = "req.signers.x509";
    static final String REQ_SIGNERS_SKS = "req.signers.sks";
    static final String OPER_CLNT_PROT_VERSION = "oper.clnt.prot.version";
}
