/*
 * Parses and formats the proxy's access-control settings: dotted IPv4 addresses are packed into a
 * long, port lists and ranges are held as BitSets, and netmasks, single ports and timeouts are
 * checked. generateACL drives the parsing. It splits each address line into address, mask and port
 * parts and hands them to parseAddress and parsePorts, producing entries of {Long address, Integer
 * mask, BitSet ports}. ACLtoString reverses this for display through addressToString and
 * portsToString. Bad input is reported as a plain Exception whose message quotes the offending
 * text.
 */
package com.ibm.jac.proxy;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Utilities for parsing the configuration of the proxy/gateway.
 *
 */
public class ProxyUtils {

    /**
     * Private so the class is used only through its static methods.
     */
    private ProxyUtils() {
    }

    /**
     * Convert a long representation of an address into human readable form
     */
    public static String addressToString(Long addr) {
        // Unboxing throws NullPointerException when addr is null.
        long ip = addr.longValue();
        StringBuffer value = new StringBuffer();
        // Octets are taken from the lowest byte upward and each is inserted at the front, so the
        // most significant byte ends up first: 3232235777 (0xC0A80101) gives 1, then 1.1, then
        // 168.1.1, then 192.168.1.1.
        for (int i = 0; i < 4; i++) {
            // A dot is inserted only once the buffer already holds an octet, so no separator
            // precedes the first one written.
            if (value.length() == 0) {
                value = new StringBuffer();
            } else {
                value.insert(0, ".");
            }
            // Shift binds tighter than &, so the shifted value is masked down to one octet, 0 to
            // 255.
            value.insert(0, (ip >> (i * 8) & 0xFF));
        }
        return value.toString();
    }

    /**
     * Convert a port-set to a human readable form
     */
    public static String portsToString(BitSet ports) {
        // begin and end bound the run of set bits being collected; -1 means no run is open.
        int begin = -1;
        int end = -1;

        StringBuffer value = new StringBuffer();
        // A null set yields an empty string.
        if (ports != null) {
            // Bits are scanned up to size(), the set's capacity. A run is written when the first
            // clear bit after it is reached, so bits 80, 443, 444 and 445 give "80, 443-445".
            for (int i = 0; i < ports.size(); i++) {
                if (ports.get(i)) {
                    if (begin < 0) {
                        begin = i;
                    }
                    end = i;
                } else {
                    if (begin >= 0) {
                        if (value.length() != 0) {
                            value.append(", ");
                        }
                        // A run of one bit prints as a bare port, a longer run as begin-end.
                        if (begin == end) {
                            value.append(begin);
                        } else {
                            value.append(begin).append("-").append(end);
                        }
                        // Resetting both markers lets the next set bit open a new run.
                        begin = -1;
                        end = -1;
                    }
                }
            }
        }
        return value.toString();
    }
    
	/**
	 * Convert a port-name to an integer value
	 */
	public static int portNumber(String portString) throws Exception {
		int port = 0;
		try {
			// Only a decimal integer with an optional sign parses; a service name such as "http"
			// is refused with a message that quotes the text.
			port = Integer.parseInt(portString);
		} catch (NumberFormatException nfe) {
			throw new Exception("Port is not numeric (" + portString + ")");
		}
		// The accepted range is 0 to 65534 inclusive, so 65535 is refused; parsePorts sizes its
		// BitSet to the same range.
		if (port < 0 || port > 65534)
			throw new Exception(
				"Port must be between 0 and 65534 (" + portString + ")");
		return port;
	}

    /**
     * Parse a supplied port-set specification
     */
    public static BitSet parsePorts(String portString) throws Exception {
        // 65535 bits cover indices 0 to 65534, exactly the ports portNumber accepts.
        BitSet ports = new BitSet(65535);
        // Tokens are comma separated, each a single port or a dash range; "80, 8000-8002" sets
        // bits 80, 8000, 8001 and 8002.
        StringTokenizer st = new StringTokenizer(portString, ",");
        while (st.hasMoreTokens()) {
            String token = st.nextToken().trim();
            // StringTokenizer skips adjacent commas, but a token of only spaces trims to empty and
            // is refused.
            if (token.length() == 0) {
                throw new Exception("Empty port specified");
            }

            int dashIndex = token.indexOf("-");
            // A dash at position 0 does not start a range, so "-5" goes to portNumber as a single
            // negative number and fails its range check.
            if (dashIndex > 0 && dashIndex < token.length()) {
				int left = 0;
				int right = 0;
				try {
	                left = portNumber(token.substring(0, dashIndex).trim());
	                right = portNumber(token.substring(dashIndex + 1).trim());
                } catch(NumberFormatException nfe) {
                	throw new Exception("Port is not numeric (" + portString + ")");
                }
				if (left < 0 || right < 0 || left > 65534 || right > 65534)
					throw new Exception("Port must be between 0 and 65534 ("+ portString + ")");
                                int lower;
                                int upper;
                                // Either order is accepted: "90-80" sets 80 through 90.
                                if (left < right) {
                                    lower = left;
                                    upper = right;
                                } else {
                                    lower = right;
                                    upper = left;
                                }
                                for (int i = lower; i <= upper; i++) {
                                    ports.set(i);
                                }
            } else {
				// portNumber has already checked the range, so set cannot get a negative index
				// here.
				int port = portNumber(token);
				ports.set(port);
			}
        }
        return ports;
    }

    /**
     * Parse a single IP address specification to a long representation.
     */
    public static Long parseAddress(String ipString) throws Exception {
        long ip = 0;
        // Exactly four dot-separated parts are required. StringTokenizer skips empty parts, so
        // "1..2.3" counts three and is refused.
        StringTokenizer st = new StringTokenizer(ipString, ".");
        if (st.countTokens() == 4) {
            for (int i = 0; i < 4; i++) {
                long token;
                String stoken = st.nextToken().trim();
                // Requiring every character to be a digit rejects signs and inner spaces before
                // parseLong sees the part.
                for (int j = 0; j < stoken.length(); j++) {
                    if (!Character.isDigit(stoken.charAt(j))) {
                        throw new Exception(
                            "Non-numeric character in IP address (" + ipString + ")");
                    }
                }
                token = Long.parseLong(stoken);
                if (token < 0 || token > 255) {
                    throw new Exception("IP address out of range (" + ipString + ")");
                }
                ip |= (token << ((3 - i) * 8));
            }
        } else {
            //  Invalid number of address elements.
            throw new Exception("IP address out of range (" + ipString + ")");
        }
        return new Long(ip);
    }
    
  	/**
	 * Parse a proxy-timeout value
	 */  
	public static int validateTimeoutValue (List timeOutItems) throws Exception {
		// An empty list returns this 30000 ms default.
		int proxy_socket_timeout = 30000; // default
		int timeout = -1;
		if (! timeOutItems.isEmpty()) {
			// More than one item is refused rather than choosing among them.
			if (timeOutItems.size() > 1)
				throw new Exception(
					"You must specify only a single timeout value. ");

			try {
				// The single item is a String of whole seconds.
				timeout = Integer.parseInt((String) timeOutItems.get(0));
				// This exception is not a NumberFormatException, so it passes the catch below
				// unchanged.
				if (timeout < 0)
                    throw new Exception(
                        "Proxy timeout cannot negative. ");
            } catch (NumberFormatException nfe) {
                throw new Exception(
                    "Proxy timeout value is not numeric.");
			}
			// Seconds become milliseconds: "45" yields 45000 and "0" yields 0. Values above
			// 2147483 seconds overflow int in this multiplication.
			if (timeout > -1) {
				// using proxy_socket_timeout in terms of milliseconds.
				proxy_socket_timeout = timeout * 1000;
			}
		}
		return proxy_socket_timeout;
	} 

    /**
     * Parse a supplied port specifier into a port number
     */
    public static int validateProxyPort (List portItems) throws Exception {
		// An empty list returns port 1960.
		int proxy_port = 1960; // default
		String portstring = "";
		if (!portItems.isEmpty()) {
			// The whole list is quoted in the message when several ports are given.
			if (portItems.size() > 1)
				throw new Exception(
					"You must specify only a single proxy port. (" + portItems + ")");

			portstring = (String) portItems.get(0);

				
				try {
					// Any portNumber failure, non-numeric text or a value outside 0 to 65534, is
					// rethrown with its message wrapped.
					proxy_port = ProxyUtils.portNumber(portstring);
				} catch (Exception e) {
					throw new Exception(
						"Invalid proxy port specified: (" + e.getMessage() + ")");
				}

		}
		return proxy_port;
	}
                
    /**
     * Return a human readable string representation of an IP address /
     * port set specifier
     */
           
    public static String ACLtoString(ArrayList ACL) {
	    StringBuffer buffer = new StringBuffer();
        if (ACL != null) {
            Iterator ACLi = ACL.iterator();
            while (ACLi.hasNext()) {
                Object[] o = (Object[]) ACLi.next();
                Long ip = (Long) o[0];
                Integer mask = (Integer) o[1];
                BitSet ports = (BitSet) o[2];
                buffer.append(" [").append(ProxyUtils.addressToString(ip)).append(
                    "/").append(mask.toString()).append(" ").append(
                    ProxyUtils.portsToString(ports)).append("]");
            }
	    }
	    return buffer.toString();
  
    }               
 
    
    // it is method used to validate and generate ACL
    public static ArrayList generateACL (List addrs) throws Exception 
    {
        // Each non-blank line has the form address[/mask][:ports]; the mask defaults to 32 and the
        // ports to 1950,1960.
        ArrayList ACL = new ArrayList();
        if (addrs != null) {
            Iterator addrsI = addrs.iterator();
            for (; addrsI.hasNext();) {
                String addrLine = (String) addrsI.next();
                // Null and blank lines are skipped without error.
                if (addrLine != null && addrLine.trim().length() > 0) {
                    String ipString = null;
                    String  maskString = "32";
                    String portString = "1950,1960";
                    long ip = 0;
                    int slashIndex = addrLine.indexOf("/");
                    int colonIndex = addrLine.indexOf(":");
                    if (colonIndex > 0 && colonIndex < addrLine.length()) {
                        // Everything after the first colon is taken as the port list.
                        portString = addrLine.substring(colonIndex + 1).trim();
                    }
                    if (slashIndex > 0) {
                        // The mask runs from the slash up to the colon when the colon follows it;
                        // otherwise it runs to the end of the line.
                        if (colonIndex > slashIndex) {
                            maskString = addrLine.substring(slashIndex + 1, colonIndex).trim();
                        } else if (slashIndex < addrLine.length()){
                            maskString = addrLine.substring(slashIndex + 1).trim();
                        }
                    }
                
                    if (slashIndex > 0) {
                        ipString = addrLine.substring(0, slashIndex).trim();
                    } else if(colonIndex > 0) {
                        ipString = addrLine.substring(0, colonIndex).trim();
                    } else {
                        ipString = addrLine.trim();
                    }

                    if (ipString == null || ipString.length() == 0) {
                        throw new Exception("No IP address specified (" + addrLine + ")");
                    }
                    // A "/" or ":" with nothing after it falls back to the same defaults as
                    // leaving it out.
                    if (maskString == null || maskString.length() == 0) { maskString = "32"; }
                    if (portString == null || portString.length() == 0) { portString = "1950,1960"; }
                
                    // Two characters at most, all digits, keeps parseInt free of signs and
                    // overflow; the range check then limits it to 0 to 32.
                    if (maskString.length() > 2) {
                        throw new Exception("Netmask is too long (" + addrLine + ")");
                    }
                    for (int i = 0; i < maskString.length(); i++) {
                        if (!Character.isDigit(maskString.charAt(i))) {
                            throw new Exception(
                                "Netmask must be numeric (" + addrLine + ")");
                        }
                    }
                    if (maskString != null) {
                        int maskInt = Integer.parseInt(maskString);
                        if (maskInt < 0 || maskInt > 32) {
                            throw new Exception(
                                "Netmask must be between 0 and 32 (" + addrLine + ")");
                        }
                    }
                    // The address and ports are parsed only after the mask passes, and either may
                    // still throw for the whole list.
                    Long ipAddr = ProxyUtils.parseAddress(ipString);
                    Integer mask = new Integer(maskString);
                    BitSet portSet = ProxyUtils.parsePorts(portString);
                    // ACLtoString relies on this element order.
                    ACL.add(new Object[] { ipAddr, mask, portSet });
                }
            }
        }
        return ACL;
    }
}
