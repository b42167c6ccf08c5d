/*
 * Connects to a smart link endpoint picked by a bean ID given as the first argument, and sends one
 * "request" message. It then keeps the process alive for a wait in milliseconds: 60000 by default,
 * or the optional second argument.
 */
import com.fs.dev.smart.SmartLinkInterface;
import com.fs.dev.smart.SmartLinkManager;

public class SmartClient {

	public static void main(String[] argv) {
		try {
			if (argv.length > 0) {
				int interval = 60000;
				
				String beanID = argv[0];
				String reqmsg = "request";
				
				if (argv.length > 1)
					interval = Integer.parseInt(argv[1]);
				
				System.out.println("get smart link interface from : " + beanID);
				
				SmartLinkInterface si = SmartLinkManager.getSmartLinkInterface(beanID);
				
		        System.out.println("login to " + si.getHost()
		                + " as user : " + si.getUser()
		                + " default target : " + si.getTarget());

	            si.connect();

	            System.out.println("Connected");
	            
	            System.out.println("test connected ...");
	            
	            System.out.println("is connected : " + si.isConnected());
	
		        System.out.println("=================================");

		        si.request(reqmsg);

			    // Keeps main running for the interval, for example 5000 ms when the second
			    // argument is 5000; a non-numeric second argument throws before any connect.
			    Thread.sleep(interval);
			}
			else
				System.out.println("USAGE : " + SmartClient.class + " bean-id");
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
