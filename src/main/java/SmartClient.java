import com.fs.dev.smart.SmartLinkInterface;
import com.fs.dev.smart.SmartLinkManager;

public class SmartClient {

	/**
	 * The first argument is the bean id and is required. An optional second argument is the wait
	 * in milliseconds, which defaults to 60000.
	 */
	public static void main(String[] argv) {
		try {
			if (argv.length > 0) {
				int interval = 60000;
				
				String beanID = argv[0];
				String reqmsg = "request";
				
				if (argv.length > 1)
					interval = Integer.parseInt(argv[1]);
				
				System.out.println(new StringBuilder("get smart link interface from : ").append(beanID).toString());
				
				SmartLinkInterface si = SmartLinkManager.getSmartLinkInterface(beanID);
				
		        System.out.println(new StringBuilder("login to ").append(si.getHost())
		                .append(" as user : ").append(si.getUser())
		                .append(" default target : ").append(si.getTarget()).toString());

	            si.connect();

	            System.out.println("Connected");
	            
	            System.out.println("test connected ...");
	            
	            System.out.println(new StringBuilder("is connected : ").append(si.isConnected()).toString());
	
		        System.out.println("=================================");

		        si.request(reqmsg);

			    // Keeps main alive for interval ms after the request, so an argument of 5000 waits
			    // five seconds. A non-numeric interval throws and is only printed.
			    Thread.sleep(interval);
			}
			else
				System.out.println(new StringBuilder("USAGE : ").append(SmartClient.class).append(" bean-id").toString());
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
