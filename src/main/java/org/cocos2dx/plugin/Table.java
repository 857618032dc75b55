/*
 * Keeps string-to-string pairs in a Hashtable and converts them to and from a flat,
 * length-prefixed text. serialize writes the pair count, then each key and each value. Every
 * number in that text is preceded by a one-character count of its own digits. deserialize walks
 * the UTF-8 bytes of that text with a moving offset, using subBytes to cut out each piece, and
 * rebuilds a Table. The remaining methods forward to the backing Hashtable, which rejects null
 * keys and values.
 */
package org.cocos2dx.plugin;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map.Entry;
import java.util.Set;

public class Table {

	public static final String CHARSET_UTF_8 = "UTF-8";
	/**
	 * Backing store for every method. Hashtable has no defined iteration order, so serialize may
	 * emit the pairs in any order.
	 */
	private Hashtable<String, String> mTab = new Hashtable<String, String>();

	public Table() {
	}

	/**
	 * Copies each entry of the given table into a new map, so later puts or removes on tab are not
	 * seen here.
	 */
	public Table(Hashtable<String, String> tab) {
		Set<Entry<String, String>> entrys = tab.entrySet();
		for (Entry<String, String> entry : entrys) {
			String key = entry.getKey();
			String value = String.valueOf(entry.getValue());
			mTab.put(key, value);
		}
	}

	public String get(String key) {
		return mTab.get(key);
	}

	public void put(String key, String value) {
		mTab.put(key, value);
	}

	/**
	 * Hashtable.contains tests values, not keys, so this gives the same answer as containsValue.
	 */
	public boolean contains(String value) {
		return mTab.contains(value);
	}

	public boolean isEmpty() {
		return mTab.isEmpty();
	}

	public boolean containsKey(String key) {
		return mTab.containsKey(key);
	}

	public String remove(String key) {
		return mTab.remove(key);
	}

	public boolean containsValue(String value) {
		return mTab.containsValue(value);
	}

	public Enumeration<String> elements() {
		return mTab.elements();
	}

	public Set<Entry<String, String>> entrySet() {
		return mTab.entrySet();
	}

	public Set<String> keySet() {
		return mTab.keySet();
	}

	/**
	 * Another Table is compared by its backing map, and any other object is compared directly with
	 * that map. A Table therefore equals a plain Map that holds the same pairs.
	 */
	public boolean equals(Object o) {
		return mTab.equals(o instanceof Table ? ((Table) o).mTab : o);
	}

	public int hashCode() {
		return mTab.hashCode();
	}

	public String toString() {
		return mTab.toString();
	}

	public int size() {
		return mTab.size();
	}

	/**
	 * All lengths are UTF-8 byte counts, which matches how deserialize reads bytes. For {a=bc}:
	 * the count 1 gives "11", key a gives "11a" and value bc gives "12bc", so the result is
	 * "1111a12bc". An empty table gives "", which deserialize turns into null rather than an empty
	 * Table.
	 */
	public String serialize() throws UnsupportedEncodingException {
		if (this.size() <= 0) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		Set<Entry<String, String>> entrys = entrySet();

		// size 的长度
		int sizePLen = String.valueOf(this.size()).getBytes(CHARSET_UTF_8).length;
		sb.append(String.valueOf(sizePLen)).append(String.valueOf(this.size()));

		for (Entry<String, String> entry : entrys) {
			String key = entry.getKey();
			int keySize = key.getBytes(CHARSET_UTF_8).length;
			int keyPLen = String.valueOf(keySize).getBytes(CHARSET_UTF_8).length;
			sb.append(String.valueOf(keyPLen)).append(String.valueOf(keySize)).append(key);
			
			String value = entry.getValue();
			int valueSize = value.getBytes(CHARSET_UTF_8).length;
			int valuePLen = String.valueOf(valueSize).getBytes(CHARSET_UTF_8).length;
			sb.append(String.valueOf(valuePLen)).append(String.valueOf(valueSize)).append(value);
		}
		return sb.toString();
	}

	/**
	 * Reverses serialize. Each digit-count prefix is read as exactly one byte, so it must be a
	 * single digit. Tracing "1111a12bc": '1' is the digit count and '1' the pair count; then
	 * '1','1' give key length 1 and key "a"; then '1','2' give value length 2 and value "bc". A
	 * non-digit prefix throws NumberFormatException, and a short input throws from subBytes.
	 */
	public static Table deserialize(String str) throws Exception {

		if (str == null || str.length() < 1) {
			return null;
		}
		Table tab = new Table();
		byte[] data = str.getBytes(CHARSET_UTF_8);

		int pos = 0;

		int sizePLen = Integer.valueOf(new String(subBytes(data, pos, (pos + 1)), CHARSET_UTF_8));
		pos += 1;
		int size = Integer.valueOf(new String(subBytes(data, pos, (pos + sizePLen)), CHARSET_UTF_8));

		pos += sizePLen;

		// Once pos reaches the end of the data, the remaining iterations are skipped. A text that
		// lists more pairs than it holds therefore returns only the pairs read so far.
		for (int i = 0; i < size; i++) {
			if(pos >= data.length){
				continue;
			}
			int keyPLen = Integer.valueOf(new String(subBytes(data, pos, (pos + 1)), CHARSET_UTF_8));
			pos += 1;
			int keySize = Integer.valueOf(new String(subBytes(data, pos, (pos + keyPLen)), CHARSET_UTF_8));

			pos += keyPLen;

			String key = String.valueOf(new String(subBytes(data, pos, (pos + keySize)), CHARSET_UTF_8));

			pos += keySize;

			int valuePLen = Integer.valueOf(new String(subBytes(data, pos, (pos + 1)), CHARSET_UTF_8));
			pos += 1;

			int valueSize = Integer.valueOf(new String(subBytes(data, pos, (pos + valuePLen)), CHARSET_UTF_8));
			pos += valuePLen;

			String value = String.valueOf(new String(subBytes(data, pos, (pos + valueSize)), CHARSET_UTF_8));

			pos += valueSize;
			tab.put(key, value);
		}
		return tab;
	}

	/**
	 * 截取byte数组 不改变原数组
	 * 
	 * @param b
	 *            原数组
	 * @param off
	 *            起始索引
	 * @param end
	 *            结束索引（不含）
	 * @return 截取后的数组
	 */
	public static byte[] subBytes(byte[] b, int off, int end) {
		// Throws if end is below off or past b.length. An off equal to end gives an empty array.
		byte[] b1 = new byte[end - off];
		for (int i = 0; i < b1.length; i++) {
			b1[i] = b[i + off];
		}
		return b1;
	}
}
