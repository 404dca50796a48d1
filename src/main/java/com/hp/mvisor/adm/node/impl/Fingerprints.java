/*
 * Holds fixed, ordered lists of DHCP option codes, one list per device family, and a prefix test
 * that checks whether the codes seen in a packet begin with one of those lists. The static
 * initializer fills every list once, when the class loads, so a caller of compareCodes in this
 * package sees them complete. Order inside each list is part of the fingerprint, because
 * compareCodes compares position by position; swapping two adds changes which packets match.
 */
package com.hp.mvisor.adm.node.impl;

import com.hp.util.pkt.DhcpOption;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Fingerprints {
	
	/**
	 * Each list is package-visible, mutable and shared by all callers, so an add or clear from
	 * elsewhere in the package changes the fingerprint for every later comparison.
	 */
	static List<DhcpOption.Code> ANDROID = new ArrayList<DhcpOption.Code>();
	/**
	 * Agrees with ANDROID on the first five codes and differs at the sixth, where ANDROID has
	 * BROADCAST_ADDR and this list has MTU_INTERFACE, so no packet can match both.
	 */
	static List<DhcpOption.Code> ANDROID_NEXUS = new ArrayList<DhcpOption.Code>();
	
	static List<DhcpOption.Code> APPLE_OS=new ArrayList<DhcpOption.Code>();
	/**
	 * Shares its first five codes with APPLE_OS and parts from it at the sixth, RESERVED_END
	 * against RESERVED_252, so the two never match the same packet.
	 */
	static List<DhcpOption.Code> MAC_OS=new ArrayList<DhcpOption.Code>();
	
	/**
	 * Its nine codes are exactly the first nine of MAC_OS, so every packet list that matches
	 * MAC_OS also matches APPLE_MAC_BOOK; which of the two a caller reports depends on the order
	 * in which it tests them.
	 */
	static List<DhcpOption.Code> APPLE_MAC_BOOK=new ArrayList<DhcpOption.Code>();
	static List<DhcpOption.Code> APPLE_IPHONE = new ArrayList<DhcpOption.Code>();
	
	/**
	 * WINDOWS_PHONE_1 and WINDOWS_PHONE_2 agree on their first ten codes and part at the eleventh,
	 * so a packet can match at most one of them.
	 */
	static List<DhcpOption.Code> WINDOWS_PHONE_1 = new ArrayList<DhcpOption.Code>();
	static List<DhcpOption.Code> WINDOWS_PHONE_2 = new ArrayList<DhcpOption.Code>();
	/**
	 * Its eight codes are the first eight of both WINDOWS_PHONE_1 and WINDOWS_PHONE_2, so any
	 * packet matching either of those also matches this one.
	 */
	static List<DhcpOption.Code> WINDOWS_PHONE_3 = new ArrayList<DhcpOption.Code>();
	
	
	

	static {
		ANDROID.add(DhcpOption.Code.SUBNET_MASK);//1
		ANDROID.add(DhcpOption.Code.STATIC_ROUTE);//33
		ANDROID.add(DhcpOption.Code.ROUTER);//3
		ANDROID.add(DhcpOption.Code.DOMAIN_SERVER);//6
		ANDROID.add(DhcpOption.Code.DOMAIN_NAME);//15
		ANDROID.add(DhcpOption.Code.BROADCAST_ADDR);//28
		ANDROID.add(DhcpOption.Code.ADDR_LEASE_TIME);//51
		
		
		ANDROID_NEXUS.add(DhcpOption.Code.SUBNET_MASK);//1
		ANDROID_NEXUS.add(DhcpOption.Code.STATIC_ROUTE);//33
		ANDROID_NEXUS.add(DhcpOption.Code.ROUTER);//3
		ANDROID_NEXUS.add(DhcpOption.Code.DOMAIN_SERVER);//6
		ANDROID_NEXUS.add(DhcpOption.Code.DOMAIN_NAME);//15
		ANDROID_NEXUS.add(DhcpOption.Code.MTU_INTERFACE);//26
		ANDROID_NEXUS.add(DhcpOption.Code.BROADCAST_ADDR);//28
		ANDROID_NEXUS.add(DhcpOption.Code.ADDR_LEASE_TIME);//51
		ANDROID_NEXUS.add(DhcpOption.Code.RENEWAL_TIME);//58
		ANDROID_NEXUS.add(DhcpOption.Code.REBINDING_TIME);//59
		
		APPLE_OS.add(DhcpOption.Code.SUBNET_MASK);//1
		APPLE_OS.add(DhcpOption.Code.ROUTER);//3
		APPLE_OS.add(DhcpOption.Code.DOMAIN_SERVER);//6
		APPLE_OS.add(DhcpOption.Code.DOMAIN_NAME);//15
		APPLE_OS.add(DhcpOption.Code.DOMAIN_SERACH);//119
		APPLE_OS.add(DhcpOption.Code.RESERVED_252);//252
		
		MAC_OS.add(DhcpOption.Code.SUBNET_MASK);//1
		MAC_OS.add(DhcpOption.Code.ROUTER);//3
		MAC_OS.add(DhcpOption.Code.DOMAIN_SERVER);//6
		MAC_OS.add(DhcpOption.Code.DOMAIN_NAME);//15
		MAC_OS.add(DhcpOption.Code.DOMAIN_SERACH);//119
		MAC_OS.add(DhcpOption.Code.RESERVED_END);//255
		MAC_OS.add(DhcpOption.Code.RESERVED_252);//252
		MAC_OS.add(DhcpOption.Code.NETBIOS_NAME_SVR);//44
		MAC_OS.add(DhcpOption.Code.NETBIOS_NODE_TYPE);//46
		MAC_OS.add(DhcpOption.Code.NETBIOS_SCOPE);//47
		
		APPLE_MAC_BOOK.add(DhcpOption.Code.SUBNET_MASK);//1
		APPLE_MAC_BOOK.add(DhcpOption.Code.ROUTER);//3
		APPLE_MAC_BOOK.add(DhcpOption.Code.DOMAIN_SERVER);//6
		APPLE_MAC_BOOK.add(DhcpOption.Code.DOMAIN_NAME);//15
		APPLE_MAC_BOOK.add(DhcpOption.Code.DOMAIN_SERACH);//119
		APPLE_MAC_BOOK.add(DhcpOption.Code.RESERVED_END);//255
		APPLE_MAC_BOOK.add(DhcpOption.Code.RESERVED_252);//252
		APPLE_MAC_BOOK.add(DhcpOption.Code.NETBIOS_NAME_SVR);//44
		APPLE_MAC_BOOK.add(DhcpOption.Code.NETBIOS_NODE_TYPE);//46
		
		APPLE_IPHONE.add(DhcpOption.Code.SUBNET_MASK);//1
		APPLE_IPHONE.add(DhcpOption.Code.CLASSLESS_STATIC_ROUTE);//121
		APPLE_IPHONE.add(DhcpOption.Code.ROUTER);//3
		APPLE_IPHONE.add(DhcpOption.Code.DOMAIN_SERVER);//6
		APPLE_IPHONE.add(DhcpOption.Code.DOMAIN_NAME);//15
		APPLE_IPHONE.add(DhcpOption.Code.DOMAIN_SERACH);//119
		APPLE_IPHONE.add(DhcpOption.Code.RESERVED_252);//252		
		
	
		
		WINDOWS_PHONE_1.add(DhcpOption.Code.SUBNET_MASK);//1
		WINDOWS_PHONE_1.add(DhcpOption.Code.DOMAIN_NAME);//15
		WINDOWS_PHONE_1.add(DhcpOption.Code.ROUTER);//3
		WINDOWS_PHONE_1.add(DhcpOption.Code.DOMAIN_SERVER);//6
		WINDOWS_PHONE_1.add(DhcpOption.Code.NETBIOS_NAME_SVR);//44
		WINDOWS_PHONE_1.add(DhcpOption.Code.NETBIOS_NODE_TYPE);//46
		WINDOWS_PHONE_1.add(DhcpOption.Code.NETBIOS_SCOPE);//47
		WINDOWS_PHONE_1.add(DhcpOption.Code.ROUTER_DISCO);//31
		WINDOWS_PHONE_1.add(DhcpOption.Code.STATIC_ROUTE);//33
		WINDOWS_PHONE_1.add(DhcpOption.Code.CLASSLESS_STATIC_ROUTE);//121
		WINDOWS_PHONE_1.add(DhcpOption.Code.RESERVED_END);//255
		WINDOWS_PHONE_1.add(DhcpOption.Code.RESERVED_252);//252
		WINDOWS_PHONE_1.add(DhcpOption.Code.VENDOR_SPECIFIC);//43
		
	
		WINDOWS_PHONE_2.add(DhcpOption.Code.SUBNET_MASK);//1
		WINDOWS_PHONE_2.add(DhcpOption.Code.DOMAIN_NAME);//15
		WINDOWS_PHONE_2.add(DhcpOption.Code.ROUTER);//3
		WINDOWS_PHONE_2.add(DhcpOption.Code.DOMAIN_SERVER);//6

		WINDOWS_PHONE_2.add(DhcpOption.Code.NETBIOS_NAME_SVR);//44
		WINDOWS_PHONE_2.add(DhcpOption.Code.NETBIOS_NODE_TYPE);//46
		WINDOWS_PHONE_2.add(DhcpOption.Code.NETBIOS_SCOPE);//47
		WINDOWS_PHONE_2.add(DhcpOption.Code.ROUTER_DISCO);//31
		WINDOWS_PHONE_2.add(DhcpOption.Code.STATIC_ROUTE);//33
		WINDOWS_PHONE_2.add(DhcpOption.Code.CLASSLESS_STATIC_ROUTE);//121

		WINDOWS_PHONE_2.add(DhcpOption.Code.VENDOR_SPECIFIC);//43
		WINDOWS_PHONE_2.add(DhcpOption.Code.VENDOR_CLASS_ID);//60
		WINDOWS_PHONE_2.add(DhcpOption.Code.RESERVED_END);//255
			
		WINDOWS_PHONE_3.add(DhcpOption.Code.SUBNET_MASK);//1
		WINDOWS_PHONE_3.add(DhcpOption.Code.DOMAIN_NAME);//15
		WINDOWS_PHONE_3.add(DhcpOption.Code.ROUTER);//3
		WINDOWS_PHONE_3.add(DhcpOption.Code.DOMAIN_SERVER);//6

		WINDOWS_PHONE_3.add(DhcpOption.Code.NETBIOS_NAME_SVR);//44
		WINDOWS_PHONE_3.add(DhcpOption.Code.NETBIOS_NODE_TYPE);//46
		WINDOWS_PHONE_3.add(DhcpOption.Code.NETBIOS_SCOPE);//47
		WINDOWS_PHONE_3.add(DhcpOption.Code.ROUTER_DISCO);//31
		
	}
	
	
	/**
	 * Returns true when codes, taken from a packet, begins with every entry of codeList in the
	 * same order, and ignores extra trailing codes. For example a packet listing 1, 3, 6, 15, 119,
	 * 252, 44 matches APPLE_OS, whose six entries are all equal in place, while a packet listing
	 * 1, 6, 3 fails at the second position.
	 */
	static boolean compareCodes(List<DhcpOption.Code> codes, List<DhcpOption.Code> codeList){
			
		
		Iterator<DhcpOption.Code> codeIter = codeList.iterator();
		Iterator<DhcpOption.Code> packetIterator = codes.iterator();
		
		// Rejecting a shorter packet list first means the loop, which is driven by codeList, never
		// calls next() past the end of the packet iterator. An empty codeList skips the loop and
		// matches any list.
		if(codes.size() < codeList.size()){
			return false;
		}
		while(codeIter.hasNext()){
			
				// Codes are compared by enum constant name; for constants of one enum type this
				// gives the same result as comparing the constants themselves.
				String fromPacket = packetIterator.next().name();
				String code = codeIter.next().name();
				
				if(! code.equals(fromPacket)){
					return false;
			}
		}
		
		
		return true;
	}
	
}
