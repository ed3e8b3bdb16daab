/*
 * Uploads a local file to a URL as a one-part multipart/form-data request and reads the URI-Name
 * reply header. post returns that header value; recover sends the same body to the URL with
 * isRecover=true appended and only checks that the header is present. Both build the body as a
 * part header, the raw file bytes and a closing boundary, and wrap any failure in an IOException
 * naming the file. main runs recover from the command line.
 */
package com.taltavia.appmod;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilePoster {

    private Logger syslog = LoggerFactory.getLogger(FilePoster.class.getName());

    /**
     * Name of the response header whose presence confirms the upload; a missing header counts as
     * failure.
     */
    public static final String TARGET = "URI-Name";

    private File f;

    /**
     * f and u must be non-null, or IOException is thrown before any I/O; orgName is not checked,
     * and a null one goes into the part header as the text null.
     */
    public String post(File f, String u, String orgName)
        throws IOException  {
            String theTarget = null;
            this.f = f;
            if ((f == null) || (u == null)) {
                throw new IOException("FilePoster::post:Invalid argument(s):"
                    + "File=" + f + ", URL=" + u);
            } else {
                syslog.debug("post: <- File=" + f.getName() + ", URL=" + u);
            }
            InputStream is = null;
            try {
                is = new FileInputStream(f);
                long fileSize = f.length();
                syslog.debug("post:fileSize = " + fileSize);
                byte[] buf = new byte[2048];
                URL url = new URL(u);
                URLConnection conn = url.openConnection();
                conn.setAllowUserInteraction(true);
                conn.setDoInput(true);		
                conn.setDoOutput(true);
                // Math.random() * 1e9 truncated to int lies in 0..999999999, so the hex suffix has
                // at most eight digits.
                int rand = (int)(Math.random() * 1000000000);
                String boundary = "---------------------------" + Integer.toHexString(rand);
                String header = "multipart/form-data; boundary=" + boundary;
                String partOfData = "--" + boundary 
                    + "\r\nContent-Disposition: form-data; name=\"filename1\"; filename=\"" 
                    + orgName + "\"\r\nContent-Type: application/octet-stream" + "\r\n\r\n";
                byte[] pod = partOfData.getBytes();
                String trailer = "\r\n--" + boundary + "--\r\n";
                // Content-Length is the part header in bytes plus the file length plus the
                // trailer, e.g. a 150-byte header, a 1000-byte file and a 43-byte trailer give
                // 1193; trailer.length() counts chars, which equal bytes because the trailer is
                // ASCII.
                int contentLength = (int)(pod.length + f.length() + trailer.length());
                // Headers are set before getOutputStream opens the connection; setting them after
                // connecting throws IllegalStateException.
                conn.setRequestProperty("Content-Length", "" + contentLength);
                conn.setRequestProperty("Content-Type", header);  
                OutputStream os = conn.getOutputStream();
                os.write(pod);
                os.flush();
                int i = 0;
                while ((i = is.read(buf)) != -1) {
                    os.write(buf,0,i);
                }
                pod = trailer.getBytes();
                os.write(pod);
                os.flush();
                if (!conn.getDoInput()) {
                    conn.setDoInput(true);
                }
                is.close();
                is = conn.getInputStream();				
                syslog.debug(":post:conn.getInputStream() return "+is.getClass().getName()+" impl");
                theTarget = conn.getHeaderField(TARGET);
                if (theTarget==null){
                    throw new IOException("FilePoster::post:Transferring <" + f.getName()+  "> failed.");
                }else{		   
                    syslog.debug("post: -> " + theTarget);
                    return theTarget;
                }
            } catch (Exception e) {
                // Every failure, including the missing-header IOException thrown above, ends here
                // and is rethrown as a new IOException whose message holds the cause's text.
                e.printStackTrace();
                throw new IOException("FilePoster::post:Transferring <" + f.getName()+  "> failed:" + e);
            }
            finally {
                // The file, or once it is sent, the response stream.
                if (is != null) {
                    is.close();
                }
            }
    }

    /**
     * Takes file path, URL and original name as args[0] to args[2] and calls recover, not post;
     * fewer than three arguments throw ArrayIndexOutOfBoundsException.
     */
    public static void main( String[] args ) throws Exception {
        FilePoster fp = new FilePoster();
        File f = new File(args[0]);
        String u = args[1];
        String orgName = args[2];
        fp.recover(f, u, orgName);
    }	

    /**
     * Unlike post, orgName is required too. The URL should not already carry a query string, since
     * '?isRecover=true' is appended directly.
     */
    public void recover(File f, String u, String orgName)
        throws IOException  {
            if ((f == null) || (u == null) || (orgName == null)) {
                throw new IOException("FilePoster::recover:Invalid argument(s):"
                    + "File=" + f + ", URL=" + u + ", URI=" + orgName);
            } else {
                syslog.debug("recover: <- File="
                    + f.getName() + ", URL=" + u + ", URI=" + orgName);
            }
            InputStream is = null;
            try {
                is = new FileInputStream(f);
                byte[] buf = new byte[4096];
                URL url = new URL(u+"?isRecover=true");
                URLConnection conn = url.openConnection();
                conn.setDoOutput(true);
                int rand = (int)(Math.random() * 1000000000);
                String boundary = "---------------------------" + Integer.toHexString(rand);
                String header = "multipart/form-data; boundary=" + boundary;
                String partOfData = "--" + boundary + "\r\nContent-Disposition:" 
                    + " form-data; name=\"filename1\"; filename=\"" + orgName + "\"\r\n"
                    + "Content-Type: application/octet-stream" + "\r\n\r\n";
                byte[] pod = partOfData.getBytes();
                String trailer = "\r\n--" + boundary + "--\r\n";
                int contentLength = (int)(pod.length + f.length() + trailer.length());
                conn.setRequestProperty("Content-Length", ""+contentLength);
                conn.setRequestProperty("Content-Type", header);  
                OutputStream os = conn.getOutputStream();
                os.write(pod);
                os.flush();
                int i = 0;
                while ((i = is.read(buf)) != -1) {
                    os.write(buf,0,i);
                }
                pod = trailer.getBytes();
                os.write(pod);
                os.flush();
                if (!conn.getDoInput())
                    conn.setDoInput(true);
                is.close();
                is = conn.getInputStream();				
                syslog.debug(":recover:conn.getInputStream() return "+is.getClass().getName()+" impl");
                // The header value is only logged; recover returns nothing, and a missing header
                // fails as in post.
                String uri = conn.getHeaderField(TARGET);
                if (uri == null) {
                    throw new IOException("FilePoster::recover:Transferring <"+f.getName()+"> failed.");
                } else {
                    syslog.debug("recover: -> uri="+uri);
                    return;
                }
            } catch (Exception e) {
                // Here failures go to syslog with their stack trace before being wrapped.
                syslog.error("recover:"+e, e);
                throw new IOException("FilePoster::recover:Transferring <" + f.getName()
                    +  "> failed:" + e);
            }
            finally {
                // The file, or once it is sent, the response stream.
                if (is != null) {
                    is.close();
                }
            }
    }

}
