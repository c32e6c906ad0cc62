/*
 * Talks to the daemon over XML-RPC with the Apache client: the constructor fixes the server URL
 * once, and each method sends one named call and converts the answer. isReachable turns a failed
 * is_running call into false, while the other methods pass XmlRpcException on to the caller.
 */
package com.ur.urcap.ATI_FT.impl;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * XML-RPC client of the daemon at http://host:port/RPC2.
 */
public class XmlRpcMyDaemonInterface {

	private final XmlRpcClient client = new XmlRpcClient();

	public XmlRpcMyDaemonInterface(String host, int port) {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		try {
			config.setServerURL(new URL("http://" + host + ":" + port + "/RPC2"));
		} catch (MalformedURLException e) {
			System.out.println(e.toString());
		}
		client.setConfig(config);
	}

	public boolean isReachable() {
		try {
			client.execute("is_running", new Object[0]);
			return true;
		} catch (XmlRpcException e) {
			return false;
		}
	}

	/*
	 * Returns the address when the sensor answers there, else "".
	 */
	public String SetIPAddress(String ip, String baud) throws XmlRpcException {
		// A non-string answer makes the cast throw ClassCastException.
		return (String) client.execute("set_sensor_address", new Object[] { ip, baud });
	}

	public boolean CopyLogFile() throws XmlRpcException, UnknownResponseException {
		Object result = client.execute("copy_log_file", new Object[0]);
		// Any answer but a Boolean, null included, becomes UnknownResponseException naming the
		// value.
		if (result instanceof Boolean) {
			return (Boolean) result;
		}
		throw new UnknownResponseException("copy_log_file answered " + result);
	}
}
