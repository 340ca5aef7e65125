package cmg.tools.ffs.plugins.ussd.util;

import cmg.tools.ffs.plugins.ussd.Message;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageUtil {

    /**
     * Matches only innermost elements whose closing tag repeats the opening name. Values may span
     * lines but cannot contain '<', so the outer wrapper element is never matched itself.
     */
    private static final Pattern mKeyPattern = Pattern.compile("(?s)<([^>]+)>([^<]*)</\\1>");
    private static final Pattern mMessageTypePattern = Pattern.compile("^<([^>]+)>.*");
 
	public static Message getMessage(InputStream input) throws IOException {
        return getMessage(StreamUtil.readMessage(input));
	}
	
	public static Message getMessage(ByteBuffer data) {
        // Frame layout: bytes 0-15 hold the session id, bytes 16-31 hold the total length as text,
        // and the body starts at byte 32.
        Message msg = getMessage(new String(data.array(), 32, data.capacity() - 32));
        msg.setSessionId(new String(data.array(), 0, 16));
        return msg;
    }
	
	public static Message getMessage(String body) {
		Message msg = new Message();
		
        Matcher matcher = mKeyPattern.matcher(body);
		while (matcher.find()) {
			Message.Key k = Message.Key.findByElementName(matcher.group(1));
			if (k != null) {
				msg.set(k, matcher.group(2));
			}
		}
        // The message tag is the name of the first element, which must start the body.
        matcher = mMessageTypePattern.matcher(body);
        matcher.find();
        msg.setMsgTag(matcher.group(1));

        return msg;
    }

    public static ByteBuffer toByteBuffer(Message message) { 	
        byte[] sessionId = message.getSessionId().getBytes();
        byte[] body = encodeBody(message).getBytes();
        // The length counts the 32-byte header too, so a 100-byte body is sent as "132".
        Integer length = 32 + body.length;
        byte[] result = new byte[length];
        byte[] msgSize = length.toString().getBytes();

        // Session id and size are copied to the left of their 16-byte slots. Unused header bytes
        // stay zero.
        System.arraycopy(sessionId, 0, result, 0, sessionId.length);
        System.arraycopy(msgSize, 0, result, 16, msgSize.length);
        System.arraycopy(body, 0, result, 32, body.length);

        return ByteBuffer.wrap(result);             
    }

    private static String encodeBody(Message message) {
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(message.getMsgTag()).append(">");
        for (Message.Key key : message.getKeys()) {
            sb.append("<").append(key.getElementName()).append(">");
            sb.append(message.get(key));
            sb.append("</").append(key.getElementName()).append(">");
        }
        sb.append("</").append(message.getMsgTag()).append(">");
        return sb.toString();
    }
}
