/*
 * Keeps, for one client Messenger, the list of event types it has subscribed to; every lookup is a
 * linear scan over that list.
 */
package com.garteren.navigation.ri;

import android.os.Messenger;

import java.util.ArrayList;

public class ClientInfo {
    private Messenger messenger;
    private ArrayList<Integer> eventTypesList;

    public ClientInfo(Messenger messenger) {
        this.eventTypesList = new ArrayList<Integer>();
        this.messenger = messenger;
    }

    public boolean isEventRegistered(int eventType) {
        for (Integer i : this.eventTypesList) {
            // Each Integer element is unboxed for the comparison, so values are compared rather
            // than references.
            if (i == eventType) {
                return true;
            }
        }

        return false;
    }

    /**
     * Types already present are skipped, so each event type is held at most once.
     */
    public void addEvent(int eventType) {
        for (Integer i : this.eventTypesList) {
            if (i == eventType) {
                return;
            }
        }

        this.eventTypesList.add(eventType);
    }

    /**
     * Finds the index of the first match, then removes by that int index; a type that is not
     * registered leaves the list unchanged.
     */
    public void removeEvent(int eventType) {
        boolean contains = false;
        int i = 0;
        for (Integer value : this.eventTypesList) {
            if (value == eventType) {
                contains = true;
                break;
            }
            i++;
        }

        if (contains) {
            this.eventTypesList.remove(i);
        }
    }

    public boolean hasEventsRegistered(){
        if (this.eventTypesList.size() > 0){
            return true;
        } else {
            return false;
        }
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public void setMessenger(Messenger messenger) {
        this.messenger = messenger;
    }


}
