/*
 * Tests SmartService.firedLauncher, which passes a MESSAGE event's body to the launcher class
 * named by setLauncher. The launcher works over a connection to the H2 database named by the
 * DRIVER, URL, USER and PASSWORD system properties. StoringLauncher inserts each body before it
 * throws or returns false, so the row count read through a separate connection shows whether the
 * work was committed or rolled back.
 */
package com.fs.dev.smart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fs.dev.xml.XMLDataInterface;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SmartServiceTest{
    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections, so the
     * service's connection and this one see the same table.
     */
    static final String URL="jdbc:h2:mem:smartservice;DB_CLOSE_DELAY=-1";
    /**
     * Held open for the whole class to create the table and count rows.
     */
    static Connection db;

    /**
     * Launcher that stores each message, then fails when it reads "throw" and reports failure
     * when it reads "false".
     */
    public static class StoringLauncher implements XMLDataInterface{
        private Connection connection;

        public void init(Map map){
        }

        public void setConnection(Connection connection){
            this.connection=connection;
        }

        /**
         * The row is inserted before any failure, so a count of zero afterwards proves a rollback
         * removed it.
         */
        public boolean loadXML(String xml) throws Exception{
            try(PreparedStatement ps=connection.prepareStatement("insert into inbox(body) values(?)")){
                ps.setString(1,xml);
                ps.executeUpdate();
            }
            if(xml.equals("throw")){
                throw new IllegalStateException("launcher failed");
            }
            // Any body other than false reports success.
            return !xml.equals("false");
        }
    }

    @BeforeAll
    static void database() throws Exception{
        // SmartService reaches the test database through these properties.
        System.setProperty("DRIVER","org.h2.Driver");
        System.setProperty("URL",URL);
        System.setProperty("USER","sa");
        System.setProperty("PASSWORD","");
        db=DriverManager.getConnection(URL,"sa","");
        try(Statement st=db.createStatement()){
            st.execute("create table inbox(body varchar(200))");
        }
    }

    @AfterAll
    static void close() throws Exception{
        db.close();
        for(String name:new String[]{"DRIVER","URL","USER","PASSWORD"}){
            System.clearProperty(name);
        }
    }

    /**
     * Counts rows whose body equals the given text exactly.
     */
    static int stored(String body) throws Exception{
        try(PreparedStatement ps=db.prepareStatement("select count(*) from inbox where body=?")){
            ps.setString(1,body);
            try(ResultSet rs=ps.executeQuery()){
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    /**
     * A MESSAGE event from a peer address with a resource; the second argument is left null.
     */
    static SmartLinkEvent message(String body){
        return new SmartLinkEvent(body,null,"peer@localhost/x",SmartLinkEvent.MESSAGE);
    }

    @Test
    void testServiceLoadsAMessageOverTheConfiguredDatabase() throws Exception{
        SmartService ss=new SmartService();
        ss.setLauncher("com.fs.dev.smart.TestService");
        // The sample launcher accepts this XML body; a body that is not XML is expected to make
        // firedLauncher throw.
        ss.firedLauncher(message("<order id=\"7\"/>"));
        assertThrows(Exception.class,()->ss.firedLauncher(message("not xml")));
    }

    @Test
    void successfulWorkIsCommitted() throws Exception{
        SmartService ss=new SmartService();
        ss.setLauncher(StoringLauncher.class.getName());
        ss.firedLauncher(message("kept"));
        // The row is visible through a separate connection, so the service committed it.
        assertEquals(1,stored("kept"));
    }

    @Test
    void failedOrFalseWorkIsRolledBackAndThrown() throws Exception{
        SmartService ss=new SmartService();
        ss.setLauncher(StoringLauncher.class.getName());
        // The launcher's own exception reaches the caller unchanged, and its insert is undone.
        Exception thrown=assertThrows(IllegalStateException.class,()->ss.firedLauncher(message("throw")));
        assertEquals("launcher failed",thrown.getMessage());
        assertEquals(0,stored("throw"));
        // A false result also makes firedLauncher throw, and its row is rolled back too.
        assertThrows(Exception.class,()->ss.firedLauncher(message("false")));
        assertEquals(0,stored("false"));
    }
}
