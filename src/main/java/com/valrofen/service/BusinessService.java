/*
 * Sends requests to a remote messaging web service over SOAP. Each public method loads an XML
 * request template from the classpath folder /xml, named after its action, and writes its
 * arguments into the template's q0-prefixed elements. It then serializes the document as UTF-8 and
 * passes it with the action name to Utils.sendSoap. The reply string is parsed with the same
 * builder, and the text of the reply root's first child becomes the result. The only shared state
 * is endPoint, which every call reads at send time. Methods returning int give -5 when anything in
 * the request throws; methods returning String give the exception's message instead.
 */
package com.valrofen.service;

import com.valrofen.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Every operation here follows the same template-fill, send and read-reply steps; only the action
 * name and the filled elements differ, so a new operation needs a matching /xml/<action>.xml
 * resource.
 */
public class BusinessService {
	/**
	 * Target address handed to Utils.sendSoap on each request; it is read at call time, not when
	 * the object is built.
	 */
	private String endPoint;
	/**
	 * Uses a fixed service address on the local machine, port 8080.
	 */
	public BusinessService() {
		endPoint = "http://127.0.0.1:8080/NOSmsPlatform/services/BusinessService";
	}
	/**
	 * The given address is stored as is, with no check, so a null or malformed value only fails
	 * later inside a request.
	 */
	public BusinessService(String endPoint) {
		this.endPoint = endPoint;
	}
	/**
	 * Replaces the address for every later call on this instance.
	 */
	public void setWebService(String endPoint) {
		this.endPoint = endPoint;
	}
	/**
	 * Returns the server's reply parsed as an int, -5 if building, sending or parsing the request
	 * throws, or -1 when the reply root has no child nodes.
	 */
	public  int validateUser(String account,String password){
		// Initial value that survives to the final parse only when the reply root has no children,
		// giving -1.
		String result="-1";
		String soapAction="validateUser";
		String xmlFileName=soapAction+".xml";
		
		try{
			// The template name comes from soapAction, here /xml/validateUser.xml; a missing
			// resource yields null, and parsing null throws, which the catch turns into -5.
			InputStream fin = getClass().getResourceAsStream("/xml/"+xmlFileName);
			DocumentBuilderFactory documentBuilderFactory=DocumentBuilderFactory.newInstance();
			// These two features stop the parser from loading external general and parameter
			// entities. The same builder later parses the server reply, so the setting covers both
			// documents.
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder documentBuilder=documentBuilderFactory.newDocumentBuilder();
	    	// The factory is not namespace-aware, so the lookups below match the literal qualified
	    	// name such as q0:account, and the template must use exactly that prefix.
	    	Document document=documentBuilder.parse(fin);
	    	// Only the first matching element is filled; if the template lacks it, item(0) is null
	    	// and the resulting exception ends the call with -5.
	    	document.getElementsByTagName("q0:account").item(0).setTextContent(account);
	    	document.getElementsByTagName("q0:password").item(0).setTextContent(password);
			TransformerFactory tf = TransformerFactory.newInstance();
			// A transformer with no stylesheet copies the DOM unchanged; the UTF-8 setting below
			// fixes both the output bytes and the encoding named in the XML declaration.
			Transformer tr = tf.newTransformer();
			tr.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
			DOMSource ds =new DOMSource(document);
			ByteArrayOutputStream xmlOutStream=new ByteArrayOutputStream();
			StreamResult sr =new StreamResult(xmlOutStream);
			// After this, xmlOutStream holds the complete request, which is what Utils.sendSoap
			// receives.
			tr.transform(ds, sr);

//			Write SOAP
			String responseBody = Utils.sendSoap(endPoint,xmlOutStream,soapAction);

//			Parse response
			ByteArrayInputStream bis=new ByteArrayInputStream(responseBody.getBytes(StandardCharsets.UTF_8));
			// Reuses the builder from the template parse, so the reply is read under the same
			// entity settings.
			document=documentBuilder.parse(bis);
	    	// Only the root element's direct children are considered.
	    	NodeList bodyNodeList=document.getDocumentElement().getChildNodes();
	    	// Each pass reads item(0), so result ends as the text of the first child no matter how
	    	// many children exist. For a reply like <Envelope><Body><r>1</r></Body></Envelope>,
	    	// Body's text "1" is taken and the method returns 1.
	    	for(int i=0;i<bodyNodeList.getLength();i++){
	    		result=bodyNodeList.item(0).getTextContent();
	    	}
		}catch(Exception ex){
			// Any exception, whether a missing template, a missing element, a transport error or a
			// malformed reply, lands here. Only the code -5 reaches the caller, not the message.
			result=ex.getMessage();
			return -5;	//Request failed. 
		}
		// This parse sits outside the try, so non-numeric reply text such as leading whitespace or
		// a word throws NumberFormatException to the caller instead of returning -5.
		return Integer.parseInt(result);
	}
	/**
	 * Same flow as validateUser, using the modifyPassword template; it returns the server's int
	 * reply, -5 on request failure, or -1 with an empty reply root.
	 */
	public  int modifyPassword(String account, String oldPassword, String newPassword){
		String result="-1";
		String soapAction="modifyPassword";
		String xmlFileName=soapAction+".xml";
		
		try{
			InputStream fin = getClass().getResourceAsStream("/xml/"+xmlFileName);
			DocumentBuilderFactory documentBuilderFactory=DocumentBuilderFactory.newInstance();
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder documentBuilder=documentBuilderFactory.newDocumentBuilder();
	    	Document document=documentBuilder.parse(fin);
	    	document.getElementsByTagName("q0:account").item(0).setTextContent(account);
	    	document.getElementsByTagName("q0:oldPassword").item(0).setTextContent(oldPassword);
	    	// The template must contain q0:oldPassword and q0:newPassword; each value replaces the
	    	// whole text of its element.
	    	document.getElementsByTagName("q0:newPassword").item(0).setTextContent(newPassword);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer tr = tf.newTransformer();
			tr.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
			DOMSource ds =new DOMSource(document);
			ByteArrayOutputStream xmlOutStream=new ByteArrayOutputStream();
			StreamResult sr =new StreamResult(xmlOutStream);
			tr.transform(ds, sr);

//			Write SOAP
			String responseBody = Utils.sendSoap(endPoint,xmlOutStream,soapAction);

//			Parse response
			ByteArrayInputStream bis=new ByteArrayInputStream(responseBody.getBytes(StandardCharsets.UTF_8));
			document=documentBuilder.parse(bis);
	    	NodeList bodyNodeList=document.getDocumentElement().getChildNodes();
	    	for(int i=0;i<bodyNodeList.getLength();i++){
	    		result=bodyNodeList.item(0).getTextContent();
	    	}
		}catch(Exception ex){
			result=ex.getMessage();
			return -5;	//Request failed. 
		}
		
		return Integer.parseInt(result);
	}
	/**
	 * Fills four elements of the sendBatchMessage template and returns the reply as an int under
	 * the same -5 and -1 rules. destmobile is sent as one string exactly as given.
	 */
	public  int sendBatchMessage(String account, String password, String destmobile, String msgText){
		String result="-1";
		String soapAction="sendBatchMessage";
		String xmlFileName=soapAction+".xml";
		
		try{
			InputStream fin = getClass().getResourceAsStream("/xml/"+xmlFileName);
			DocumentBuilderFactory documentBuilderFactory=DocumentBuilderFactory.newInstance();
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder documentBuilder=documentBuilderFactory.newDocumentBuilder();
	    	Document document=documentBuilder.parse(fin);
	    	document.getElementsByTagName("q0:account").item(0).setTextContent(account);
	    	document.getElementsByTagName("q0:password").item(0).setTextContent(password);
	    	document.getElementsByTagName("q0:destmobile").item(0).setTextContent(destmobile);
	    	document.getElementsByTagName("q0:msgText").item(0).setTextContent(msgText);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer tr = tf.newTransformer();
			tr.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
			DOMSource ds =new DOMSource(document);
			ByteArrayOutputStream xmlOutStream=new ByteArrayOutputStream();
			StreamResult sr =new StreamResult(xmlOutStream);
			tr.transform(ds, sr);

//			Write SOAP
			String responseBody = Utils.sendSoap(endPoint,xmlOutStream,soapAction);

//			Parse response
			ByteArrayInputStream bis=new ByteArrayInputStream(responseBody.getBytes(StandardCharsets.UTF_8));
			document=documentBuilder.parse(bis);
	    	NodeList bodyNodeList=document.getDocumentElement().getChildNodes();
	    	for(int i=0;i<bodyNodeList.getLength();i++){
	    		result=bodyNodeList.item(0).getTextContent();
	    	}
		}catch(Exception ex){
			result=ex.getMessage();
			return -5;	//Request failed. 
		}
		return Integer.parseInt(result);
	}
	/**
	 * Returns the reply's first-child text unparsed, so the caller gets whatever string the server
	 * produces; an empty reply root leaves the empty string.
	 */
	public  String getReceivedMsg(String account, String password, int param){
		String result="";
		String soapAction="getReceivedMsg";
		String xmlFileName=soapAction+".xml";
		
		try{
			InputStream fin = getClass().getResourceAsStream("/xml/"+xmlFileName);
			DocumentBuilderFactory documentBuilderFactory=DocumentBuilderFactory.newInstance();
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder documentBuilder=documentBuilderFactory.newDocumentBuilder();
	    	Document document=documentBuilder.parse(fin);
	    	document.getElementsByTagName("q0:account").item(0).setTextContent(account);
	    	document.getElementsByTagName("q0:password").item(0).setTextContent(password);
	    	// The int is converted with String.valueOf, so 5 is sent as "5" and -1 as "-1".
	    	document.getElementsByTagName("q0:param").item(0).setTextContent(String.valueOf(param));
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer tr = tf.newTransformer();
			tr.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
			DOMSource ds =new DOMSource(document);
			ByteArrayOutputStream xmlOutStream=new ByteArrayOutputStream();
			StreamResult sr =new StreamResult(xmlOutStream);
			tr.transform(ds, sr);

//			Write SOAP
			String responseBody = Utils.sendSoap(endPoint,xmlOutStream,soapAction);

//			Parse response
			ByteArrayInputStream bis=new ByteArrayInputStream(responseBody.getBytes(StandardCharsets.UTF_8));
			document=documentBuilder.parse(bis);
	    	NodeList bodyNodeList=document.getDocumentElement().getChildNodes();
	    	for(int i=0;i<bodyNodeList.getLength();i++){
		    	result=bodyNodeList.item(0).getTextContent();
	    	}
		}catch(Exception ex){
			result=ex.getMessage();
			// The caller receives the exception message in place of data, so it cannot tell a
			// failure from a reply by return type; getMessage may also be null here.
			return result;
		}		
		return result;
	}
	/**
	 * Same string-returning flow as getReceivedMsg, with taskID written into q0:taskID as decimal
	 * text.
	 */
	public  String getReceipt(String account, String password, int taskID){
		String result="";
		String soapAction="getReceipt";
		String xmlFileName=soapAction+".xml";
		
		try{
			InputStream fin = getClass().getResourceAsStream("/xml/"+xmlFileName);
			DocumentBuilderFactory documentBuilderFactory=DocumentBuilderFactory.newInstance();
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder documentBuilder=documentBuilderFactory.newDocumentBuilder();
	    	Document document=documentBuilder.parse(fin);
	    	document.getElementsByTagName("q0:account").item(0).setTextContent(account);
	    	document.getElementsByTagName("q0:password").item(0).setTextContent(password);
	    	// taskID travels as text, so 42 becomes "42" in the request body.
	    	document.getElementsByTagName("q0:taskID").item(0).setTextContent(String.valueOf(taskID));
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer tr = tf.newTransformer();
			tr.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
			DOMSource ds =new DOMSource(document);
			ByteArrayOutputStream xmlOutStream=new ByteArrayOutputStream();
			StreamResult sr =new StreamResult(xmlOutStream);
			tr.transform(ds, sr);

//			Write SOAP
			String responseBody = Utils.sendSoap(endPoint,xmlOutStream,soapAction);

//			Parse response
			ByteArrayInputStream bis=new ByteArrayInputStream(responseBody.getBytes(StandardCharsets.UTF_8));
			document=documentBuilder.parse(bis);
	    	NodeList bodyNodeList=document.getDocumentElement().getChildNodes();
	    	for(int i=0;i<bodyNodeList.getLength();i++){
		    	result=bodyNodeList.item(0).getTextContent();
	    	}
		}catch(Exception ex){
			result=ex.getMessage();
			return result;
		}		
		return result;
	}
	/**
	 * Like sendMessage, with an extra q0:sendDateTime element. The date-time string is passed
	 * through without format checks, so the server alone decides whether it is valid.
	 */
	public  int sendTimelyMessage(String account, String password, String sendDateTime, String destmobile, String msgText){
		String result="-1";
		String soapAction="sendTimelyMessage";
		String xmlFileName=soapAction+".xml";
		
		try{
			InputStream fin = getClass().getResourceAsStream("/xml/"+xmlFileName);
			DocumentBuilderFactory documentBuilderFactory=DocumentBuilderFactory.newInstance();
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder documentBuilder=documentBuilderFactory.newDocumentBuilder();
	    	Document document=documentBuilder.parse(fin);
	    	document.getElementsByTagName("q0:account").item(0).setTextContent(account);
	    	document.getElementsByTagName("q0:password").item(0).setTextContent(password);
	    	// Filled before the destination and text fields, though order does not matter because
	    	// each lookup targets its own element.
	    	document.getElementsByTagName("q0:sendDateTime").item(0).setTextContent(sendDateTime);
	    	document.getElementsByTagName("q0:destmobile").item(0).setTextContent(destmobile);
	    	document.getElementsByTagName("q0:msgText").item(0).setTextContent(msgText);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer tr = tf.newTransformer();
			tr.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
			DOMSource ds =new DOMSource(document);
			ByteArrayOutputStream xmlOutStream=new ByteArrayOutputStream();
			StreamResult sr =new StreamResult(xmlOutStream);
			tr.transform(ds, sr);

//			Write SOAP
			String responseBody = Utils.sendSoap(endPoint,xmlOutStream,soapAction);

//			Parse response
			ByteArrayInputStream bis=new ByteArrayInputStream(responseBody.getBytes(StandardCharsets.UTF_8));
			document=documentBuilder.parse(bis);
	    	NodeList bodyNodeList=document.getDocumentElement().getChildNodes();
	    	for(int i=0;i<bodyNodeList.getLength();i++){
	    		result=bodyNodeList.item(0).getTextContent();
	    	}
		}catch(Exception ex){
			result=ex.getMessage();
			return -5;	//Request failed. 
		}
		return Integer.parseInt(result);
	}
	/**
	 * Returns the raw reply text for a time range; both bounds are strings passed through
	 * unchanged, and failures return the exception message.
	 */
	public String getTimelySendStatus(String account, String password,String datetime_from, String datetimn_to){
		String result="";
		String soapAction="getTimelySendStatus";
		String xmlFileName=soapAction+".xml";
		
		try{
			InputStream fin = getClass().getResourceAsStream("/xml/"+xmlFileName);
			DocumentBuilderFactory documentBuilderFactory=DocumentBuilderFactory.newInstance();
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder documentBuilder=documentBuilderFactory.newDocumentBuilder();
	    	Document document=documentBuilder.parse(fin);
	    	document.getElementsByTagName("q0:account").item(0).setTextContent(account);
	    	document.getElementsByTagName("q0:password").item(0).setTextContent(password);
	    	document.getElementsByTagName("q0:datetime_from").item(0).setTextContent(datetime_from);
	    	// The element name must match the template exactly as written here, including its
	    	// spelling, or item(0) is null and the call returns the exception's message.
	    	document.getElementsByTagName("q0:datetimn_to").item(0).setTextContent(datetimn_to);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer tr = tf.newTransformer();
			tr.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
			DOMSource ds =new DOMSource(document);
			ByteArrayOutputStream xmlOutStream=new ByteArrayOutputStream();
			StreamResult sr =new StreamResult(xmlOutStream);
			tr.transform(ds, sr);

//			Write SOAP
			String responseBody = Utils.sendSoap(endPoint,xmlOutStream,soapAction);

//			Parse response
			ByteArrayInputStream bis=new ByteArrayInputStream(responseBody.getBytes(StandardCharsets.UTF_8));
			document=documentBuilder.parse(bis);
	    	NodeList bodyNodeList=document.getDocumentElement().getChildNodes();
	    	for(int i=0;i<bodyNodeList.getLength();i++){
		    	result=bodyNodeList.item(0).getTextContent();
	    	}
		}catch(Exception ex){
			result=ex.getMessage();
			return result;
		}		
		return result;
	}
	/**
	 * Only account and password are filled; the reply's first-child text is returned as is, or the
	 * exception message when the request fails.
	 */
	public  String getUserInfo(String account, String password){
		String result="";
		String soapAction="getUserInfo";
		String xmlFileName=soapAction+".xml";
		
		try{
			InputStream fin = getClass().getResourceAsStream("/xml/"+xmlFileName);
			DocumentBuilderFactory documentBuilderFactory=DocumentBuilderFactory.newInstance();
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder documentBuilder=documentBuilderFactory.newDocumentBuilder();
	    	Document document=documentBuilder.parse(fin);
	    	document.getElementsByTagName("q0:account").item(0).setTextContent(account);
	    	document.getElementsByTagName("q0:password").item(0).setTextContent(password);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer tr = tf.newTransformer();
			tr.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
			DOMSource ds =new DOMSource(document);
			ByteArrayOutputStream xmlOutStream=new ByteArrayOutputStream();
			StreamResult sr =new StreamResult(xmlOutStream);
			tr.transform(ds, sr);

//			Write SOAP
			String responseBody = Utils.sendSoap(endPoint,xmlOutStream,soapAction);

//			Parse response
			ByteArrayInputStream bis=new ByteArrayInputStream(responseBody.getBytes(StandardCharsets.UTF_8));
			document=documentBuilder.parse(bis);
	    	NodeList bodyNodeList=document.getDocumentElement().getChildNodes();
	    	for(int i=0;i<bodyNodeList.getLength();i++){
		    	result=bodyNodeList.item(0).getTextContent();
	    	}
		}catch(Exception ex){
			result=ex.getMessage();
			return result;
		}		
		return result;
	}
	/**
	 * Single-send variant with the same four fields as sendBatchMessage but its own template and
	 * action name; it returns the parsed int reply or -5.
	 */
	public  int sendMessage(String account, String password, String destmobile, String msgText){
		String result="-1";
		String soapAction="sendMessage";
		String xmlFileName=soapAction+".xml";
		
		try{
			InputStream fin = getClass().getResourceAsStream("/xml/"+xmlFileName);
			DocumentBuilderFactory documentBuilderFactory=DocumentBuilderFactory.newInstance();
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder documentBuilder=documentBuilderFactory.newDocumentBuilder();
	    	Document document=documentBuilder.parse(fin);
	    	document.getElementsByTagName("q0:account").item(0).setTextContent(account);
	    	document.getElementsByTagName("q0:password").item(0).setTextContent(password);
	    	document.getElementsByTagName("q0:destmobile").item(0).setTextContent(destmobile);
	    	document.getElementsByTagName("q0:msgText").item(0).setTextContent(msgText);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer tr = tf.newTransformer();
			tr.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
			DOMSource ds =new DOMSource(document);
			ByteArrayOutputStream xmlOutStream=new ByteArrayOutputStream();
			StreamResult sr =new StreamResult(xmlOutStream);
			tr.transform(ds, sr);

//			Write SOAP
			String responseBody = Utils.sendSoap(endPoint,xmlOutStream,soapAction);

//			Parse response
			ByteArrayInputStream bis=new ByteArrayInputStream(responseBody.getBytes(StandardCharsets.UTF_8));
			document=documentBuilder.parse(bis);
	    	NodeList bodyNodeList=document.getDocumentElement().getChildNodes();
	    	for(int i=0;i<bodyNodeList.getLength();i++){
	    		result=bodyNodeList.item(0).getTextContent();
	    	}
		}catch(Exception ex){
			result=ex.getMessage();
			return -5;	//Request failed. 
		}
		return Integer.parseInt(result);
	}
	/**
	 * Manual run that sends one timed message and prints the returned code, which is -5 if the
	 * request failed. The endpoint is the first argument when one is given, else the fixed address.
	 */
	public static void main(String args[]){
		BusinessService businessService=new BusinessService();
		// With no argument, the address set here replaces the one from the default constructor
		// before the call.
		businessService.setWebService(args.length>0?args[0]:"http://203.0.113.10:8080/NOSmsPlatform/services/BusinessService");
		// The send time is a 14-digit string. The message text contains non-ASCII characters, so
		// it depends on the request being serialized as UTF-8.
		int r=businessService.sendTimelyMessage("test1", "test1", "20070916145100", "10000000000", "无Axis的发送测试");
		System.out.println(r);
	}
}
