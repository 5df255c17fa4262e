/*
 * Resolves a service name to an ordered list of servers. It looks up the SRV record under the
 * "_socket-client._tcp." prefix, orders the targets by priority and, within one priority, by
 * weighted random choice. The result is a Bundle that adds any IPv4 and IPv6 address found in the
 * same reply. Failures come back as an "error" key instead of being thrown.
 */
package org.zennodor.android.controller;

import android.os.Bundle;

import com.prilevel.androidtools.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

import org.minidns.DnsClient;
import org.minidns.dnsmessage.DnsMessage;
import org.minidns.record.A;
import org.minidns.record.AAAA;
import org.minidns.record.Data;
import org.minidns.record.Record;
import org.minidns.record.SRV;
import org.minidns.util.NameUtil;

public class DNSController {
	public static Bundle getSRVRecord(String serviceName) {
		return queryDNS(serviceName);
	}

	public static Bundle queryDNS(String serviceName) {
		Bundle bundle = new Bundle();

		try {
			// Reassigned so the owner-name check below compares against the full queried name.
			serviceName = "_socket-client._tcp." + serviceName;
			DnsClient resolver = new DnsClient();
			DnsMessage answer = resolver.query(serviceName, Record.TYPE.SRV).response;

			// TreeMap iterates its keys in ascending order, so lower priority numbers come first
			// in the result.
			TreeMap<Integer, ArrayList<SRV>> map = new TreeMap<>();
			TreeMap<String, ArrayList<String>> mapA = new TreeMap<>();
			TreeMap<String, ArrayList<String>> mapAAAA = new TreeMap<>();

			// Addresses for SRV targets may arrive in the additional section, so both sections are
			// scanned.
			List<Record> combined = new ArrayList<>();
			combined.addAll(answer.answerSection);
			combined.addAll(answer.additionalSection);

			for (Record record : combined) {
				Data data = record.getPayload();

				if (data instanceof SRV) {
					SRV srv = (SRV) data;

					// Only SRV records owned by the queried name count, and the comparison is
					// IDN-aware.
					if (NameUtil.idnEquals(serviceName, record.name.toString())) {
						if (!map.containsKey(srv.priority)) {
							map.put(srv.priority, new ArrayList<>(2));
						}
						map.get(srv.priority).add(srv);
					}
				}
				if (data instanceof A) {
					A a = (A) data;
					if (!mapA.containsKey(record.name.toString())) {
						mapA.put(record.name.toString(), new ArrayList<>(3));
					}
					mapA.get(record.name.toString()).add(a.toString());
				}

				if (data instanceof AAAA) {
					AAAA aaaa = (AAAA) data;

					if (!mapAAAA.containsKey(record.name.toString())) {
						mapAAAA.put(record.name.toString(), new ArrayList<>(3));
					}

					// The brackets let the IPv6 address be joined to a port as [addr]:port.
					mapAAAA.get(record.name.toString()).add("[" + aaaa.toString() + "]");
				}
			}

			Random random = new Random();
			ArrayList<SRV> orderedList = new ArrayList<>(map.size() * 2 + 1);
			for (ArrayList<SRV> list : map.values()) {
				if (list.size() <= 1) {
					orderedList.addAll(list);
					continue;
				}

				long totalWeight = 0;
				for (SRV record : list) {
					totalWeight += record.weight;
				}

				// weighted random ordering of records with the same priority
				while (totalWeight > 0 && !list.isEmpty()) {
					// The mask clears the sign bit, so limit falls in 0..totalWeight-1.
					long limit = (random.nextLong() & Long.MAX_VALUE) % totalWeight;

					int i = 0;
					// With weights 10 and 30 and limit 25, limit goes to 15 and then -15, i ends
					// at 2 and steps back to 1, picking the weight-30 record; limit 0 picks index
					// 0.
					while (limit > 0) {
						limit -= list.get(i).weight;
						i++;
					}
					if (i > 0) {
						i--;
					}

					SRV record = list.remove(i);
					totalWeight -= record.weight;
					orderedList.add(record);
				}

				// Records left once the remaining weight reaches zero, such as zero-weight ones,
				// are appended in random order.
				Collections.shuffle(list, random);
				orderedList.addAll(list);
			}

			// "nosrv" means no SRV record under the queried name was found.
			if (orderedList.isEmpty()) {
				bundle.putString("error", "nosrv");

				return bundle;
			}

			return formatResult(orderedList, mapA, mapAAAA);
		} catch (java.net.SocketTimeoutException e) {
			// A timeout during the query maps to "timeout"; any other exception maps to
			// "unhandled".
			Logger.d("dns", "timeout during dns");
			bundle.putString("error", "timeout");

			return bundle;
		} catch (Exception e) {
			Logger.d("dns", "unhandled exception in sub project");
			bundle.putString("error", "unhandled");

			return bundle;
		}
	}

	/**
	 * Writes numbered keys for each server starting at 0: name and port, plus ipv4 and ipv6 only
	 * when an address was seen for that target, using the first one seen. "count" holds the number
	 * of servers, so readers loop from 0 to count-1.
	 */
	private static Bundle formatResult(ArrayList<SRV> listSRV, TreeMap<String, ArrayList<String>> mapA, TreeMap<String, ArrayList<String>> mapAAAA) {
		int count = 0;
		Bundle bundle = new Bundle();

		for (SRV srv : listSRV) {
			bundle.putString("name" + count, srv.target.toString());
			bundle.putInt("port" + count, srv.port);
			if (mapA.containsKey(srv.target.toString())) {
				bundle.putString("ipv4" + count, mapA.get(srv.target.toString()).get(0));
			}
			if (mapAAAA.containsKey(srv.target.toString())) {
				bundle.putString("ipv6" + count, mapAAAA.get(srv.target.toString()).get(0));
			}
			count++;
		}
		bundle.putInt("count", count);

		return bundle;
	}
}
