package com.norterel.android.jgxcore;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A small cookie-like key/value store kept whole in one file; a missing file is an empty store.
 */
public class JNIDomain {
	private static class Entry {
		String mValue;
		long mExpires;
		boolean mFlag;
	}

	private File mFile = null;
	private Map<String, Entry> mEntries = new HashMap<String, Entry>();

	public JNIDomain(File file) {
		mFile = file;
		if(!file.exists()) { return; }
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try {
				for(int n = in.readInt(); n > 0; n--) {
					String key = in.readUTF();
					Entry e = new Entry();
					e.mValue = in.readUTF();
					e.mExpires = in.readLong();
					e.mFlag = in.readBoolean();
					mEntries.put(key, e);
				}
			} finally {
				in.close();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * expires is in seconds from now; 0 keeps the entry for good.
	 */
	public void setCookie(String key, String value, int expires, boolean flag) throws Exception {
		Entry e = new Entry();
		e.mValue = value;
		e.mExpires = expires == 0 ? 0 : System.currentTimeMillis() + expires * 1000L;
		e.mFlag = flag;
		Map<String, Entry> entries = new HashMap<String, Entry>(mEntries);
		entries.put(key, e);
		// the whole store is encoded before the file is opened, so a write that fails leaves it as it was
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(entries.size());
		for(Map.Entry<String, Entry> me : entries.entrySet()) {
			out.writeUTF(me.getKey());
			out.writeUTF(me.getValue().mValue);
			out.writeLong(me.getValue().mExpires);
			out.writeBoolean(me.getValue().mFlag);
		}
		FileOutputStream file = new FileOutputStream(mFile);
		try {
			file.write(bytes.toByteArray());
		} finally {
			file.close();
		}
		mEntries = entries;
	}

	/**
	 * Returns null when the key is absent or its entry has expired.
	 */
	public String getCookie(String key) {
		Entry e = mEntries.get(key);
		if(e == null || (e.mExpires != 0 && e.mExpires < System.currentTimeMillis())) { return null; }
		return e.mValue;
	}
}
