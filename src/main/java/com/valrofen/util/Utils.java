package com.valrofen.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Transport for BusinessService.
 */
public class Utils {
	/**
	 * POSTs the request bytes to endPoint as text/xml; charset=UTF-8 with the SOAPAction header set
	 * to soapAction, and returns the reply body read as UTF-8. A network error or an HTTP error
	 * status throws.
	 */
	public static String sendSoap(String endPoint, ByteArrayOutputStream xmlOutStream, String soapAction) throws IOException{
		HttpURLConnection connection=(HttpURLConnection)new URL(endPoint).openConnection();
		try{
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type","text/xml; charset=UTF-8");
			connection.setRequestProperty("SOAPAction",soapAction);
			try(OutputStream out=connection.getOutputStream()){
				xmlOutStream.writeTo(out);
			}
			// getInputStream throws an IOException when the status is 400 or above.
			try(InputStream in=connection.getInputStream()){
				return new String(in.readAllBytes(),StandardCharsets.UTF_8);
			}
		}finally{
			connection.disconnect();
		}
	}
}
