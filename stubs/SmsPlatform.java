/*
 * Stand-in of the SMS platform server, for this project's runs and tests only: the real platform
 * can't be had here. It serves the nine SOAP actions that BusinessService calls, at
 * http://127.0.0.1:PORT/NOSmsPlatform/services/BusinessService, and keeps its state in memory.
 *
 * Start: java stubs/SmsPlatform.java PORT account:password:mobile...
 * PORT is 8080 when not given, and 0 takes a free port. One line is printed once it listens.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SmsPlatform {
	static final String PATH="/NOSmsPlatform/services/BusinessService";
	static final List<String> ACTIONS=List.of("validateUser","modifyPassword","sendMessage","sendBatchMessage",
			"sendTimelyMessage","getTimelySendStatus","getReceipt","getReceivedMsg","getUserInfo");

	static class Account {
		String password, mobile;
	}
	static class Task {
		int id;
		String account, sendDateTime, msgText;
		String[] numbers;
		// A timed task is waiting until its sendDateTime has passed.
		boolean sent(){
			return sendDateTime==null || sendDateTime.compareTo(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")))<0;
		}
	}
	// One message of a task to one number; read once the receiver's getReceivedMsg has returned it.
	static class Delivery {
		Task task;
		String number;
		boolean read;
	}

	static final Map<String,Account> accounts=new HashMap<>();
	static final List<Task> tasks=new ArrayList<>();
	static final List<Delivery> deliveries=new ArrayList<>();

	public static void main(String[] args) throws Exception{
		int port=args.length>0?Integer.parseInt(args[0]):8080;
		for(int i=1;i<args.length;i++){
			String[] f=args[i].split(":",3);
			Account a=new Account();
			a.password=f[1];
			a.mobile=f[2];
			accounts.put(f[0],a);
		}
		// With no executor set, requests are handled one at a time, so the state needs no locks.
		HttpServer server=HttpServer.create(new InetSocketAddress("127.0.0.1",port),0);
		server.createContext(PATH,SmsPlatform::handle);
		server.start();
		System.out.println("SmsPlatform listening on http://127.0.0.1:"+server.getAddress().getPort()+PATH);
	}

	static void handle(HttpExchange ex) throws java.io.IOException{
		int status=200;
		String body;
		try{
			if(!"POST".equals(ex.getRequestMethod()) || !PATH.equals(ex.getRequestURI().getPath()))
				throw new IllegalArgumentException("not found");
			DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl",true);
			Element envelope=dbf.newDocumentBuilder().parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes())).getDocumentElement();
			Element call=firstElement(firstElement(envelope,"Body"),null);
			String action=ex.getRequestHeaders().getFirst("SOAPAction");
			action=action==null?"":action.replace("\"","");
			if(action.isEmpty())
				action=call.getLocalName();
			if(!ACTIONS.contains(action))
				throw new IllegalArgumentException("unknown action "+action);
			Map<String,String> p=new HashMap<>();
			for(Node n=call.getFirstChild();n!=null;n=n.getNextSibling())
				if(n instanceof Element)
					p.put(n.getLocalName(),n.getTextContent());
			body="<ns:"+action+"Response xmlns:ns=\"http://service.valrofen.com\"><ns:"+action+"Return>"
					+escape(answer(action,p))+"</ns:"+action+"Return></ns:"+action+"Response>";
		}catch(Exception e){
			status=500;
			body="<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>"+escape(String.valueOf(e.getMessage()))+"</faultstring></soapenv:Fault>";
		}
		byte[] out=("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
				+body+"</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type","text/xml; charset=UTF-8");
		ex.sendResponseHeaders(status,out.length);
		try(OutputStream os=ex.getResponseBody()){
			os.write(out);
		}
	}

	static String answer(String action,Map<String,String> p){
		String name=p.getOrDefault("account","");
		Account account=accounts.get(name);
		if(action.equals("modifyPassword")){
			if(account==null || !account.password.equals(p.get("oldPassword")))
				return "-1";
			String newPassword=p.getOrDefault("newPassword","");
			if(newPassword.isEmpty())
				return "-2";
			account.password=newPassword;
			return "0";
		}
		if(account==null || !account.password.equals(p.get("password")))
			return "-1";
		StringBuilder sb=new StringBuilder();
		switch(action){
		case "validateUser":
			return "0";
		case "sendMessage":
		case "sendBatchMessage":
		case "sendTimelyMessage":
			String dest=p.getOrDefault("destmobile","").trim(), text=p.getOrDefault("msgText","");
			String when=action.equals("sendTimelyMessage")?p.getOrDefault("sendDateTime",""):null;
			if(dest.isEmpty() || text.isEmpty() || (when!=null && !when.matches("\\d{14}")))
				return "-2";
			Task t=new Task();
			t.id=tasks.size()+1;
			t.account=name;
			t.sendDateTime=when;
			t.msgText=text;
			t.numbers=dest.split("\\s*,\\s*");
			tasks.add(t);
			for(String number:t.numbers){
				Delivery d=new Delivery();
				d.task=t;
				d.number=number;
				deliveries.add(d);
			}
			return String.valueOf(t.id);
		case "getReceipt":
			int id;
			try{
				id=Integer.parseInt(p.getOrDefault("taskID","").trim());
			}catch(NumberFormatException e){
				return "-2";
			}
			if(id<1 || id>tasks.size() || !tasks.get(id-1).account.equals(name))
				return "-2";
			Task task=tasks.get(id-1);
			for(String number:task.numbers)
				join(sb,number+","+status(task));
			return sb.toString();
		case "getTimelySendStatus":
			String from=p.getOrDefault("datetime_from",""), to=p.getOrDefault("datetimn_to","");
			for(Task timed:tasks)
				if(timed.account.equals(name) && timed.sendDateTime!=null
						&& timed.sendDateTime.compareTo(from)>=0 && timed.sendDateTime.compareTo(to)<=0)
					join(sb,timed.id+","+timed.sendDateTime+","+String.join(" ",timed.numbers)+","+status(timed));
			return sb.toString();
		case "getReceivedMsg":
			int max=Integer.parseInt(p.getOrDefault("param","0").trim());
			for(Delivery d:deliveries)
				if(max>0 && !d.read && d.number.equals(account.mobile) && d.task.sent()){
					d.read=true;
					max--;
					join(sb,accounts.get(d.task.account).mobile+","+d.task.msgText);
				}
			return sb.toString();
		default:
			int sent=0, unread=0;
			for(Delivery d:deliveries)
				if(d.task.sent()){
					if(d.task.account.equals(name))
						sent++;
					if(!d.read && d.number.equals(account.mobile))
						unread++;
				}
			return name+","+account.mobile+","+sent+","+unread;
		}
	}

	static String status(Task t){
		return t.sent()?"sent":"waiting";
	}
	static void join(StringBuilder sb,String record){
		sb.append(sb.length()>0?";":"").append(record);
	}
	static Element firstElement(Element parent,String localName){
		for(Node n=parent.getFirstChild();n!=null;n=n.getNextSibling())
			if(n instanceof Element && (localName==null || localName.equals(n.getLocalName())))
				return (Element)n;
		throw new IllegalArgumentException("no "+(localName==null?"element":localName)+" in "+parent.getLocalName());
	}
	static String escape(String s){
		return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;");
	}
}
