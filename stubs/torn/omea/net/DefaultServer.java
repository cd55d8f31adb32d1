/*
 * Stand-in for the network-service library torn.omea, which cannot be had: a small working server
 * over TCP and Java serialization, written from its callers in this project.
 *
 * Frames: each side writes Java-serialized objects on its stream.
 * Client: first its login object, then one Object[]{serviceName, argument} per call.
 * Server: Object[]{null, value} answers the client's last frame: for the login, null when it is
 * accepted and the exception when it is refused (the connection then closes); for a call, its
 * result or its exception. Object[]{name, message} pushes a message to the client.
 */
package torn.omea.net;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import torn.omea.framework.errors.OmeaException;

public class DefaultServer extends GenericServer {
    private final ServerSocket serverSocket;
    private final Delegate delegate;
    private final HashMap<String, ServiceAgent> agents = new HashMap<String, ServiceAgent>();
    private final ArrayList<Connection> connections = new ArrayList<Connection>();
    private final AtomicInteger callCount = new AtomicInteger();
    private final Thread acceptor;

    public DefaultServer(int port, Delegate delegate) throws OmeaException {
        this.delegate = delegate;
        try {
            serverSocket = new ServerSocket(port);
        } catch (IOException e) {
            throw new OmeaException(e);
        }
        acceptor = start(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        final Socket socket = serverSocket.accept();
                        start(new Runnable() {
                            public void run() {
                                serve(socket);
                            }
                        });
                    }
                } catch (IOException e) { } // closed by shutdown
            }
        });
    }

    private static Thread start(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /** One open connection and the user that its login gave. */
    private static class Connection {
        final Socket socket;
        final ObjectOutputStream out;
        User user;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new ObjectOutputStream(socket.getOutputStream());
            out.flush();
        }

        synchronized void send(String name, Object value) throws IOException {
            out.writeObject(new Object[]{name, value});
            out.reset();
            out.flush();
        }
    } // Connection

    private void serve(Socket socket) {
        try {
            Connection connection = new Connection(socket);
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            try {
                connection.user = delegate.performAuthorization(new Call(null, in.readObject()));
            } catch (OmeaException e) {
                connection.send(null, e);
                return;
            }
            synchronized (connections) {
                connections.add(connection);
            }
            try {
                connection.send(null, null);
                while (true) {
                    Object[] request = (Object[]) in.readObject();
                    ServiceAgent agent;
                    synchronized (agents) {
                        agent = agents.get(request[0]);
                    }
                    Object answer;
                    try {
                        if (agent == null) {
                            throw new OmeaException("No service " + request[0]);
                        }
                        callCount.incrementAndGet();
                        answer = agent.performCall(new Call(connection.user, request[1]));
                    } catch (Exception e) {
                        answer = e;
                    }
                    connection.send(null, answer);
                }
            } finally {
                synchronized (connections) {
                    connections.remove(connection);
                }
            }
        } catch (Exception e) { // the connection ends
        } finally {
            close(socket);
        }
    }

    private static void close(Socket socket) {
        try { socket.close(); } catch (IOException e) { } // already closed
    }

    private Connection[] getConnections() {
        synchronized (connections) {
            return connections.toArray(new Connection[connections.size()]);
        }
    }

    public void setServiceProvider(String name, ServiceAgent agent) {
        synchronized (agents) {
            agents.put(name, agent);
        }
    }

    public boolean isUserListening(User user) {
        for (Connection connection : getConnections()) {
            if (user.equals(connection.user)) return true;
        }
        return false;
    }

    public void dispatchMessage(String name, Object message, BroadcastHandler handler) {
        for (Connection connection : getConnections()) {
            if (connection.user == null ? handler.sendToAnonymous(message) : handler.sendToUser(connection.user, message)) {
                try { connection.send(name, message); } catch (IOException e) { close(connection.socket); }
            }
        }
    }

    public void sendToUser(String name, User user, Object message) throws OmeaException {
        boolean sent = false;
        for (Connection connection : getConnections()) {
            if (user.equals(connection.user)) {
                try { connection.send(name, message); sent = true; } catch (IOException e) { close(connection.socket); }
            }
        }
        if (!sent) throw new OmeaException("User not connected: " + user);
    }

    public int getCallCount() {
        return callCount.get();
    }

    public void shutdown() {
        try { serverSocket.close(); } catch (IOException e) { } // already closed
        for (Connection connection : getConnections()) close(connection.socket);
        try { acceptor.join(); } catch (InterruptedException e) { } // the port is closed anyway
    }
}
