// Stand-in for the USSD application under test: connects to the plug-in, authenticates and
// answers each USSDRequest with "You dialled <userdata>", until the connection closes.
package ussdapp;

import cmg.tools.ffs.plugins.ussd.Message;
import cmg.tools.ffs.plugins.ussd.util.MessageUtil;
import cmg.tools.ffs.plugins.ussd.util.StreamUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class UssdApplication {
	public static void main(final String[] args) throws Exception {
		Socket socket = new Socket(args[0], Integer.parseInt(args[1]));
		InputStream input = socket.getInputStream();
		OutputStream output = socket.getOutputStream();

		StreamUtil.writeMessage(output, MessageUtil.toByteBuffer(new Message()
			.setMsgTag("AUTHRequest")
			.setSessionId("0")
			.set(Message.Key.USERNAME, "ussdapp")
			.set(Message.Key.PASSWORD, "secret")));
		System.out.println(MessageUtil.getMessage(input));

		try {
			while (true) {
				Message request = MessageUtil.getMessage(input);
				if (!"USSDRequest".equals(request.getMsgTag())) {
					continue;
				}
				StreamUtil.writeMessage(output, MessageUtil.toByteBuffer(new Message()
					.setMsgTag("USSDResponse")
					.setSessionId(request.getSessionId())
					.set(Message.Key.MSISDN, request.get(Message.Key.MSISDN))
					.set(Message.Key.USERDATA, "You dialled " + request.get(Message.Key.USERDATA))));
			}
		}
		catch (Exception e) {
			// the plug-in closed the connection
		}
		socket.close();
	}
}
