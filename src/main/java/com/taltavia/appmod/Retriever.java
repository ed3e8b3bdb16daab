package com.taltavia.appmod;

import com.taltavia.tools.Cfg;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.TimeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for getting certificates and CRLs from the LDAP directory.
 */
public class Retriever {
  /**
   * Logger
   */
  private static Logger syslog = LoggerFactory.getLogger(Retriever.class.getName());
  /**
   * URL LDAP directory
   */
  private String retrievalURL;
  /**
   * class variable defining the default URL LDAP directory
   */
  private static String URL = "ldap://ca.example:389/ou=CAs,o=Example,c=RU";

  /**
   * constructor setting the directory URL to retrieve certificates and CRLs
   *
   * @param retrievalURL URL LDAP directory where certificates are loaded by application
   */
  public Retriever(String retrievalURL) {
    // A null or empty argument falls back to the default directory URL.
    if (retrievalURL == null || retrievalURL.equals("")) {
      this.retrievalURL = URL;
    }
    else {
      this.retrievalURL = retrievalURL;
    }
  }

  /**
   * loading the certificate by its attributes: owner, issuer and version
   *
   * @param subjectName certificate owner
   * @param issuerName  certificate issuer
   * @param version     certificate version
   * @return Hashtable with following keys: "usercertificate" - returns a blob with a certificate (byte[]), "serialnumber" - returns a serial number (String)<br>
   *         The hash is empty if no certificate is found for the specified parameters
   */
  public Hashtable retrieve(String subjectName, String issuerName, String version) {
    syslog.debug("Retriever::retrieve <- subject=" + subjectName + ", " +
        "issuer=" + issuerName + ", " +
        "version=" + version + ":");

    Hashtable prop = new Hashtable();
    Hashtable env = new Hashtable(11);
    // Every call opens a new context with a simple bind, using ldapUser and ldapPassword from the
    // configuration.
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, retrievalURL);
    env.put(Context.SECURITY_AUTHENTICATION, "simple");
    env.put(Context.SECURITY_PRINCIPAL, Cfg.getProperty("ldapUser"));
    env.put(Context.SECURITY_CREDENTIALS, Cfg.getProperty("ldapPassword"));

    DirContext ctx = null;
    NamingEnumeration answer = null;
    try {
      // Create initial context
      ctx = new InitialDirContext(env);

      // Create the search controls
      SearchControls ctls = new SearchControls();

      // Specify the search scope
      ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);

      // Specify the limit (default 5 sec)
      int timeout = 5000;

      try {
        // ldap_timeout is given in seconds and converted to milliseconds, so "5" gives 5000. A
        // non-numeric value keeps 5000, and 0 means no time limit.
        timeout = 1000 * Integer.parseInt(Cfg.getProperty("ldap_timeout", "5"));
      }
      catch (NumberFormatException e) {
      }

      ctls.setTimeLimit(timeout);

      // specify the attributes to return
      String[] attrIDs =
          {
          "usercertificate", "serialnumber"
          };
      ctls.setReturningAttributes(attrIDs);

      // defining a search filter and arguments
      String filter = "(&(&(owner={0})(issuer={1})(version={2})))";
      // JNDI puts these values into {0}..{2} with filter escaping, so parentheses or asterisks in
      // a DN cannot change the filter. The nested AND works as a single AND: all three attributes
      // must match.
      String[] filterArgs = {subjectName, issuerName, version};

      // search and get result
      answer =
          ctx.search("", filter, filterArgs, ctls);

      // searching for the first match (should always be one)
      if (answer.hasMore()) {
        // get the attributes
        Attributes attrs =
            ( (SearchResult) answer.next()).getAttributes();

        // Only the first match is used; any further entries are ignored.
        prop.put("usercertificate", attrs.get("usercertificate").get());
        prop.put("serialnumber", attrs.get("serialnumber").get());
        // close context
        ctx.close();

        syslog.debug("retrieve:Found.");
      }
    }
    catch (TimeLimitExceededException e) {
      syslog.warn("retrieve:time limit exceeded.");
    }
    catch (NamingException e) {
      syslog.error("retrieve:" + e, e);
    }
    finally {
      close(ctx, answer);
    }

    // An empty table means either no match or a failed search; callers cannot tell which.
    return prop;
  }

  /**
   * Test method
   *
   * @param args String[]
   */
  public static void main(String[] args) {
    Retriever r = new Retriever("ldap://directory.example:389/O=Example,c=RU");
    Hashtable prop = r.retrieve("CN=John Doe, OU=People, O=Example, C=RU",
        "CN=X509 Authority,OU=CAs,O=Example,C=RU", "1234567");

    if (prop.size() != 0) {
      System.out.println("Found :" + ( (byte[]) prop.get("usercertificate")).length + " bytes");
    }
    else {
      System.out.println("Not found");
    }

    // With two arguments the issuer and serial-number lookup is used, so this DN is the issuer and
    // "1" is the serial number.
    prop = r.retrieve("CN=SKS Authority,OU=CAs,O=Example,C=RU", "1");

    if (prop.size() != 0) {
      System.out.println("Found :");
      System.out.println("" + ( (byte[]) prop.get("usercertificate")).length + " bytes");
    }
    else {
      System.out.println("Not found");
    }
    System.exit(0);
  }

  /**
   * loading the certificate issuer by its name and number
   *
   * @param issuerName   issuer certificate name
   * @param serialNumber certificate number
   * @return Hashtable with keys: "owner" - certificate owner (String), "usercertificate" - returns a blob with a certificate (byte[]), "version" - defines its version (String)<br>
   *         empty if no certificate found for given issuer's name and number
   */
  public Hashtable retrieve(String issuerName, String serialNumber) {
    syslog.debug("retrieve: <- issuer=" + issuerName + ", " +
        "#=" + serialNumber + ":");

    Hashtable prop = new Hashtable();
    Hashtable env = new Hashtable(11);

    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, retrievalURL);
    env.put(Context.SECURITY_AUTHENTICATION, "simple");
    env.put(Context.SECURITY_PRINCIPAL, Cfg.getProperty("ldapUser"));
    env.put(Context.SECURITY_CREDENTIALS, Cfg.getProperty("ldapPassword"));

    DirContext ctx = null;
    NamingEnumeration answer = null;
    try {
      // Create initial context
      ctx = new InitialDirContext(env);

      // Create the search controls
      SearchControls ctls = new SearchControls();

      // Specify the search scope
      ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);

      // Specify the limit (default 5 sec)
      int timeout = 5000;

      try {
        timeout = 1000 * Integer.parseInt(Cfg.getProperty("ldap_timeout", "5"));
      }
      catch (NumberFormatException e) {
      }

      ctls.setTimeLimit(timeout);

      // specify the attributes to return
      String[] attrIDs =
          {
          "usercertificate", "owner", "version"
          };
      ctls.setReturningAttributes(attrIDs);

      // Define a search filter
      String filter = "(&(issuer={0})(serialNumber={1}))";
      // Issuer and serial number are passed as arguments so JNDI escapes them into {0} and {1}.
      String[] filterArgs =
          {
          issuerName, serialNumber
          };

      // Get answer
      answer =
          ctx.search("", filter, filterArgs, ctls);

      // take the first (only one) match
      if (answer.hasMore()) {
        // get the attributes
        Attributes attrs =
            ( (SearchResult) answer.next()).getAttributes();

        // Owner, certificate and version come from the first match. On failure the table is empty
        // or partial, as in the other lookup.
        prop.put("owner", attrs.get("owner").get());
        prop.put("usercertificate", attrs.get("usercertificate").get());
        prop.put("version", attrs.get("version").get());

        // Close the context
        ctx.close();
      }
    }
    catch (TimeLimitExceededException e) {
      syslog.warn("retrieve:time limit exceeded.");
    }
    catch (NamingException e) {
      syslog.error("retrieve:" + e, e);
    }
    finally {
      close(ctx, answer);
    }

    return prop;
  }

  public Retriever() {
    this.retrievalURL = Cfg.getProperty("ldapURL") + Cfg.getProperty("caDN.1");
  }

  /**
   * data withdrawal from LDAP directory on request
   *
   * @param fromURL   URL LDAP directory from which the data is pulled. If null is specified, the URL is taken from the program config
   * @param filter    Attribute Request Filter
   * @param filterArgs filter attributes
   * @return hashtable with keys - data attributes (String), values - attribute values
   */
  public static Hashtable findAll(String fromURL, String filter, String[] filterArgs) {
    // Unlike the constructor, only null triggers the fallback to ldapURL from the configuration,
    // and then to the default URL. An empty string is passed through as it is.
    String url = (fromURL != null) ? fromURL : Cfg.getProperty("ldapURL", URL);

    Hashtable prop = new Hashtable();
    Hashtable env = new Hashtable(11);
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, url);
    env.put(Context.SECURITY_AUTHENTICATION, "simple");
    env.put(Context.SECURITY_PRINCIPAL, Cfg.getProperty("ldapUser"));
    env.put(Context.SECURITY_CREDENTIALS, Cfg.getProperty("ldapPassword"));

    DirContext ctx = null;
    NamingEnumeration answer = null;
    try {
      // Create initial context
      ctx = new InitialDirContext(env);

      // Create the search controls
      SearchControls ctls = new SearchControls();

      // Specify the search scope
      ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);

      // Specify the limit (default 5 sec)
      int timeout = 5000;

      try {
        timeout = 1000 * Integer.parseInt(Cfg.getProperty("ldap_timeout", "5"));
      }
      catch (NumberFormatException e) {
      }

      ctls.setTimeLimit(timeout);

      // search and get result
      answer =
          ctx.search("", filter, filterArgs, ctls);

      // searching for the first match (should always be one)
      if (answer.hasMore()) {
        // get the attributes
        Attributes attrs =
            ( (SearchResult) answer.next()).getAttributes();

        // A result without attributes ends the lookup with an empty table.
        if (attrs == null) {
          return prop;
        }

        // An error while collecting keeps the values gathered so far, and the context is still
        // closed.
        try { // Collect the values.

          NamingEnumeration ae = attrs.getAll();

          // Each value is put under its attribute ID, so a multi-valued attribute keeps only its
          // last value.
          while (ae.hasMore()) {

            // get the attribute
            Attribute attr = (Attribute) ae.next();

            // get the values of the attribute
            NamingEnumeration values = attr.getAll();

            // roll through the attribute values
            while (values.hasMore()) {

              // add the attribute name and value
              prop.put(attr.getID(), values.next());
            }
          }
        }
        catch (NamingException e) {
          syslog.error("findAll:" + e, e);
          e.printStackTrace();
        }
        // close context
        ctx.close();
      }
    }
    catch (TimeLimitExceededException e) {
      syslog.warn("findAll:time limit exceeded.");
    }
    catch (NamingException e) {
      syslog.error("findAll:" + e, e);
      e.printStackTrace();
    }
    finally {
      close(ctx, answer);
    }

    return prop;
  }

  /**
   * reference to certificate revocation lists
   *
   * @param issuer string containing the DN of the owner of the CRL
   * @return Hashtable with key "crlsignature" containing byte array value (byte[]) and key "certificaterevocationlist" containing CRLs as string array
   *         empty if no revocation list is found for the specified issuer
   * @throws SecurityException if the directory cannot be reached or searched
   */
  public Hashtable getCRL(String issuer) {
    syslog.debug("getCRL: <- issuer=" + issuer + ":");

    Hashtable prop = new Hashtable();
    Hashtable env = new Hashtable(11);

    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    // The issuer DN is appended to ldapURL, so the CA entry itself becomes the search base and
    // OBJECT_SCOPE tests only that entry. Its spaces are written as %20, since JNDI reads a space
    // as the end of one URL in a list. The instance URL is not used here.
    env.put(Context.PROVIDER_URL, Cfg.getProperty("ldapURL", URL) + issuer.replace(" ", "%20"));
    env.put(Context.SECURITY_AUTHENTICATION, "simple");
    env.put(Context.SECURITY_PRINCIPAL, Cfg.getProperty("ldapUser"));
    env.put(Context.SECURITY_CREDENTIALS, Cfg.getProperty("ldapPassword"));

    DirContext ctx = null;
    NamingEnumeration answer = null;
    try {
      // Create initial context
      ctx = new InitialDirContext(env);

      // Create the search controls
      SearchControls ctls = new SearchControls();

      // Specify the search scope
      ctls.setSearchScope(SearchControls.OBJECT_SCOPE);

      // Specify the limit (default 5 sec)
      int timeout = 5000;

      try {
        timeout = 1000 * Integer.parseInt(Cfg.getProperty("ldap_timeout", "5"));
      }
      catch (NumberFormatException e) {
      }

      ctls.setTimeLimit(timeout);

      // specify the attributes to return
      String[] attrIDs =
          {
          "crlsignature", "certificaterevocationlist"
          };
      ctls.setReturningAttributes(attrIDs);

      // defining the search filter
      String filter = "(objectClass={0})";
      // The base entry matches only if its objectClass is certificationAuthority; otherwise the
      // table stays empty.
      String[] filterArgs =
          {
          "certificationAuthority"
      };

      // search and get result
      answer =
          ctx.search("", filter, filterArgs, ctls);

      // searching for the first match (should always be one)
      if (answer.hasMore()) {

        // get the attributes
        Attributes attrs =
            ( (SearchResult) answer.next()).getAttributes();

        // go through the attributes
        NamingEnumeration ae = attrs.getAll();
        while (ae.hasMore()) {
          // get the attribute
          Attribute attr = (Attribute) ae.next();
          // Check for values
          if (attr.getID().equalsIgnoreCase("crlsignature")) {
            // Check the objects type
            Object obj = attr.get();

            // A string signature is converted to bytes with the platform default charset, and a
            // byte[] value is stored unchanged, so a stored crlsignature is always byte[].
            if (obj instanceof String) {
              syslog.debug("getCRL:crlsig=STRING");
              prop.put("crlsignature", ( (String) obj).getBytes());
            }
            if (obj instanceof byte[]) {
              syslog.debug("getCRL:crlsig=ARRAY");
              // put the attribute name and crl into hashtable
              prop.put("crlsignature", obj);
            }
          }
          // Check for values
          if (attr.getID().equalsIgnoreCase("certificaterevocationlist")) {
            syslog.debug("getCRL:Found " + attr.size() + " values.");

            // The array is sized from attr.size(); a value that is neither String nor byte[]
            // leaves its slot null.
            String[] crl = new String[attr.size()];
            int i = 0;
            // get the values of the attribute
            NamingEnumeration values = attr.getAll();
            // roll through the attribute values
            while (values.hasMore()) {
              Object obj = values.next(); // Check the objects type
              if (obj instanceof String) {
                crl[i] = (String) obj;
                syslog.debug("getCRL:crl=STRING:" + crl[i]);
              }
              if (obj instanceof byte[]) {
                // Binary values are decoded as ISO-8859-1, one char per byte, so a DER CRL is kept whole.
                crl[i] = new String( (byte[]) obj, StandardCharsets.ISO_8859_1);
                syslog.debug("getCRL:crl=ARRAY:" + crl[i]);
              }
              i++;
            }
            // put the attribute name and crl into hashtable
            prop.put("certificaterevocationlist", crl);
          }
        }
        // close context
        ctx.close();
          }
        }
        catch (TimeLimitExceededException e) {
          syslog.warn("getCRL:time limit exceeded.");
        }
        catch (NameNotFoundException e) {
          syslog.warn("getCRL:no entry for issuer " + issuer + ".");
        }
        catch (NamingException e) {
          // Any other naming error is logged as an alert and thrown, so the caller cannot take an
          // unreachable directory for one without a CRL.
          syslog.error("getCRL: SECURITY ALERT !!!:Can't get CRL: " + e, e);
          throw new SecurityException("Can't get CRL: " + e, e);
        }
        finally {
          close(ctx, answer);
        }

    return prop;
  }

  /**
   * Closes the search result and the context, on every way out of a lookup. The connection is
   * released only when both are closed.
   */
  private static void close(DirContext ctx, NamingEnumeration answer) {
    if (ctx != null) {
      try {
        if (answer != null) {
          answer.close();
        }
        ctx.close();
      }
      catch (NamingException e) {
        syslog.warn("close:" + e);
      }
    }
  }
}
