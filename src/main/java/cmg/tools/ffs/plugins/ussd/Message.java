/*
 * Holds one protocol message as a tag, a trimmed session id and a set of named fields, and renders
 * it as text for logging. Each Key carries the element name used on the wire, and
 * findByElementName maps a name back to its Key. Setters return the message so that calls can be
 * chained.
 */
package cmg.tools.ffs.plugins.ussd;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

public class Message {
	public enum Key {
		APPLICATION_ID	("applicationId"),
		AUTH_MSG		("authMsg"),
		CLIENT_ID		("clientId"),
		DCS				("dcs"),
		END_OF_SESSION	("EndofSession"),
		ENQ_CMD			("enqCmd"),
		ERROR_CODE		("errorCode"),
		MSG_TYPE		("msgtype"),
		MSISDN			("msisdn"),
		PASSWORD		("passWord"),
		PHASE			("phase"),
		REQUEST_ID		("requestId"),
		STARCODE		("starCode"),
		USERDATA		("userdata"),
		USERNAME		("userName");
		
		private String mName;
		
		/**
		 * Searches every key in turn and matches case-sensitively, so "MSISDN" finds nothing and
		 * the method returns null.
		 */
		public static Key findByElementName(String elementName) {
			for (Key k : values()) {
				if (k.getElementName().equals(elementName)) return k;
			}
			
			return null;
		}
		
		private Key(String name) { mName = name; }
		
		public String getElementName() { return mName; }
	}
	
	/**
	 * EnumMap holds at most one value per key, and setting the same key twice keeps the last
	 * value.
	 */
	private final Map<Key, String> mData;
	private String mSessionId;
	private String mMsgTag;
	
	public Message() {
		mData = new EnumMap<Key, String>(Key.class);
	}
	
	public String get(Key key) {
		return mData.get(key);
	}
	
	public Set<Key> getKeys() {
		return mData.keySet();
	}
	
	public String getMsgTag() {
		return mMsgTag;
	}
	
	public String getSessionId() {
		return mSessionId;
	}
	
	public Message set(Key key, String value) {
		mData.put(key, value);
		return this;
	}
	
	public Message setMsgTag(String msgTag) {
		mMsgTag = msgTag;
		return this;
	}
	
	public Message setSessionId(String sessionId) {
		// A session id of " 42 " is stored as "42". A null id throws NullPointerException here.
		mSessionId = sessionId.trim();
		return this;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getMsgTag())
			.append(" [")
			.append(getSessionId())
			.append("]");
		sb.append("\n");
		
		// Walks the keys in declaration order and prints only fields that hold a value.
		for (Key key : Key.values()) {
			if (get(key) == null) continue;
			sb.append("    ");
			sb.append(key.getElementName());
			sb.append(" -> ");
			sb.append(get(key));
			sb.append("\n");
		}
		
		return sb.toString();
	}
}
