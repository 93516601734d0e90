/*
 * Keeps one shared record of which of four server hosts the launcher should use and whether it
 * currently answers. The default hosts can be replaced by the keys host0 to host3 in
 * launcher.properties in the working directory. A background thread pings the current host once a
 * second and tells observers the result. When a ping fails, a selector thread probes all four
 * hosts in parallel and moves link to one that answers. The fields link, tmp, key and conectado
 * are written and read across these threads, and getHost builds URLs from whatever link holds at
 * that moment.
 */
package com.beldavel.laucher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Properties;

public class GlobalVars extends Observable {
    private boolean conectado;
    private boolean key = false;
    private int tmp = 0;
    private int link = 0;

    /**
     * Created lazily by getInstance; building it also starts the monitoring thread.
     */
    private static GlobalVars globalVars = null;

    private Properties propriedades = new Properties();

    private List<String> LS_HOSTS = null;

    private GlobalVars() {
    	LS_HOSTS = new ArrayList<>();
    	LS_HOSTS.add("192.168.1.40");
    	LS_HOSTS.add("203.0.113.1");
    	LS_HOSTS.add("203.0.113.2");
    	LS_HOSTS.add("203.0.113.3");
    	
    	File arquivo = new File(System.getProperty("user.dir"), "launcher.properties");
    	if (arquivo.exists()) {
    		try (FileInputStream in = new FileInputStream(arquivo)) {
    			propriedades.load(in);
    		} catch (IOException ex) {
    			ex.printStackTrace();
    		}
    	}
    	for (int i = 0; i < LS_HOSTS.size(); i++) {
    		// A missing key keeps the default, so for example only host2 in the file replaces
    		// index 2 and leaves the other three alone.
    		LS_HOSTS.set(i, propriedades.getProperty("host" + i, LS_HOSTS.get(i)));
    	}

        // Monitoring starts with the first getInstance call, so isConnected reports false until
        // the first ping succeeds.
        linkStat();
    }

    public static GlobalVars getInstance() {
        if (globalVars == null) {
            globalVars = new GlobalVars();
        }
        return globalVars;
    }
    
    public String getHost() {
    	int port = 80;
    	
    	return "http://"+LS_HOSTS.get(link)+":"+port+"/launcher";
    }
    
    public void setLink(int l) {
    	link = l;
    }

    private void linkStat() {
        Thread linkThread = new Thread() {
            @Override
            public void run() {

                while (true) {
                    InetAddress address;
                    try {
                        address = InetAddress.getByName(LS_HOSTS.get(link));
                        // A reachable host notifies observers on every pass. An unreachable one
                        // starts at most one selector at a time, because key stays true until a
                        // probe succeeds. Only then is the state marked disconnected and sent to
                        // observers.
                        if (address.isReachable(1000)) {
                            conectado = true;
                            setChanged();
                            notifyObservers();
                        } else {
                            if (!key) {
                                key = true;
                                SelectLink();
                            }
                            conectado = false;
                            setChanged();
                            notifyObservers();
                        }

                    } catch (IOException ex) {
                        // A lookup failure marks the state disconnected and may start the
                        // selector, but observers are not notified on this path.
                        conectado = false;
                        if (!key) {
                            key = true;
                            SelectLink();
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        if (!key) {
                            key = true;
                            SelectLink();
                        }
                    }
                    try {
                        // Spaces out the probes, so the status is refreshed about once a second
                        // plus the ping time.
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        };
        linkThread.start();
    }

    /**
     * Builds one probe for the host at index. On success it stores the index in tmp and clears
     * key, which ends the selector loop. On failure it waits a second before the thread ends, so
     * the selector restarts it at that pace. An IOException ends the thread at once.
     */
    private Thread newThread(int index) {
        Thread thread = new Thread() {
            @Override
            public void run() {

                try {
                    InetAddress address = InetAddress.getByName(LS_HOSTS.get(index));
                    boolean reachable = address.isReachable(1500);
                    if (reachable) {
                        tmp = index;
                        key = false;
                    } else {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                } catch (IOException ex) {

                }
            }

        };
        return thread;
    }

    private void SelectLink() {
        Thread selector = new Thread() {
            // These four probes are created when the selector object is built in the calling
            // thread, one per host index 0 to 3.
            Thread T0 = newThread(0);
            Thread T1 = newThread(1);
            Thread T2 = newThread(2);
            Thread T3 = newThread(3);
            @Override
            public void run() {
                System.out.println("Iniciando");
                T0.start();
                T1.start();
                T2.start();
                T3.start();

                while (key) 
                {
                    // Any probe that has finished without success is replaced, so every host keeps
                    // being tried until one answers.
                    if (!T0.isAlive()) {
                        T0 = newThread(0);
                        T0.start();
                    }
                    if (!T1.isAlive()) {
                        T1 = newThread(1);
                        T1.start();
                    }
                    if (!T2.isAlive()) {
                        T2 = newThread(2);
                        T2.start();
                    }
                    if (!T3.isAlive()) {
                        T3 = newThread(3);
                        T3.start();
                    }
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }

                    link = tmp;
                }
                // A final copy picks up the index written by the probe that cleared key. If host 2
                // answers, tmp and link become 2 and the next monitor ping targets host 2.
                link = tmp;

            }
        };
        selector.start();
    }

    public boolean isConnected() {
        return conectado;
    }
}
