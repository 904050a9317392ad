/*
 * Builds SSLContexts for both ends of the gateway link from JKS key stores. The server side loads
 * its private key store for its key managers. It also exports that store's certificates to a
 * gateway.public store beside it when that file is missing or older. The client side collects the
 * public keys of every *.public store in a directory. It trusts a server only if the first
 * certificate verifies against one of them, after checking that any longer chain links each issuer
 * to the next subject. When no public key is found, the client context falls back to the
 * platform's default trust.
 */
package com.ibm.jac.proxy.gateway;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Utilities for dealing with SSL encryption.
 *
 */
public class SSLUtils {

  /**
   * One password opens both the key store and its private keys.
   */
  public static SSLContext getServerSSLContext(File keystoreFile, char[] password) throws GeneralSecurityException, IOException {
    SSLContext ctx = null;

    KeyStore ks = KeyStore.getInstance("JKS");
    FileInputStream in = new FileInputStream(keystoreFile);
    ks.load(in, password);
    in.close();

    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, password);

    ctx = SSLContext.getInstance("SSL");
    // Null trust managers and random source mean the defaults apply; the key managers supply the
    // server's identity.
    ctx.init(kmf.getKeyManagers(), null, null);
    
    File publicFile = new File(keystoreFile.getParentFile(), "gateway.public");
    // Export runs when gateway.public is absent or older than the key store, so replaced keys are
    // republished on the next start.
    if ( publicFile.exists()== false || (publicFile.lastModified()<keystoreFile.lastModified())) {
    	KeyStore publicKs = KeyStore.getInstance("JKS");
        // load(null, ...) creates an empty store. Only certificates are copied across, under their
        // original aliases.
        publicKs.load(null,"password".toCharArray());
        
        Enumeration aliases = ks.aliases();
        while (aliases.hasMoreElements()) {
            String alias = (String) aliases.nextElement();
            publicKs.setCertificateEntry(alias, ks.getCertificate(alias));
        }
        
		// 	Store it out.
		FileOutputStream out = new FileOutputStream(publicFile);
		// This store password must match the one getClientSSLContext uses to open .public files.
		publicKs.store(out, "password".toCharArray());
		out.flush();
		out.close();
    }
    
    return ctx;
  }


  public static SSLContext getClientSSLContext(File currentDirectory, final Logger log) throws IOException, GeneralSecurityException {
    SSLContext ctx = null;

    final HashSet keys = new HashSet();

    File[] keyStoreFiles = currentDirectory.listFiles(new FileFilter() {
      public boolean accept(File pathname) {
        if (pathname.isFile()) {
          // The suffix match ignores case, so "GATEWAY.PUBLIC" is loaded too.
          return pathname.getName().toLowerCase().endsWith(".public");
        }
        return false;
      }
    });

    for (int lcv = 0; lcv < keyStoreFiles.length; lcv++) {
      KeyStore ks = KeyStore.getInstance("JKS");
      FileInputStream in = new FileInputStream(keyStoreFiles[lcv]);
      ks.load(in, "password".toCharArray());
      in.close();

      log.fine("Loading keys from " + keyStoreFiles[lcv]);

      for (Enumeration e = ks.aliases(); e.hasMoreElements();) {
        String alias = (String) e.nextElement();
        // Each alias contributes its certificate's public key, and identical keys collapse in the
        // HashSet.
        PublicKey pk = ks.getCertificate(alias).getPublicKey();
        log.info("  Added public key for " + alias);
            log.fine(pk.toString());
        keys.add(pk);
      }
    }

    ctx = SSLContext.getInstance("SSL");

    // With no keys the context uses the default trust managers.
    if (keys.size() == 0) {
      ctx.init(null, null, null);
    } else {
      TrustManager[] trustManagers = new TrustManager[] { new X509TrustManager() {

        public X509Certificate[] getAcceptedIssuers() {
          return null;
        }


        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }


        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {

          // Verify the certificate chain if there is one.
          if (certs.length > 1) {
            // Each certificate's issuer must equal the next one's subject and verify with its key.
            // For [leaf, intermediate, root], the leaf is checked against the intermediate, then
            // the intermediate against the root.
            Principal previousIssuer = certs[0].getIssuerDN();
            for (int lcv = 1; lcv < certs.length; lcv++) {
              Principal subject = certs[lcv].getSubjectDN();
              if (subject.equals(previousIssuer) == false) {
                throw new CertificateException("Invalid certificate chain");
              }

              try {
                // verify can also fail with key or signature exceptions; these are wrapped as
                // CertificateException.
                certs[lcv - 1].verify(certs[lcv].getPublicKey());
              } catch (CertificateException e) {
                throw e;
              } catch (Exception e) {
                throw new CertificateException(e.toString());
              }

              previousIssuer = certs[lcv].getIssuerDN();
            }
          }

          /*
           * Verify that one of the valid keys signed the data.
           */
          for (Iterator i = keys.iterator(); i.hasNext();) {
            PublicKey pk = (PublicKey) i.next();

            try {
              // Only the first certificate is tested against the collected keys, and the first key
              // that verifies it accepts the server.
              certs[0].verify(pk);

              // Logs the subject of the chain's last certificate.
              log.info("Trusted " + certs[certs.length - 1].getSubjectDN().getName());

              return;
            } catch (Exception e) {
                 //Ignored.
              }
            }

          /*
           * Still here, then no valid key was found to sign the data.
           */
          throw new CertificateException("No matching certificates");
        }
      },


      };

      // The custom trust manager replaces the default one for this context.
      ctx.init(null, trustManagers, null);
    }

    return ctx;
  }

}
