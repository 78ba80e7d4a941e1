/*
 * Represents one node in a tree of routable resources that dispatches requests by method and keeps
 * observe relations. Children are stored in a concurrent map by name. Each node's path is its
 * parent's path plus the parent's name and a slash, and it is pushed down the tree whenever a
 * parent or path changes. route sends GET, POST, PUT and DELETE to handlers that answer
 * METHOD_NOT_ALLOWED unless a subclass overrides them. Relations are added by dispatchMessage,
 * removed by sendMessage and notified by runTask, and listeners hear of relation changes, children
 * added or removed by Resource, and path changes.
 */
package org.a.a.routing;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import org.remote.server.routing.core.resources.Resource;
import org.remote.server.routing.core.resources.ResourceAttributes;
import org.remote.server.routing.core.resources.ResourceExchange;
import org.remote.server.routing.core.resources.ResourceObserver;
import org.remote.server.routing.message.Protocol;
import org.remote.server.routing.message.Response;
import org.remote.server.routing.network.Exchange;
import org.remote.server.routing.observe.NotificationOrderer;
import org.remote.server.routing.observe.ObserveRelation;
import org.remote.server.routing.observe.ObserveRelationContainer;
import org.remote.server.routing.observe.ObserveRelationFilter;

public class RouteNode implements Resource {
    private String name;
    private String path;
    private boolean keepPath;
    /**
     * Keyed by child name; a second child added under the same name replaces the first in this
     * map.
     */
    private ConcurrentHashMap<String, Resource> children;
    private Resource parentNode;
    private final ResourceAttributes attributes;
    private List<ResourceObserver> listeners;
    private ObserveRelationContainer observeRelations;
    private NotificationOrderer notificationOrderer;
    private boolean enabled;
    private Protocol.MessageType notificationType = null;

    public RouteNode(String name) {
        this(name, true);
    }

    public RouteNode(String name, boolean keepPath) {
        this.name = name;
        this.path = "";
        this.keepPath = keepPath;
        this.attributes = new ResourceAttributes();
        this.children = new ConcurrentHashMap();
        this.listeners = new CopyOnWriteArrayList();
        this.observeRelations = new ObserveRelationContainer();
        this.notificationOrderer = new NotificationOrderer();
    }

    private void updatePaths() {
        // Builds the prefix for every child: a node named api with path "" gives its children the
        // path "api/". For RouteNode children, setPath calls updatePaths in turn, so the change
        // reaches the whole subtree.
        String s = this.path + this.name + "/";
        Iterator iterator = this.children.values().iterator();

        while (iterator.hasNext()) {
            Resource node = (Resource) iterator.next();
            node.setPath(s);
        }

    }

    public synchronized RouteNode addChild(RouteNode child) {
        this.addChild((Resource) child);
        return this;
    }

    @Override
    public Resource getParentNode() {
        return this.parentNode;
    }

    /**
     * Only drops the map entry; unlike removeChild(Resource), it leaves the child's parent and
     * path unchanged and informs no listener.
     */
    public synchronized Resource removeChild(String childName) {
        return (Resource) this.children.remove(childName);
    }

    @Override
    public void route(Exchange exchange) {
        Protocol.Method method = exchange.getRequest().getCode();
        // Request methods other than these four fall through without any response being sent from
        // here.
        switch (method) {
            case GET:
                this.handleGet(new ResourceExchange(exchange, this));
                return;
            case POST:
                this.handlePost(new ResourceExchange(exchange, this));
                return;
            case PUT:
                this.handlePut(new ResourceExchange(exchange, this));
                return;
            case DELETE:
                this.handleDelete(new ResourceExchange(exchange, this));
                return;
            default:
        }
    }

    // Stamps successful responses with the current notification number; a relation seen for the first time is registered.
    public void handleRequest(Exchange exchange, Response response) {
        ObserveRelation relation = exchange.getRelation();
        if (relation != null && Protocol.ResponseCode.isSuccess(response.getCode())) {
            response.getOptions().setObserve(this.notificationOrderer.getCurrent());
            if (!relation.isEstablished()) {
                relation.setEstablished(true);
                this.dispatchMessage(relation);
            } else if (this.notificationType != null) {
                // When notificationType is set, an already established relation gets that message
                // type on its response.
                response.setType(this.notificationType);
            }

        }
    }

    public void dispatchMessage(ObserveRelation relation) {
        // The result of add is ignored, so listeners are told of the relation even if the
        // container already held it.
        if (this.observeRelations.add(relation)) {

        }

        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            ResourceObserver listener = (ResourceObserver) iterator.next();
            listener.addedObserveRelation(relation);
        }

    }

    public void runTask(final ObserveRelationFilter filter) {
        // With no executor from the parent chain, notifications run on the caller's thread.
        Executor executor = this.getExecutor();
        if (executor == null) {
            this.processTasks(filter);
        } else {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    RouteNode.this.processTasks(filter);
                }
            });
        }

    }

    public void handleGet(ResourceExchange exchange) {
        exchange.respond(Protocol.ResponseCode.METHOD_NOT_ALLOWED);
    }

    @Override
    public synchronized void addChild(Resource child) {
        if (child.getName() == null) {
            throw new NullPointerException("Child must have a name");
        } else {
            // Detaching from the old parent first keeps the child from being listed under two
            // parents; that removal matches by both name and identity.
            if (child.getParentNode() != null) {
                child.getParentNode().removeChild(child);
            }

            this.children.put(child.getName(), child);
            // setParent recomputes the child's path from this node's path and name and propagates
            // it to the child's own children.
            child.setParent(this);

            for (ResourceObserver listener : this.listeners) {
                listener.addedChild(child);
            }

        }
    }

    public void setKeepPath(boolean keepPath) {
        this.keepPath = keepPath;
    }

    @Override
    public Resource getChild(String childName) {
        return (Resource) this.children.get(childName);
    }

    @Override
    public ResourceAttributes getRouteTable() {
        return this.attributes;
    }

    @Override
    public void sendMessage(ObserveRelation relation) {
        // Unregisters the relation from this node and tells each listener that it was removed.
        this.observeRelations.remove(relation);

        for (ResourceObserver listener : this.listeners) {
            listener.removedObserveRelation(relation);
        }
    }

    // Advances the notification number, then notifies every relation the filter accepts (all of them without a filter).
    protected void processTasks(ObserveRelationFilter filter) {
        // Advancing first means responses that handleRequest stamps after this point carry the new
        // number.
        this.notificationOrderer.getNextNumber();
        Iterator iterator = this.observeRelations.iterator();

        // The outer loop runs once: the inner loop visits every relation, and relations the filter
        // rejects are skipped.
        while (true) {
            while (iterator.hasNext()) {
                ObserveRelation relation = (ObserveRelation) iterator.next();
                if (filter != null && !filter.accept(relation)) {
                } else {
                    relation.notifyObservers();
                }
            }

            return;
        }
    }

    public void handlePost(ResourceExchange exchange) {
        exchange.respond(Protocol.ResponseCode.METHOD_NOT_ALLOWED);
    }


    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public synchronized boolean removeChild(Resource child) {
        // remove(key, value) succeeds only if this exact child is stored under its name, so a
        // different node with the same name is left in place.
        if (this.children.remove(child.getName(), child)) {
            child.setParent((Resource) null);
            // Clearing parent and path leaves the detached child with a null path until it is
            // added somewhere again.
            child.setPath((String) null);

            for (ResourceObserver listener : this.listeners) {
                listener.removedChild(child);
            }

            return true;
        } else {
            return false;
        }
    }



    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public synchronized void setPath(String newPath) {
        String oldPath = this.path;
        // Listeners receive the previous path, then children are re-pathed from the new one.
        this.path = newPath;

        for (ResourceObserver listener : this.listeners) {
            listener.changedPath(oldPath);
        }

        this.updatePaths();
    }

    public void handlePut(ResourceExchange exchange) {
        exchange.respond(Protocol.ResponseCode.METHOD_NOT_ALLOWED);
    }


    @Override
    public void setParent(Resource parentNode) {
        this.parentNode = parentNode;
        if (parentNode != null) {
            // A null parent keeps the old path; the children are still re-pathed from it.
            this.path = parentNode.getPath() + parentNode.getName() + "/";
        }

        this.updatePaths();
    }

    @Override
    public String getPath() {
        return this.path;
    }

    public void handleDelete(ResourceExchange exchange) {
        exchange.respond(Protocol.ResponseCode.METHOD_NOT_ALLOWED);
    }

    @Override
    public boolean isKeepPath() {
        return this.keepPath;
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public Collection<Resource> getChildren() {
        return this.children.values();
    }

    @Override
    public ExecutorService getExecutor() {
        // Delegates up the parent chain; a node without a parent returns null.
        return this.parentNode != null ? this.parentNode.getExecutor() : null;
    }
}
