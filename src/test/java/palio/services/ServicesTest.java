/*
 * Runs AbstractServiceProvider end to end over real sockets. Two instance folders are loaded once;
 * Provider serves an "echo" service and a "chat" broadcast made per instance; Client speaks the
 * stub server's serialized frames. Each test takes a free port, starts a provider on it, logs
 * clients in with an instance name as the login, and closes the provider at the end. The tests
 * check refusal of unknown or foreign instances, the performer count, cache clearing, the call
 * count in info(), and that a broadcast reaches only clients of its own instance.
 */
package palio.services;

import static org.junit.Assert.*;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import palio.Instance;
import palio.PalioException;
import palio.pelements.PUser;
import palio.services.users.PalioUser;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.BroadcastHandler;
import torn.omea.net.GenericServer;
import torn.omea.net.Server;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

public class ServicesTest {
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void loadInstances() throws Exception {
        // The tests later look up instances by these folder names, "a" and "b".
        new File(folder.newFolder("a"), "instance.properties").createNewFile();
        new File(folder.newFolder("b"), "instance.properties").createNewFile();
        Instance.load(folder.getRoot());
    }

    /** Logs users in as PalioUsers; serves "echo" and "chat", a broadcast per instance. */
    static class Provider extends AbstractServiceProvider {
        /**
         * Counters of hook runs: performers per createAuthorizationPerformer, clears per
         * clearCache, and chats per chat agent made for an instance.
         */
        int performers, clears, chats;

        Provider(Instance instance, int port) throws PalioException {
            super("test", instance, properties(port));
        }

        static Properties properties(int port) {
            Properties properties = new Properties();
            properties.setProperty("port", Integer.toString(port));
            return properties;
        }

        protected int getDefaultPort() {
            return 0;
        }

        protected AbstractAuthorizationPerformer createAuthorizationPerformer(Instance instance) {
            performers++;
            return new AbstractAuthorizationPerformer(instance) {
                // The login object is ignored; every accepted login gives user 1, "user", of the
                // performer's instance.
                public User loginIntoService(Object[] login) {
                    return new PalioUser(new PUser(this.instance, 1L, "user"));
                }

                public void clearCache() {
                    clears++;
                }
            };
        }

        protected void enableAllServices(GenericServer server) {
            // Echo answers with the call's argument unchanged.
            server.setServiceProvider("echo", call -> call.listenTo());
            server.setServiceProvider("chat", new ServicePerInstanceMultiplexer(server) {
                protected ServiceAgent createServiceForInstance(Instance instance, Server server) {
                    chats++;
                    return call -> {
                        // The handler accepts every connection, so keeping the push within one
                        // instance is left to the Server passed to this method;
                        // multiplexedBroadcastReachesItsInstanceOnly checks that.
                        server.dispatchMessage("chat", call.listenTo(), new BroadcastHandler() {
                            public boolean sendToAnonymous(Object message) { return true; }

                            public boolean sendToUser(User user, Object message) { return true; }
                        });
                        return instance.getName();
                    };
                }
            });
        }
    }

    /** Speaks the frames of the server: answers are read back, pushed messages collected. */
    static class Client {
        final ObjectOutputStream out;
        final ObjectInputStream in;
        final ArrayList<Object> pushed = new ArrayList<Object>();
        final Object login;

        /**
         * The login is varargs, so it is sent as an array such as {"a"}; its answer is null when
         * accepted or the exception when refused.
         */
        Client(int port, Object... login) throws Exception {
            Socket socket = new Socket("localhost", port);
            out = new ObjectOutputStream(socket.getOutputStream());
            out.writeObject(login);
            out.flush();
            in = new ObjectInputStream(socket.getInputStream());
            this.login = answer();
        }

        /**
         * Frames with a null name are answers; any other frame is a pushed message, kept in
         * arrival order while reading goes on until the answer comes.
         */
        Object answer() throws Exception {
            Object[] frame = (Object[]) in.readObject();
            if (frame[0] == null) return frame[1];
            pushed.add(frame[1]);
            return answer();
        }

        Object call(String service, Object argument) throws Exception {
            out.writeObject(new Object[]{service, argument});
            out.flush();
            return answer();
        }
    }

    static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    @Test
    public void providerAuthorizesPerInstanceServesAndCloses() throws Exception {
        int port = freePort();
        Provider provider = new Provider(null, port);
        // A null login answer means the login was accepted.
        assertNull(new Client(port, "a").login);
        assertEquals("hello", new Client(port, "a").call("echo", "hello"));
        // "nosuch" names no loaded instance, so the login is refused.
        assertTrue(new Client(port, "nosuch").login instanceof OmeaException);
        // Three clients log in, but only the echo call is a call, so the count is 1.
        assertTrue(provider.info().endsWith("count: 1"));
        assertEquals(1, provider.performers);
        provider.clearAuthorizationCache(Instance.getInstance("a"));
        assertEquals(1, provider.clears);
        provider.close();
        // Binding the port again throws if close left it bound.
        new ServerSocket(port).close();
    }

    @Test
    public void providerOfOneInstanceRefusesAnother() throws Exception {
        int port = freePort();
        Provider provider = new Provider(Instance.getInstance("a"), port);
        try {
            assertNull(new Client(port, "a").login);
            assertTrue(new Client(port, "b").login instanceof OmeaException);
        } finally {
            provider.close();
        }
    }

    @Test
    public void multiplexedBroadcastReachesItsInstanceOnly() throws Exception {
        int port = freePort();
        Provider provider = new Provider(null, port);
        try {
            // Trace: a1's "hi" is pushed to a1 and a2, b's "ho" only to b, and a2's "hey" to a1
            // and a2. a1 reads "hi" before its own answer. Only two chat agents are made, one per
            // instance.
            Client a1 = new Client(port, "a"), a2 = new Client(port, "a"), b = new Client(port, "b");
            assertEquals("a", a1.call("chat", "hi"));
            assertEquals("b", b.call("chat", "ho"));
            assertEquals("a", a2.call("chat", "hey"));
            assertEquals(2, provider.chats);
            // These echo calls drain pushes that are still unread, so a1 collects "hey" and b
            // shows that it got nothing from "a".
            a1.call("echo", null);
            b.call("echo", null);
            assertEquals(java.util.Arrays.asList("hi", "hey"), a1.pushed);
            assertEquals(java.util.Arrays.asList("ho"), b.pushed);
        } finally {
            provider.close();
        }
    }
}
