package com.quadalin.esi.config;

import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Helper methods for printing config keys and building or parsing seed node addresses.
 *
 */
public final class ConfigUtil {
	private ConfigUtil() {
	}

	/**
	 * A null writer is replaced by one backed by a StringWriter, so that output can only be read
	 * through the returned writer. An object with no keys is rendered as a whole; otherwise a
	 * nested object is handled recursively and any other value is printed with its key.
	 */
	public static PrintWriter printConfigKeys(ConfigObject conf, PrintWriter pw) {
		if(pw == null) {
			pw = new PrintWriter(new StringWriter());
		}

		if(!conf.keySet().isEmpty()) {
			for(String k : conf.keySet()) {
				ConfigValue value = conf.get(k);
				if(value instanceof ConfigObject) {
					printConfigKeys((ConfigObject) value, pw);
				} else {
					pw.println(k + " = " + value.render());
				}
			}
		} else {
			pw.println(conf.render());
		}

		return pw;
	}

	public static String composeSeedNodeString(String ip) {
		StringBuffer sb = new StringBuffer();
		
		sb.append("akka.tcp://").append(EsiConfig.getInstance().getString("esi.system.name"))
			.append("@")
			.append(ip)
			.append(":")
			.append(EsiConfig.getInstance().getString("akka.remote.netty.tcp.port"));

		return sb.toString();
	}
	
	/**
	 * This is the inverse of composeSeedNodeString. A prefix or port that differs from the current
	 * config is left in the result.
	 */
	public static String extractIPfromSeedString(String ip) {
		String tempIp = ip.replace("akka.tcp://" + EsiConfig.getInstance().getString("esi.system.name") + "@", "");
		return tempIp.replace(":" + EsiConfig.getInstance().getString("akka.remote.netty.tcp.port"), "");
	}
	
	public static List<String> getOwnLanIPs() {
		List<String> lanIPs = new ArrayList<>();
		
		try {
			Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
		    while (ifaces.hasMoreElements()) {
		        NetworkInterface iface = ifaces.nextElement();
		        Enumeration<InetAddress> iaddresses = iface.getInetAddresses();
		        while (iaddresses.hasMoreElements()) {
		            InetAddress iaddress = iaddresses.nextElement();
		            String localIP = iaddress.getHostAddress();

		            // Matching is on the address text, so IPv6 addresses are never collected.
		            if(localIP.startsWith("10.")) {
		            	lanIPs.add(localIP);
		            } else if(localIP.startsWith("192.168.")) {
		            	lanIPs.add(localIP);
		            } else if(localIP.matches("172\\.(1[6-9]|2[0-9]|3[01])\\..*")) {
		            	lanIPs.add(localIP);
		            }
		        }
		    }
		} catch (SocketException e) {
			// On failure, whatever addresses were collected before the exception are returned.
			e.printStackTrace();
		}
		
		return lanIPs;
	}
}
