/*
 * Holds a user account: name, database, password, custom data, the roles granted directly and the
 * roles inherited. Roles are keyed by name and database through Role.matches, so grantRole,
 * addRoles and the revoke methods skip or remove by that key. Each role added is told its owning
 * user through assignTo. grantRole stores the given Role itself, while addRoles stores clones.
 * clone builds an empty user and fills it through copyFrom.
 */
package t3.utils.userrolemanagement.containers;

import java.util.ArrayList;
import java.util.List;

import t3.utils.document.Document;

public class User {

    public static final String ICON_16x16 = "/t3/utils/fc/users/16x16/user_green.png";

    protected String name;
    protected String pwd;
    protected String database;
    protected List<Role> roles = new ArrayList<>();
    protected List<Role> inheritedRoles = new ArrayList<>();
    protected Document customData = new Document();

    public User() {
        this("", "");
    }

    public User(String name) {
        this(name,"");
    }

    public User(String name, String database) {
        this.name = name;
        this.database = database;
    }

    public String getName() { return name == null ? "" : name; }

    public void setName(String name) {
        this.name = name;
    }

    public List<Role> getRoles() {
        return roles;
    }

    public void grantRole( Role role ) {
        if ( !hasRole(role) ) { // maybe "equals" would be better
            roles.add(role);
            role.assignTo(this);
        }
    }

    public void addRoles( List<Role> newRoles ) {
        for(Role role : newRoles ) {
            if( !hasRole(role) ) {
                Role myRole = role.clone();
                this.roles.add(myRole);
                myRole.assignTo(this);
            }
        }
    }

    public boolean hasRole(Role role) {
        for( Role myRole : this.roles ) {
            if( myRole.matches( role ) ) {
                return true;
            }
        }
        return false;
    }

    public void revokeRole( Role revokedRole ) {
        // Reading the size once holds because the method returns right after removing, so the list
        // never shrinks while the loop is still running. Only the first matching role is removed.
        int sz = roles.size();
        for( int i=0; i<sz; i++ ) {
            Role role = roles.get(i);
            if( role.matches(revokedRole) ) {
                roles.remove(i);
                return;
            }
        }
    }

    public void revokeRoles( List<Role> revokledRoles ) {
        for( Role role : revokledRoles ) {
            revokeRole( role );
        }
    }

    /**
     * Joins each role as name@database, separated by commas with no spaces, for example
     * read@admin,dbOwner@test. A user with no roles gives an empty string.
     */
    public String getRolesAsStringList() {
        StringBuilder strRoles = new StringBuilder();
        boolean isFirst = true;
        for( Role role : this.roles ) {
            if ( isFirst ) {
                isFirst = false;
            } else {
                strRoles.append(',');
            }
            strRoles.append(role.getName());
            strRoles.append('@');
            strRoles.append(role.getDatabase());
        }
        return strRoles.toString();
    }

    public Role getRole(String roleName, String database) {
        for( Role role : this.roles ) {
            boolean match = role.getName().equals(roleName);
            // An empty database matches a role of that name on any database, and the first such
            // role in list order is returned. The database argument must not be null.
            if( !database.isEmpty() ) {
                match &= role.getDatabase().equals( database );
            }
            if( match ) {
                return role;
            }
        }
        return null;
    }

    public List<Role> getInheritedRoles() {
        return inheritedRoles;
    }

    /**
     * Unlike grantRole, there is no duplicate check here, so the same role can be added more than
     * once.
     */
    public void addInheritedRole( Role inheritedRole ) {
        inheritedRole.assignTo(this);
        this.inheritedRoles.add( inheritedRole );
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public Document getCustomData() {
        return customData;
    }

    public void setCustomData(Document customData) {
        this.customData = customData;
    }

    public void copyFrom( User other ) {
        this.name = other.name;
        this.pwd = other.pwd;

        // Both role lists are cleared and refilled with clones, so the two users share no Role
        // objects. customData, by contrast, is assigned by reference below.
        this.roles.clear();
        for( Role role : other.getRoles() ) {
            this.roles.add(role.clone());
        }

        this.inheritedRoles.clear();
        for( Role role : other.getInheritedRoles() ) {
            this.inheritedRoles.add( role.clone() );
        }

        this.customData = other.customData;
    }

    public User clone() {
        User clone = new User();
        clone.copyFrom( this );
        return clone;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public boolean matches( User other ) {
        // Both name and database must be equal. The fields are read directly, so a null name here
        // is not turned into an empty string the way getName does.
        return this.name.equals(other.name) && this.database.equals(other.database);
    }
}
