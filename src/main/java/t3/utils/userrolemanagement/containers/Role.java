/*
 * Models a named role on a database, with the privileges it grants directly, the privileges it
 * inherits, the roles it holds, the roles reached indirectly and the user it is assigned to. Two
 * roles count as the same when matches finds an equal name and database, and grantRoles,
 * revokeRoles and hasRole all compare this way rather than by identity. clone and copyTo deep-copy
 * the privilege and role lists recursively, while the assigned user is shared by reference. The
 * role type only selects which icon path getIcon16x16 returns.
 */
package t3.utils.userrolemanagement.containers;

import java.util.ArrayList;
import java.util.List;

public class Role implements Cloneable {

    public static final String ICON_UNKNOWN_16x16 = "/t3/utils/fc/roles/16x16/script_key.png";
    public static final String ICON_USERDEF_16x16 = "/t3/utils/fc/roles/16x16/script_key_green_3t.png";
    public static final String ICON_BUILTIN_16x16 = "/t3/utils/fc/roles/16x16/script_key_yellow_3t.png";
    public enum RoleTypes { BUILTIN, USER, UNKNOWN };

    protected User assignedTo       = null;
    protected String name;
    protected String database;

    /**
     * Defaults to UNKNOWN, so a role whose type is never set gets the unknown icon.
     */
    protected RoleTypes roleType = RoleTypes.UNKNOWN;
    protected List<Privilege> privileges = new ArrayList<>();
    protected List<Privilege> inheritedPrivileges = new ArrayList<>();
    protected List<Role> roles = new ArrayList<>(0);
    protected List<Role> indirectRoles = new ArrayList<>(0);

    public Role( String name, String database ) {
        this.name = name;
        this.database = database;
    }

    public Role() {
        this("", "");
    }

    public String getName()                  { return name; }
    public void   setName(String name)       { this.name = name; }
    public String getDatabase()              { return database; }
    public void   setDatabase(String db)     { this.database = db; }
    public RoleTypes getRoleType()           { return roleType; }
    public void   setRoleType(RoleTypes r)   { this.roleType = r; }
    public void   assignTo( User user )      { this.assignedTo = user; }
    public User   getAssignedTo()            { return assignedTo; }

    public Role clone() {
        Role clone = new Role();
        copyTo( clone );
        return clone;
    }

    public void copyTo( Role clone ) {
        try {
            clone.name       = this.name;
            clone.database   = this.database;
            clone.assignedTo = this.assignedTo;
            clone.roleType   = this.roleType;

            // Each list is rebuilt with cloned elements, so changing a privilege or nested role in
            // the copy does not touch this role. Nested roles are copied through their own clone,
            // which recurses down the whole role tree.
            clone.privileges = new ArrayList<>( this.privileges.size() );
            for( Privilege p : this.privileges ) {
               clone.privileges.add( (Privilege) p.clone() );
            }

            clone.inheritedPrivileges = new ArrayList<>( this.inheritedPrivileges.size() );
            for( Privilege p : this.inheritedPrivileges ) {
                clone.inheritedPrivileges.add( (Privilege) p.clone() );
            }

            clone.indirectRoles = new ArrayList<>( this.indirectRoles.size() );
            for( Role r : this.indirectRoles ) {
                clone.indirectRoles.add( r.clone() );
            }

            clone.roles = new ArrayList<>( this.roles.size() );
            for( Role r : this.roles ) {
                clone.roles.add( r.clone() );
            }
        }  catch(CloneNotSupportedException cnse) {
            // TODO Log to syslog
        }
    }

    public List<Privilege> getPrivileges() {
        return privileges;
    }

    public List<Role> getRoles() { return roles; }

    /**
     * A role whose name and database match one already held is skipped, so no duplicates by that
     * key are added. The Role objects passed in are stored as they are, not cloned.
     */
    public void grantRoles( List<Role> newRoles ) {
        for( Role newRole : newRoles ) {
            if( !hasRole( newRole ) ) {
                roles.add(newRole);
            }
        }
    }

    public void revokeRoles( List<Role> revokedRoles ) {
        for( Role revokedRole : revokedRoles ) {
            // Removes at most one held role for each revoked entry. The break ends the scan after
            // the first match, which also stops the index loop from continuing over the list after
            // it has shifted.
            for( int i=0; i<roles.size(); i++ ) {
                Role myRole = roles.get(i);
                if( myRole.matches(revokedRole) ) {
                    roles.remove( i );
                    break;
                }
            }
        }
    }

    public boolean hasRole(Role role) {
        for( Role myRole : roles ) {
            if(myRole.matches(role)) {
                return true;
            }
        }
        return false;
    }

    public List<Role> getIndirectRoles() {
        return indirectRoles;
    }

    public List<Privilege> getInheritedPrivileges() {
        return inheritedPrivileges;
    }

    public boolean matches( Role role ) {
        // A null argument never matches. Otherwise both name and database must be equal, so read
        // on admin does not match read on test.
        if( null == role ) return false;
        return this.name.equals(role.name) && this.database.equals(role.database);
    }

    public String getIcon16x16() {
        switch(roleType) {
            case BUILTIN:
                return ICON_BUILTIN_16x16;
            case USER:
                return ICON_USERDEF_16x16;
            case UNKNOWN:
                return ICON_UNKNOWN_16x16;
        }
        return ICON_UNKNOWN_16x16;
    }
}
