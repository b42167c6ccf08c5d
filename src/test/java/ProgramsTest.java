/*
 * Starts each command-line program in its own JVM, using the test's class path and a trust store
 * for the test server. It feeds the program's standard input, collects its merged output, and
 * checks what a Peer receives or what the program prints. Every started program is recorded and
 * destroyed after each test, even if an assertion failed first. The smartlink account is created
 * once before all tests.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.dev.im.InstantMessageAdapter;
import com.fs.dev.im.Peer;
import com.fs.dev.smart.SmartLink;
import com.fs.dev.smart.SmartLinkInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each program started as a user starts it, against the XMPP server of server/xmpp.sh. The link
 * programs log in as "smartlink" of smart_config.xml, whose target is imclient@localhost.
 */
class ProgramsTest{
    /**
     * The full address of the account the link programs log in as; peers send to it.
     */
    static final String SMARTLINK="smartlink@localhost";
    /**
     * A fresh list for each test, since JUnit creates a new instance for each test method; stop
     * destroys everything in it.
     */
    final List<Program> started=new ArrayList<>();

    @TempDir
    Path dir;

    /** A program in its own JVM, its output collected. */
    static class Program{
        final Process process;
        /**
         * A StringBuffer, whose methods are synchronized, because the reader thread appends while
         * the test thread reads through shows and output.
         */
        final StringBuffer output=new StringBuffer();

        Program(List<String> jvm,String input,String... args) throws IOException{
            // Uses the same java binary and class path as the tests, so the program runs the code
            // under test. The export opens sun.security.util to unnamed modules, and the trust
            // store is the one used for TLS to the test server.
            List<String> command=new ArrayList<>(Arrays.asList(
                Path.of(System.getProperty("java.home"),"bin","java").toString(),
                "--add-exports","java.base/sun.security.util=ALL-UNNAMED",
                "-Djavax.net.ssl.trustStore=target/xmpp/truststore.p12",
                "-Djavax.net.ssl.trustStorePassword=changeit",
                "-cp",System.getProperty("java.class.path")));
            // JVM options go before the main class, because anything after the class name would be
            // passed to main instead.
            command.addAll(jvm);
            command.addAll(Arrays.asList(args));
            // Standard error joins standard output, so stack traces appear in output and in
            // assertion messages.
            process=new ProcessBuilder(command).redirectErrorStream(true).start();
            Thread reader=new Thread(()->{
                try(InputStream in=process.getInputStream()){
                    byte[] buffer=new byte[4096];
                    int n;
                    // read returns -1 at end of stream, which ends the loop once the program
                    // exits.
                    while((n=in.read(buffer))>0){
                        output.append(new String(buffer,0,n,StandardCharsets.UTF_8));
                    }
                }catch(IOException ex){
                }
            });
            // A daemon thread, so a reader blocked on a program that never ends cannot keep the
            // test JVM alive.
            reader.setDaemon(true);
            reader.start();
            // When input is given, it is written and standard input is closed at once, so the
            // program reaches end of input after the last line; with null, standard input stays
            // open for type.
            if(input!=null){
                try(OutputStream out=process.getOutputStream()){
                    out.write(input.getBytes(StandardCharsets.UTF_8));
                }
            }
        }

        /** More input, for a program started with null input, whose standard input stays open. */
        void type(String text) throws IOException{
            process.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
            // Without the flush, the text could sit in a buffer and never reach the program.
            process.getOutputStream().flush();
        }

        /** Waits up to 20 s for the text in the output. */
        boolean shows(String text) throws Exception{
            return Peer.await(()->output.toString().contains(text),20000);
        }

        boolean ends() throws InterruptedException{
            // Returns false if the program is still running after 20 s, and leaves it running for
            // stop to destroy.
            return process.waitFor(20,TimeUnit.SECONDS);
        }
    }

    Program start(List<String> jvm,String input,String... args) throws IOException{
        Program p=new Program(jvm,input,args);
        started.add(p);
        return p;
    }

    Program start(String... args) throws IOException{
        // Empty input closes standard input right away.
        return start(List.of(),"",args);
    }

    /** The peer gets the body from the program, and the program ends. */
    static void assertDelivers(Program program,Peer peer,String body) throws InterruptedException{
        // The program's output is the failure message, so a missing message shows what the program
        // printed.
        Message got=peer.next(0);
        assertNotNull(got,program.output.toString());
        assertEquals(body,got.getBody());
        assertTrue(program.ends(),program.output.toString());
    }

    @BeforeAll
    static void smartlinkAccount() throws Exception{
        SmartLinkInterface si=new SmartLink().getSmartLinkInterface();
        try{
            si.createAccount();
        }catch(XMPPException.XMPPErrorException exists){
            // made by an earlier run
        }
        si.close();
    }

    @AfterEach
    void stop() throws InterruptedException{
        for(Program p:started){
            // Destroying a process that has already ended does nothing, so every program is
            // handled the same way; the wait lets it exit before the next test reuses the
            // accounts.
            p.process.destroy();
            p.process.waitFor(10,TimeUnit.SECONDS);
        }
    }

    @Test
    void smartLinkLauncherGetsEachMessageAndPrintsRosterChanges() throws Exception{
        Program link=start("com.fs.dev.smart.SmartLink","-class","com.fs.dev.smart.TestLink");
        // Waiting for this line makes sure the link is online before the peer sends.
        assertTrue(link.shows("connected usage"),link.output.toString());
        try(Peer peer=new Peer("p")){
            peer.im.sendMessage(SMARTLINK,"hello link");
            assertTrue(link.shows("test link notify : hello link"),link.output.toString());
            // A subscription request makes the link print a roster change that begins with the
            // peer's address.
            peer.im.subscribe(SMARTLINK);
            assertTrue(link.shows("notify roster : ["+peer.jid()),link.output.toString());
        }
    }

    @Test
    void smartLinkSendsOneMessageOrPrintsUsage() throws Exception{
        try(Peer peer=new Peer("p")){
            Program link=start("com.fs.dev.smart.SmartLink","-msg","one message","-target",peer.jid());
            assertDelivers(link,peer,"one message");
        }
        // With no arguments, the link prints its usage and ends.
        Program usage=start("com.fs.dev.smart.SmartLink");
        assertTrue(usage.shows("USAGE class com.fs.dev.smart.SmartLink"));
        assertTrue(usage.ends());
    }

    @Test
    void smartClientRequestGetsThePeersAnswer() throws Exception{
        try(Peer imclient=Peer.named("imclient",false)){
            imclient.im.addInstantMessageListener(new InstantMessageAdapter());
            // The trailing slash makes INSTANT_LOG_PATH a directory prefix, so the test expects
            // instant_in.log in the temporary directory.
            Program client=start(List.of("-DINSTANT_LOG_PATH="+dir+"/"),"","SmartClient","smartlink","0");
            // The test waits for the program to end first, so its output and log are complete when
            // they are read.
            assertTrue(client.ends(),client.output.toString());
            assertTrue(client.shows("is connected : true"),client.output.toString());
            String in=Files.readString(dir.resolve("instant_in.log"));
            assertTrue(in.contains("<body>request</body>")&&in.contains("response"),in);
        }
    }

    @Test
    void smartServiceHandsMessagesToTestServiceAndCommits() throws Exception{
        // An in-memory H2 database that exists only while the service runs; sa has an empty
        // password.
        Program service=start(List.of("-DDRIVER=org.h2.Driver","-DURL=jdbc:h2:mem:service","-DUSER=sa","-DPASSWORD="),
            "","com.fs.dev.smart.SmartService","-class","com.fs.dev.smart.TestService");
        assertTrue(service.shows("connected usage"),service.output.toString());
        try(Peer peer=new Peer("p")){
            peer.im.sendMessage(SMARTLINK,"<order id=\"7\"/>");
            assertTrue(service.shows("commit work"),service.output.toString());
            assertTrue(service.output.toString().contains("{id=7}"));
        }
    }

    @Test
    void imClientOffersAnAccountThenSends() throws Exception{
        try(Peer peer=new Peer("p")){
            String user=Peer.newUser("cli");
            // Answers in prompt order and ends with the target, the message and q; the y answers
            // the offer to create an account for the new user.
            Program client=start(List.of(),"localhost\n5222\n"+user+"\nsecret\ny\n"+user+"\nsecret\n"
                +peer.user+"\nfrom imclient\nq\n","IMClient");
            assertDelivers(client,peer,"from imclient");
            assertTrue(client.shows("Do you want to create a new account?"));
        }
    }

    @Test
    void imClientAsksAgainAfterAFailedSetupAndTakesAnUnknownModeAsRequired() throws Exception{
        // Input ends after u, p and n, so the process ends, and the prompt shown twice proves the
        // client asked again.
        Program client=start(List.of(),"localhost\n5222\nu\np\nn\n","IMClient","-algor","NOSUCH");
        assertTrue(client.ends()); // no output in the message: a loop at the prompt fills it
        String out=client.output.toString();
        assertTrue(out.indexOf("Login user : ")<out.lastIndexOf("Login user : "),out);
        // A misspelled mode falls back to required.
        assertEquals(ConnectionConfiguration.SecurityMode.required,IMClient.parseSecurityMode("requred"));
    }

    @Test
    void imClientLogsInOverDirectTls() throws Exception{
        try(Peer peer=new Peer("p");Peer sender=new Peer("t")){
            sender.close();
            // Port 5223 with -algor TLS starts TLS from the first byte, while 5222 starts in plain
            // text.
            Program client=start(List.of(),"localhost\n5223\n"+sender.user+"\n"+Peer.PASSWORD+"\n"
                +peer.user+"\nover tls\nq\n","IMClient","-algor","TLS");
            assertDelivers(client,peer,"over tls");
        }
    }

    @Test
    void imConsoleSendsOverStartTls() throws Exception{
        try(Peer peer=new Peer("p");Peer sender=new Peer("c")){
            sender.close();
            Program console=start(List.of(),"localhost\n5222\n"+sender.user+"\n"+Peer.PASSWORD+"\n"
                +peer.user+"\nfrom console\nq\n","IMConsole");
            assertDelivers(console,peer,"from console");
        }
    }

    @Test
    void imConsoleGoesOnWhenItsConnectionDrops() throws Exception{
        try(Peer peer=new Peer("p");Peer sender=new Peer("c")){
            sender.close();
            // With null input, standard input stays open so the test can type in stages.
            Program console=start(List.of(),null,"IMConsole");
            console.type("localhost\n5222\n"+sender.user+"\n"+Peer.PASSWORD+"\n"+peer.user+"\n");
            assertTrue(console.shows("Enter message (q-quit) : "),console.output.toString());
            // A second login on the console's own full address makes the server drop the console's
            // session, which the console must report.
            XMPPTCPConnection intruder=Peer.intrude(sender.user,"Freewill"); // the console's resource
            assertTrue(console.shows("connect error"),console.output.toString());
            // Searching from this index ignores the prompt printed before the drop, so only a
            // prompt after the error counts.
            int error=console.output.indexOf("connect error");
            console.type("while down\n");
            assertTrue(Peer.await(()->console.output.indexOf("Enter message",error)>0,20000),console.output.toString());
            console.type("q\n");
            assertTrue(console.ends(),console.output.toString());
            intruder.disconnect();
        }
    }

    @Test
    void smartLinkAdapterConsoleSendsEachLine() throws Exception{
        try(Peer peer=new Peer("p");Peer sender=new Peer("s")){
            sender.close();
            Program console=start(List.of(),"first line\nq\n","com.fs.dev.smart.SmartLinkAdapter",
                "-h","localhost","-u",sender.user,"-p",Peer.PASSWORD,"-t",peer.jid());
            assertDelivers(console,peer,"first line");
        }
    }

    @Test
    void instantMessageDemoRequestsFromTheBrokerOfItsHost() throws Exception{
        // The broker serves im.example but is reached at localhost without TLS.
        XMPPTCPConnection broker=new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
            .setServiceName("im.example").setHost("localhost")
            .setSecurityMode(XMPPTCPConnectionConfiguration.SecurityMode.disabled).build());
        BlockingQueue<Message> received=new LinkedBlockingQueue<>();
        // The listener is attached before connect, so no message can arrive unseen.
        broker.addAsyncStanzaListener(packet->received.add((Message)packet),new StanzaTypeFilter(Message.class));
        broker.connect();
        try{
            AccountManager.getInstance(broker).createAccount("msgbroker",Peer.PASSWORD);
        }catch(XMPPException.XMPPErrorException exists){
            // made by an earlier run
        }
        broker.login("msgbroker",Peer.PASSWORD);
        // The hosts file lets the demo resolve its host name through this file instead of the
        // system's resolver.
        Program demo=start(List.of("-Djdk.net.hosts.file=server/hosts"),"","com.fs.dev.im.InstantMessage");
        Message request=received.poll(20,TimeUnit.SECONDS);
        assertNotNull(request,demo.output.toString());
        // The demo must send a request, marked by the type property, from imclient on im.example.
        assertEquals("request",JivePropertiesManager.getProperty(request,"type"));
        assertTrue(request.getBody().startsWith("<msg code=\"0DKRQCT001\">"));
        assertTrue(request.getFrom().startsWith("imclient@im.example"));
        broker.disconnect();
    }
}
