/*
 * Contract for a component that gets a Communicator for outgoing requests, is initialized with
 * extras and a work path, serves string requests, and is then destroyed.
 */
package com.landerel.behaviorstat.core;

public interface StatisticsRover {

    public interface Communicator {
        Object handleRequest(String request, Object... args);
    }

    void setCommunicator(Communicator communicator);

    void initialize(Object... extras);

    void setWorkPath(String workPah);

    Object handleRequest(String request, Object... args);

    void destroy();
}
