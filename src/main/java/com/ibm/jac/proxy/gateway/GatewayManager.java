/*
 * Loads gateway service definitions from an XML file and runs one GatewayManagerThread per
 * service. initialize clears the service map and builds the shared server SSLContext from a key
 * store beside the config file. It then parses each gatewayservice element into a
 * GatewayServiceConfig keyed by its host name. start must follow initialize: it stops any running
 * threads and starts a fresh one for each configured service, and stop terminates them all. main
 * runs these steps with an optional config path argument.
 */
package com.ibm.jac.proxy.gateway;

import com.ibm.jac.proxy.ProxyPathElement;
import com.ibm.jac.proxy.ProxyPump;
import com.ibm.jac.proxy.util.Constants;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class GatewayManager {

	Thread thread;
	ProxyPump pump;
	/**
	 * Maps each service's host name to its GatewayServiceConfig.
	 */
	HashMap services = new HashMap();
	/**
	 * Threads started by start, kept so that stop can terminate them.
	 */
	HashSet threads = new HashSet();

	/**
	 * Static, so every instance shares it and each initialize replaces it.
	 */
	static SSLContext ctx;
	static Logger LOG = Logger.getLogger(Constants.LOGGER_NAME);

	public void initialize(File configFile) throws Exception {
		// Clear the old configuration
		services.clear();
		// A null or missing path falls back to gateway.xml in the working directory. That File has
		// a null parent, so the key store below is also resolved against the working directory.
		if (configFile == null || !configFile.exists())
			configFile = new File("gateway.xml");

		// The key store password comes from the gateway.password system property, else from a
		// fixed default.
		ctx = SSLUtils.getServerSSLContext(
			new File(configFile.getParentFile(), "gateway.private"),
			System.getProperty("gateway.password", "password").toCharArray());
		// Parsing happens after the SSL setup, so a bad key store fails initialize before any
		// service is loaded.
		services.putAll(parseConfigXML(configFile));
		LOG.log(
			Level.INFO,
			"Configured " + services.size() + " gateway service");
	}

	HashMap parseConfigXML(File configFile)
		throws
			FactoryConfigurationError,
			ParserConfigurationException,
			SAXException,
			IOException,
			Exception {
		HashMap serviceItems = new HashMap();

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setValidating(false);
		// Tell the factory to strip white space.
		dbf.setIgnoringElementContentWhitespace(true);

		dbf.setNamespaceAware(false);
		// Do not resolve external entities or DTDs.
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// setFeature throws ParserConfigurationException when the factory does not support a
		// feature name.
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		// All three severities are logged with their line number and not rethrown.
		db.setErrorHandler(new ErrorHandler() {
			public void fatalError(SAXParseException exception)
				throws SAXException {
				LOG.warning(
					exception
						+ " - Line number: "
						+ exception.getLineNumber());
			}

			public void error(SAXParseException exception) throws SAXException {
				LOG.warning(
					exception + "Line number: " + exception.getLineNumber());
			}

			public void warning(SAXParseException exception)
				throws SAXException {
				LOG.warning(
					exception + "Line number: " + exception.getLineNumber());
			}
		});

		Document doc = db.parse(configFile);

		// Matches gatewayservice elements at any depth, in document order.
		NodeList nodes = doc.getElementsByTagName("gatewayservice");

		for (int lcv = 0; lcv < nodes.getLength(); lcv++) {
			GatewayServiceConfig config =
				parseGatewayService((Element) nodes.item(lcv));
			// Two services with the same host name keep only the later one.
			serviceItems.put(config.getAddress().getHostname(), config);
		}

		return serviceItems;
	}

	GatewayServiceConfig parseGatewayService(Element gatewayServiceElement)
		throws Exception {
		GatewayServiceConfig config = new GatewayServiceConfig();

		config.setServices(parseGatewayServiceConfiguration(gatewayServiceElement));

		// Without a type attribute the config keeps its initial type; any value other than "local"
		// counts as remote.
		if (gatewayServiceElement.hasAttribute("type") == true) {
			// 0 = local, 1 = remote
			if ("local".equals(gatewayServiceElement.getAttribute("type")))
				config.setType(0);
			else
				config.setType(1);
		}

		// The service's own address and route come from attributes and direct routepath children
		// of this element.
		config.setAddress(parseAddress(gatewayServiceElement));
		config.setServices(parseGatewayServiceConfiguration(gatewayServiceElement));

		return config;
	}

	HashMap parseGatewayServiceConfiguration(Element element)
		throws Exception {
		HashMap services = new HashMap();
		Vector routePath = null;

		// Matches service elements at any depth below the gatewayservice element.
		NodeList serviceElements = element.getElementsByTagName("service");
		for (int lcv = 0; lcv < serviceElements.getLength(); lcv++) {
			Element serviceElement = (Element) serviceElements.item(lcv);

			ServiceConfig config = new ServiceConfig();
			config.setName(serviceElement.getAttribute("name"));
			// A missing port attribute reads as an empty string, and parseInt then throws
			// NumberFormatException.
			config.setServicePort(
				Integer.parseInt(serviceElement.getAttribute("port")));
			config.setAdvertised(
				"true".equals(serviceElement.getAttribute("advertise")));

			// Only the first resource element of a service is used.
			if (serviceElement.getElementsByTagName("resource").getLength()
				!= 0) {
				Element resourceElement =
					(Element) serviceElement
						.getElementsByTagName("resource")
						.item(
						0);
				config.setResourceManagerProxyAware(
					"true".equalsIgnoreCase(
						resourceElement.getAttribute("proxyAware")));
				config.setResourceAddress(parseAddress(resourceElement));
			}

			// Keyed by port number, so a repeated port keeps only the last service.
			services.put(new Integer(config.getServicePort()), config);
		}

		return services;
	}

	SocketAddress parseAddress(Element addressElement) throws Exception {
		SocketAddress address = new SocketAddress();
		// A missing host attribute reads as an empty string.
		address.setHostname(addressElement.getAttribute("host"));

		String portText = addressElement.getAttribute("port");
		// The port defaults to 1961 when the attribute is absent or empty.
		portText = (portText != null && portText.length() != 0) ? portText : "1961";
		address.setPort(Integer.parseInt(portText));

		NodeList routePaths = addressElement.getElementsByTagName("routepath");
		// When several routepath elements are direct children, the last one's route is kept.
		for (int lcv = 0; lcv < routePaths.getLength(); lcv++) {
			// Only the element's own routepath, not one of its resources'.
			if (routePaths.item(lcv).getParentNode() == addressElement)
				address.setRoute(parseRoutePath((Element) routePaths.item(lcv)));
		}

		return address;
	}

	Vector parseRoutePath(Element routeElement) throws Exception {
		Vector v = new Vector();
		// Hops keep document order, and each port defaults to 1960.
		NodeList paths = routeElement.getElementsByTagName("pathElement");
		for (int lcv = 0; lcv < paths.getLength(); lcv++) {
			Element element = (Element) paths.item(lcv);
			String host = element.getAttribute("host");
			String portText = element.getAttribute("port");
			portText = (portText != null && portText.length() != 0) ? portText : "1960";
			int port = Integer.parseInt(portText);
			ProxyPathElement ppe = new ProxyPathElement(host, port);
			v.add(ppe);
		}
		return v;
	}

	public synchronized void start() throws Exception {
		// Only the threads set is cleared by stop, so this iterator over services stays valid.
		Iterator i = services.keySet().iterator();
		// Calling start again first stops the running threads, so a restart does not duplicate
		// them.
		if (!threads.isEmpty()) {
			stop();
		}
		while (i.hasNext() == true) {
			GatewayManagerThread thread =
				new GatewayManagerThread(this, (GatewayServiceConfig) services
					.get(
					i.next()));
			threads.add(thread);
			// The thread is recorded before it starts, so stop reaches it even if it exits early.
			thread.start();
		}
	}

	public synchronized void stop() throws Exception {
		Iterator i = threads.iterator();
		while (i.hasNext() == true) {
			GatewayManagerThread thread = (GatewayManagerThread) i.next();
			thread.terminate();
		}

		// Clearing the set after terminating lets the next start begin from empty.
		threads.clear();
	}

	public static void main(String args[]) {
		GatewayManager manager = new GatewayManager();
		try {
			File configFile = null;
			// The first argument, when given, is the config file path.
			if(args.length>0) 
				configFile = new File(args[0]);
			manager.initialize(configFile);
			manager.start();
		} catch (Exception e) {
			// Failures are printed and logged; main then returns without starting services.
			e.printStackTrace();
			LOG.throwing(
				"com.ibm.jac.proxy.gateway.GatewayManager",
				"main",
				e);
		}
	}
}
