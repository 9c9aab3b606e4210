/*
 * Pairs a Resource with the list of Actions granted on it. Cloning builds a fresh Privilege and
 * fills it through copyTo. That clones the resource and gives the copy its own list holding the
 * same Action objects, so adding to one list leaves the other unchanged.
 */
package t3.utils.userrolemanagement.containers;

import java.util.ArrayList;
import java.util.List;

public class Privilege implements Cloneable {
    public static final String ICON_16x16 = "/t3/utils/fc/roles/16x16/set_security_question.png";

    protected Resource resource;
    protected List<Action> actionList = new ArrayList<>();

    public Privilege() {
        // Starts from a database and collection resource whose names are both empty strings rather
        // than null.
        this.resource = Resource.CreateResource("", "" );
    }

    public Privilege(Resource resource) {
        this.resource = resource;
    }

    public Resource getResource() {
        return resource;
    }

    public void setResource(Resource resource) {
        this.resource = resource;
    }

    public List<Action> getActionList() {
        return actionList;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        Privilege clone = new Privilege();
        copyTo( clone );
        return clone;
    }

    public void copyTo( Privilege clone ) {
        try {
            clone.resource          = (Resource) this.resource.clone();
        }catch(CloneNotSupportedException cnse) {
            // TODO Log to syslog
        }
        clone.actionList        = new ArrayList<>( this.actionList );
    }
}
