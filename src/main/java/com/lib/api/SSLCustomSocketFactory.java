/*
 * Builds an Apache SSLSocketFactory whose trust store comes from a raw resource bundled with the
 * app, so HttpTask's https client accepts servers that chain to those certificates. The keystore
 * uses the platform default type and the password in KEY_PASS. Any failure is printed and makes
 * getSocketFactory return null.
 */
package com.lib.api;

import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class SSLCustomSocketFactory extends SSLSocketFactory { 
    private static final String KEY_PASS="KEYSTORE_PASSWORD"; 
        public SSLCustomSocketFactory(KeyStore truststore) throws Throwable {  
        super(truststore);  
    }   
    public static SSLSocketFactory getSocketFactory(Context context)  {  
        SSLSocketFactory ret = null;  
        try {    
            InputStream ins = context.getResources().openRawResource(R.raw.cer_formal);  
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());  
            try {  
                trustStore.load(ins, KEY_PASS.toCharArray());  
            } finally {  
                // Closes the resource stream whether or not loading succeeds.
                ins.close();  
            }  
             
             ret = new SSLCustomSocketFactory(trustStore);  
        } catch (Throwable e) {  
            e.printStackTrace();  
        }  
        return ret;  
    }  
}
