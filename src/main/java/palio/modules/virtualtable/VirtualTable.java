/*
 * Keeps an append-only list of table parts together with the set of sessions allowed to see the
 * table and the listeners told about new parts. putParts appends under the list lock and then
 * notifies listeners with the new total, and getParts(start) lets a caller fetch only the parts
 * from a known count onward. Access control is a set of session ids plus a one-way switch for
 * anonymous access.
 */
package palio.modules.virtualtable;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import palio.Instance;

public class VirtualTable {
    private final Instance instance;
    private final String uniqueName;
    private final Dimension size;
    
    private final ArrayList<VirtualTablePart> parts;
    
    public VirtualTable(Instance instance,String uniqueName,Dimension size) {
        this.size = size;
        this.instance = instance;
        this.uniqueName = uniqueName;
        
        parts = new ArrayList<VirtualTablePart>();
        // Each table starts with one fixed part, and parts are only appended, so the count is
        // always at least 1.
        parts.add(new VirtualTablePart(0,Color.RED,100,100,200,200));
    }
    
    public Instance getInstance() {
        return instance;
    }
    
    public String getUniqueName() {
        return uniqueName;
    }
    
    public Dimension getSize() {
        return size;
    }
    
    /**
     * start must lie between 0 and the current count; a larger value gives a negative array size
     * and an exception.
     */
    public VirtualTablePart[] getParts(int start) {
        synchronized (parts) {
            int all = parts.size();
            if (start == 0) {
                return parts.toArray(new VirtualTablePart[all]);
            } // start == 0
            
            // Copying happens under the lock, so the returned array is a snapshot that later puts
            // do not change.
            VirtualTablePart[] _parts = new VirtualTablePart[all-start]; int index = 0;
            while (start < all) {
                _parts[index] = parts.get(start);
                start++; index++;
            } // iterator
            return _parts;
        } // sync
    }
    
    /**
     * Returns size of parts before adding new ones.
     * @param ps parts to add
     * @return number of parts before adding
     */
    public int putParts(VirtualTablePart... ps) {
        // Returns the count before adding while listeners get the count after: with 1 part and two
        // added, this returns 1, listeners see 3, and getParts(1) yields the two new ones.
        int was; int will; 
        synchronized (parts) {
            was = parts.size();
            for (VirtualTablePart part:ps) parts.add(part);
            will = parts.size();
        } // sync
        synchronized (listeners) {
            for (VirtualTableListener listener:listeners) listener.partsAdded(this,will);
        } // sync
        return was;
    }
    /********************* Sessions management ***********************/
    private AtomicBoolean allowAnonymous = new AtomicBoolean(false);
    private final HashSet<Long> allowedSessions = new HashSet<Long>();
  
    public void allowSession(Long sessionId) {
        synchronized (allowedSessions) {
            allowedSessions.add(sessionId);
        } // sync
    }
    
    public boolean isSessionAllowed(Long sessionId) {
        // Once anonymous access is switched on it is never switched off here, and any id passes,
        // null included.
        if (allowAnonymous.get()) return true;
        synchronized (allowedSessions) {
            return allowedSessions.contains(sessionId);
        } // sync
    }
    
    public void allowAnonymous() {
        allowAnonymous.set(true);
    }
    
    /********************* Listeners ***********************/
    private final LinkedList<VirtualTableListener> listeners = new LinkedList<VirtualTableListener>();
    
    public void addVirtualTableListener(VirtualTableListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        } // synchronized
    }
}
