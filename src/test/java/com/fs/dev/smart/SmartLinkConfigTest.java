/*
 * Checks how SmartLink builds its SmartLinkInterface from a Spring beans file. It covers the
 * default configuration, a smart.config property naming either a file or a directory holding
 * smart_config.xml, and choosing the bean by smart.name or setConfigName. It also checks that a
 * missing file or bean fails.
 */
package com.fs.dev.smart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SmartLinkConfigTest{
    @TempDir
    Path dir;

    /**
     * Both properties steer every new SmartLink, so they are cleared to keep tests apart.
     */
    @AfterEach
    void clear(){
        System.clearProperty("smart.config");
        System.clearProperty("smart.name");
    }

    /**
     * Builds a beans document with one SmartLinkAdapter bean; its port 5333 differs from the
     * default 5222, so an assertion can tell which configuration was read.
     */
    static String config(String id,String user){
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            +"<!DOCTYPE beans PUBLIC \"-//SPRING//DTD BEAN//EN\" \"http://www.springframework.org/dtd/spring-beans.dtd\">\n"
            +"<beans><bean id=\""+id+"\" class=\"com.fs.dev.smart.SmartLinkAdapter\">"
            +"<property name=\"host\"><value>localhost</value></property>"
            +"<property name=\"port\"><value>5333</value></property>"
            +"<property name=\"user\"><value>"+user+"</value></property>"
            +"<property name=\"target\"><value>peer@localhost</value></property>"
            +"</bean></beans>";
    }

    @Test
    void classpathConfigBuildsTheSmartlinkAdapter() throws Exception{
        // With no property set, the default configuration yields an adapter with port 5222 and the
        // user, password, resource and target asserted here.
        SmartLinkInterface si=new SmartLink().getSmartLinkInterface();
        assertTrue(si instanceof SmartLinkAdapter);
        assertEquals("localhost",si.getHost());
        assertEquals(5222,si.getPort());
        assertEquals("smartlink",si.getUser());
        assertEquals("smartlink",si.getPassword());
        assertEquals("SmartLink",si.getResource());
        assertEquals("imclient@localhost",si.getTarget());
    }

    @Test
    void smartConfigPropertyNamesAFileOrADirectory() throws Exception{
        Path file=Files.writeString(dir.resolve("other.xml"),config("smartlink","fromfile"));
        System.setProperty("smart.config",file.toString());
        SmartLinkInterface si=new SmartLink().getSmartLinkInterface();
        assertEquals("fromfile",si.getUser());
        assertEquals(5333,si.getPort());

        Files.writeString(dir.resolve("smart_config.xml"),config("smartlink","fromdir"));
        // Given a directory, SmartLink reads smart_config.xml inside it.
        System.setProperty("smart.config",dir.toString());
        assertEquals("fromdir",new SmartLink().getSmartLinkInterface().getUser());
    }

    @Test
    void nameOrSmartNamePicksAnotherBean() throws Exception{
        Files.writeString(dir.resolve("smart_config.xml"),config("second","seconduser"));
        System.setProperty("smart.config",dir.toString());
        // The only bean here is named second, so loading succeeds only if smart.name picks it.
        System.setProperty("smart.name","second");
        SmartLink sm=new SmartLink();
        assertEquals("seconduser",sm.getSmartLinkInterface().getUser());
        System.clearProperty("smart.name");
        sm=new SmartLink();
        // setConfigName must select the bean just as smart.name does.
        sm.setConfigName("second"); // as -name does
        assertEquals("seconduser",sm.getSmartLinkInterface().getUser());
    }

    @Test
    void missingConfigOrBeanFails(){
        SmartLink sm=new SmartLink();
        sm.setConfigFile("no_such_config.xml");
        // A configuration file that cannot be found is expected to raise IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,sm::getSmartLinkInterface);
        // An unknown bean id is expected to fail with some exception.
        assertThrows(Exception.class,()->new SmartLink().getSmartLinkInterface("nosuchbean"));
    }
}
