/*
 * Describes what a privilege applies to: the whole cluster, any resource, or a database and
 * collection pair. Instances come only from the static factories, because the constructor is
 * private. The setters keep the three forms apart. Turning cluster or anyResource on clears the
 * other flag and both names, and setting a non-empty database or collection turns both flags off.
 */
package t3.utils.userrolemanagement.containers;

public class Resource implements Cloneable {

    public static Resource CreateClusterResource() {
        Resource resource = new Resource();
        resource.setCluster( true );
        return resource;
    }

    public static Resource CreateAnyResourceResource() {
        Resource resource = new Resource();
        resource.setAnyResource( true );
        return resource;
    }

    public static Resource CreateResource( String database, String collection) {
        Resource resource = new Resource();
        resource.setDatabase(database);
        resource.setCollection(collection);
        return resource;
    }

    private Resource() { }

    protected boolean cluster       = false;
    protected boolean anyResource   = false;
    protected String database       = "";
    protected String collection     = "";

    public boolean isCluster() {
        return cluster;
    }

    public void setCluster(boolean cluster) {
        this.cluster = cluster;
        if( this.cluster ) {
            this.anyResource = false;
            this.database = "";
            this.collection = "";
        }
    }

    public boolean isAnyResource() {
        return anyResource;
    }

    public void setAnyResource( boolean anyResource ) {
        this.anyResource = anyResource;
        if( this.anyResource ) {
            this.cluster = false;
            this.database = "";
            this.collection = "";
        }
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        // Null is stored as an empty string, so the length check and toShortString never see null.
        // An empty name leaves the flags as they are.
        this.database = null != database ? database : "";
        if ( this.database.length() > 0 ) {
            this.cluster = false;
            this.anyResource = false;
        }
    }

    public String getCollection() {
        return collection;
    }

    public void setCollection(String collection) {
        this.collection = null != collection ? collection : "";
        if ( this.collection.length() > 0 ) {
            this.cluster = false;
            this.anyResource = false;
        }
    }

    /**
     * The cluster flag is checked before anyResource, and only if both are off are the two names
     * quoted. For example, database "admin" with an empty collection gives DB: "admin" Coll: "".
     */
    public String toShortString() {
        if( isCluster() ) {
            return "Cluster";
        } else {
            if( isAnyResource() ) {
                return "anyResource";
            } else {
                return String.format( "DB: \"%s\" Coll: \"%s\"", database, collection );
            }
        }
    }

    /**
     * Object.clone copies the fields one to one; they are booleans and immutable Strings, so the
     * copy shares no mutable state with this resource.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
