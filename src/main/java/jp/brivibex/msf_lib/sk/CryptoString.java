/*
 * Holds a string as two separately encoded copies, one reversed and one XOR-masked with a seed
 * shared by all instances, and checks on every read that both decode to the same text. setString
 * builds both copies. getString decodes and compares them, throwing MemoryCheatException on a
 * mismatch. toString swallows that exception and yields an empty string.
 */
package jp.brivibex.msf_lib.sk;

import java.util.ArrayList;
import java.util.Random;

public class CryptoString {

	/**
	 * Starts at 0xff. staticInit replaces it with a value in 1..254 that differs from the current
	 * one, so any instance built under the old seed fails its next getString check.
	 */
	private static char s_seed = 0xff;
	private String m_stringReverse;
	private ArrayList<Character> m_characterListXor;
	
	/**
	 * 共通
	 */
	public static void staticInit() {
		Random rand = new Random();
		char preSeed = s_seed;
		do {
			s_seed = (char)(rand.nextInt(0xfe)+1);
		}while(preSeed == s_seed);
	}
	
	public static String getStringReverse(String str) {
		StringBuffer sb = new StringBuffer();
		int len = str.length();
		for(int i=len-1;i>=0;i--) {
			sb.append(str.charAt(i));
		}
		return sb.toString();
	}
	
	public static ArrayList<Character> getCharacterListXor(String str) {
		ArrayList<Character> ret = getCharacterList(str);
		encodeCharacterListXor(ret);
		return ret;
	}

	public static String getStringXor(ArrayList<Character> list) {
		// Decodes a clone because XOR is its own inverse and the stored list must stay encoded.
		// For example, seed 0x21 turns 'A' (0x41) into 0x60 and masking again gives 0x41.
		ArrayList<Character> encList = (ArrayList<Character>)list.clone();
		encodeCharacterListXor(encList);
		return getStringByCharacterList(encList);
	}
	
	private static ArrayList<Character> getCharacterList(String str) {
		int strLen = str.length();
		ArrayList<Character> ret = new ArrayList<Character>(strLen);
		for(int i=0;i<strLen;i++) {
			char code = str.charAt(i);
			ret.add(code);
		}
		return ret;
	}
	
	private static String getStringByCharacterList(ArrayList<Character> list) {
		StringBuffer sb = new StringBuffer();
		int size = list.size();
		for(int i=0;i<size;i++) {
			sb.append(list.get(i));
		}
		return sb.toString();
	}
	
	private static void encodeCharacterListXor(ArrayList<Character> list) {
		int size = list.size();
		for(int i=0;i<size;i++) {
			char code = list.get(i);
			list.set(i, (char)(s_seed^code));
		}
	}
	
	/**
	 * 通常
	 */
	public CryptoString(String str) {
		setString(str);
	}

	public void setString(String str) {
		m_stringReverse = getStringReverse(str);
		m_characterListXor = getCharacterListXor(str);
	}
	
	public String getString() throws MemoryCheatException {
		String reverse = getStringReverse(m_stringReverse);
		String xor = getStringXor(m_characterListXor);
		if(reverse.compareTo(xor) != 0) {
			throw new MemoryCheatException();
		}
		return reverse;
	}

	@Override
	public String toString() {
		String s = "";
		try {
			s = getString();
		} catch (MemoryCheatException e) {
		}
		return s;
	}

}
