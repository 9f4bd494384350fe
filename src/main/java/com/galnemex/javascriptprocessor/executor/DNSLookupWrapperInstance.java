/*
 * Holds one DNS query, an A or AAAA lookup of a name against a single server, together with its
 * latest results. Set the timeout, call executeLookup, then read the addresses, query time and
 * error. The getters report the latest run, or the empty defaults before any run. Failures are
 * stored rather than thrown.
 */
package com.galnemex.javascriptprocessor.executor;

import com.galnemex.tools.dns.DNSResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;

public class DNSLookupWrapperInstance {
	public static final int DEFAULT_DNS_QUERY_TIMEOUT_MILLIS = 5000;
	
	private static final Set<String> VALID_DNS_RECORD_TYPES_SET = new HashSet<>(Arrays.asList("A", "AAAA"));
	
	private final String dnsServer;
	private final String dnsRecordType;
	private final String dnsName;
	private int dnsQueryTimeoutMillis = DEFAULT_DNS_QUERY_TIMEOUT_MILLIS;
	private String[] resolvedIpAddresses = new String[0];
	private long dnsQueryTimeMillis = -1;
	private Exception errorException = null;


	/**
	 * Only A and AAAA are accepted, which is why the switch in executeLookup needs no default
	 * case. The check is case-sensitive, so a lowercase a is rejected.
	 */
	public DNSLookupWrapperInstance(String dnsServer, String dnsRecordType, String dnsName) throws IllegalArgumentException {
		if (!VALID_DNS_RECORD_TYPES_SET.contains(dnsRecordType)) {
			throw new IllegalArgumentException("Invalid DNS record type: "+dnsRecordType);
		}
		
		this.dnsServer = dnsServer;
		this.dnsRecordType = dnsRecordType;
		this.dnsName = dnsName;

	}
	
	
	public void setDnsQueryTimeoutMillis(int dnsQueryTimeoutMillis) {
		this.dnsQueryTimeoutMillis = dnsQueryTimeoutMillis;
	}
	
	
	public void executeLookup() {
		// Resets first, so an exception while resolving leaves no data from an earlier run.
		// errorException then holds the cause.
		resolvedIpAddresses = new String[0];
		dnsQueryTimeMillis = -1;
		errorException = null;
		
		DNSResolver dnsResolver = null;
		try {
			dnsResolver = new DNSResolver(new String[] {dnsServer});
			// The timeout is read here, so setDnsQueryTimeoutMillis affects only lookups started
			// after it.
			dnsResolver.setResolveTimeoutPerDNSServerMillis(dnsQueryTimeoutMillis);
			
			switch (dnsRecordType) {
				case "A":
					ArrayList<ARecord> aRecordList = dnsResolver.resolveRecordTypeA(dnsName);
					dnsQueryTimeMillis = dnsResolver.getResolveTimeMillis();
					resolvedIpAddresses = new String[aRecordList.size()];
					int i=0;
					for (ARecord aRecord : aRecordList) {
						resolvedIpAddresses[i] = aRecord.getAddress().getHostAddress();
						i++;
					}
					break;
					
				case "AAAA":
					ArrayList<AAAARecord> aaaaRecordList = dnsResolver.resolveRecordTypeAAAA(dnsName);
					dnsQueryTimeMillis = dnsResolver.getResolveTimeMillis();
					resolvedIpAddresses = new String[aaaaRecordList.size()];
					int j=0;
					for (AAAARecord aaaaRecord : aaaaRecordList) {
						resolvedIpAddresses[j] = aaaaRecord.getAddress().getHostAddress();
						j++;
					}
					break;
			}
		}
		catch (Exception ex) {
			errorException = ex;
		}
	}
	
	
	public String[] getResolvedIpAddresses() {
		return resolvedIpAddresses;
	}
	
	
	public long getDnsQueryTime() {
		return dnsQueryTimeMillis;
	}
	
	
	public Exception getErrorException() {
		return errorException;
	}
}
