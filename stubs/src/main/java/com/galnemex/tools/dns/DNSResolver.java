// Stand-in for the maker's tools library (not served by any registry): DNS queries, on dnsjava.
package com.galnemex.tools.dns;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

/**
 * Asks the given DNS servers in turn, each within the per-server timeout, until one answers.
 */
public class DNSResolver {

	private final String[] dnsServers;
	private int resolveTimeoutPerDNSServerMillis = 5000;
	private long resolveTimeMillis = -1;

	public DNSResolver(String[] dnsServers) {
		this.dnsServers = dnsServers;
	}

	public void setResolveTimeoutPerDNSServerMillis(int resolveTimeoutPerDNSServerMillis) {
		this.resolveTimeoutPerDNSServerMillis = resolveTimeoutPerDNSServerMillis;
	}

	public ArrayList<ARecord> resolveRecordTypeA(String dnsName) throws IOException {
		return resolve(dnsName, Type.A, ARecord.class);
	}

	public ArrayList<AAAARecord> resolveRecordTypeAAAA(String dnsName) throws IOException {
		return resolve(dnsName, Type.AAAA, AAAARecord.class);
	}

	/**
	 * Milliseconds of the last answered query, -1 before.
	 */
	public long getResolveTimeMillis() {
		return resolveTimeMillis;
	}

	private <T extends Record> ArrayList<T> resolve(String dnsName, int recordType, Class<T> recordClass) throws IOException {
		Message query = Message.newQuery(Record.newRecord(Name.fromString(dnsName, Name.root), recordType, DClass.IN));
		IOException lastException = new IOException("No DNS server given");
		for (String dnsServer : dnsServers) {
			SimpleResolver resolver = new SimpleResolver(dnsServer);
			resolver.setTimeout(Duration.ofMillis(resolveTimeoutPerDNSServerMillis));
			try {
				long startNanos = System.nanoTime();
				Message response = resolver.send(query);
				resolveTimeMillis = (System.nanoTime() - startNanos) / 1000000L;
				if (response.getRcode() != Rcode.NOERROR) {
					throw new IOException("DNS server " + dnsServer + " answered " + Rcode.string(response.getRcode()) + " for " + dnsName);
				}
				ArrayList<T> records = new ArrayList<T>();
				for (Record record : response.getSection(Section.ANSWER)) {
					if (recordClass.isInstance(record)) {
						records.add(recordClass.cast(record));
					}
				}
				return records;
			}
			catch (IOException ex) {
				lastException = ex;
			}
		}
		throw lastException;
	}
}
